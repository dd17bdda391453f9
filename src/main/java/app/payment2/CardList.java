/*
 * Shared list of cards that is also the extra-data source of an AccountRequest. Each load method
 * records a request type (loadCards 463, loadPayment 465, loadDetails 467) and the card fields
 * that type needs. It then sends a new AccountRequest with itself. appendXml writes the extra
 * elements for the recorded type, and parse fills the list from the response. Type and fields are
 * instance state shared by all three methods.
 */
package app.payment2;

import java.util.Vector;

import app.util.XmlParser;

public final class CardList extends Vector implements ExtraSource {
	private static CardList instance;
	private int type;

	private String panFull;
	private String cardId;
	private String amount;
	private String expiry;

	public static CardList getInstance() {
		if (instance == null) {
			instance = new CardList();
		}

		return instance;
	}

	public final String getValue() {
		return null;
	}

	/**
	 * Copies the card fields before sending, so appendXml for type 465 can emit pan_full, exp, id
	 * and amount.
	 */
	public final void loadPayment(PaymentValidator validator, String amount, CardInfo card) {
		this.type = 465;
		this.amount = amount;
		this.panFull = card.getPanFull();
		this.expiry = card.getExpiry();
		this.cardId = card.getId();
		new AccountRequest().send(this, validator);
	}

	/**
	 * Type 463 adds no extra elements; its answer is read by parse.
	 */
	public final void loadCards(PaymentValidator validator) {
		this.type = 463;
		new AccountRequest().send(this, validator);
	}

	public final void loadDetails(PaymentValidator validator, String panFull, String expiry, String cardId) {
		this.type = 467;
		this.panFull = panFull;
		this.expiry = expiry;
		this.cardId = cardId;
		new AccountRequest().send(this, validator);
	}

	public final boolean isSupported() {
		return true;
	}

	public final int getType() {
		return this.type;
	}

	/**
	 * Type 467 writes the same three card elements as 465 but no amount; any other type writes
	 * nothing.
	 */
	public final void appendXml(StringBuffer buffer) {
		switch (this.type) {
			case 463: {
				return;
			}
			case 465: {
				buffer.append("<extra ").append("name=\"pan_full\">").append(this.panFull).append("</extra>");
				buffer.append("<extra ").append("name=\"exp\">").append(this.expiry).append("</extra>");
				buffer.append("<extra ").append("name=\"id\">").append(this.cardId).append("</extra>");
				buffer.append("<extra ").append("name=\"amount\">").append(this.amount).append("</extra>");
				return;
			}
			case 467: {
				buffer.append("<extra ").append("name=\"pan_full\">").append(this.panFull).append("</extra>");
				buffer.append("<extra ").append("name=\"exp\">").append(this.expiry).append("</extra>");
				buffer.append("<extra ").append("name=\"id\">").append(this.cardId).append("</extra>");
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Only type 463 answers are parsed. The list is cleared first, so it holds just the cards of
	 * the latest answer.
	 */
	public final void parse(XmlParser parser) {
		switch (this.type) {
			case 463: {
				XmlParser events = parser;
				Vector cards = this;

				cards.removeAllElements();
				// read "card" start tags until the closing "response" tag
				while (true) {
					// Loops until the end tag named response, and every other event is passed over
					// with next(). Each card start tag adds one CardInfo built from its id, pan,
					// pan_full, exp and bal attributes.
					if (events.getEventType() != XmlParser.END_TAG || !"response".equals(events.getName())) {
						CardInfo card = new CardInfo();
						if ("card".equals(events.getName()) && events.getEventType() == XmlParser.START_TAG) {
							card.setId(events.getAttribute("id"));
							card.setPan(events.getAttribute("pan"));
							card.setPanFull(events.getAttribute("pan_full"));
							card.setExpiry(events.getAttribute("exp"));
							card.setBalance(events.getAttribute("bal"));
							cards.addElement(card);
						}

						events.next();
						continue;
					}

					return;
				}
			}
			default:
				break;
		}
	}
}
