package app.transfers;

/**
 * A registered recipient of money transfers, as the recipient list (request 471) gives it, with the
 * sender's name the list came with.
 */
public final class Recipient {
    public String toAddress;
    public String status;
    public String recCode;
    public String city;
    public String country;
    public String toName;
    public String toNameFirst;
    public String account;
    public String message;
    public String senderSurname;
    public String senderFirstName;
    public String senderPatronymic;
}
