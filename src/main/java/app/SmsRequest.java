/*
 * Packs several network operations onto one Payment subclass. Each public sender stores a request
 * type and hands this object to a new NetworkRequest. writeXml and parseXml branch on that stored
 * type to build the request body and to read the reply, leaving a text for getResult. Loaded
 * messages live in the static messages vector, whose entries are themselves instances, and
 * deletion works on that list. submit instead goes through Reports as a paid request whose price
 * and account depend on mode and variant.
 */
package app;

import java.util.Vector;
import util.TextEncoder;
import util.XmlParser;

public final class SmsRequest extends Payment
implements ListHolder
{
    public static final SmsRequest instance = new SmsRequest();
    private static String descriptions[] = null;
    private static String nicknames[] = null;
    /**
     * Indexed by variant when mode is 1; mode 0 always costs "10".
     */
    public static final String[] prices = {
        "1.50", "5", "10"
    };
    /**
     * Chosen by variant in mode 1, so variant must be 0 to 2 there; other modes use
     * defaultAccount.
     */
    private static Account accounts[] = {
        new Account(199), new Account(469), new Account(470)
    };
    private static Account defaultAccount = new Account(471);
    // 49 - send SMS, 50 - load messages, 51 - delete message, 61 - order a call
    private int requestType;
    public String smsText;
    public int extraType;
    public String phone;
    public int mode;
    public String recipient;
    public String text;
    public String sender;
    public int variant;

    public SmsRequest()
    {
        super(null);
    }

    public final void sendCall(String s, ScreenListener screenlistener)
    {
        requestType = 61;
        phone = s;
        (new NetworkRequest()).execute(this, screenlistener);
    }

    public final void submit(ScreenListener screenlistener)
    {
        Reports reports = new Reports();
        // Both amount fields get the same price string, so mode 1 with variant 1 gives "5" and the
        // second account.
        amount = totalAmount = getPrice();
        if (mode == 1)
        {
            account = accounts[variant];
        } else
        {
            account = defaultAccount;
        }
        // The request is sent as a one-element Reports batch.
        reports.addElement(this);
        reports.sendPayment(screenlistener);
    }

    public static SmsRequest create(String s, int i)
    {
        SmsRequest smsrequest;
        (smsrequest = new SmsRequest()).mode = 0;
        smsrequest.phone = s;
        smsrequest.variant = i;
        return smsrequest;
    }

    public final String getPrice()
    {
        if (mode == 1)
        {
            return prices[variant];
        } else
        {
            return "10";
        }
    }

    public final void sendSms(ScreenListener screenlistener)
    {
        requestType = 49;
        (new NetworkRequest()).execute(this, screenlistener);
    }

    public final void loadMessages(ScreenListener screenlistener)
    {
        requestType = 50;
        (new NetworkRequest()).execute(this, screenlistener);
    }

    /**
     * Meant to be called on an entry of messages. Marking it makes writeXml include its id, and
     * every other entry still marked is sent too.
     */
    public final void deleteMessage(ScreenListener screenlistener)
    {
        requestType = 51;
        marked = true;
        (new NetworkRequest()).execute(this, screenlistener);
    }

    public final String getStatusText()
    {
        if (mode == 0)
        {
            return "Розыгрыш отправлен";
        } else
        {
            return "Сообщение SMS отправлено";
        }
    }

    public final int getRequestType()
    {
        return requestType;
    }

    public final String getResult()
    {
        return result;
    }

    public final void writeXml(StringBuffer stringbuffer)
    {
        // Clears the last outcome so getResult reflects only this request's reply.
        result = null;
        switch (requestType)
        {
        // Unknown types, and type 50 below, send no body.
        default:
            return;

        case 49:
            stringbuffer.append("<msg-list>");
            stringbuffer.append("<msg>");
            stringbuffer.append("<to>");
            // The recipient is XML-escaped, while the text goes through TextEncoder instead.
            stringbuffer.append(escapeXml(recipient));
            stringbuffer.append("</to>");
            stringbuffer.append("<text>");
            stringbuffer.append(TextEncoder.encode(text));
            stringbuffer.append("</text>");
            stringbuffer.append("</msg>");
            stringbuffer.append("</msg-list>");
            return;

        case 50:
            return;

        case 51:
            stringbuffer.append("<id-list>");
            // Only this case leaves the switch and reaches the id loop below; every other case
            // returns.
            break;

        case 61:
            stringbuffer.append("<phone>").append(escapeXml(phone)).append("</phone>");
            return;
        }
        // Requires messages to have been loaded. Each marked entry adds one id element, so two
        // marked messages give two ids inside the list.
        for (int i = 0; i < messages.size(); i++)
        {
            if (((SmsRequest)messages.elementAt(i)).marked)
            {
                stringbuffer.append("<id>");
                stringbuffer.append(((SmsRequest)messages.elementAt(i)).messageId);
                stringbuffer.append("</id>");
            }
        }

        stringbuffer.append("</id-list>");
    }

    /**
     * Adds payment extras by mode and always returns true. Mode 1 sends the message text, plus
     * extraType when variant is 2. Mode 0 increments variant and sends it, so index 0 goes out as
     * 1, and the field keeps the new value afterwards.
     */
    protected final boolean writeExtras(StringBuffer stringbuffer)
    {
        if (mode == 1)
        {
            stringbuffer.append("<extra name=\"sms_text\">").append(TextEncoder.encode(smsText)).append("</extra>");
            if (variant == 2)
            {
                stringbuffer.append("<extra name=\"type\">").append(extraType).append("</extra>");
            }
        } else
        if (mode == 0)
        {
            variant++;
            stringbuffer.append("<extra name=\"sms_text\">").append(variant).append("</extra>");
        }
        return true;
    }

    /**
     * Reads the reply for the stored request type by advancing the parser until event type 3 on
     * the list or response element. Event type 2 on a msg or call element reads its attributes.
     */
    public final void parseXml(XmlParser xmlparser)
    {
        switch (requestType)
        {
        default:
            return;

        case 49:
            do
            {
                if (xmlparser.getEventType() == 3 && "msg-list".equals(xmlparser.getName()))
                {
                    return;
                }
                if ("msg".equals(xmlparser.getName()) && xmlparser.getEventType() == 2)
                {
                    // The status attribute doubles as the error code. With several msg elements
                    // the last one decides the result, and a missing or non-numeric status throws
                    // NumberFormatException.
                    status = Integer.parseInt(xmlparser.getAttribute("status"));
                    errorCode = status;
                    if (status == 0)
                    {
                        result = "Сообщение отправлено";
                    } else
                    {
                        result = NetworkRequest.errorText(errorCode);
                    }
                }
                xmlparser.next();
            } while (true);

        case 50:
            // The vector is created lazily with room for 10 and emptied on each load, so it only
            // holds the latest reply.
            if (messages == null)
            {
                messages = new Vector(10);
            }
            messages.removeAllElements();
            do
            {
                if (xmlparser.getEventType() == 3 && "msg-list".equals(xmlparser.getName()))
                {
                    break;
                }
                if ("msg".equals(xmlparser.getName()) && xmlparser.getEventType() == 2)
                {
                    SmsRequest smsrequest = new SmsRequest();
                    smsrequest.sender = xmlparser.getAttribute("from");
                    smsrequest.isNew = "1".equals(xmlparser.getAttribute("new"));
                    xmlparser.getAttribute("date");
                    // A missing or non-numeric id throws NumberFormatException and stops the load.
                    smsrequest.messageId = Long.parseLong(xmlparser.getAttribute("id"));
                    // The message body is the element text with surrounding whitespace trimmed.
                    smsrequest.text = xmlparser.getText().trim();
                    messages.addElement(smsrequest);
                }
                xmlparser.next();
            } while (true);
            result = "Сообщения загружены";
            return;

        case 51:
            // Removes only this object from the list, without reading the reply body.
            messages.removeElement(this);
            result = "Сообщение удалено";
            return;

        case 61:
            do
            {
                if (xmlparser.getEventType() == 3 && "response".equals(xmlparser.getName()))
                {
                    return;
                }
                if ("call".equals(xmlparser.getName()) && xmlparser.getEventType() == 2)
                {
                    // Success needs getPaymentStatus() to give 2 and an error attribute of 0.
                    // Otherwise the result is the error prefix, with the errorText appended when
                    // it knows the code.
                    paymentStatus = Integer.parseInt(xmlparser.getAttribute("status"));
                    errorCode = Integer.parseInt(xmlparser.getAttribute("error"));
                    if (getPaymentStatus() == 2 && errorCode == 0)
                    {
                        result = "Звонок заказан. Приятного общения";
                    } else
                    {
                        result = "Ошибка. ";
                        String s;
                        if ((s = NetworkRequest.errorText(errorCode)) != null)
                        {
                            result = (new StringBuffer()).append(result).append(s).toString();
                        }
                    }
                }
                xmlparser.next();
            } while (true);
        }
    }

    public final String getPhone()
    {
        return phone;
    }

    /**
     * Null comes back as null; the five XML special characters become entities, e.g. a&b gives
     * a&amp;b, so the buffer grows past its first size.
     */
    private static String escapeXml(String s)
    {
        if (s == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String[] getDescriptions()
    {
        // Built on first use, after which the same array goes to every caller, so a change made by
        // one caller is seen by all.
        if (descriptions == null)
        {
            descriptions = (new String[] {
                "33 богатыря (муж. голос)", "Балдею от тебя (жен. голос)", "Бъется сердце (жен. голос)", "Виброзвонок Эро", "Зарядка для поцелуев (муж.голос)", "Звонок из военкомата", "Звонок от МОЗГА", "Звонок с Клуба", "Звонок с Пляжа", "Звонок с Радио",
                "Звонок с Ямайки", "Котёнок мой (жен.голос)", "Люблю тебя (жен. голос)", "Мой ангел (муж.голос)", "Ошибка", "С днём рождения", "Ты АЛКОГОЛИК", "Улыбнись (муж.голос)", "Чтобы елось и пилось!", "Я беременна",
                "Я люблю тебя (муж.голос)", "Я люблю тебя (жен.голос)", "Эвакуация машины", "Хочу сочувствия (муж.голос)", "Ты у меня одна (муж.голос)", "Ты мой вирус (жен.голос)", "Стишок пионера", "Сосед-вампир(муж.голос)", "Солнышко моё (муж.голос)", "Поздравляем (муж.голос)",
                "Поздравления (жен.голос)", "Капля никотина", "Злой бывший одноклассник (муж.голос)", "Звонок маме от пьяного сына", "Жаба душит", "Доставка из сексшопа (жен.голос)", "Дай списать (муж.голос)", "Встреча у подъезда (жен.голос)", "Будильник", "Армия ждет"
            });
        }
        return descriptions;
    }

    public static String[] getNames()
    {
        // Same lazy caching as getDescriptions, here for the twelve name choices.
        if (nicknames == null)
        {
            nicknames = (new String[] {
                "ot Druga", "ot Podrugi", "Lubovnik", "Lubovni\u0441a", "Zayka", "Krevedko", "Neznakomka", "Neznakomec", "Medved", "Ded Moroz",
                "Ktulhu", "nevazhno"
            });
        }
        return nicknames;
    }

    /**
     * True for every request type except 10. None of the senders here store 10, and the initial 0
     * also counts as pending.
     */
    public final boolean isPending()
    {
        return requestType != 10;
    }

    /**
     * Parsed from the id attribute on load and written back in the delete id list.
     */
    private long messageId;
    private String result;
    private int status;
    /**
     * Set by deleteMessage and never cleared here; writeXml sends every marked entry.
     */
    private boolean marked = false;
    /**
     * Static, so all instances, including instance, share one loaded list.
     */
    public static Vector messages;
    /**
     * True when the load reply gave the message new="1".
     */
    public boolean isNew;
}
