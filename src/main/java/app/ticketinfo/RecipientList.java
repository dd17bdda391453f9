/*
 * Looks up the recipients tied to a remitter code and PIN. request stores both values and sends
 * this object through NetworkRequest, and toXml writes them as escaped extra elements.
 * parseResponse replaces the list contents with WalletEntry objects read from the reply. The
 * single instance from getInstance serves as both request and result list, so each new response
 * overwrites the previous recipients and sender name.
 */
package app.ticketinfo;

import app.Callback;
import app.ListHolder;
import app.NetworkRequest;

import xml.XmlParser;

import java.util.Enumeration;
import java.util.Vector;

public final class RecipientList extends Vector implements ListHolder {
    /**
     * Created on the first getInstance call and then returned to every later caller.
     */
    private static RecipientList instance;
    private String remitter;
    private String pin;
    private String fromNameFirst;
    private String fromName;
    private String fromNamePatronymic;
    private int responseCode;

    public static RecipientList getInstance() {
        if (instance == null) {
            instance = new RecipientList();
        }

        return instance;
    }


    public final void request(Callback callback, String remitter, String pin) {
        this.remitter = remitter;
        this.pin = pin;
        // getType reports this code, which is set again on every request.
        this.responseCode = 471;
        (new NetworkRequest()).execute(this, callback);
    }


    public final boolean isValid() {
        return true;
    }


    public final int getType() {
        return this.responseCode;
    }


    public final void toXml(StringBuffer buffer) {
        buffer.append("<extra name=\"remitent\">").append(escapeXml(this.remitter)).append("</extra>");
        buffer.append("<extra name=\"pin\">").append(escapeXml(this.pin)).append("</extra>");
    }


    // Escapes XML markup characters in user-entered values
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer escaped = new StringBuffer();
        // For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Every other character,
        // apostrophes included, is copied unchanged.
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (ch == '<') {
                escaped.append("&lt;");
            } else if (ch == '>') {
                escaped.append("&gt;");
            } else if (ch == '&') {
                escaped.append("&amp;");
            } else if (ch == '"') {
                escaped.append("&quot;");
            } else {
                escaped.append(ch);
            }
        }
        return escaped.toString();
    }


    public final void parseResponse(XmlParser parser) {
        // Clearing the list and the sender fields first keeps recipients or names from an earlier
        // reply out of this one.
        removeAllElements();
        this.fromNameFirst = null;
        this.fromName = null;
        this.fromNamePatronymic = null;

        // Walks events until event type 3 on the response element; the elements handled inside are
        // matched on event type 2.
        while (parser.getEventType() != 3 || !"response".equals(parser.getName())) {
            String attribute;
            if ("recipients".equals(parser.getName()) && parser.getEventType() == 2) {
                // Consumes the whole recipients block. A WalletEntry is built on every step but
                // added only for recipient elements, and parser.next advances past each event.
                while (parser.getEventType() != 3 || !"recipients".equals(parser.getName())) {
                    WalletEntry recipient = new WalletEntry();
                    if ("recipient".equals(parser.getName()) && parser.getEventType() == 2) {
                        recipient.toAddress = parser.getAttribute("to_addr");
                        recipient.status = parser.getAttribute("status");
                        recipient.recCode = parser.getAttribute("rec_code");
                        recipient.city = parser.getAttribute("city");
                        recipient.country = parser.getAttribute("country");
                        recipient.bank = parser.getAttribute("bank");
                        recipient.toName = parser.getAttribute("to_name");
                        recipient.toNameFirst = parser.getAttribute("to_name_f");
                        recipient.account = parser.getAttribute("account");
                        this.addElement(recipient);
                    }

                    parser.next();
                }
            } else if ("extra".equals(parser.getName()) && parser.getEventType() == 2) {
                // An extra element without a name attribute makes attribute.equals throw
                // NullPointerException. Names other than the three below are skipped.
                attribute = parser.getAttribute("name");
                if (attribute.equals("from_name_f")) {
                    this.fromNameFirst = parser.nextText();
                } else if (attribute.equals("from_name")) {
                    this.fromName = parser.nextText();
                } else if (attribute.equals("from_name_p")) {
                    this.fromNamePatronymic = parser.nextText();
                }
            }

            parser.next();
        }

        // Copy the sender's name into every recipient
        Enumeration entries = this.elements();

        // Names are copied only after parsing finishes, so every entry gets them whether the extra
        // elements come before or after the recipients block.
        while (entries.hasMoreElements()) {
            WalletEntry entry = (WalletEntry) entries.nextElement();
            entry.fromName = this.fromName;
            entry.fromNameFirst = this.fromNameFirst;
            entry.fromNamePatronymic = this.fromNamePatronymic;
        }

    }


    public final String getMessage() {
        // No status text is offered for this lookup.
        return null;
    }
}
