package app.payment2;

import app.util.XmlParser;

/**
 * A message to the support service (request 487): the wallet number, a contact e-mail, the text
 * and the reason (1 to 8, in the order of the reason screen). The values come already encoded for
 * XML; the request goes without terminal id and token, so it can be sent before signing in.
 */
public final class TransferRequest implements ExtraSource {
	private String phone;
	private String email;
	private String text;
	private int reason;

	public final void send(String phone, String email, String text, int reason, PaymentValidator listener) {
		this.phone = phone;
		this.email = email;
		this.text = text;
		this.reason = reason;
		new AccountRequest().send(this, listener);
	}

	public final int getType() {
		return 487;
	}

	public final boolean isSupported() {
		return true;
	}

	public final String getValue() {
		return "Ваше обращение отправлено в службу поддержки.";
	}

	public final void appendXml(StringBuffer xml) {
		xml.append(AccountRequest.tag("phone", phone));
		xml.append(AccountRequest.tag("email", email));
		xml.append(AccountRequest.tag("text", text));
		xml.append(AccountRequest.tag("reason", String.valueOf(reason)));
	}

	public final void parse(XmlParser parser) {
	}
}
