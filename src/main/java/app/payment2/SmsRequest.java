/*
 * Models one SMS-style payment or message-box request and builds and reads its XML. A payment goes
 * through start, which prices it from mode and tariffIndex, picks a Provider and sends it in a
 * PaymentBatch, with writeExtras adding the SMS text or prank choice. Message operations set
 * requestType to 49, 50 or 51 before AccountRequest sends the instance, and appendXml and parse
 * both switch on that code. Received messages live in the static messages Vector, shared by all
 * instances, whose entries are themselves SmsRequest objects.
 */
package app.payment2;

import app.util.Encoder;
import app.util.XmlParser;
import java.util.Vector;

/**
 * SMS-recipient-style request (used both for outgoing SMS payments and for
 * the prank call). Carries mode (0=prank, 1=SMS), tariff, SMS text/type,
 * and a received-message cache.
 */
public final class SmsRequest extends Payment implements ExtraSource {

    // Static tier table used for SMS mode and default mode.
    private static Provider[] tiers = {
        new Provider(199), new Provider(469), new Provider(470)
    };
    /**
     * Provider used whenever mode is not 1.
     */
    private static Provider defaultTier = new Provider(471);

    /**
     * Operation code set by send (49), loadMessages (50) or deleteMessage (51); appendXml, parse
     * and getType branch on it, and isSupported is false only for 10.
     */
    private int requestType;
    private long messageId;
    /**
     * Reply text set by parse and cleared by appendXml, so getValue is null from building the
     * request until its reply is parsed.
     */
    private String statusText;
    private int status2;
    /**
     * Marks an entry of messages for removal; the 51 request lists the id of every marked entry in
     * the shared list.
     */
    private boolean deleted = false;

    public String phone2;
    public String body;

    public String sender;
    public boolean isNew;

    /**
     * In mode 1 it indexes both prices and tiers, so it must be 0 to 2; in mode 0 writeExtras
     * sends it plus one.
     */
    public int tariffIndex;
    public String smsText;
    public int smsType;
    public String recipient;
    public int mode;             // 0 = prank, 1 = SMS

    // Lazily-allocated lookup tables.
    private static String[] messageTexts = null;
    private static String[] nicknames = null;

    public static final SmsRequest INSTANCE = new SmsRequest();

    public final void start(PaymentValidator l) {
        PaymentBatch b = new PaymentBatch((byte) 0);
        amount = getPrice();
        paidAmount = amount;
        // In mode 1 with tariffIndex 1 this picks tiers[1], built with 469, priced "5"; every
        // other mode uses defaultTier and "10".
        provider = (mode == 1) ? tiers[tariffIndex] : defaultTier;
        b.addElement(this);
        b.sendAuth(l);
    }

    /**
     * Builds a prank request; mode 0 means writeExtras sends tariffIndex, raised by one, as the
     * sms_text extra.
     */
    public static SmsRequest create(String recipient, int tariffIndex) {
        SmsRequest r = new SmsRequest();
        r.mode = 0;
        r.recipient = recipient;
        r.tariffIndex = tariffIndex;
        return r;
    }

    public static final String prices[] = {"1.50", "5", "10"};

    public final String getPrice() {
        // mode SMS: tariffIndex selects price; fallback "10".
        return (mode == 1) ? prices[tariffIndex] : "10";
    }

    public final void send(PaymentValidator l) {
        requestType = 49;
        new AccountRequest().send(this, l);
    }

    public final void loadMessages(PaymentValidator l) {
        requestType = 50;
        new AccountRequest().send(this, l);
    }

    public final void deleteMessage(PaymentValidator l) {
        requestType = 51;
        // Set before sending so appendXml includes this entry's id in the id-list.
        deleted = true;
        new AccountRequest().send(this, l);
    }

    public final String getSuccessMessage() {
        // Only mode 0 gives the prank text; every other mode reports an SMS sent.
        return (mode == 0) ? "Розыгрыш отправлен" : "Сообщение SMS отправлено";
    }

    public final int getType() { return requestType; }
    public final String getValue() { return statusText; }

    public final void appendXml(StringBuffer out) {
        statusText = null;
        switch (requestType) {
            case 49: {  // send SMS
                out.append("<msg-list>");
                out.append("<msg>");
                out.append("<to>").append(phone2).append("</to>");
                out.append("<text>").append(Encoder.encode(body)).append("</text>");
                out.append("</msg>");
                out.append("</msg-list>");
                break;
            }
            case 50: break;
            case 51: {  // delete selected messages
                out.append("<id-list>");
                // Reads the shared list, so loadMessages must have filled it first.
                for (int i = 0; i < messages.size(); i++) {
                    SmsRequest sms = (SmsRequest) messages.elementAt(i);
                    if (sms.deleted) out.append("<id>").append(sms.messageId).append("</id>");
                }
                out.append("</id-list>");
                break;
            }
        }
    }

    protected final boolean writeExtras(StringBuffer out) {
        if (mode == 1) {
            out.append("<extra name=\"sms_text\">").append(Encoder.encode(smsText)).append("</extra>");
            // The type extra is written only for the third tier, index 2.
            if (tariffIndex == 2) {
                out.append("<extra name=\"type\">").append(smsType).append("</extra>");
            }
        } else if (mode == 0) {
            // Increments the field in place: a stored 0 goes out as 1 and the field then holds 1.
            tariffIndex++;
            out.append("<extra name=\"sms_text\">").append(tariffIndex).append("</extra>");
        }
        return true;
    }

    public final void parse(XmlParser p) {
        switch (requestType) {
            case 49: {
                // Advances until the closing msg-list tag; each msg start tag overwrites count and
                // status2 from its status attribute, so the last msg decides the result.
                while (!(p.getEventType() == XmlParser.END_TAG && "msg-list".equals(p.getName()))) {
                    if ("msg".equals(p.getName()) && p.getEventType() == XmlParser.START_TAG) {
                        count = status2 = Integer.parseInt(p.getAttribute("status"));
                        // Status 0 means success; any other code is turned into text by
                        // AccountRequest.errorText.
                        statusText = (status2 == 0) ? "Сообщение отправлено"
                                                    : AccountRequest.errorText(status2);
                    }
                    p.next();
                }
                break;
            }
            case 50: {
                // Created on the first load and emptied on each later one, so the list holds only
                // the latest reply.
                if (messages == null) messages = new Vector(10);
                messages.removeAllElements();
                while (!(p.getEventType() == XmlParser.END_TAG && "msg-list".equals(p.getName()))) {
                    if ("msg".equals(p.getName()) && p.getEventType() == XmlParser.START_TAG) {
                        SmsRequest sms = new SmsRequest();
                        sms.sender = p.getAttribute("from");
                        sms.isNew = "1".equals(p.getAttribute("new"));
                        p.getAttribute("date");
                        // Long.parseLong throws NumberFormatException if the id attribute is
                        // missing or not numeric.
                        sms.messageId = Long.parseLong(p.getAttribute("id"));
                        sms.body = p.getText().trim();
                        messages.addElement(sms);
                    }
                    p.next();
                }
                statusText = "Сообщения загружены";
                break;
            }
            case 51: {
                // Removes this instance from the shared list, so deleteMessage should be called on
                // an entry taken from messages.
                messages.removeElement(this);
                statusText = "Сообщение удалено";
                break;
            }
        }
    }

    public final String getAccountValue() { return recipient; }

    /**
     * Built on the first call and kept in the static field, so every later call returns the same
     * array.
     */
    public static String[] getMessageTexts() {
        if (messageTexts == null) {
            messageTexts = new String[]{
                "33 богатыря (муж. голос)",
                "Балдею от тебя (жен. голос)",
                "Бъется сердце (жен. голос)",
                "Виброзвонок Эро",
                "Зарядка для поцелуев (муж.голос)",
                "Звонок из военкомата",
                "Звонок от МОЗГА",
                "Звонок с Клуба",
                "Звонок с Пляжа",
                "Звонок с Радио",
                "Звонок с Ямайки",
                "Котёнок мой (жен.голос)",
                "Люблю тебя (жен. голос)",
                "Мой ангел (муж.голос)",
                "Ошибка",
                "С днём рождения",
                "Ты АЛКОГОЛИК",
                "Улыбнись (муж.голос)",
                "Чтобы елось и пилось!",
                "Я беременна",
                "Я люблю тебя (муж.голос)",
                "Я люблю тебя (жен.голос)",
                "Эвакуация машины",
                "Хочу сочувствия (муж.голос)",
                "Ты у меня одна (муж.голос)",
                "Ты мой вирус (жен.голос)",
                "Стишок пионера",
                "Сосед-вампир(муж.голос)",
                "Солнышко моё (муж.голос)",
                "Поздравляем (муж.голос)",
                "Поздравления (жен.голос)",
                "Капля никотина",
                "Злой бывший одноклассник (муж.голос)",
                "Звонок маме от пьяного сына",
                "Жаба душит",
                "Доставка из сексшопа (жен.голос)",
                "Дай списать (муж.голос)",
                "Встреча у подъезда (жен.голос)",
                "Будильник",
                "Армия ждет"
            };
        }
        return messageTexts;
    }

    /**
     * Built once and then cached, like getMessageTexts.
     */
    public static String[] getNicknames() {
        if (nicknames == null) {
            nicknames = new String[]{
                "ot Druga", "ot Podrugi", "Lubovnik", "Lubovni\u0441a",
                "Zayka", "Krevedko", "Neznakomka", "Neznakomec",
                "Medved", "Ded Moroz", "Ktulhu", "nevazhno"
            };
        }
        return nicknames;
    }

    public static Vector messages;
    /**
     * Passes null to Payment; fields keep Java defaults, so mode starts at 0.
     */
    public SmsRequest() { super(null); }

    public final boolean isSupported() { return requestType != 10; }
}
