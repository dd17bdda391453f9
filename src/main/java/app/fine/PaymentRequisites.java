/*
 * Serves both as a recipient choice and as the network request for that recipient's bank
 * requisites. The constructor sets only the name and recipient id. appendTo sends a get_reqs
 * request for that id, and parseFrom fills the remaining string fields from the response. Items
 * sort by name.
 */
package app.fine;

import app.ListHolder;

import util.Sortable;
import util.XmlParser;

/**
 * Payment recipient requisites for the traffic fine payment service.
 */
public final class PaymentRequisites implements ListHolder, Sortable
{
    /**
     * Recipient name
     */
    public String name;

    /**
     * Receiving department identifier
     */
    public int recipientId;
    /**
     * These fields are set only by parseFrom and stay null until a requisites response has been
     * read.
     */
    public String payee;
    public String inn;
    public String kpp;
    public String settlementAccount;
    public String bic;
    public String corrAccount;
    public String okato;
    public String bank;

    /**
     * @param name        name of the recipient
     * @param recipientId ID of the recipient
     */
    public PaymentRequisites(String name, int recipientId)
    {
        this(name, recipientId, 0);
    }

    private PaymentRequisites(String name, int recipientId, int variant)
    {
        this.name = name;
        this.recipientId = recipientId;
    }

    public final int compareByOrder(Object other)
    {
        // Uses String.compareTo, so ordering is case-sensitive and follows character codes.
        return this.name.compareTo(((PaymentRequisites) other).name);
    }

    public final void appendTo(StringBuffer builder)
    {
        // For id 4042 the body is get_reqs as the account number followed by an ev_recipient_id
        // element holding 4042.
        builder.append("<account-number>get_reqs</account-number>");
        builder.append("<").append("ev_recipient_id").append(">").append(this.recipientId).append(
                "</").append("ev_recipient_id").append(">");
    }

    public final int getId()
    {
        return 444;
    }

    public final String getDescription()
    {
        return "Реквизиты получены";
    }

    public final void parseFrom(XmlParser parser)
    {
        // Scans until event type 1. At event type 2 it matches the element name and stores that
        // element's text in the related field; other names are skipped, and a repeated name keeps
        // its last value.
        while (true) {
            if (parser.getEventType() != 1) {
                if (parser.getEventType() == 2) {
                    if ("pay-dest".equals(parser.getName())) {
                        this.payee = parser.getText();
                    } else if ("".equals(parser.getName())) {
                        this.inn = parser.getText();
                    } else if ("".equals(parser.getName())) {
                        this.kpp = parser.getText();
                    } else if ("settl-account".equals(parser.getName())) {
                        this.settlementAccount = parser.getText();
                    } else if ("bank".equals(parser.getName())) {
                        this.bank = parser.getText();
                    } else if ("".equals(parser.getName())) {
                        this.bic = parser.getText();
                    } else if ("".equals(parser.getName())) {
                        this.corrAccount = parser.getText();
                    } else if ("okato".equals(parser.getName())) {
                        this.okato = parser.getText();
                    }
                }
                parser.next();
            } else {
                break;
            }
        }
    }

    public final boolean isActive()
    {
        return true;
    }
}
