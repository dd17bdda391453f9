/*
 * Request and reply for looking up fine recipients: send or sendWithOkato stores the codes and
 * issues an AccountRequest with this object as its extra source, appendXml writes them as extra
 * elements, and parse fills this Vector with one Hashtable per info element of the reply. The
 * caller's PaymentValidator then receives this object, and PaymentForm reads its elements as
 * recipient records.
 */
package app.fines;

import app.util.XmlParser;

import app.payment2.AccountRequest;
import app.payment2.ExtraSource;
import app.payment2.PaymentValidator;

import java.util.Hashtable;
import java.util.Vector;

public final class PaymentRequest extends Vector implements ExtraSource {

	private String postCode, okatoCode;

	public final boolean isSupported() {
		return true;
	}

	public final int getType() {
		return 462;
	}

	public final void send(String post, PaymentValidator callback) {
		this.postCode = post;
		new AccountRequest().send(this, callback);
	}

	public final void sendWithOkato(String post, String okato, PaymentValidator callback) {
		this.postCode = post;
		this.okatoCode = okato;
		new AccountRequest().send(this, callback);
	}

	/**
	 * The okato element is written only after sendWithOkato; the inn element is always empty.
	 */
	public final void appendXml(StringBuffer request) {
		request.append("<extra name=\"post\">").append(escapeXml(this.postCode)).append("</extra>");
		request.append("<extra name=\"inn\" />");
		if (this.okatoCode!=null) {
			request.append("<extra name=\"okato\">").append(escapeXml(this.okatoCode)).append("</extra>");
		}
	}

	// escapes markup characters of user-entered values
	private static String escapeXml(String text) {
		if (text == null)
			return null;
		// Each of & < > " becomes its entity, so A&B<1 turns into A&amp;B&lt;1; apostrophes pass
		// through unchanged.
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':
					out.append("&amp;");
					break;
				case '<':
					out.append("&lt;");
					break;
				case '>':
					out.append("&gt;");
					break;
				case '"':
					out.append("&quot;");
					break;
				default:
					out.append(c);
			}
		}
		return out.toString();
	}

	public final void parse(XmlParser parser) {
		// Top-level extra elements go into one shared map, appended after all info records and
		// only if any were found, so it is then the last element.
		Hashtable common = new Hashtable();
		
		// event types: 1 end of document, 2 start tag, 3 end tag
		while (parser.getEventType() != XmlParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlParser.START_TAG && "extra".equals(parser.getName())) {
				String name = parser.getAttribute("name");
				String value = parser.getText();
				common.put(name, value);
			}
			if (parser.getEventType() == XmlParser.START_TAG && "infos".equals(parser.getName())) {
				// Consumes everything up to the closing infos tag, turning the attributes of each
				// info start tag into one map.
				while (parser.getEventType() != XmlParser.END_TAG
						|| !"infos".equals(parser.getName())) {
					if (parser.getEventType() == XmlParser.START_TAG
							&& "info".equals(parser.getName())) {
						Hashtable hash = new Hashtable();
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String key = parser.getAttributeName(i);
							String value = parser.getAttributeValue(i);
							hash.put(key, value); 
						}
						super.addElement(hash);
					}
					parser.next();
				}
			}
			parser.next();
		}
		if (common.size() > 0)
			super.addElement(common);
	}

	public final String getValue() {
		return "Данные загружены";
	}
}
