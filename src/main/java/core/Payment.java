/*
 * Holds one payment: its amounts, the recipient ServiceFolder, the status and result fields filled
 * in from server replies, and the recipient's input fields. writeTo and readFrom use the same
 * order: local id, from-amount, to-amount, title, recipient id, then one name/value pair per
 * field. readFrom has to resolve the recipient before it reads the pairs, because the number of
 * pairs comes from that recipient's field list. The raw statusId is grouped for display text.
 */
package core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import lcdui.QiwiMidlet;

public class Payment implements Persistable {
	
	/**
	 * Set by updateTimestamp; PaymentList compares it against the transaction number in an auth
	 * reply.
	 */
	public long transactionNumber = 0;
	public int localTxnId = 0;
	public int statusId = 0;
	public String fromAmount = "0";
	public String toAmount = "0";
	public String billDate = null;
	public int direction = 0;
	public int resultCode = -1;
	public boolean isFinal;
	public boolean isFatal;
	public String paymentRef;
	public String account;
	public String terminalId;	
	public String comment = null;
	public String title = "";
	/**
	 * Cached on the first getFields2 call and reused after that.
	 */
	private FieldList fields = null;
	private ServiceFolder recipient = null;
	public int providerId = -1;
	
	public Payment(ServiceFolder linkedProvider) {
		this.recipient = linkedProvider;
	}
	
	public final FieldList getFields2() {
		if (recipient == null) {
			QiwiMidlet.logger.debug( "Payment", "getFields() recipient is null" );
			return null;
		} else {
			// Caching means every later call returns the same FieldList, so values set on it
			// persist and are the ones writeTo saves.
			if (fields == null) {
				fields = recipient.getChildren().getFieldList();
			}
			return fields;
		}
	}
	
	public final String getResultText() {
		return RequestSender.getErrorMessage(resultCode);
	}
	
	/** Groups the raw status id: 0 awaiting confirmation, 1 not processed, 2 in progress, 3 done, 4 failed */
	public final int getStatusGroup() {
		// Status 9 is tested first because it would otherwise fall into the 0..49 range. Examples:
		// 55 gives group 2, 150 gives group 4, and -3 falls through to group 1.
		if (statusId == 9) {
			return 0;
		} else if (statusId >= 0 && statusId < 50) {
			return 1;
		} else if (statusId >= 50 && statusId <= 59) {
			return 2;
		} else if (statusId >= 60 && statusId <= 99) {
			return 3;
		} else if (statusId >= 100) {
			return 4;
		} else {
			return 1;
		}
	}
	
	/** Short text description of current status */
	public final String getStatusText() {
		switch (getStatusGroup()) {
		case 0: return "Платеж ожидает подтверждения";
		case 2: return "В обработке";
		case 3: return "Проведен";
		case 4: return "Не проведен";
		}
		return "Не обработан";
	}
	
	/** Long  text description of current status */
	public final String getStatusDescription() {
		// Switches on the raw statusId, not on the group.
		switch (statusId) {
		case 0: return "Счет оплачен";
		case 1: return "Номер счёта не существует";
		case 2: return "Подтверждающий вызов уже отправлен";
		}
		return "Неизвестный статус";
	}
	
	public final ServiceFolder getRecipient() {
		return recipient;
	}
	
	public final void updateTimestamp() {
		// Seconds since the epoch minus a fixed offset. At 1,000,000,000,000 ms this is
		// 1,000,000,000 - 946,080,000 = 53,920,000.
		transactionNumber = ((System.currentTimeMillis() / 1000) - 946080000L);
	}
	
	public final boolean loadRecipient(int recipientId) {
		// Returns false when the provider list has no entry with this id.
		this.recipient = QiwiMidlet.providers.findById(recipientId);
		return (this.recipient != null);
	}
	
	public final void readFrom(DataInputStream in) throws IOException {
		localTxnId = in.readInt();
		fromAmount = in.readUTF();
		toAmount = in.readUTF();
		title = in.readUTF();
		// The recipient must be resolved here, because the field loop below takes its count from
		// the recipient's field list. If no recipient is found, the field pairs that follow stay
		// unread.
		loadRecipient(in.readInt());

		FieldList fieldsList = getFields2();
		if (fieldsList == null) {
			return;
		}
		// Reads exactly fieldsList.size() pairs, matching the loop in writeTo. Each pair is
		// matched by name, not by position.
		for (int j = 0; j < fieldsList.size(); j++) {
			String name = in.readUTF();
			String value = in.readUTF();
			fieldsList.findByName(name).value = value;
		}
	}
	
	public final void writeTo(DataOutputStream out) throws IOException {
		// Without a recipient nothing at all is written.
		if (recipient == null)
			return;
		// DataOutputStream.writeUTF throws NullPointerException on null, so a null title is stored
		// as "".
		if (title == null) {
			title = "";
		}
		out.writeInt(localTxnId);
		out.writeUTF(fromAmount);
		out.writeUTF(toAmount);
		out.writeUTF(title);
		out.writeInt(recipient.id);
		Vector fields = getFields2();
		for (int j = 0; j < fields.size(); j++) {
			InputField field = (InputField) fields.elementAt(j);
			out.writeUTF(field.name);
			out.writeUTF(field.value);
		}
	}
	
	public void logDetails() {
		QiwiMidlet.logger.log("title:       " + title);
		QiwiMidlet.logger.log("localTxn_id: " + localTxnId);
		QiwiMidlet.logger.log("from_amount: " + fromAmount);
		QiwiMidlet.logger.log("to_amount:   " + toAmount);
		QiwiMidlet.logger.log("recipient:   " + (recipient == null ? "null" : recipient.name));
		QiwiMidlet.logger.log("status-id:   " + statusId);
		QiwiMidlet.logger.log("result-code: " + resultCode);
		QiwiMidlet.logger.log("isFinal:     " + isFinal);
		QiwiMidlet.logger.log("isFatal:     " + isFatal);
		if (getFields2() != null) {
			// Any error in the field loop is ignored, so the separator line is still logged.
			try {
				for (int f = 0; f < getFields2().size(); f++) {
					InputField field = (InputField) getFields2().elementAt(f);
					QiwiMidlet.logger.log("field title: " + field.title);
					QiwiMidlet.logger.log("field value: " + field.value);
				}
			} catch (Exception e) {}
		}
		QiwiMidlet.logger.log("-------------");
	}
}
