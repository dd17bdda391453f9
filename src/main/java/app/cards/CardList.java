/*
 * The shared list of the user's cards, which is also the request source that loads it. loadAll
 * (code 482) and search (code 484) empty the list and the cached default card, record the code and
 * hand the list to a new AccountRequest. appendXml then writes the fields for that code, and for
 * 482 only parse fills the list from the response's qvc elements and sorts it. getDefaultCard and
 * getPersonalData read the sorted result, so they only reflect a request once its parse has run.
 */
package app.cards;

import app.util.XmlParser;

import app.payment2.AccountRequest;
import app.payment2.ExtraSource;
import app.payment2.PaymentValidator;

import java.util.Vector;

public final class CardList extends Vector implements ExtraSource {

    private static CardList instance;

    /**
     * Cached answer of getDefaultCard; loadAll and search reset it so a new list is scanned again.
     */
    private Card defaultCard;

    public int filterIndex = 0;
    private String firstName;
    private String lastName;
    private String documentNumber;
    private String address;
    /**
     * Code of the last request started, 482 or 484, or 0 before any; appendXml, parse and getValue
     * all branch on it.
     */
    private int requestCode;

    /**
     * Created on the first call; every later call returns the same list and its contents.
     */
    public static CardList getInstance() {
        if (instance == null) {
            instance = new CardList();
        }
        return instance;
    }

    public final boolean isSupported() {
        return true;
    }

    public final int getType() {
        return requestCode;
    }

    public final void appendXml(StringBuffer buffer) {
        switch (requestCode) {
            case 482: {
                buffer.append(AccountRequest.tag("filter", "all"));
                break;
            }

            case 484: {
                buffer.append(AccountRequest.tag("from_name", lastName));
                buffer.append(AccountRequest.tag("from_name_f", firstName));
                buffer.append(AccountRequest.tag("from_address", address));
                buffer.append(AccountRequest.tag("document_number", documentNumber));
                // The transaction number is the current time in milliseconds as decimal text, with
                // a negative clock reading replaced by its absolute value.
                long nowMillis = System.currentTimeMillis();
                if (nowMillis < 0) {
                    nowMillis = Math.abs(nowMillis);
                }
                String transactionNumber = String.valueOf(nowMillis);
                buffer.append(AccountRequest.tag("transaction-number", transactionNumber));
                break;
            }
        }
    }

    public final void loadAll(final PaymentValidator onComplete) {
        defaultCard = null;
        removeAllElements();
        requestCode = 482;

        final AccountRequest extraDisplay = new AccountRequest();
        extraDisplay.send(this, onComplete);
    }

    /**
     * Stores the holder details for appendXml to send under code 484; the list is emptied, and
     * parse adds no cards for this code.
     */
    public final void search(final String firstName, final String lastName,
            final String documentNumber, final String address, final PaymentValidator onComplete) {
        defaultCard = null;
        removeAllElements();
        this.firstName = firstName;
        this.lastName = lastName;
        this.documentNumber = documentNumber;
        this.address = address;
        requestCode = 484;

        final AccountRequest extraDisplay = new AccountRequest();
        extraDisplay.send(this, onComplete);
    }

    public final String getValue() {
        switch (requestCode) {
            case 484: {
                return "Карта успешно перевыпущенна.";
            }
        }

        return null;
    }

    public final void parse(XmlParser p) {
        switch (requestCode) {
            case 482: {
                Card c;
                // 2 - начальный тег, 3 - конечный тег
                while (p.getEventType() != XmlParser.END_TAG || !"response".equals(p.getName())) {
                    c = new Card();
                    if ("qvc".equals(p.getName()) && p.getEventType() == XmlParser.START_TAG) {
                        c.pan = p.getAttribute("pan");
                        c.name = p.getAttribute("name");
                        c.documentNumber = p.getAttribute("doc");
                        c.expiry = p.getAttribute("exp");
                        c.address = p.getAttribute("addr");
                        c.cvv = p.getAttribute("cvv");
                        c.errorMessage = p.getAttribute("error_message");
                        // Server status 10 becomes 1, 2 becomes 0 and 1 becomes 2; any other value
                        // leaves the default 0, which sorting and getDefaultCard treat like 2.
                        if (p.getAttribute("status").equals("10")) {
                            c.status = 1;
                        } else if (p.getAttribute("status").equals("2")) {
                            c.status = 0;
                        } else if (p.getAttribute("status").equals("1")) {
                            c.status = 2;
                        }
                        if (p.getAttribute("deleted") != null && p.getAttribute("deleted").length() != 0) {
                            c.deletedDate = p.getAttribute("deleted");
                        }
                        addElement(c);
                    }

                    // сортировка карт: карты со статусом 0 поднимаются вверх, остальные
                    // располагаются в порядке убывания даты удаления
                    Vector sorted = this;
                    // Runs over the whole list after every parser event. Each backward pass swaps
                    // a status-0 card ahead of its neighbour. Otherwise it swaps two non-zero
                    // cards when the later one has the greater deletedDate, so both of those cards
                    // need deletedDate set. Example: a status-1 card deleted "A" followed by a
                    // status-0 card ends with the status-0 card first.
                    for (int i = 0; i < sorted.size(); i++) {
                        for (int j = sorted.size() - 1; j > 0; j--) {
                            Card cj = (Card) sorted.elementAt(j);
                            Card ckMinus = (Card) sorted.elementAt(j - 1);
                            if (cj.status == 0 || ckMinus.status != 0
                                    && cj.deletedDate.compareTo(ckMinus.deletedDate) > 0) {
                                sorted.setElementAt(cj, j - 1);
                                sorted.setElementAt(ckMinus, j);
                            }
                        }
                    }

                    p.next();
                }
                break;
            }
        }
    }

    /**
     * The holder's data of the first card of the list (the active one comes first), or null when
     * the list is empty.
     */
    public final PersonalData getPersonalData() {
        if (isEmpty()) {
            return null;
        }
        Card card = (Card) firstElement();
        return new PersonalData(card.name, card.documentNumber, card.address);
    }

    /**
     * Scans the whole list and keeps the last status-0 card found; when there is none, the null
     * result is not cached and the next call scans again.
     */
    public final Card getDefaultCard() {
        if (defaultCard == null) {
            for (int i = 0; i < size(); i++) {
                if (((Card) elementAt(i)).status == 0) {
                    defaultCard = (Card) elementAt(i);
                }
            }
        }

        return defaultCard;
    }
}
