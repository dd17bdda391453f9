/*
 * Request source that asks for the debt on an account and period and reads back the debt and
 * insurance sums. start sets the state to 40, which getType reports and which appendXml and parse
 * both switch on. In any other state, including the initial 0, no XML is written and nothing is
 * read. The reply yields a sentence returned by getValue and two raw sums read by the screen.
 */
package app.debt;

import app.util.Encoder;
import app.util.XmlParser;

import app.payment2.AccountRequest;
import app.payment2.ExtraSource;
import app.payment2.PaymentValidator;

public final class DebtData implements ExtraSource {

	/**
	 * Despite the names, periodFrom holds the account number and periodTo holds the period, as
	 * start assigns them.
	 */
	private String periodFrom;
	private String periodTo;
	private String description;
	private String insurance;
	private String debtSum;
	private int state;

	public final void start(String accountNo, String period, PaymentValidator next) {
		this.periodFrom = accountNo;
		this.periodTo = period;
		this.state = 40;
		new AccountRequest().send(this, next);
	}

	public final int getType() {
		return this.state;
	}

	public final boolean isSupported() {
		return true;
	}

	public final String getValue() {
		return this.description;
	}

	public final void appendXml(StringBuffer xml) {
		switch (this.state) {
			case 40:
				xml.append("<sum>");
				xml.append("<acc>").append(Encoder.encode(this.periodFrom)).append("</acc>");
				xml.append("<peroid>").append(Encoder.encode(this.periodTo)).append("</peroid>");
				xml.append("</sum>");
				break;
		}
	}

	public final void parse(XmlParser parser) {
		switch (this.state) {
			case 40:
				// The loop walks every event to the end of the document. The description is
				// rebuilt on each step, so it reflects the last sum and st values seen and shows
				// null for a tag that never appeared.
				while (parser.getEventType() != XmlParser.END_DOCUMENT) {
					if ("sum".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
						this.debtSum = parser.getText();
					} else if ("st".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
						this.insurance = parser.getText();
					}
					this.description = new StringBuffer().append("Задолженность составляет ").append(this.debtSum).append(" руб.\nСтрахование ").append(this.insurance).append(" руб.").toString();
					parser.next();
				}
				break;
		}
	}

	public final String getInsurance() {
		return this.insurance;
	}

	public final String getDebtSum() {
		return this.debtSum;
	}
}
