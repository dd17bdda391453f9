/*
 * Keeps a list of payments that can be sent to and refreshed from a server as favorites, reports,
 * account transfers, bills or card-country lookups. Each send method stores one request's inputs
 * in fields (requestType, currentPayment, panNumber, alarmMode, periodType and the dates) and
 * hands the list to a NetworkRequest. writeRequestXml and readResponse then switch on requestType
 * to build the request body and to parse the reply, so a later send call replaces the inputs of an
 * earlier one. Readers rebuild or edit the list's elements and leave a message in statusText for
 * getStatusText.
 */
package app;

import bank.card.CardInfo;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import util.TextEncoder;
import util.XmlParser;

/**
 * The list itself is the data: its elements are Payment objects. One object serves as request
 * builder, response reader and list holder, and shares its request fields across all of these
 * roles.
 */
public final class FavoritesList extends Vector
        implements PaymentSource, ListHolder, ListCallbacks {

    /**
     * Lazily created by getInstance; the only list given a refresher in the code shown, and the
     * only one for which addItem marks items as favorites.
     */
    private static FavoritesList instance;

    /**
     * A second, separate list created with initial capacity 1 and no refresher, so the readers
     * that call refresher.notifyChanged need the getInstance list.
     */
    public static FavoritesList sharedList = new FavoritesList(1);

    /**
     * Notified after the favorites or saved-item lists change and asked to reload by
     * loadFavorites; null on lists not built by getInstance.
     */
    private ListRefresher refresher;

    // Period types
    public static final int PERIOD_TODAY = 0;
    public static final int PERIOD_YESTERDAY = 1;
    public static final int PERIOD_WEEK = 2;
    public static final int PERIOD_CUSTOM = 3;

    /**
     * Selects the request branch in writeRequestXml and readResponse: 10 payment, 29 accept bill,
     * 30 account transfer, 36 favorites list, 37 remove favorite, 38 save favorite, 47 account
     * list, 53 decline bill, 54 report, 472 card country.
     */
    private int requestType;

    /**
     * Payment the current request acts on; read by the 29, 30, 37, 38 and 53 branches, while the
     * 10 branch uses the list's first element instead.
     */
    private Payment currentPayment;
    /**
     * Static, so it is shared by every list; readAccountList sets it to false when the account
     * list has been read.
     */
    private static boolean updating;
    /**
     * Cleared at the start of writeRequestXml and readResponse, then set by the reader, so it
     * stays null when a reply gives no message or parsing fails.
     */
    private String statusText;
    private String panNumber;

    /**
     * Alarm option for account transfers: 1 adds an ALARM_SMS extra, 2 adds ACCEPT_CALL, any other
     * value adds neither.
     */
    private int alarmMode;

    /**
     * Public flag that readBookList sets to false once the favorites list has been read.
     */
    public boolean pending;
    public int periodType;
    public String fromDate;
    public String toDate;

    /**
     * Service id as text, set together with hasCountryCode by sendPanRequestWithFlag and compared
     * in readCountry.
     */
    private static String countryCode;
    public static boolean hasCountryCode;
    /**
     * Result of readCountry's comparison; left unchanged when the country code is not one of those
     * it checks.
     */
    public static boolean isRussianPayment;

    /**
     * Builds the singleton on first use and attaches a refresher in mode 2; later calls return the
     * same object.
     */
    public static FavoritesList getInstance() {
        if (instance == null) {
            instance = new FavoritesList();
            instance.refresher = new ListRefresher(instance);
            instance.refresher.mode = 2;
        }

        return instance;
    }

    public FavoritesList() {
    }

    /**
     * Passes 1 to Vector as the initial capacity; the argument itself is not used.
     */
    public FavoritesList(int variant) {
        super(1);
    }

    /**
     * Send payment to the server.
     *
     * @param callback The callback to notify
     */
    public final void sendPayment(Callback callback) {
        // Request type 10 makes writeRequestXml build an auth block from the list's first element,
        // so that element must be in place before the request runs.
        requestType = 10;

        new NetworkRequest().execute(this, callback);
    }

    /**
     * Send AD payment via SMS.
     *
     * @param payment   Payment to send
     * @param callback  The callback to notify
     */
    public final void sendAdPayment(Payment payment, Callback callback) {
        currentPayment = payment;

        // The SMS text is "AD", the SMS pay id, "*" and the amount; for smsPayId 12 and amount
        // "100" it is "AD12*100".
        StringBuffer statement = new StringBuffer().append("AD")
                .append(payment.smsPayId).append("*").append(payment.amount);

        // Goes by SMS rather than execute and does not change requestType, so readResponse would
        // use whatever type was set last.
        new NetworkRequest().sendSms(
                this, "4443", statement.toString(), callback);
    }

    /**
     * Send report request
     *
     * @param periodType The requested period
     * @param callback The callback to notify
     */
    public final void sendPeriodReport(int periodType, Callback callback) {
        requestType = 54;
        // Stored for writeRequestXml, which turns the period constant into its name; the dates
        // stay as set by any earlier custom report.
        this.periodType = periodType;

        new NetworkRequest().execute(this, callback);
    }

    /**
     * Send report request
     *
     * @param fromDate The beginning of period
     * @param toDate   Then end of period
     * @param callback The callback to notify
     */
    public final void sendCustomPeriodReport(String fromDate, String toDate,
                                             Callback callback) {
        requestType = 54;
        // PERIOD_CUSTOM makes writeRequestXml add from-date and to-date after the period name.
        periodType = PERIOD_CUSTOM;

        this.fromDate = fromDate;
        this.toDate = toDate;

        new NetworkRequest().execute(this, callback);
    }

    /**
     * Sends again with the request fields as they are, so its body and parsing follow the last
     * requestType set.
     */
    public final void sendPlain(Callback callback) {
        new NetworkRequest().execute(this, callback);
    }

    /**
     * Send favorite payments list request.
     *
     * @param callback The callback to notify
     */
    public final void sendListRequest(Callback callback) {
        // Type 36 writes an empty body; readResponse rebuilds the list from the book-list in the
        // reply.
        requestType = 36;

        new NetworkRequest().execute(this, callback);
    }

    /**
     * Remove a payment from favorites.
     *
     * @param payment Payment have to delete
     * @param callback The callback to notify
     */
    public final void sendRemoveFavorite(Payment payment, Callback callback) {
        // The same object is later removed from the list by readResponse, so the caller should
        // pass the element held in the list.
        requestType = 37;
        currentPayment = payment;

        new NetworkRequest().execute(this, callback);
    }

    /**
     * Add a payment to favorites.
     *
     * @param payment Payment to save
     * @param callback The callback to notify
     */
    public final void sendItemList(Payment payment, Callback callback) {
        // Type 38 is the save-favorite request; readSaveResponse appends the payment when its id
        // is 0 and otherwise replaces the stored copy with the same id.
        requestType = 38;
        currentPayment = payment;

        new NetworkRequest().execute(this, callback);
    }

    /**
     * Send account list request.
     *
     * @param callback The callback to notify
     */
    public final void sendAccountListRequest(Callback callback) {
        // Type 47 writes an empty body; readAccountList replaces the list with the accounts in the
        // reply.
        requestType = 47;

        new NetworkRequest().execute(this, callback);
    }

    public final void sendAccountTransfer(Payment payment, int alarmType,
                                          Callback callback) {
        requestType = 30;
        currentPayment = payment;
        // The alarm option is read only while the type 30 body is written.
        alarmMode = alarmType;

        new NetworkRequest().execute(this, callback);
    }

    /**
     * Accept a bill. The bill is removed from the list afterwards.
     *
     * @param payment An payment
     * @param callback Async callback to notify
     */
    public final void sendBillPayment(Payment payment, Callback callback) {
        // readPaymentResponse removes this object from the list once the reply ends, and reports
        // the bill as paid.
        requestType = 29;
        currentPayment = payment;

        new NetworkRequest().execute(this, callback);
    }

    /**
     * Decline a bill. The bill is removed from the list afterwards.
     *
     * @param payment Payment to be deleted
     * @param callback The callback to notify
     */
    public final void sendBookList(Payment payment, Callback callback) {
        // Despite the name this sends type 53, which declines the bill; readPaymentResponse
        // removes the payment and reports the bill as declined.
        requestType = 53;
        currentPayment = payment;

        new NetworkRequest().execute(this, callback);
    }

    /**
     * Send a request to the server to get the country
     * of a card number
     *
     * @param pan The PAN
     * @param callback Async callback to notify
     */
    public final void sendPanRequest(String pan, Callback callback) {
        // The PAN is sent as a "pan" extra; without the flag set by sendPanRequestWithFlag,
        // readCountry only stores the reply.
        requestType = 472;
        panNumber = pan;

        new NetworkRequest().execute(this, callback);
    }

    /**
     * Send a request to the server to get the country
     * of a card number
     *
     * @param pan The PAN
     * @param serviceId The service ID
     * @param callback Async callback to notify
     */
    public final void sendPanRequestWithFlag(String pan, int serviceId,
                                             Callback callback) {
        // Both statics are kept after the call, so readCountry also compares them for later PAN
        // requests sent through sendPanRequest.
        hasCountryCode = true;
        countryCode = String.valueOf(serviceId);

        requestType = 472;
        panNumber = pan;

        new NetworkRequest().execute(this, callback);
    }

    public final int getRequestType() {
        return requestType;
    }

    /**
     * True for every request type except the payment authorization, type 10.
     */
    public final boolean isNotAuthorization() {
        return (requestType != 10);
    }

    /**
     * Appends the body for the current requestType to b; types 36 and 47 and any unlisted type
     * append nothing.
     */
    public final void writeRequestXml(StringBuffer b) {
        statusText = null;

        switch (requestType) {
            // Favorites list
            case 36:
                break;

            // Save favorite
            case 38: {
                // A single item wrapped in item-list; title and extra values pass through
                // TextEncoder, while id, provider id, amount and account are appended as they are.
                b.append("<item-list>");

                b.append("<item>");

                // Title
                b.append("<title>").append(
                                TextEncoder.encode(currentPayment.title))
                        .append("</title>");

                // Unique id
                b.append("<id>").append(currentPayment.id).append("</id>");

                // Service identifier
                b.append("<prv>").append(currentPayment.getProvider().id)
                        .append("</prv>");

                // Amount
                b.append("<amount>").append(currentPayment.amount)
                        .append("</amount>");

                // Account number
                b.append("<account>");
                // getAccount's result is appended without encoding, unlike the title.
                b.append(currentPayment.getAccount());
                b.append("</account>");

                // Extra fields
                Enumeration e = currentPayment.getFields().elements();
                // Hidden fields are left out, so only fields the user can see are saved with the
                // favorite.
                while (e.hasMoreElements()) {
                    ExtraField f = (ExtraField) e.nextElement();

                    // Skip hidden fields
                    if (!f.isHidden()) {
                        b.append(NetworkRequest.wrapExtra(
                                f.name, TextEncoder.encode(f.value)));
                    }
                }

                // Comment
                if (currentPayment.comment != null
                        && currentPayment.comment.length() != 0) {
                    // Only a non-empty comment is sent; null and "" are both skipped.
                    b.append(NetworkRequest.wrapExtra("comment",
                            TextEncoder.encode(currentPayment.comment)));
                }

                b.append("</item>");

                b.append("</item-list>");

                break;
            }

            // Remove favorite
            case 37:
                // Removal sends nothing but the payment id inside item-list.
                b.append("<item-list>");

                b.append("<item>").append(currentPayment.id).append("</item>");

                b.append("</item-list>");

                break;

            // Account list
            case 47:
                break;

            // Report
            case 54:
                // An unknown periodType matches no case and leaves an empty period element, and
                // custom dates are written only for PERIOD_CUSTOM.
                b.append("<period>");

                switch (periodType) {
                    case PERIOD_TODAY:
                        b.append("today");
                        break;

                    case PERIOD_YESTERDAY:
                        b.append("yesterday");
                        break;

                    case PERIOD_WEEK:
                        b.append("week");
                        break;

                    case PERIOD_CUSTOM:
                        b.append("custom");
                        break;
                }

                b.append("</period>");

                if (periodType == PERIOD_CUSTOM) {
                    b.append("<from-date>").append(fromDate).append(
                            "</from-date>");

                    b.append("<to-date>").append(toDate).append("</to-date>");
                }

                // The full flag is always 1, whatever the period.
                b.append("<full>1</full>");

                break;

            // Account transfer
            case 30:
                // Type and prepare are set before any field is read, so the values written are
                // those after prepare has run.
                currentPayment.type = 3;
                currentPayment.prepare();

                // To account no
                b.append(NetworkRequest.wrapExtra(
                        "to-account", currentPayment.toAccount));

                // Amount
                b.append(NetworkRequest.wrapExtra("amount", currentPayment.amount));

                // Alarm tag
                if (alarmMode == 1) {
                    // alarmMode 1 adds ALARM_SMS and 2 adds ACCEPT_CALL; the two are exclusive and
                    // other values add nothing.
                    b.append(NetworkRequest.wrapExtra("ALARM_SMS", "1"));
                } else if (alarmMode == 2) {
                    b.append(NetworkRequest.wrapExtra("ACCEPT_CALL", "1"));
                }

                // Transaction id
                b.append(NetworkRequest.wrapExtra(
                        "trm-id", currentPayment.termTransaction));

                if (currentPayment != null) {
                    b.append(NetworkRequest.wrapExtra(
                            "comment", TextEncoder.encode(currentPayment.comment)));
                }
                break;

            // Payment
            case 10: {
                // The payment comes from the list's first element, not currentPayment;
                // Vector.firstElement throws NoSuchElementException on an empty list.
                Payment payment = (Payment)firstElement();
                System.out.println("Trx-id before generating payment: " +
                        Long.toString(payment.transactionNumber));

                // prepare runs before any value is written, so amount, account and fields are read
                // after it.
                payment.prepare();

                // Service identifier
                int serviceId = payment.getProvider() == null
                        ? 7 : payment.getProvider().getSourceServiceId();

                // The same amount is written as the auth total and in both from and to; the from
                // side names the source service id, or 7 when the payment has no provider.
                b.append("<auth count=\"1\" to-amount=\"")
                        .append(payment.amount).append("\">");

                // Payment
                b.append("<payment>");

                // Transaction number
                b.append("<transaction-number>").append(
                                Long.toString(payment.transactionNumber))
                        .append("</transaction-number>");

                // Debet service id
                b.append("<from>");
                b.append("<amount>").append(payment.amount).append("</amount>");
                b.append("<service-id>").append(serviceId)
                        .append("</service-id>");
                b.append("</from>");

                // Credit service id
                b.append("<to>");
                b.append("<amount>").append(payment.amount).append("</amount>");
                b.append("<service-id>").append(payment.getProvider().id)
                        .append("</service-id>");

                // Credit account
                b.append("<account-number>");
                switch (payment.getProvider().id) {
                    case 1960:
                    case 1963: {
                        b.append(payment.getAccount());
                        break;
                    }

                    case 20082: {
                        b.append(CardInfo.getCardNumber());
                        break;
                    }

                    case 20244: {
                        b.append(AccountSession.getInstance().getLogin());
                        break;
                    }

                    default: {
                        String ac = payment.getAccount();
                        if (ac.length() == 0) {
                            // An empty account falls back to the session login
                            ac = AccountSession.getInstance().getLogin();
                        }

                        b.append(ac);
                    }
                }
                b.append("</account-number>");
                b.append("</to>");

                // writeCustomExtras returns whether it wrote the payment's extras itself; only on
                // false are the visible, sendable fields written here.
                if (!payment.writeCustomExtras(b)) {
                    // Extra fields
                    Enumeration e = payment.getFields().elements();
                    while (e.hasMoreElements()) {
                        ExtraField field = (ExtraField) e.nextElement();

                        // Skip hidden fields
                        if (!field.isHidden()) {
                            if (field.isSendable()) {
                                b.append("<extra name=\"");
                                b.append(field.name);
                                b.append("\">");

                                // Providers 1960 and 1963 get transliterated upper-case values
                                // instead of TextEncoder output; the field name is written without
                                // encoding for every provider.
                                switch (payment.getProvider().id) {
                                    // Transliterated upper case values
                                    case 1963:
                                    case 1960: {
                                        b.append(Translit.transliterate(field.value)
                                                .toUpperCase());
                                        break;
                                    }

                                    default: {
                                        b.append(TextEncoder.encode(field.value));
                                    }
                                }

                                b.append("</extra>");
                            }
                        }
                    }
                }

                // Payment comment
                if (payment.comment != null) {
                    b.append(NetworkRequest.wrapExtra("comment",
                            TextEncoder.encode(payment.comment)));
                }

                b.append("</payment>");

                b.append("</auth>");

                // Card parameters
                if (payment.getProvider().id == 20082) {
                    // Card extras are written after the closing auth tag, and only for provider
                    // 20082.
                    b.append(NetworkRequest.wrapExtra(
                            "card_num", CardInfo.getCardNumber()));

                    if (CardInfo.getFullCardNumber() != null) {
                        b.append(NetworkRequest.wrapExtra(
                                "card_num_full", CardInfo.getFullCardNumber()));
                    }

                    if (CardInfo.getClientId() != null) {
                        b.append(NetworkRequest.wrapExtra(
                                "clientid_rec", CardInfo.getClientId()));
                    }

                    // The check is on the raw expiry date, but the value written is the one
                    // returned by getExpDate.
                    if (CardInfo.getRawExpDate() != null) {
                        b.append(NetworkRequest.wrapExtra(
                                "exp_date", CardInfo.getExpDate()));
                    }
                }

                System.out.println("Trx-id after generating payment: " +
                        Long.toString(payment.transactionNumber));

                break;
            }

            // Accept bill
            case 29:
                // Bill identifier
                b.append(NetworkRequest.wrapExtra("bill-id",
                        Integer.toString(currentPayment.id)));

                // Set bill status as 'accept'
                b.append(NetworkRequest.wrapExtra("status", "accept"));

                // Send the provider of the bill if set
                if (currentPayment.billToProvider != null
                         && !currentPayment.billToProvider.equals("0")) {
                    // A bill provider of null or "0" is left out of the request.
                    b.append(NetworkRequest.wrapExtra(
                            "bill_to_prv", currentPayment.billToProvider));
                }

                break;

            // Decline bill
            case 53:
                // Declining a bill sends only the bill id inside a b-list element.
                b.append('<').append("b-list").append('>');

                b.append("<id>").append(currentPayment.id).append("</id>");

                b.append("</").append("b-list").append('>');

                break;

            // Card country
            case 472:
                // The PAN goes into a single "pan" extra.
                b.append(NetworkRequest.wrapExtra("pan", panNumber));
                break;
        }
    }

    /**
     * Parses the reply according to the requestType that was set when the request was sent, so the
     * same request fields must still be in place.
     */
    public final void readResponse(XmlParser p) {
        statusText = null;

        switch (requestType) {
            case 54:
                readPaymentList(p);
                break;

            case 36:
                readBookList(p);
                break;

            case 38:
                readSaveResponse(p);
                break;

            case 37:
                // Removes the exact object sent with the request, then tells the refresher the
                // list changed.
                removeElement(currentPayment);
                refresher.notifyChanged();

                statusText = "Избранный платеж удален";
                break;

            case 47:
                readAccountList(p);
                break;

            case 30:
                statusText = "Счет выставлен";
                break;

            case 10:
                int resultCode;
                long id;

                // Reads tokens until the parser reports event 3 on "response"; event 2 is the
                // state in which tag text and attributes are read.
                while (p.getEventType() != 3
                           || !"response".equals(p.getName())) {
                    String tag = p.getName();

                    // Result code
                    if ("result-code".equals(tag)
                         && p.getEventType() == 2) {
                        // A non-zero result code sets the error text and the break leaves the
                        // loop, so the payment status and the tags after it are not read.
                        resultCode = Integer.parseInt(p.getText());

                        if (resultCode != 0) {
                            statusText = NetworkRequest
                                    .errorText(resultCode);

                            break;
                        }
                    }

                    // Payment status
                    if ("payment".equals(tag)
                        && p.getEventType() == 2) {
                        Payment payment
                                = (Payment)firstElement();

                        // The attributes are read with parseInt and parseLong, so a missing
                        // transaction-number, status or result-code attribute throws
                        // NumberFormatException.
                        id = Long.parseLong(
                                p.getAttribute("transaction-number"));

                        // The status is applied only when the reply's transaction number matches
                        // the first list element; a different number leaves the payment and
                        // statusText unchanged.
                        if (payment.transactionNumber == id) {
                            payment.status
                                    = Integer.parseInt(p.getAttribute("status"));

                            payment.resultCode
                                    = Integer.parseInt(p.getAttribute("result-code"));

                            payment.finalStatus = "true".equals(
                                    p.getAttribute("final-status"));

                            payment.fatalError = "true".equals(
                                    p.getAttribute("fatal-error"));

                            // Success needs result code 0 and no fatal error: with code 0 and
                            // fatal-error true the message is only the failure prefix, while with
                            // code 5 errorText's text for 5 is appended to it when errorText
                            // returns one.
                            if (payment.resultCode == 0
                                      && !payment.fatalError) {
                                statusText = payment.getResultText();
                            } else {
                                // Failed payment
                                statusText = "Платеж не отправлен. ";

                                if (payment.resultCode != 0) {
                                    // Error message from server
                                    String error = NetworkRequest
                                            .errorText(payment.resultCode);

                                    if (error != null) {
                                        statusText += error;
                                    }
                                }
                            }
                        }
                    }

                    // Configuration id
                    if ("configuration-id".equals(tag)
                            || "cfg-id".equals(tag))
                    {
                        if (p.getEventType() == 2) {
                            ProviderList.getInstance();

                            Long.parseLong(p.getText());

                            ProviderList.release();
                        }
                    }

                    // Latest version
                    if ("last-ver".equals(tag)
                            && p.getEventType() == 2) {
                        AppSettings.getInstance().latestVersion = p.getText();
                    }

                    if ("extra".equals(tag)
                            && p.getEventType() == 2) {
                        // Only the extra named BALANCE is used; it updates the session balance as
                        // text.
                        String name = p.getAttribute("name");

                        if (name != null && name.equals("BALANCE")) {
                            AccountSession.getInstance().setBalance(p.getText());
                        }
                    }

                    // Advances on every pass, including tags that match no check, so the loop
                    // always moves towards the end of the response.
                    p.next();
                }

                break;

            case 29:
            case 53:
                readPaymentResponse(p);
                break;

            // Type 472 is the last case, so it needs no break.
            case 472:
                readCountry(p);
        }
    }

    /**
     * Stores the country text from the reply in statusText, then sets isRussianPayment when the
     * flag from sendPanRequestWithFlag is on.
     */
    private void readCountry(XmlParser p) {
        while (p.getEventType() != 3
                || !"country".equals(p.getName())) {

            if ("country".equals(p.getName())
                && p.getEventType() == 2) {
                statusText = p.getText();

                // VVC cards are reported by their PAN
                if ("VVC_CARD".equals(statusText)) {
                    // For VVC_CARD the PAN replaces the country text, so the status shows the PAN
                    // and none of the country comparisons below match.
                    statusText = panNumber;
                }
            }

            p.next();
        }

        if (hasCountryCode) {
            // With "643" the flag is true only when the service id is 1963; with any of the five
            // codes in the next branch it is true only when the service id is 1960. Any other
            // country leaves the flag as it was.
            if ("643".equals(statusText)) {
                isRussianPayment = countryCode.equals(
                        String.valueOf(1963));
            } else if ("268".equals(statusText) ||
                       "398".equals(statusText) ||
                       "804".equals(statusText) ||
                       "860".equals(statusText) ||
                       "762".equals(statusText)) {
                isRussianPayment = countryCode.equals(
                        String.valueOf(1960));
            }
        }
    }

    /**
     * Rebuilds the list from a report: each p element becomes a Payment of type 2 filled from
     * single-letter attributes.
     */
    private void readPaymentList(XmlParser p) {
        Payment payment;
        String s;

        try {
            // The list is cleared first, so a reply that fails midway leaves only the payments
            // read before the failure.
            removeAllElements();

            while (p.getEventType() != 3
                       || !"p-list".equals(p.getName())) {
                if ("p".equals(p.getName())
                    && p.getEventType() == 2) {
                    // Direction is 0 only for "+"; any other or missing d attribute gives 1.
                    payment = new Payment(null);

                    // Direction
                    payment.direction
                            = (byte) ("+".equals(p.getAttribute("d")) ? 0 : 1);

                    // Transfer time
                    payment.date
                            = p.getAttribute("t");

                    payment.providerName
                            = p.getAttribute("p");

                    // Wallet number
                    payment.walletNumber = p.getAttribute("a");

                    // To-currency  amount
                    payment.amount = p.getAttribute("s");

                    // Payment's state
                    payment.status
                            = Integer.parseInt(p.getAttribute("st"));

                    // Result code
                    payment.resultCode
                            = Integer.parseInt(p.getAttribute("e"));

                    // Source debiting
                    s = p.getAttribute("rs");
                    // Without an rs attribute the source amount equals the amount; both are then
                    // normalized, the source after its fallback, so they match in that case.
                    payment.sourceAmount
                            = s == null ? payment.amount : s;

                    // Normalized amounts
                    payment.sourceAmount = Payment.normalizeAmount(payment.sourceAmount);
                    payment.amount
                            = Payment.normalizeAmount(payment.amount);

                    // Transaction number
                    s = p.getAttribute("id");
                    if (s != null) {
                        try {
                            // A missing or unparsable id leaves the transaction number at its
                            // default, and the same holds for p-id and the provider id.
                            payment.transactionNumber = Long.parseLong(s);
                        } catch (Exception ex) {
                        }
                    }

                    // Provider identifier
                    s = p.getAttribute("p-id");
                    if (s != null) {
                        try {
                            payment.setProviderId(Integer.parseInt(s));
                        } catch (Exception ex) {
                        }
                    }

                    // Source of debiting
                    payment.source = p.getAttribute("from");

                    // Comment
                    payment.comment = p.getAttribute("cmnt");

                    // Marks the entries as report rows, unlike the favorites (1) and accounts (3).
                    payment.type = 2;

                    addElement(payment);
                }

                p.next();
            }

            statusText = "Отчет загружен";
        } catch (Exception e) {
            // A failure on a required attribute such as st or e ends the parse here, and
            // statusText stays null because the success message is never reached.
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list with favorites from a book-list, sets pending to false and notifies the
     * refresher.
     */
    private void readBookList(XmlParser p) {
        removeAllElements();

        while (p.getEventType() != 3
                   || !"book-list".equals(p.getName())) {
            if ("book-item".equals(p.getName())
                && p.getEventType() == 2) {
                // Each book-item is read to its closing tag before the next item; values are held
                // until the payment's provider fields are known.
                Payment payment = new Payment(null);
                payment.type = 1;

                Hashtable fieldValues = new Hashtable();
                String accountNumber = null;

                while (p.getEventType() != 3
                           || !"book-item".equals(p.getName())) {
                    if (p.getEventType() == 2) {
                        if ("id".equals(p.getName())) {
                            payment.id
                                    = Integer.parseInt(p.getText());
                        } else if ("title".equals(p.getName())) {
                            payment.title = p.getText();
                        } else if ("account".equals(p.getName())) {
                            accountNumber = p.getText();
                        } else if ("amount".equals(p.getName())) {
                            payment.amount = p.getText();
                        } else if ("prv-id".equals(p.getName())) {
                            payment.setProviderId(
                                    Integer.parseInt(p.getText()));
                        } else if ("extra".equals(p.getName())) {
                            String extraFieldName
                                    = p.getAttribute("name");
                            String extraFieldValue
                                    = p.getText();

                            // The comment extra goes to the payment comment; other extras are held
                            // by name and applied after the item is read.
                            if ("comment".equals(extraFieldName)) {
                                payment.comment
                                        = extraFieldValue;
                            } else {
                                fieldValues
                                        .put(extraFieldName, extraFieldValue);
                            }
                        }

                        if ("sms-pay-id".equals(p.getName())
                                && p.getEventType() == 2) {
                            payment.smsPayId
                                    = Integer.parseInt(p.getText());
                        }
                    }

                    p.next();
                }

                Vector extras;

                // Held values are copied only into fields the payment already has, so extras whose
                // names match no field are dropped; the account is set only when getFields is
                // non-null.
                if ((extras = payment.getFields()) != null) {
                    for (int i = 0; i < extras.size(); i++) {
                        ExtraField extraField
                                = (ExtraField)extras.elementAt(i);

                        String value
                                = (String)fieldValues.get(extraField.name);

                        if (value != null) {
                            extraField.value = value;
                        }
                    }

                    payment.getFields()
                            .setAccount(accountNumber);
                }

                // An item is kept only if its provider resolved or it has a non-zero sms pay id;
                // for example, an unknown prv-id with no sms-pay-id is dropped.
                boolean isSmsPayment
                        = (payment.smsPayId != 0);

                if (payment.getProvider() != null || isSmsPayment) {
                    addElement(payment);
                }
            }

            p.next();
        }

        pending = false;
        refresher.notifyChanged();
    }

    /**
     * Handles a save reply: a payment with id 0 is appended as a new favorite, and the id in the
     * add-list reply is written back to it.
     */
    private void readSaveResponse(XmlParser p) {
        // Type 1 is set whether the payment is new or edited.
        currentPayment.type = 1;
        String message = "Платеж сохранен";

        if (currentPayment.id == 0) {
            addElement(currentPayment);
            message = "Платеж добавлен в избранные";
        }

        while (!"add-list".equals(p.getName())
                || p.getEventType() != 3) {
            if ("id".equals(p.getName())
                    && p.getEventType() == 2) {
                // The server id overwrites currentPayment's id before the list is searched for an
                // element with that id.
                currentPayment.id
                        = Integer.parseInt(p.getText());

                int paymentId = currentPayment.id;

                // Stored payment with the same id
                Payment payment = null;
                // Finds the first element with the returned id; for a payment just appended with
                // id 0 this can be the payment itself.
                for (int i = 0; i < size(); i++) {
                    Payment candidate = (Payment) elementAt(i);
                    if (candidate.id == paymentId) {
                        payment = candidate;
                        break;
                    }
                }

                if (payment != null) {
                    // Replacing at that index makes the list hold currentPayment instead of a
                    // separate object with the same id.
                    setElementAt(
                            currentPayment, indexOf(payment));
                }
            }

            p.next();
        }

        statusText = message;
        refresher.notifyChanged();
    }

    /**
     * Replaces the list with account entries of type 3; nested from, to and src blocks are each
     * read up to their own closing tag.
     */
    private void readAccountList(XmlParser p) {
        removeAllElements();

        while (!"account-list".equals(p.getName())
                 || p.getEventType() != 3) {
            if ("account".equals(p.getName())
                && p.getEventType() == 2) {
                Payment payment = new Payment(null);
                payment.type = 3;

                // Each payment is added before its fields are read, so an error during parsing
                // leaves a partly filled entry in the list.
                addElement(payment);

                while (!"account".equals(p.getName())
                          || p.getEventType() != 3) {
                    if ("id".equals(p.getName())
                        && p.getEventType() == 2) {
                        payment.id = Integer.parseInt(p.getText());
                    }

                    if ("term-ransaction".equals(p.getName())
                        && p.getEventType() == 2) {
                        payment.termTransaction = p.getText();
                    }

                    if ("from".equals(p.getName())
                        && p.getEventType() == 2) {
                        while (!"from".equals(p.getName())
                                 || p.getEventType() != 3) {
                            if ("trm-id".equals(p.getName())
                                    && p.getEventType() == 2) {
                                payment.fromTerminalId = p.getText();
                            }

                            if ("prv".equals(p.getName())
                                    && p.getEventType() == 2) {
                                payment.fromProvider = p.getText();

                                try {
                                    int providerId = Integer
                                            .parseInt(payment.fromProvider);

                                    ProviderRegistry registry
                                            = new ProviderRegistry();

                                    registry.getProviderById(providerId);
                                } catch (Exception e) {
                                }
                            }

                            p.next();
                        }
                    }

                    if ("to".equals(p.getName())
                        && p.getEventType() == 2) {
                        while (!"to".equals(p.getName())
                                   || p.getEventType() != 3) {
                            if ("trm-id".equals(p.getName())
                                    && p.getEventType() == 2) {
                                // The trm-id of the to block becomes toAccount, which the type 30
                                // request later sends as to-account.
                                payment.toAccount = p.getText();
                            }

                            p.next();
                        }
                    }

                    if ("amount".equals(p.getName())
                        && p.getEventType() == 2) {
                        payment.amount = p.getText();
                    }

                    if ("src".equals(p.getName())
                        && p.getEventType() == 2) {
                        while (!"src".equals(p.getName())
                                || p.getEventType() != 3) {
                            if ("amount-lk".equals(p.getName())
                                    && p.getEventType() == 2) {
                                payment.accountAmount = p.getText();
                            }

                            if ("amount-mob".equals(p.getName())
                                    && p.getEventType() == 2) {
                                payment.mobileAmount = p.getText();
                            }

                            if ("card-pay".equals(p.getName())
                                    && p.getEventType() == 2) {
                                p.getText();
                            }

                            p.next();
                        }
                    }

                    if ("bill-date".equals(p.getName())
                            && p.getEventType() == 2) {
                        payment.date = p.getText();
                    }

                    if ("comment".equals(p.getName())
                            && p.getEventType() == 2) {
                        payment.comment = p.getText();
                    }

                    if ("status".equals(p.getName())
                            && p.getEventType() == 2) {
                        payment.status = Integer
                                .parseInt(p.getText());
                    }

                    if ("direct".equals(p.getName())
                            && p.getEventType() == 2) {
                        payment.direction = (byte) Integer
                                .parseInt(p.getText());
                    }

                    p.next();
                }
            }

            p.next();
        }

        // The static updating flag and the status message are set only once the whole account list
        // has been read.
        updating = false;
        statusText = "Список счетов обновлен";
    }

    /**
     * Skips the rest of the bill reply, removes the bill from the list and sets the message from
     * requestType: 29 means paid, any other value declined.
     */
    private void readPaymentResponse(XmlParser p) {
        while (!"response".equals(p.getName())
                  || p.getEventType() != 3) {
            p.next();
        }

        // removeElement matches with equals, so the object passed to the send method must be in
        // the list for anything to be removed.
        removeElement(currentPayment);

        statusText = requestType == 29
                           ? "Счет оплачен"
                           : "Счет отклонен";
    }

    public final String getStatusText() {
        return statusText;
    }

    public final String getListName() {
        return "favorites";
    }

    /**
     * New items for the list holder are empty payments with no provider.
     */
    public final Item createItem() {
        return new Payment(null);
    }

    public final void addItem(Item i) {
        addElement(i);

        // Only the singleton list marks added items as favorites (type 1); items added to other
        // lists keep the type they already had.
        if (this == instance) {
            ((Payment)i)
                    .type = 1;
        }
    }

    public final Enumeration getItems() {
        return elements();
    }

    /**
     * true clears the list; false hands it to TextEncoder.load to be filled.
     */
    public final void clearOrReload(boolean remove) {
        if (remove) {
            removeAllElements();
        } else {
            TextEncoder.load(this);
        }
    }

    public static void setUpdating(boolean value) {
        if (updating != value) {
            updating = value;
        }
    }

    public static boolean isUpdating() {
        return updating;
    }

    /**
     * The message is shown only when a listener is given; the reload goes through the refresher,
     * so this needs the list from getInstance.
     */
    public final void loadFavorites(ProgressListener listener) {
        if (listener != null) {
            listener.showMessage("Загрузка избранных платежей");
        }

        refresher.reload();
    }

    /**
     * Hands the list to TextEncoder.loadSorted with a KeyComparator built on this list.
     */
    public final void refresh() {
        TextEncoder.loadSorted(
                this, new KeyComparator(this));
    }

}
