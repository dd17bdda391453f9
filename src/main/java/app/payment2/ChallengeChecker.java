package app.payment2;

import java.util.Enumeration;

import app.util.Encoder;
import app.util.XmlParser;

/**
 * Request 60: has the server check the bank requisites of a payment before it is sent. The answer
 * names the account checked and a status; status 1 means the requisites are right.
 */
public final class ChallengeChecker implements ExtraSource {

	private final Payment payment;
	private boolean verified;
	private String message;

	public ChallengeChecker(Payment payment) {
		this.payment = payment;
	}

	public final boolean isReady() {
		return this.verified;
	}

	public final void check(PaymentValidator listener) {
		new AccountRequest().send(this, listener);
	}

	public final int getType() {
		return 60;
	}

	public final boolean isSupported() {
		return true;
	}

	public final String getValue() {
		return this.message;
	}

	public final void appendXml(StringBuffer xml) {
		xml.append("<acc-l>");
		xml.append("<acc>");
		xml.append("<prv>").append(payment.getProvider().type).append("</prv>");
		xml.append("<a>").append(Encoder.encode(payment.getAccountValue())).append("</a>");
		xml.append("<sum>").append(Encoder.encode(payment.amount)).append("</sum>");
		Enumeration params = payment.getCatalog().elements();
		while (params.hasMoreElements()) {
			ParamRecord param = (ParamRecord) params.nextElement();
			// the fields the program fills itself (pay_type, pfp) are written below
			if (param.isAccount() || !param.isSelectable() || param.saved) {
				continue;
			}
			xml.append(AccountRequest.tag(param.name, Encoder.encode(param.value)));
		}
		// a fixed pay_type and a fresh id for each check
		xml.append(AccountRequest.tag("pay_type", "4444"));
		xml.append(AccountRequest.tag("pfp", Payment.generateId()));
		xml.append("</acc>");
		xml.append("</acc-l>");
	}

	public final void parse(XmlParser parser) {
		// 2 - start tag, 3 - end tag
		while (!"acc-l".equals(parser.getName()) || parser.getEventType() != XmlParser.END_TAG) {
			if ("acc".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
				// the answer must be about the account sent
				if (!payment.getAccountValue().equals(parser.getAttribute("id"))) {
					throw new IllegalStateException();
				}
				int status = Integer.parseInt(parser.getAttribute("st"));
				if (status == 0) {
					this.message = "Платеж на данный номер невозможен. Возможно, Вы ввели неправильный номер.";
				} else if (status == 1) {
					this.verified = true;
					this.message = "Реквизиты банковского платежа проверены";
				} else if (status == 2) {
					this.message = "Платеж на данный номер невозможен. Вы превысили суточный лимит оплаты на этот номер.";
				} else if (status == 3) {
					this.message = "Нет ответа от сервера. Пожалуйста, повторите запрос позднее.";
				} else if (status == 4) {
					this.message = parser.getAttribute("msg");
				} else {
					this.message = new StringBuffer().append("Неизвестный код ответа при проверке реквизитов :").append(status).toString();
				}
			}
			parser.next();
		}
	}
}
