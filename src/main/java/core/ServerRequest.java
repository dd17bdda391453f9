/*
 * Builds the XML body for call, payment, game and message requests, hands itself to
 * QiwiMidlet.internet.send, and parses the matching reply. Each send method sets action (and mode
 * for payments) before sending, and appendXml and parseResponse both switch on that value.
 * Instances also serve as message entries in the shared static messages list: parseResponse fills
 * that list and the delete requests work on its marked entries. parseResponse always returns -1.
 */
package core;

import java.util.Vector;

import lcdui.QiwiMidlet;

/**
 * Payment, call and text message requests to the server.
 */
public final class ServerRequest extends Payment implements XmlCommand {

    private static final int REQ_PAYMENT = 39;
    private static final int REQ_LOAD_UMSG = 49;
    private static final int REQ_CONFIRM_UMSG = 50;
    private static final int REQ_DEL_UMSG = 51;
    private static final int REQ_CALL = 61;

    /**
     * Predefined amounts and ids to fill them.
     */
    private final String[] amounts = {"1.50", "5.00", "10.00"};
    /**
     * Parallel to amounts: the index chosen from amountCode selects both the amount and its
     * service id, so index 1 means "5.00" with service "469".
     */
    private final String[] serviceIds = {"199", "469", "470"};

    /**
     * Shared by all instances. It is cleared and refilled when a message list is parsed, and
     * shrunk when a delete reply arrives.
     */
    public static Vector messages;

    /**
     * Index of selected amount.
     */
    private int amountIndex = 0;

    /**
     * Service ID of selected amount
     */
    private String serviceId = null;

    /**
     * Destination phone number
     */
    private String phone;

    /**
     * SMS text of the game request
     */
    private String text;

    /**
     * Index of the selected amount, as text
     */
    private String amountCode;

    /**
     * SMS message text
     */
    private String smsText;

    /**
     * Type sent with the largest amount (if any).
     */
    private String type = null;

    /**
     * Message id.
     */
    public int id;

    /**
     * This field and the four after it hold one message's data when the instance is an entry in
     * messages.
     */
    public String recipient;

    public String sender;

    public String messageText;

    public boolean isNew;

    public String date;

    /*
     * Mark this message for deletion.
     */
    private boolean marked = false;


    /**
     * Request action.
     */
    private int action;

    /**
     * Payment mode: 0 - payment, 1 - game.
     */
    private int mode;

    /**
     * Also used to create message entries while a reply is parsed.
     */
    public ServerRequest() {
        super(null);
    }

    /**
     * Enqueue call request.
     * @param   phone   phone number to call.
     * @param   s       reference to set information about response.
     */
    public final void sendCall(String phone, Callback s) {
        action = REQ_CALL;
        this.phone = phone;
        QiwiMidlet.internet.send(this, s);
    }

    /**
     * Game mode: the payment is built with a fixed amount and service id, and text goes into the
     * sms_text extra.
     */
    public final void sendGame(String text, String phone, Callback s) {
        action = REQ_PAYMENT;
        mode = 1;
        this.text = text;
        this.phone = phone;
        QiwiMidlet.internet.send(this, s);
    }

    /**
     * Enqueue payment.
     * @param   amountCode    index of payment amount.
     * @param   phone         destination phone number
     * @param   type          type sent with the largest amount (if any)
     * @param   smsText       text to send in sms during success
     * @param   s             reference to set information about response.
     */
    public final void sendPayment(String amountCode, String phone, String type,
            String smsText, Callback s) {
        // amountCode must parse to 0, 1 or 2 when appendXml runs, or parseInt or the array lookup
        // throws.
        action = REQ_PAYMENT;
        mode = 0;
        this.amountCode = amountCode;
        this.phone = phone;
        this.smsText = smsText;
        this.type = type;
        QiwiMidlet.internet.send(this, s);
    }

    /**
     * Message facility: send text message to recipient.
     */
    public final void fetchMessages(Callback s) {
        action = REQ_LOAD_UMSG;
        QiwiMidlet.internet.send(this, s);
    }

    /**
     * Message facility: request the list of messages.
     * @param  s  the operation callback for delivery & accept repeats.
     */
    public final void confirmRead(Callback s) {
        action = REQ_CONFIRM_UMSG;
        QiwiMidlet.internet.send(this, s);
    }

    /**
     * Message facility: delete given text message from mailbox.
     * @param   s   the operation callback for delivery & accept repeats.
     */
    public final void deleteMessage(Callback s) {
        action = REQ_DEL_UMSG;
        // Marks only this instance; the id list is built from messages, so this one's id is sent
        // only if it is an element of that list.
        marked = true;
        QiwiMidlet.internet.send(this, s);
    }

    public final void deleteAllMessages(Callback s) {
        action = REQ_DEL_UMSG;
        // Marks every entry in the shared list, so the id list in appendXml names all of them.
        for (int i = 0; i < messages.size(); i++) {
            ((ServerRequest) messages.elementAt(i)).marked = true;
        }
        QiwiMidlet.internet.send(this, s);
    }

    public final int getAction() {
        return action;
    }

    /**
     * Escape XML special characters in user text.
     */
    private static String escape(String s) {
        // Null stays null, and StringBuffer.append then writes the text "null" into the element.
        // Example: "a<b" becomes "a&lt;b".
        if (s == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    public final void appendXml(StringBuffer sb) {
        switch (action) {
        case REQ_CALL: {

            sb.append("<phone>").append(escape(phone)).append("</phone>");
            break;
        }
        case REQ_PAYMENT: {
            // With mode 0 and amountCode "2", amount is "10.00", the to-side service id is "470",
            // and a type extra is added; the from-side service id is always 7.
            updateTimestamp();
            String amount = null;
            if (mode == 0) {
                amountIndex = Integer.parseInt(amountCode);
                amount = amounts[amountIndex];
                serviceId = serviceIds[amountIndex];
            } else if (mode == 1) {
                amount = "10.00";
                serviceId = "471";
            }
            sb.append("<auth count=\"1\" to-amount=\"").append(amount).append("\">");

            sb.append("<payment>");
            sb.append("<transaction-number>").append(Long.toString(transactionNumber)).append("</transaction-number>");

            sb.append("<from>");
            sb.append("<amount>").append(amount).append("</amount>");
            sb.append("<service-id>7</service-id>");
            sb.append("</from>");

            sb.append("<to>");
            sb.append("<amount>").append(amount).append("</amount>");
            sb.append("<service-id>").append(serviceId).append("</service-id>");
            sb.append("<account-number>").append(escape(phone)).append("</account-number>");
            sb.append("</to>");

            if (mode == 0) {
              sb.append("<extra name=\"sms_text\">").append(escape(smsText)).append("</extra>");
              // The type extra is only sent for the largest of the three amounts.
              if (amountIndex == 2) {
                  sb.append("<extra name=\"type\">").append(escape(type)).append("</extra>");
              }
            } else if (mode == 1) {
            	sb.append("<extra name=\"sms_text\">").append(escape(text)).append("</extra>");
            }
            sb.append("</payment>");
            sb.append("</auth>");
            break;
        }
        case REQ_LOAD_UMSG: {

            sb.append("<msg-list>");
            sb.append("<msg>");
            sb.append("<to>").append(escape(recipient)).append("</to>");
            sb.append("<text>").append(escape(messageText)).append("</text>");
            sb.append("</msg>");
            sb.append("</msg-list>");
            break;
        }
        // Sends an empty body for this action.
        case REQ_CONFIRM_UMSG: {

            break;
        }
        case REQ_DEL_UMSG: {

            // Sends the id of every marked message in the shared list; with none marked the list
            // element is empty.
            sb.append("<id-list>");
            for (int i = 0; i < messages.size(); i++) {
                ServerRequest message = (ServerRequest)messages.elementAt(i);
                if (message.marked) {
                    sb.append("<id>").append(message.id).append("</id>");
                }
            }

            sb.append("</id-list>");
            break;
        }

        }
    }

    /**
     * Only the message-list and confirm actions reach the list-reading code after the switch;
     * every other action returns inside it.
     */
    public final int parseResponse(int type, kxml.a parser) throws Throwable {
        kxml.c tmp = parser.a();
        String tagName;

        switch (action) {
            case REQ_PAYMENT: {
                while ((tmp != null)) {
                    tagName = tmp.b();
                    //find payment tag
                    if ("payment".equals(tagName) && tmp.d() == 64) {
                        //and break
                        statusId = Integer.parseInt(tmp.a("status").a());
                        // If no payment element is found, statusId and resultCode keep whatever
                        // values they held before.
                        resultCode = Integer.parseInt(tmp.a("result-code").a());
                        parser.i = true;
                        break;
                    }
                    //get next element from parser
                    tmp = parser.a();
                }
                switch (resultCode) {
                    case 0:
                        // A zero result code gives a success text chosen by mode; any other code
                        // uses getResultText.
                        if (mode == 0) {
                            QiwiMidlet.internet.setUrl("SMS отправлена!");
                        } else if (mode == 1) {
                            QiwiMidlet.internet.setUrl("Розыгрыш отправлен!");
                        }
                        break;
                    default:
                        QiwiMidlet.internet.setUrl(getResultText());
                }
                return -1;
            }
            case REQ_LOAD_UMSG: {
                while ((tmp != null)) {
                    tagName = tmp.b();
                    if ("msg".equals(tagName) && tmp.d() == 64) {
                        // The status value is parsed but not kept.
                        Integer.parseInt(tmp.a("status").a());
                    }
                    if ("msg-list".equals(tagName) && tmp.d() == 16) {
                        parser.i = true;
                        break;
                    }
                    //get next element from parser
                    tmp = parser.a();
                }
                break;
            }
            case REQ_CONFIRM_UMSG: {
                break;
            }
            case REQ_DEL_UMSG: {
                parser.i = true;
                // walk backwards so removal does not skip elements
                for (int i = messages.size() - 1; i >= 0; i--) {
                    ServerRequest message = (ServerRequest)messages.elementAt(i);
                    if (message.marked) {
                        messages.removeElementAt(i);
                    }
                }
                return -1;
            }
            case REQ_CALL: {
                while ((tmp != null)) {
                    tagName = tmp.b();
                    //find call tag
                    if ("call".equals(tagName)
                            && tmp.d() == 64) {
                        statusId = Integer.parseInt(tmp.a("status").a());
                        resultCode = Integer.parseInt(tmp.a("error").a());
                        parser.i = true;
                        // Success needs status 2 and error code 0.
                        if (statusId == 2 && resultCode == 0) {
                            QiwiMidlet.internet.setUrl("Звонок заказан.\nПриятного общения!");
                        } else {
                            QiwiMidlet.internet.setUrl("Ошибка. \n" + getResultText());
                        }
                        return -1;
                    }
                    //get next element from parser
                    tmp = parser.a();
                }
                return -1;
            }
            default:
                return -1;
        }

        // read the list of messages
        if (messages == null) {
            messages = new Vector(1);
        }
        // The list is rebuilt from scratch on each parse, so entries from an earlier reply do not
        // remain.
        messages.removeAllElements();
        while ((tmp != null)) {
            tagName = tmp.b();

            if ("msg".equals(tagName) && tmp.d() == 64) {
                ServerRequest msg = new ServerRequest();
                msg.sender = tmp.a("from").a();
                // Only the exact value "1" counts as new; any other value, or an empty one, gives
                // false.
                msg.isNew = "1".equals(tmp.a("new").a());
                msg.date = tmp.a("date").a();
                msg.id = Integer.parseInt(tmp.a("id").a());
                msg.messageText = parser.c();
                msg.logDetails();
                messages.addElement(msg);
            }

            if ("msg-list".equals(tagName) && tmp.d() == 16) {
                parser.i = true;
                return -1;
            }
            //get next element from parser
            tmp = parser.a();
        }
        return -1;
    }

    /**
     * Adds the message fields to the base payment details in the log.
     */
    public final void logDetails() {
        super.logDetails();
        QiwiMidlet.logger.debug("umsg_sender: " + sender);
        QiwiMidlet.logger.debug("umsg_isRead: " + isNew);
        QiwiMidlet.logger.debug("umsg_date  : " + date);
        QiwiMidlet.logger.debug("umsg_id    : " + id);
        QiwiMidlet.logger.debug("umsg_text  : " + messageText);
    }
}
