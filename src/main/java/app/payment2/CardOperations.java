package app.payment2;

import java.util.Vector;

import app.util.XmlParser;

/**
 * The statement of a virtual card (request 464): the card goes as in the other card requests, and
 * the operations of the answer replace the list that the statement screen shows.
 */
public final class CardOperations implements ExtraSource {
	private static final Vector operations = new Vector();
	private final CardInfo card;

	private CardOperations(CardInfo card) {
		this.card = card;
	}

	public static CardOperations forCard(CardInfo card) {
		return new CardOperations(card);
	}

	/** The operations (PaymentDetails) of the last statement loaded. */
	public static Vector getOperations() {
		return operations;
	}

	public final void load(PaymentValidator validator) {
		new AccountRequest().send(this, validator);
	}

	public final int getType() {
		return 464;
	}

	public final boolean isSupported() {
		return true;
	}

	public final String getValue() {
		return null;
	}

	public final void appendXml(StringBuffer xml) {
		xml.append(AccountRequest.tag("pan_full", card.getPanFull()));
		xml.append(AccountRequest.tag("exp", card.getExpiry()));
		xml.append(AccountRequest.tag("id", card.getId()));
	}

	public final void parse(XmlParser parser) {
		operations.removeAllElements();
		// 2 - начальный тег, 3 - конечный тег
		while (parser.getEventType() != XmlParser.END_TAG || !"response".equals(parser.getName())) {
			if ("operation".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
				PaymentDetails pd = new PaymentDetails();
				pd.setTimestamp(parser.getAttribute("date"));
				pd.setProcessedDate(parser.getAttribute("processed"));
				pd.setDescription(parser.getAttribute("recipient"));
				pd.setComment(parser.getAttribute("comment"));
				pd.setAmount(parser.getAttribute("amount"));
				pd.setAmountInCurrency(parser.getAttribute("orig_amount"));
				pd.setCurrency(parser.getAttribute("currency"));
				pd.setCardCurrency(parser.getAttribute("card_currency"));
				operations.addElement(pd);
			}
			parser.next();
		}
	}
}
