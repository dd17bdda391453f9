/*
 * Keeps a list of Payment records and builds and reads the XML for each kind of account operation:
 * authorising a payment, bill and invoice actions, favourites, account lists, period reports and
 * card-country lookups. Each public send method stores its inputs in fields, sets requestType and
 * passes this object with the listener to a new AccountRequest. appendXml then writes the request
 * body for that requestType, and parse reads the reply using the same requestType, so the value
 * must not change between those two calls. The parsers rebuild or edit the inherited Vector
 * contents and leave a user-facing text in message, which getValue returns. A lazily created
 * favourites instance is tied to a RecordStoreManager through the storage callbacks, while the
 * card-request flags and busy are static and so are shared by every instance.
 */
package app.payment2;

import app.util.Encoder;
import app.util.XmlParser;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PaymentBatch extends Vector implements AccountStore, ExtraSource, PaymentCallback {
    /**
     * Only the card-country parsers assign this, and only when useAmount is true; otherwise it
     * keeps whatever an earlier request left, because nothing else here resets it.
     */
    public static boolean cardMatch = false;
    /**
     * Result text of the last request; appendXml and parse both clear it before doing anything
     * else, so getValue returns null when a reply produced no text or parsing ended before one was
     * set.
     */
    private String message;
    private String cardNumber;
    /**
     * Report period code read by appendXml for type 54: 0, 1, 2 and 3 become today, yesterday,
     * week and custom, and any other value leaves the period element empty.
     */
    public int period = 0;
    public String fromDate;
    public String toDate;
    /**
     * Payment that single-payment requests act on; the reply branches for types 29, 37, 38 and 53
     * read it back, so it must still refer to the same object when the reply is parsed.
     */
    private Payment currentPayment;
    /**
     * Persistence helper used by the favourites branches to save after they change the list; only
     * getInstance assigns it.
     */
    private RecordStoreManager callback;
    /**
     * Lazily created shared favourites list, returned by getInstance.
     */
    private static PaymentBatch favoritesInstance;
    /**
     * Built eagerly with the one-element constructor and has no callback attached.
     */
    public static PaymentBatch defaultBatch = new PaymentBatch();
    /**
     * Static, so one flag covers all instances; parseAccountList clears it once an account list
     * has been read.
     */
    private static boolean busy = false;
    /**
     * Chosen by sendPaymentWithNotify: 1 adds an ALARM_SMS tag, 2 adds an ACCEPT_CALL tag and any
     * other value adds neither.
     */
    private int notifyMode = 0;
    /**
     * parseBookList clears this after it has rebuilt the list.
     */
    public boolean waiting = false;
    /**
     * Decimal text of the code passed to the WithCode card requests, compared as a string with
     * provider numbers when the country reply is parsed.
     */
    private static String amountText;
    /**
     * True only after a WithCode card request; without it the country parsers leave cardMatch
     * untouched.
     */
    public static boolean useAmount = false;
    /**
     * True routes the type 472 reply to parseCardCountry and sends no type tag; false adds type
     * "mc" to the request and routes the reply to parseMastercardCountry.
     */
    public static boolean useMastercard = true;

    /**
     * Selects both the body appendXml writes and the branch parse uses to read the reply.
     */
    private int requestType = 0;

    /**
     * getInstance builds the favourites list through this constructor, which passes nothing to
     * Vector and so leaves it with Vector's default capacity.
     */
    public PaymentBatch(byte b) {}

    /**
     * Starts with room for a single element, which is the size of the list that sendAuth works on.
     */
    public PaymentBatch() {
        super(1);
    }
    
    /**
     * Creates the favourites list on first use, attaches a RecordStoreManager that points back at
     * it with storeVersion 2, and returns the same object on every later call.
     */
    public static PaymentBatch getInstance() {
        if (favoritesInstance == null) {
            favoritesInstance = new PaymentBatch((byte) 0);
            favoritesInstance.callback = new RecordStoreManager(favoritesInstance);
            favoritesInstance.callback.storeVersion = 2;
        }
        return favoritesInstance;
    }

    /**
     * The payment to authorise must already be the first element, because both appendXml and parse
     * for type 10 read it through firstElement.
     */
    public final void sendAuth(PaymentValidator listener) {
        this.requestType = 10;
        new AccountRequest().send(this, listener);
    }

    /**
     * Builds the SMS text from the payment: attempts 5 and paidAmount "100" give "AD5*100", which
     * is sent to the number 4443 through sendSms instead of the XML send path.
     */
    public final void sendSmsPayment(Payment payment, PaymentValidator listener) {
        this.currentPayment = payment;
    	StringBuffer sb = new StringBuffer();
    	sb.append("AD").append(payment.attempts).append("*").append(payment.paidAmount);
        new AccountRequest().sendSms(this, "4443", sb.toString(), listener);
    }
    
    /**
     * Expects 0, 1 or 2 for the fixed periods; 3 means a custom range and needs the dates that
     * sendCustomPeriod supplies.
     */
    public final void sendPeriod(int i, PaymentValidator listener) {
        this.requestType = 54;
        this.period = i;
        new AccountRequest().send(this, listener);
    }

    /**
     * The dates are stored as given and only XML-escaped when written; their format is not checked
     * here.
     */
    public final void sendCustomPeriod(String fromDate, String toDate, PaymentValidator listener) {
        this.requestType = 54;
        this.period = 3;
        this.fromDate = fromDate;
        this.toDate = toDate;
        new AccountRequest().send(this, listener);
    }

    /**
     * Sends again with whatever requestType, payment and card fields the previous send left, so it
     * repeats the last request of this object.
     */
    public final void resend(PaymentValidator listener) {
        new AccountRequest().send(this, listener);
    }

    /**
     * The reply is handled by parseBookList, which replaces the whole list with the server's
     * entries.
     */
    public final void sendBookList(PaymentValidator listener) {
        this.requestType = 36;
        new AccountRequest().send(this, listener);
    }

    /**
     * The request carries only the payment's number; when the reply arrives, parse removes the
     * payment from the local list and saves.
     */
    public final void removeFavorite(Payment payment, PaymentValidator listener) {
        this.requestType = 37;
        this.currentPayment = payment;
        new AccountRequest().send(this, listener);
    }

    /**
     * A payment whose number is 0 is treated as new when the reply is parsed, while a non-zero
     * number replaces the stored entry that has the same number.
     */
    public final void addFavorite(Payment payment, PaymentValidator listener) {
        this.requestType = 38;
        this.currentPayment = payment;
        new AccountRequest().send(this, listener);
    }

    /**
     * The reply is handled by parseAccountList, which clears and refills this list.
     */
    public final void sendAccountList(PaymentValidator listener) {
        this.requestType = 47;
        new AccountRequest().send(this, listener);
    }

    /**
     * Sending type 30 also sets the payment's status to 3 and refreshes its timestamp, because
     * appendXml changes them while it writes the body.
     */
    public final void sendPaymentWithNotify(Payment payment, int i, PaymentValidator listener) {
        this.requestType = 30;
        this.currentPayment = payment;
        this.notifyMode = i;
        new AccountRequest().send(this, listener);
    }

    /**
     * Writes the payment's number as bill-id with status accept; parseBillResult later drops the
     * payment from the list.
     */
    public final void sendBillPayment(Payment payment, PaymentValidator listener) {
        this.requestType = 29;
        this.currentPayment = payment;
        new AccountRequest().send(this, listener);
    }

    /**
     * The reply is read by parseBillResult, which removes the payment and reports the rejected
     * text, since requestType is 53 and not 29.
     */
    public final void sendBookDelete(Payment payment, PaymentValidator listener) {
        this.requestType = 53;
        this.currentPayment = payment;
        new AccountRequest().send(this, listener);
    }

    /**
     * The four card methods differ only in the static useMastercard and useAmount flags and in
     * trimming; the two Mastercard variants trim the card number, but these two send it as given.
     */
    public final void sendCardRequest(String str, PaymentValidator listener) {
        useMastercard = true;
        useAmount = false;
        this.requestType = 472;
        this.cardNumber = str;
        new AccountRequest().send(this, listener);
    }

    public final void sendCardRequestWithCode(String str, int i, PaymentValidator listener) {
        useMastercard = true;
        useAmount = true;
        // Stored as text so the parsers can compare it with provider numbers: passing 1963 gives
        // "1963".
        amountText = String.valueOf(i);
        this.requestType = 472;
        this.cardNumber = str;
        new AccountRequest().send(this, listener);
    }

    public final void sendMastercardRequest(String str, PaymentValidator listener) {
        useMastercard = false;
        useAmount = false;
        this.requestType = 472;
        this.cardNumber = str.trim();
        new AccountRequest().send(this, listener);
    }

    public final void sendMastercardRequestWithCode(String str, int i, PaymentValidator listener) {
        useMastercard = false;
        useAmount = true;
        amountText = String.valueOf(i);
        this.requestType = 472;
        this.cardNumber = str.trim();
        new AccountRequest().send(this, listener);
    }

    public final int getType() {
        return this.requestType;
    }

    /**
     * Returns false only for the authorisation request (type 10) and true for every other type.
     */
    public final boolean isSupported() {
        return this.requestType != 10;
    }

    /**
     * Escapes through Encoder but passes null through unchanged, and StringBuffer.append writes a
     * null String as the text null.
     */
    private static String xmlText(String value) {
        return value == null ? null : Encoder.encode(value);
    }

    /**
     * Writes only the inner body for the current requestType into sb; types 36 and 47 write
     * nothing, and unknown types fall to the empty default.
     */
    public final void appendXml(StringBuffer sb) {
        String accountVal;
        this.message = null;
        switch (this.requestType) {
            case 10:
                // Vector.firstElement throws NoSuchElementException when the list is empty, so
                // sendAuth needs the payment added beforehand.
                Payment payment = (Payment) firstElement();
                // Refreshes the timestamp that becomes the transaction-number, which parse uses to
                // match the reply to this payment.
                payment.updateTimestamp();
                // Source service id is 7 when the payment has no provider, otherwise the
                // provider's current rule id.
                int dispType = payment.getProvider() == null ? 7 : payment.getProvider().getCurrentRuleId();
                sb.append("<auth count=\"1\" to-amount=\"").append(payment.paidAmount).append("\">");
                sb.append("<payment>");
                sb.append("<transaction-number>").append(Long.toString(payment.timestamp)).append("</transaction-number>");
                    sb.append("<from>");
                    sb.append("<amount>").append(payment.paidAmount).append("</amount>");
                    sb.append("<service-id>").append(dispType).append("</service-id>");
                    sb.append("</from>");
                sb.append("<to>");
                sb.append("<amount>").append(payment.paidAmount).append("</amount>");
                sb.append("<service-id>").append(payment.getProvider().type).append("</service-id>");
                sb.append("<account-number>");
                // The account-number source depends on the provider type: four types send the
                // payment's own account value, 20082 sends the current card's PAN, and 20244 sends
                // the user's phone.
                switch (payment.getProvider().type) {
                case 1960:
                case 1963:
                case 21012:
                case 21013:
                    sb.append(xmlText(payment.getAccountValue()));
                    break;
                case 20082:
                    sb.append(xmlText(AppController.instance.currentBi.getPan()));
                    break;
                case 20244:
                    sb.append(xmlText(UserAccount.getInstance().getPhone()));
                    break;
                default:
                    accountVal = payment.getAccountValue();
                    // Other providers fall back to the user's phone when the account value is
                    // empty, so an account value of "" sends the phone number instead.
                    if (accountVal.length() == 0) {
                        accountVal = UserAccount.getInstance().getPhone();
                    }
                    sb.append(xmlText(accountVal));
                    break;
                }
                sb.append("</account-number>");
                sb.append("</to>");
                // When the payment writes its own extras and returns true, the generic catalog
                // loop below is skipped.
                if (!payment.writeExtras(sb)) {
                    Enumeration extras = payment.getCatalog().elements();
                    while (extras.hasMoreElements()) {
                        ParamRecord paramRecord = (ParamRecord) extras.nextElement();
                        // Only parameters that are selectable and are not the account field become
                        // extra elements.
                        if (!paramRecord.isAccount() && paramRecord.isSelectable()) {
                        	sb.append("<extra name=\"").append(paramRecord.name).append("\">");
                        	switch (payment.getProvider().type) {
                            case 1960:
                            case 1963:
                            case 21012:
                            case 21013:
                                // these providers get the value transliterated from Cyrillic to Latin, in upper case
                                String encoded = paramRecord.value;
                                // Holds lowercase and uppercase letters; the hard and soft signs
                                // map to the empty string, so they are dropped from the output.
                                Hashtable mappings = new Hashtable(66);
                                mappings.put("\u0430", "a");
                                mappings.put("\u0431", "b");
                                mappings.put("\u0432", "v");
                                mappings.put("\u0433", "g");
                                mappings.put("\u0434", "d");
                                mappings.put("\u0435", "e");
                                mappings.put("\u0451", "jo");
                                mappings.put("\u0436", "zh");
                                mappings.put("\u0437", "z");
                                mappings.put("\u0438", "i");
                                mappings.put("\u0439", "j");
                                mappings.put("\u043a", "k");
                                mappings.put("\u043b", "l");
                                mappings.put("\u043c", "m");
                                mappings.put("\u043d", "n");
                                mappings.put("\u043e", "o");
                                mappings.put("\u043f", "p");
                                mappings.put("\u0440", "r");
                                mappings.put("\u0441", "s");
                                mappings.put("\u0442", "t");
                                mappings.put("\u0443", "u");
                                mappings.put("\u0444", "f");
                                mappings.put("\u0445", "h");
                                mappings.put("\u0447", "ch");
                                mappings.put("\u0446", "c");
                                mappings.put("\u0448", "sh");
                                mappings.put("\u0449", "w");
                                mappings.put("\u044a", "");
                                mappings.put("\u044b", "y");
                                mappings.put("\u044c", "");
                                mappings.put("\u044d", "je");
                                mappings.put("\u044e", "ju");
                                mappings.put("\u044f", "ja");
                                mappings.put("\u0430", "a");
                                mappings.put("\u0431", "b");
                                mappings.put("\u0432", "v");
                                mappings.put("\u0433", "g");
                                mappings.put("\u0434", "d");
                                mappings.put("\u0435", "e");
                                mappings.put("\u0451", "jo");
                                mappings.put("\u0436", "zh");
                                mappings.put("\u0437", "z");
                                mappings.put("\u0438", "i");
                                mappings.put("\u0439", "j");
                                mappings.put("\u043a", "k");
                                mappings.put("\u043b", "l");
                                mappings.put("\u043c", "m");
                                mappings.put("\u043d", "n");
                                mappings.put("\u043e", "o");
                                mappings.put("\u043f", "p");
                                mappings.put("\u0440", "r");
                                mappings.put("\u0441", "s");
                                mappings.put("\u0442", "t");
                                mappings.put("\u0443", "u");
                                mappings.put("\u0444", "f");
                                mappings.put("\u0445", "h");
                                mappings.put("\u0447", "ch");
                                mappings.put("\u0446", "c");
                                mappings.put("\u0448", "sh");
                                mappings.put("\u0449", "w");
                                mappings.put("\u044a", "");
                                mappings.put("\u044b", "y");
                                mappings.put("\u044c", "");
                                mappings.put("\u044d", "je");
                                mappings.put("\u044e", "ju");
                                mappings.put("\u044f", "ja");
                                mappings.put("\u0430", "a");
                                mappings.put("\u0431", "b");
                                mappings.put("\u0432", "v");
                                mappings.put("\u0433", "g");
                                mappings.put("\u0434", "d");
                                mappings.put("\u0435", "e");
                                mappings.put("\u0451", "jo");
                                mappings.put("\u0436", "zh");
                                mappings.put("\u0437", "z");
                                mappings.put("\u0438", "i");
                                mappings.put("\u0439", "j");
                                mappings.put("\u043a", "k");
                                mappings.put("\u043b", "l");
                                mappings.put("\u043c", "m");
                                mappings.put("\u043d", "n");
                                mappings.put("\u043e", "o");
                                mappings.put("\u043f", "p");
                                mappings.put("\u0440", "r");
                                mappings.put("\u0441", "s");
                                mappings.put("\u0442", "t");
                                mappings.put("\u0443", "u");
                                mappings.put("\u0444", "f");
                                mappings.put("\u0445", "h");
                                mappings.put("\u0447", "ch");
                                mappings.put("\u0446", "c");
                                mappings.put("\u0448", "sh");
                                mappings.put("\u0449", "w");
                                mappings.put("\u044a", "");
                                mappings.put("\u044b", "y");
                                mappings.put("\u044c", "");
                                mappings.put("\u044d", "je");
                                mappings.put("\u044e", "ju");
                                mappings.put("\u044f", "ja");
                                mappings.put("\u0410", "A");
                                mappings.put("\u0411", "B");
                                mappings.put("\u0412", "V");
                                mappings.put("\u0413", "G");
                                mappings.put("\u0414", "D");
                                mappings.put("\u0415", "E");
                                mappings.put("\u0401", "JO");
                                mappings.put("\u0416", "ZH");
                                mappings.put("\u0417", "Z");
                                mappings.put("\u0418", "I");
                                mappings.put("\u0419", "J");
                                mappings.put("\u041a", "K");
                                mappings.put("\u041b", "L");
                                mappings.put("\u041c", "M");
                                mappings.put("\u041d", "N");
                                mappings.put("\u041e", "O");
                                mappings.put("\u041f", "P");
                                mappings.put("\u0420", "R");
                                mappings.put("\u0421", "S");
                                mappings.put("\u0422", "T");
                                mappings.put("\u0423", "U");
                                mappings.put("\u0424", "F");
                                mappings.put("\u0425", "H");
                                mappings.put("\u0427", "CH");
                                mappings.put("\u0426", "C");
                                mappings.put("\u0428", "SH");
                                mappings.put("\u0429", "W");
                                mappings.put("\u042a", "");
                                mappings.put("\u042b", "Y");
                                mappings.put("\u042c", "");
                                mappings.put("\u042d", "JE");
                                mappings.put("\u042e", "JU");
                                mappings.put("\u042f", "JA");
                                char[] encodedCharArray = encoded.toCharArray();
                                String txt = "";
                                for (int i = 0; i < encodedCharArray.length; i++) {
                                    String charStr = String.valueOf(encodedCharArray[i]);
                                    String mapped = (String) mappings.get(charStr);
                                    if (mapped != null) {
                                        txt = new StringBuffer().append(txt).append(mapped).toString();
                                    } else {
                                        txt = new StringBuffer().append(txt).append(charStr).toString();
                                    }
                                }
                                // Upper-casing after mapping turns lowercase results into capitals
                                // as well, so "Wu" is sent as "WU".
                                sb.append(xmlText(txt.toUpperCase()));
                                break;
                            default:
                            	// Other providers send the raw value through Encoder.encode
                            	// directly, without the null check that xmlText adds.
                            	sb.append(Encoder.encode(paramRecord.value));
                                break;
                        	}
                            sb.append("</extra>");
                        }
                    }
                }
                // The comment tag is added only when a note exists.
                if (payment.note != null) {
                    sb.append(AccountRequest.tag("comment", Encoder.encode(payment.note)));
                }
                sb.append("</payment>");
                sb.append("</auth>");
            	// For the card provider, the card fields follow the closing auth tag; each
            	// optional one is written only when its getter returns non-null, and the expiry
            	// goes out in its compact form.
            	if (payment.getProvider().type == 20082) {
            		sb.append(AccountRequest.tag("card_num", xmlText(AppController.instance.currentBi.getPan())));
            		if(AppController.instance.currentBi.getPanFull() != null)
            			sb.append(AccountRequest.tag("card_num_full", xmlText(AppController.instance.currentBi.getPanFull())));
            		if(AppController.instance.currentBi.getId() != null)
            			sb.append(AccountRequest.tag("clientid_rec", xmlText(AppController.instance.currentBi.getId())));
            		if(AppController.instance.currentBi.getExpiry() != null)
            			sb.append(AccountRequest.tag("exp_date", xmlText(AppController.instance.currentBi.getExpiryCompact())));
                }
                break;
            case 29:
                // The bill number goes out as bill-id together with a fixed accept status.
                sb.append(AccountRequest.tag("bill-id", Integer.toString(this.currentPayment.number)));
                sb.append(AccountRequest.tag("status", "accept"));
                // bill_to_prv is added only for a non-null total other than "0": total "150" adds
                // it, while "0" or null leaves it out.
                if (this.currentPayment.total != null && !this.currentPayment.total.equals("0")) {
                    sb.append(AccountRequest.tag("bill_to_prv", this.currentPayment.total));
                    break;
                }
                break;
            case 30:
                // Marks the payment with status 3 and refreshes its timestamp before writing, so
                // these changes happen even if the send later fails.
                this.currentPayment.status = 3;
                this.currentPayment.updateTimestamp();
                sb.append(AccountRequest.tag("to-account", xmlText(this.currentPayment.email)));
                sb.append(AccountRequest.tag("amount", this.currentPayment.paidAmount));
                // Adds at most one notification flag, and only for modes 1 and 2.
                switch(this.notifyMode){
                	case 1:
                		sb.append(AccountRequest.tag("ALARM_SMS", "1"));
                		break;
                	case 2:
                		sb.append(AccountRequest.tag("ACCEPT_CALL", "1"));
                		break;
                }
                sb.append(AccountRequest.tag("trm-id", this.currentPayment.lastUpdate));
                if (this.currentPayment != null) {
                    sb.append(AccountRequest.tag("comment", Encoder.encode(this.currentPayment.note)));
                    break;
                }
                break;
            case 36:
                break;
            case 37:
                // Removal needs only the item number inside an item-list.
                sb.append("<item-list>");
                sb.append("<item>").append(this.currentPayment.number).append("</item>");
                sb.append("</item-list>");
                break;
            case 38:
                // Saves the whole payment as one item; unlike type 10, every non-account catalog
                // parameter is written, selectable or not, as a tag named after the parameter.
                sb.append("<item-list>");
                sb.append("<item>");
                sb.append("<title>").append(Encoder.encode(this.currentPayment.extra)).append("</title>"); 
                sb.append("<id>").append(this.currentPayment.number).append("</id>");
                sb.append("<prv>").append(this.currentPayment.getProvider().type).append("</prv>");
                sb.append("<amount>").append(this.currentPayment.paidAmount).append("</amount>");
                sb.append("<account>");
                sb.append(xmlText(this.currentPayment.getAccountValue()));
                sb.append("</account>");
                Enumeration catalog = this.currentPayment.getCatalog().elements();
                while (catalog.hasMoreElements()) {
	                ParamRecord paramRecord = (ParamRecord) catalog.nextElement();
	                if (!paramRecord.isAccount()) {
	                    sb.append(AccountRequest.tag(paramRecord.name, Encoder.encode(paramRecord.value)));
	                }
                }
                // An empty or null note adds no comment tag here.
                if (this.currentPayment.note != null && this.currentPayment.note.length() != 0) {
                    sb.append(AccountRequest.tag("comment", Encoder.encode(this.currentPayment.note)));
                }
                sb.append("</item>");
                sb.append("</item-list>");
                break;
            case 47:
                break;
            case 53:
                // The delete request wraps the payment number in a b-list element.
                sb.append("<").append("b-list").append(">");
                sb.append("<id>").append(this.currentPayment.number).append("</id>");
                sb.append("</").append("b-list").append(">");
                break;
            case 54:
                // full is always set to 1 for reports.
                sb.append("<period>");
                switch (this.period) {
                case 0:
                    sb.append("today");
                    break;
                case 1:
                    sb.append("yesterday");
                    break;
                case 2:
                    sb.append("week");
                    break;
                case 3:
                    sb.append("custom");
                    break;
                }
                sb.append("</period>");
                // The dates are written only for the custom period (3).
                if (this.period == 3) {
                    sb.append("<from-date>").append(xmlText(this.fromDate)).append("</from-date>");
                    sb.append("<to-date>").append(xmlText(this.toDate)).append("</to-date>");
                }
                sb.append("<full>1</full>");
                break;
            case 472:
                // The type tag is written only for Mastercard requests; the other card request
                // sends just the PAN.
                if (!useMastercard) {
                    sb.append(AccountRequest.tag("type", "mc"));
                }
                sb.append(AccountRequest.tag("pan", xmlText(this.cardNumber)));
                break;
            default:
                break;
        }
    }


    /**
     * Reads the reply for the current requestType; each branch stops at its own closing tag, or
     * returns at once for types that need no reply data.
     */
    public final void parse(XmlParser parser) {
        this.message = null;
        switch (this.requestType) {
            case 10:
            	
                // Scans every event until the closing response tag, handling each element of
                // interest as the parser reaches it.
                while (true) {
                    if (parser.getEventType() == XmlParser.END_TAG && "response".equals(parser.getName())) {
                        break;
                    }
                    // A non-zero result code stores its error text and returns at once, so payment
                    // status, version and balance in the rest of the reply are not read.
                    if ("result-code".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                        int code = Integer.parseInt(parser.nextText());
                        if (code != 0) {
                            this.message = AccountRequest.errorText(code);
                            return;
                        }
                    }
                    if ("payment".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                        Payment payment = (Payment) firstElement();
                        // Updates the payment only when the reply's transaction-number equals the
                        // timestamp that appendXml sent.
                        if (payment.timestamp == Long.parseLong(parser.getAttribute("transaction-number"))) {
                            payment.progress = Integer.parseInt(parser.getAttribute("status"));
                            payment.count = Integer.parseInt(parser.getAttribute("result-code"));
                            payment.confirmed = "true".equals(parser.getAttribute("final-status"));
                            payment.sent = "true".equals(parser.getAttribute("fatal-error"));
                            // Success requires result code 0 and fatal-error not equal to "true";
                            // otherwise a failure prefix is set, with the error text for a
                            // non-zero code added when one exists.
                            if (payment.count == 0 && !payment.sent) {
                                this.message = payment.getSuccessMessage();
                            } else {
                                this.message = new StringBuffer().append("Платеж не отправлен. ").toString();
                                if (payment.count != 0) {
                                    String resultMessage = AccountRequest.errorText(payment.count);
                                    if (resultMessage != null) {
                                        this.message = new StringBuffer().append(this.message).append(resultMessage).toString();
                                    }
                                }
                            }
                        }
                    }
                    if (("configuration-id".equals(parser.getName()) || "cfg-id".equals(parser.getName())) && parser.getEventType() == XmlParser.START_TAG) {
                        Long.parseLong(parser.nextText());
                    }
                    if ("last-ver".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                        // Keeps the latest version text reported by the server in the app
                        // configuration.
                        AppConfig.getInstance().latestVersion = parser.nextText();
                    }
                    if ("extra".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                        String name = parser.getAttribute("name");
                        // Only the extra named BALANCE is read, and it updates the user's balance.
                        if (name != null && name.equals("BALANCE")) {
                            UserAccount.getInstance().setBalance(parser.nextText());
                        }
                    }
                    parser.next();
                }
                return;
            case 29:
            // Bill payment and bill deletion share one reader, which chooses its message from
            // requestType.
            case 53:
                parseBillResult(parser);
                return;
            case 30:
                // The invoice reply is not read; a fixed confirmation text is set.
                this.message = "Счет выставлен";
                return;
            case 36:
                parseBookList(parser);
                return;
            case 37:
                // Removes the favourite locally and saves through callback only after the server
                // reply has arrived.
                removeElement(this.currentPayment);
                this.callback.save();
                this.message = "Избранный платеж удален";
                return;
            case 38:
                parseAddResult(parser);
                return;
            case 47:
                parseAccountList(parser);
                return;
            case 54:
                parseReport(parser);
                return;
            case 472:
                // The static flag chosen by the card request selects which country parser reads
                // the reply.
                if (useMastercard) {
                    parseCardCountry(parser);
                    return;
                } else {
                    parseMastercardCountry(parser);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Reads the country element's text into message, then, for a WithCode request, sets cardMatch
     * by comparing amountText with the provider number that goes with that country.
     */
    private void parseMastercardCountry(XmlParser parser) {
        while (true) {
            boolean done;
            if (parser.getEventType() == XmlParser.END_TAG && "country".equals(parser.getName())) {
                done = true;
            } else {
                done = false;
            }
            if (done) {
                break;
            }
            if ("country".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                this.message = parser.nextText();
            }
            parser.next();
        }
        if (useAmount) {
            // Country "643" matches only code 21013, and any other country matches only 21012;
            // with amountText "21012" and country "398", cardMatch becomes true.
            if ("643".equals(this.message)) {
                cardMatch = amountText.equals(String.valueOf(21013));
            } else {
                cardMatch = amountText.equals(String.valueOf(21012));
            }
        }
    }


    /**
     * Like the Mastercard reader, but it accepts a fixed set of country codes and replaces the
     * VVC_CARD marker with the card number.
     */
    private void parseCardCountry(XmlParser parser) {
        while (true) {
            boolean done;
            if (parser.getEventType() == XmlParser.END_TAG && "country".equals(parser.getName())) {
                done = true;
            } else {
                done = false;
            }
            if (done) {
                break;
            }
            if ("country".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                this.message = parser.nextText();
                // For the VVC_CARD marker, message becomes the stored card number, which matches
                // no country code below, so a WithCode request then sets cardMatch to false.
                if ("VVC_CARD".equals(this.message)) {
                    this.message = this.cardNumber;
                }
            }
            parser.next();
        }
        if (useAmount) {
            // Country "643" expects code 1963, five other countries expect 1960, and any other
            // country gives false; with amountText "1960" and country "804", cardMatch becomes
            // true.
            if ("643".equals(this.message)) {
                cardMatch = amountText.equals(String.valueOf(1963));
            } else if ("268".equals(this.message) || "398".equals(this.message) || "804".equals(this.message) || "860".equals(this.message) || "762".equals(this.message)) {
                cardMatch = amountText.equals(String.valueOf(1960));
            } else {
                cardMatch = false;
            }
        }
    }

    /**
     * Replaces the list with one Payment per p element of the report and sets the loaded message
     * only after the closing p-list tag is reached.
     */
    private void parseReport(XmlParser parser) {
        Payment payment;
        try {
            boolean done;
            // Clearing before parsing means a failed reply leaves only the entries read up to the
            // failure.
            removeAllElements();
            while (true) {
                if (!(parser.getEventType() == XmlParser.END_TAG && "p-list".equals(parser.getName()))) {
                    done = false;
                } else {
                    done = true;
                }
                if (done) {
                    break;
                }
                String aVal;
                if ("p".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                    payment = new Payment(null);
                    // imageKind is 0 when attribute d is "+" and 1 for any other value, including
                    // a missing one.
                    payment.imageKind = (byte) ("+".equals(parser.getAttribute("d")) ? 0 : 1);
                    payment.cardNumber = parser.getAttribute("t");
                    payment.comment = parser.getAttribute("p");
                    payment.description = parser.getAttribute("a");
                    payment.paidAmount = parser.getAttribute("s");
                    payment.progress = Integer.parseInt(parser.getAttribute("st"));
                    payment.count = Integer.parseInt(parser.getAttribute("e"));
                    // The amount comes from rs when present, otherwise from s; both then go
                    // through trimZeros.
                    aVal = parser.getAttribute("rs");
                    if (aVal == null) {
                        aVal = payment.paidAmount;
                    }
                    payment.amount = aVal;
                    payment.amount = Payment.trimZeros(payment.amount);
                    payment.paidAmount = Payment.trimZeros(payment.paidAmount);
                    aVal = parser.getAttribute("id");
                    // A non-numeric id or p-id is skipped by the catch, leaving the timestamp or
                    // provider unset for that entry.
                    if (aVal != null) {
                        try {
                            payment.timestamp = Long.parseLong(aVal);
                        } catch (Exception e) {
                        }
                    }
                    aVal = parser.getAttribute("p-id");
                    if (aVal != null) {
                        try {
                            payment.selectProvider(Integer.parseInt(aVal));
                        } catch (Exception e) {
                        }
                    }
                    payment.receipt = parser.getAttribute("from");
                    payment.note = parser.getAttribute("cmnt");
                    // Status 2 marks entries built from a report.
                    payment.status = 2;
                    addElement(payment);
                }
                parser.next();
            }
            this.message = "Отчет загружен";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list with the book items in the reply, fills each item's catalog from its
     * extras, then saves through callback.
     */
    private void parseBookList(XmlParser parser) {
        boolean done;
        removeAllElements();
        while (true) {
            boolean itemDone;
            if (!(parser.getEventType() == XmlParser.END_TAG && "book-list".equals(parser.getName()))) {
                done = false;
            } else {
                done = true;
            }
            if (done) {
                break;
            }
            if ("book-item".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                Payment item = new Payment(null);
                item.status = 1;
                Hashtable extrasMap = new Hashtable();
                String account = null;
                // Reads the fields of one book-item until its closing tag; the account and extras
                // are kept aside until the provider, and so the catalog, is known.
                while (true) {
                    if (!(parser.getEventType() == XmlParser.END_TAG && "book-item".equals(parser.getName()))) {
                        itemDone = false;
                    } else {
                        itemDone = true;
                    }
                    if (itemDone) {
                        break;
                    }
                    if (parser.getEventType() == XmlParser.START_TAG) {
                        if ("id".equals(parser.getName())) {
                            item.number = Integer.parseInt(parser.nextText());
                        } else if ("title".equals(parser.getName())) {
                            item.extra = parser.nextText();
                        } else if ("account".equals(parser.getName())) {
                            account = parser.nextText();
                        } else if ("amount".equals(parser.getName())) {
                            item.paidAmount = parser.nextText();
                        } else if ("prv-id".equals(parser.getName())) {
                            item.selectProvider(Integer.parseInt(parser.nextText()));
                        } else if ("extra".equals(parser.getName())) {
                            String key = parser.getAttribute("name");
                            String value = parser.nextText();
                            // An extra named comment becomes the item's note; every other extra is
                            // kept by name for the catalog.
                            if ("comment".equals(key)) {
                                item.note = value;
                            } else {
                                extrasMap.put(key, value);
                            }
                        }
                        if ("sms-pay-id".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                            item.attempts = Integer.parseInt(parser.nextText());
                        }
                    }
                    parser.next();
                }
                // Copies saved extras into catalog parameters with the same name: an extra
                // amount="50" sets the value of a parameter named amount, while names with no
                // matching parameter are dropped.
                Vector catalog = item.getCatalog();
                if (catalog != null) {
                    for (int i = 0; i < catalog.size(); i++) {
                        ParamRecord pr = (ParamRecord) catalog.elementAt(i);
                        String extraValue = (String) extrasMap.get(pr.name);
                        if (extraValue != null) {
                            pr.value = extraValue;
                        }
                    }
                    item.getCatalog().setAccount(account);
                }
                // An item is kept only if it has a provider or a non-zero sms-pay-id, so an item
                // whose prv-id resolves to no provider and has no SMS id is discarded.
                boolean hasSmsPay = item.attempts != 0;
                if (item.getProvider() != null || hasSmsPay) {
                    addElement(item);
                }
            }
            parser.next();
        }
        this.waiting = false;
        this.callback.save();
    }


    /**
     * Marks the saved payment with status 1, adds it to the list if its number is 0, and takes the
     * server's id for it.
     */
    private void parseAddResult(XmlParser parser) {
        this.currentPayment.status = 1;
        String resultMessage = "Платеж сохранен";
        if (this.currentPayment.number == 0) {
            addElement(this.currentPayment);
            resultMessage = "Платеж добавлен в избранные";
        }
        while (true) {
            boolean done;
            if (!("add-list".equals(parser.getName()) && parser.getEventType() == XmlParser.END_TAG)) {
                done = false;
            } else {
                done = true;
            }
            if (done) {
                break;
            }
            if ("id".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                // After storing the new id, the first element with that number is replaced by
                // currentPayment; for a newly appended payment that element is usually the payment
                // itself, so nothing changes.
                this.currentPayment.number = Integer.parseInt(parser.nextText());
                Payment found = null;
                int id = this.currentPayment.number;
                Vector container = this;
                int size = container.size();
                for(int index = 0; index < size; index ++) {
                	Payment p = (Payment) container.elementAt(index);
                    if (p.number == id) {
                        found = p;
                        break;
                    }
                }
                if (found != null) {
                    setElementAt(this.currentPayment, indexOf(found));
                }
            }
            parser.next();
        }
        // The message and the save happen only after the closing add-list tag.
        this.message = resultMessage;
        this.callback.save();
    }

    /**
     * Replaces the list with one Payment per account element, reading nested from, to and src
     * blocks each up to its own closing tag.
     */
    private void parseAccountList(XmlParser parser) {
        Payment payment;
        removeAllElements();
        while (true) {
            boolean done;
            if (!("account-list".equals(parser.getName()) && parser.getEventType() == XmlParser.END_TAG)) {
                done = false;
            } else {
                done = true;
            }
            if (done) {
                break;
            }
            if ("account".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                payment = new Payment(null);
                payment.status = 3;
                // The payment is added before its fields are read, so an error partway through
                // leaves a partly filled entry in the list.
                addElement(payment);
                while (true) {
                    if (!("account".equals(parser.getName()) && parser.getEventType() == XmlParser.END_TAG)) {
                        done = false;
                    } else {
                        done = true;
                    }
                    if (done) {
                        break;
                    }
                    if ("id".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                        payment.number = Integer.parseInt(parser.nextText());
                    }
                    if ("term-ransaction".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                        payment.lastUpdate = parser.nextText();
                    }
                    // In the from block, trm-id becomes phone and prv becomes account; a
                    // non-numeric prv is ignored by the catch around the lookup.
                    if ("from".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                        while (true) {
                            if (!("from".equals(parser.getName()) && parser.getEventType() == XmlParser.END_TAG)) {
                                done = false;
                            } else {
                                done = true;
                            }
                            if (done) {
                                break;
                            }
                            if ("trm-id".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                                payment.phone = parser.nextText();
                            }
                            if ("prv".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                                payment.account = parser.nextText();
                                try {
                                    int providerId = Integer.parseInt(payment.account);
                                    new ItemRepository().findById(providerId);
                                } catch (Exception e) {
                                }
                            }
                            parser.next();
                        }
                    }
                    // In the to block, trm-id becomes the payment's email, which type 30 later
                    // sends as to-account.
                    if ("to".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                        while (true) {
                            if (!("to".equals(parser.getName()) && parser.getEventType() == XmlParser.END_TAG)) {
                                done = false;
                            } else {
                                done = true;
                            }
                            if (done) {
                                break;
                            }
                            if ("trm-id".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                                payment.email = parser.nextText();
                            }
                            parser.next();
                        }
                    }
                    if ("amount".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                        payment.paidAmount = parser.nextText();
                    }
                    // In the src block, amount-lk is stored as fee and amount-mob as reference;
                    // card-pay is read so the parser moves past its text.
                    if ("src".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                        while (true) {
                            if (!("src".equals(parser.getName()) && parser.getEventType() == XmlParser.END_TAG)) {
                                done = false;
                            } else {
                                done = true;
                            }
                            if (done) {
                                break;
                            }
                            if ("amount-lk".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                                payment.fee = parser.nextText();
                            }
                            if ("amount-mob".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                                payment.reference = parser.nextText();
                            }
                            if ("card-pay".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                                parser.nextText();
                            }
                            parser.next();
                        }
                    }
                    if ("bill-date".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                        payment.cardNumber = parser.nextText();
                    }
                    if ("comment".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                        payment.note = parser.nextText();
                    }
                    if ("status".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                        payment.progress = Integer.parseInt(parser.nextText());
                    }
                    if ("direct".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
                        payment.imageKind = (byte) Integer.parseInt(parser.nextText());
                    }
                    parser.next();
                }
            }
            parser.next();
        }
        // Clears the shared busy flag and sets the updated-list message once the whole list has
        // been read.
        busy = false;
        this.message = "Список счетов обновлен";
    }

    /**
     * Skips to the closing response tag without reading result codes, then removes the payment and
     * sets the paid text for type 29 and the rejected text for 53.
     */
    private void parseBillResult(XmlParser parser) {
        boolean done;
        while (true) {
            if (!("response".equals(parser.getName()) && parser.getEventType() == XmlParser.END_TAG)) {
                done = false;
            } else {
                done = true;
            }
            if (done) {
                break;
            }
            parser.next();
        }
        removeElement(this.currentPayment);
        this.message = this.requestType == 29 ? "Счет оплачен" : "Счет отклонен";
    }

    /**
     * Returns the text left by the last appendXml or parse call.
     */
    public final String getValue() {
        return this.message;
    }

    /**
     * The fixed base name under which the records are stored.
     */
    public final String getStoreBaseName() {
        return "favorites";
    }

    /**
     * Gives the store an empty Payment to fill from a saved record.
     */
    public final Storable newRecord() {
        return new Payment(null);
    }

    /**
     * Records loaded into the favourites instance are marked with status 1; other instances keep
     * the record's own status.
     */
    public final void addRecord(Storable storable) {
        addElement(storable);
        if (this == favoritesInstance) {
            ((Payment) storable).status = 1;
        }
    }

    public final Enumeration records() {
        return elements();
    }

    /**
     * A failed load clears the list; a successful one sorts it with Encoder.sort.
     */
    public final void setFailed(boolean b) {
        if (b) {
            removeAllElements();
        } else {
            Encoder.sort(this);
        }
    }

    /**
     * Sets the shared flag; the comparison only skips writing an equal value.
     */
    public static void setBusy(boolean booleanValue) {
        if (busy != booleanValue) {
            busy = booleanValue;
        }
    }

    public static boolean isBusy() {
        return busy;
    }

    /**
     * Shows a loading text when a display is given, then loads the stored records through
     * callback.
     */
    public final void onResult(ProgressDisplay progressDisplay) {
        if (progressDisplay != null) {
            progressDisplay.showMessage("Загрузка избранных платежей");
        }
        this.callback.load();
    }

    /**
     * Sorts the list in place using ItemComparator; nothing is fetched or loaded here.
     */
    public final void fetchFavorites() {
        Encoder.sort(this, new ItemComparator());
    }
}
