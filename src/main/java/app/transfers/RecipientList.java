/*
 * Shared list of transfer recipients fetched for a remitter and pin. load stores both with request
 * code 471 and passes the list to a new AccountRequest. appendXml sends the two values as escaped
 * extra elements. parse rebuilds the list from the response, reading the recipient entries and the
 * sender's name parts, then copies those name parts into every recipient.
 */
package app.transfers;

import app.util.XmlParser;

import app.payment2.AccountRequest;
import app.payment2.ExtraSource;
import app.payment2.PaymentValidator;

import java.util.Enumeration;
import java.util.Vector;

public final class RecipientList extends Vector implements ExtraSource {

    private static RecipientList instance;
    private String remitterName;
    private String pin;
    private int requestCode;
    private String senderSurname;
    private String senderFirstName;
    private String senderPatronymic;

    /**
     * Created on the first call, so each load replaces the contents seen by every holder of the
     * list.
     */
    public static RecipientList getInstance() {
        if (instance == null) {
            instance = new RecipientList();
        }

        return instance;
    }

    public final void load(final PaymentValidator onComplete, final String remitterName, final String pin) {
        this.remitterName = remitterName;
        this.pin = pin;
        requestCode = 471;

        final AccountRequest extraDisplay = new AccountRequest();
        extraDisplay.send(this, onComplete);
    }

    public final boolean isSupported() {
        return true;
    }

    public final int getType() {
        return requestCode;
    }

    /**
     * Writes both extras whatever requestCode holds, escaping their text so that a & or < in a
     * name or pin is sent as text.
     */
    public final void appendXml(StringBuffer buffer) {
        buffer.append("<extra name=\"remitent\">").append(escapeXml(remitterName)).append("</extra>");
        buffer.append("<extra name=\"pin\">").append(escapeXml(pin)).append("</extra>");
    }

    /**
     * Экранирует спецсимволы XML в тексте элемента.
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(text.length());
        // Example: A&B<C becomes A&amp;B&lt;C; quotes are left as they are.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '&') {
                sb.append("&amp;");
            } else if (ch == '<') {
                sb.append("&lt;");
            } else if (ch == '>') {
                sb.append("&gt;");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public final String getValue() {
        return null;
    }

    public final void parse(XmlParser p) {
        // The previous list and sender names are dropped first, so a response without them leaves
        // the list empty and the names null.
        removeAllElements();
        senderSurname = null;
        senderFirstName = null;
        senderPatronymic = null;
        Recipient r;
        // 2 - начальный тег, 3 - конечный тег
        while (p.getEventType() != XmlParser.END_TAG || !"response".equals(p.getName())) {
            if ("recipients".equals(p.getName()) && p.getEventType() == XmlParser.START_TAG) {
                // The inner loop consumes events up to the closing recipients tag; the outer
                // next() then steps past it.
                while (p.getEventType() != XmlParser.END_TAG || !"recipients".equals(p.getName())) {
                    r = new Recipient();
                    if ("recipient".equals(p.getName()) && p.getEventType() == XmlParser.START_TAG) {
                        r.toAddress = p.getAttribute("to_addr");
                        r.status = p.getAttribute("status");
                        r.recCode = p.getAttribute("rec_code");
                        r.city = p.getAttribute("city");
                        r.country = p.getAttribute("country");
                        // The bank attribute is kept in the recipient's message field.
                        r.message = p.getAttribute("bank");
                        r.toName = p.getAttribute("to_name");
                        r.toNameFirst = p.getAttribute("to_name_f");
                        r.account = p.getAttribute("account");
                        addElement(r);
                    }
                    p.next();
                }
            } else if ("extra".equals(p.getName()) && p.getEventType() == XmlParser.START_TAG) {
                String name = p.getAttribute("name");
                // Only these three extra names are used; the text of each becomes one part of the
                // sender's name, and other extras are ignored.
                if (name.equals("from_name_f")) {
                    senderFirstName = p.getText();
                } else if (name.equals("from_name")) {
                    senderSurname = p.getText();
                } else if (name.equals("from_name_p")) {
                    senderPatronymic = p.getText();
                }
            }
            p.next();
        }

        // Sender names are known only after the whole response is read, so a second pass copies
        // them into each recipient.
        Enumeration enumeration = elements();
        while (enumeration.hasMoreElements()) {
            Recipient recipient = (Recipient) enumeration.nextElement();
            recipient.senderSurname = senderSurname;
            recipient.senderFirstName = senderFirstName;
            recipient.senderPatronymic = senderPatronymic;
        }
    }
}
