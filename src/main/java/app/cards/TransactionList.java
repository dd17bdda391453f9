/*
 * Loads and holds the transactions for one card number over a date range. load stores the range
 * and card number with request code 483 and passes the list to a new AccountRequest, whose request
 * gets the from, till and pan fields from appendXml. parse then adds one Transaction per txn
 * element. parse never clears the list, so the transactions of each response are added after any
 * already held.
 */
package app.cards;

import app.util.XmlParser;

import app.payment2.AccountRequest;
import app.payment2.ExtraSource;
import app.payment2.PaymentValidator;

import java.util.Vector;

public final class TransactionList extends Vector implements ExtraSource {

    private String dateFrom;
    private String dateTill;
    private String pan;
    private int requestCode;

    public final boolean isSupported() {
        return true;
    }

    public final void load(final String from, final String till, final String pan,
            final PaymentValidator onComplete) {
        // Widens the given days to whole days: a from value D is sent as "D 00:00:00" and a till
        // value as "D 23:59:59", so both end days are included.
        this.dateFrom = from + " 00:00:00";
        this.dateTill = till + " 23:59:59";
        this.pan = pan;
        requestCode = 483;

        final AccountRequest extraDisplay = new AccountRequest();
        extraDisplay.send(this, onComplete);
    }

    public final int getType() {
        return requestCode;
    }

    public final void appendXml(StringBuffer buffer) {
        switch (requestCode) {
            case 483: {
                buffer.append(AccountRequest.tag("from", dateFrom));
                buffer.append(AccountRequest.tag("till", dateTill));
                buffer.append(AccountRequest.tag("pan", pan));
                break;
            }
        }
    }

    public final String getValue() {
        return null;
    }

    public final void parse(XmlParser p) {
        switch (requestCode) {
            case 483: {
                // 2 - начальный тег, 3 - конечный тег
                while (p.getEventType() != XmlParser.END_TAG || !"response".equals(p.getName())) {
                    if ("txn".equals(p.getName()) && p.getEventType() == XmlParser.START_TAG) {
                        Transaction t = new Transaction();
                        t.account = p.getAttribute("account");
                        // A leading minus gives direction 1 and a leading plus gives 0; an
                        // unsigned amount keeps the default 0 and so gets the same icon as a plus.
                        if (p.getAttribute("amount").startsWith("-")) {
                            t.direction = 1;
                        } else if (p.getAttribute("amount").startsWith("+")) {
                            t.direction = 0;
                        }
                        t.amount = p.getAttribute("amount");
                        t.authCode = p.getAttribute("auth_code");
                        t.comment = p.getAttribute("comment");
                        t.date = p.getAttribute("date");
                        // error_code and status must be decimal integers; a non-numeric value
                        // makes Integer.parseInt throw and ends the parse.
                        t.errorCode = Integer.parseInt(p.getAttribute("error_code"));
                        t.originalAmount = p.getAttribute("orig_amount");
                        t.status = Integer.parseInt(p.getAttribute("status"));
                        t.terminalId = p.getAttribute("trm_id");
                        p.getAttribute("txn_id");
                        addElement(t);
                    }
                    p.next();
                }
                break;
            }
        }
    }
}
