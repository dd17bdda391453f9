/*
 * Stand-in for the payment server (sign-in and billing), which can't be had: a small HTTP server on
 * 127.0.0.1 that answers POST /term2/xmlutf.jsp in the XML the program sends and reads. Each answer
 * is built from the request and the server's own state: the wallets it registered (phone,
 * password, balance, favourites, payments, bills, messages, virtual and plastic cards), the keys
 * and captchas it gave out, the numbers it counts, and small tables of its own that it fills on the
 * first request for a key and keeps (fines offices, debts, bookings, AnelikCards, card countries,
 * support tickets). The program reaches it through Java's proxy setting (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port>), so the host names in the program stay as they are. SMS it sends to a
 * phone are printed ("SMS to ...").
 *
 * Run: java server.PaymentServer [port [main-class args...]]; with a main class, that class (the
 * emulator) is started in the same JVM after the server.
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class PaymentServer implements HttpHandler {

    /** Balance of a newly registered wallet, in kopecks. */
    public static final long START_BALANCE = 100000;

    /** Result codes the program knows (its error texts are in /errorcodes). */
    static final int OK = 0, SERVER_ERROR = 300, WRONG_PASSWORD = 330, NO_MONEY = 339,
            PASSWORD_REQUIRED = 860, KEY_EXPIRED = 862, NO_ACCOUNT = 863;

    /** One registered wallet. */
    public static final class Account {
        public final String phone;
        public String password;
        public long balance = START_BALANCE;
        String token;
        String session;
        String activation;
        /** Favourites, payments, bills and messages, each a Hashtable of its fields. */
        public final Vector favourites = new Vector();
        public final Vector payments = new Vector();
        public final Vector bills = new Vector();
        public final Vector messages = new Vector();
        /** Virtual cards and plastic cards, each a Hashtable of its fields; a card's operations. */
        public final Vector cards = new Vector();
        public final Vector plasticCards = new Vector();
        /** The characters of the last captcha shown for a password recovery, or null. */
        public String captcha;
        String recovered;

        Account(String phone) {
            this.phone = phone;
        }
    }

    /**
     * A parsed request: the text of each element by its name and by "parent/name" (the last one
     * wins), every text of an element name in order, and the extras by their name.
     */
    static final class Request {
        final Hashtable tags = new Hashtable();
        final Hashtable all = new Hashtable();
        final Hashtable extras = new Hashtable();

        String tag(String name) {
            return (String) tags.get(name);
        }

        String extra(String name) {
            return (String) extras.get(name);
        }

        Vector all(String name) {
            Vector values = (Vector) all.get(name);
            return values == null ? new Vector() : values;
        }
    }

    private final Hashtable accounts = new Hashtable();
    /** Tables of their own, filled on first request and kept: fines offices by OKATO, the OKATO of
     * known decrees, debts by account and period, bookings by provider and code, AnelikCards by
     * number, card countries by the card's first six digits; support tickets in order. */
    private final Hashtable offices = new Hashtable();
    private final Hashtable decrees = new Hashtable();
    private final Hashtable debts = new Hashtable();
    private final Hashtable bookings = new Hashtable();
    private final Hashtable anelikCards = new Hashtable();
    private final Hashtable countries = new Hashtable();
    public final Vector tickets = new Vector();
    /** Roubles for one unit of each currency the rates request can name. */
    static final String[][] RATES = {{"USD", "30.95"}, {"EUR", "41.20"}, {"BYR", "0.0036"}, {"UAH", "3.85"},
            {"KZT", "0.21"}};
    private final Random random = new Random();
    private final Vector sentSms = new Vector();
    private HttpServer http;
    private int counter;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        start(port);
        System.out.println("Payment server stand-in on 127.0.0.1:" + port);
        if (args.length > 1) {
            String[] rest = new String[args.length - 2];
            System.arraycopy(args, 2, rest, 0, rest.length);
            Method main = Class.forName(args[1]).getMethod("main", new Class[] {String[].class});
            main.invoke(null, new Object[] {rest});
        }
    }

    /** Starts a server on the port of 127.0.0.1 (0 picks a free one). */
    public static PaymentServer start(int port) throws IOException {
        PaymentServer server = new PaymentServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/term2/xmlutf.jsp", server);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The wallet registered for the phone (ten digits), or null. */
    public synchronized Account account(String phone) {
        return phone == null ? null : (Account) accounts.get(phone);
    }

    /** The SMS sent so far, each as "phone: text". */
    public synchronized Vector sentSms() {
        return sentSms;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String body;
        try {
            body = answer(parse(exchange.getRequestBody()));
        } catch (Exception e) {
            e.printStackTrace();
            body = result(SERVER_ERROR);
        }
        byte[] answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><response>" + body + "</response>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    static Request parse(InputStream body) throws Exception {
        KXmlParser parser = new KXmlParser();
        parser.setInput(new InputStreamReader(body, "UTF-8"));
        Request request = new Request();
        Vector open = new Vector();
        String extraName = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                open.addElement(parser.getName());
                put(request, open, "");
                if ("extra".equals(parser.getName())) {
                    extraName = parser.getAttributeValue(null, "name");
                }
            } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                put(request, open, parser.getText());
                if ("extra".equals(open.lastElement()) && extraName != null) {
                    request.extras.put(extraName, parser.getText());
                }
            } else if (event == XmlPullParser.END_TAG) {
                open.removeElementAt(open.size() - 1);
            }
        }
        return request;
    }

    private static void put(Request request, Vector open, String text) {
        String name = (String) open.lastElement();
        request.tags.put(name, text);
        if (open.size() > 1) {
            request.tags.put(open.elementAt(open.size() - 2) + "/" + name, text);
        }
        Vector values = (Vector) request.all.get(name);
        if (values == null) {
            request.all.put(name, values = new Vector());
        }
        if (text.length() == 0) {
            values.addElement(text);
        } else {
            values.setElementAt(text, values.size() - 1);
        }
    }

    synchronized String answer(Request request) {
        int type = Integer.parseInt(request.tag("request-type").trim());
        if (type == 491) {
            return signIn(request);
        }
        if (type == 487) {
            tickets.addElement(request.extras);
            return result(OK);
        }
        Account account = account(request.tag("terminal-id"));
        if (account == null) {
            return result(NO_ACCOUNT);
        }
        if (type == 459) {
            return recoverPassword(account, request);
        }
        if (account.token == null || !account.token.equals(request.extra("token"))) {
            return result(KEY_EXPIRED);
        }
        switch (type) {
            case 3:
                return result(OK) + balance(account);
            case 10:
                return pay(account, request);
            case 29:
                return payBill(account, request);
            case 30:
                return issueBill(account, request);
            case 36:
                return result(OK) + favourites(account);
            case 37:
                remove(account.favourites, "id", request.tag("item"));
                return result(OK);
            case 38:
                return result(OK) + "<add-list><id>" + saveFavourite(account, request) + "</id></add-list>";
            case 47:
                return result(OK) + bills(account);
            case 49:
                return result(OK) + "<msg-list><msg status=\"" + sendMessage(account, request) + "\"/></msg-list>";
            case 50:
                return result(OK) + messages(account);
            case 51:
                for (int i = 0; i < request.all("id").size(); i++) {
                    remove(account.messages, "id", (String) request.all("id").elementAt(i));
                }
                return result(OK);
            case 53:
                remove(account.bills, "id", request.tag("b-list/id"));
                return result(OK);
            case 54:
                return result(OK) + report(account, request);
            case 452:
                if (!request.extra("old_password").equals(account.password)) {
                    return result(WRONG_PASSWORD);
                }
                account.password = request.extra("new_password");
                return result(OK);
            case 40:
                return debt(request.tag("acc"), request.tag("peroid"));
            case 60:
                return checkRequisites(account, request);
            case 70:
                return booking(request.tag("p"), request.tag("a"));
            case 462:
                return fines(request.extra("post"), request.extra("okato"));
            case 463:
                return result(OK) + virtualCards(account);
            case 464:
                return statement(find(account.cards, "id", request.extra("id")));
            case 465:
                return cardToWallet(account, find(account.cards, "id", request.extra("id")),
                        kopecks(request.extra("amount")));
            case 467:
                return cardDetails(account, find(account.cards, "id", request.extra("id")));
            case 471:
                return recipients(request.extra("remitent"), request.extra("pin"));
            case 472:
                return result(OK) + "<country>" + country(request.extra("pan"), request.extra("type")) + "</country>";
            case 480:
            case 481:
                return plasticCard(account, type);
            case 482:
                return result(OK) + plasticCards(account);
            case 483:
                return transactions(account, request);
            case 484:
                return reissue(account, request);
            case 485:
                return result(OK) + rates(request.extra("filter"));
            default:
                return result(SERVER_ERROR);
        }
    }

    /**
     * Request 491, the sign-in in steps: a phone alone registers a new wallet (its password goes by
     * SMS) or asks for the password of a known one; phone and password send an activation code by
     * SMS and answer a session code; the activation code with the session code, or the password
     * from the SMS alone, give the access key.
     */
    private String signIn(Request request) {
        String phone = request.tag("phone");
        String password = request.tag("password");
        String vcode = request.tag("vcode");
        String code = request.tag("code");
        Account account = account(phone);
        if (vcode != null) {
            if (account == null) {
                return result(NO_ACCOUNT);
            }
            boolean valid = code != null ? code.equals(account.session) && vcode.equals(account.activation)
                    : vcode.equals(account.password);
            if (!valid) {
                return result(WRONG_PASSWORD);
            }
            account.session = null;
            account.activation = null;
            account.token = "K" + (++counter) + "-" + Integer.toString(random.nextInt(1 << 30), 36);
            return result(OK) + "<access-token>" + account.token + "</access-token>";
        }
        if (password != null) {
            if (account == null) {
                return result(NO_ACCOUNT);
            }
            if (!password.equals(account.password)) {
                return result(WRONG_PASSWORD);
            }
            account.session = "S" + (++counter);
            account.activation = digits(5);
            sms(phone, "Код активации " + account.activation + ".");
            return result(OK) + "<code>" + account.session + "</code>";
        }
        if (account != null) {
            return result(PASSWORD_REQUIRED);
        }
        account = new Account(phone);
        account.password = digits(6);
        accounts.put(phone, account);
        sms(phone, "Ваш пароль " + account.password + ".");
        return result(OK);
    }

    /**
     * Request 10: a payment from the wallet to a provider's account. A payment to the card
     * providers issues a virtual card (944, to the phone in the account) or a plastic card (20244,
     * with the holder's data of the extras), or tops up a virtual card (20082); one to provider 99
     * pays off the debt of its account and period.
     */
    private String pay(Account account, Request request) {
        String number = request.tag("transaction-number");
        String prv = request.tag("to/service-id");
        String to = request.tag("account-number");
        long amount = kopecks(request.tag("to/amount"));
        Hashtable card = "20082".equals(prv)
                ? virtualCard(request.extra("card_num_full") != null ? request.extra("card_num_full") : to) : null;
        int code = amount <= 0 || "20082".equals(prv) && card == null ? SERVER_ERROR
                : amount > account.balance ? NO_MONEY : OK;
        if (code == OK) {
            account.balance -= amount;
            Hashtable payment = new Hashtable(request.extras);
            payment.put("id", number);
            payment.put("prv", prv);
            payment.put("account", to);
            payment.put("amount", amount(amount));
            payment.put("date", new Date());
            account.payments.addElement(payment);
            if ("944".equals(prv)) {
                issueVirtualCard(account, to, amount);
            } else if ("20082".equals(prv)) {
                operation(card, amount, "Пополнение с кошелька +7" + account.phone, request.extra("comment"));
            } else if ("20244".equals(prv)) {
                issuePlasticCard(account, request.extra("from_name") + " " + request.extra("from_name_f"),
                        request.extra("document_number"), request.extra("from_address"), (Date) payment.get("date"));
            } else if ("99".equals(prv)) {
                long[] debt = (long[]) debts.get(to + "/" + request.extra("period"));
                if (debt != null) {
                    debt[0] = Math.max(0, debt[0] - amount);
                    debt[1] = Math.min(debt[0], debt[1]);
                }
            }
        }
        return result(OK) + "<payment transaction-number=\"" + number + "\" status=\"" + (code == OK ? 60 : 0)
                + "\" result-code=\"" + code + "\" final-status=\"true\" fatal-error=\"" + (code != OK)
                + "\"/><extra name=\"BALANCE\">" + amount(account.balance) + "</extra>";
    }

    /** Request 30: a bill to another wallet, which finds it in its list of bills. */
    private String issueBill(Account account, Request request) {
        Account payer = account(request.extra("to-account"));
        if (payer == null) {
            return result(NO_ACCOUNT);
        }
        Hashtable bill = new Hashtable();
        bill.put("id", String.valueOf(++counter));
        bill.put("from", account.phone);
        bill.put("to", payer.phone);
        bill.put("amount", amount(kopecks(request.extra("amount"))));
        bill.put("date", new Date());
        if (request.extra("comment") != null) {
            bill.put("comment", request.extra("comment"));
        }
        payer.bills.addElement(bill);
        return result(OK);
    }

    /** Request 29: pays a bill of the list; the amount goes to the wallet that issued it. */
    private String payBill(Account account, Request request) {
        Hashtable bill = find(account.bills, "id", request.extra("bill-id"));
        if (bill == null) {
            return result(SERVER_ERROR);
        }
        long amount = kopecks((String) bill.get("amount"));
        if (amount > account.balance) {
            return result(NO_MONEY);
        }
        account.balance -= amount;
        Account issuer = account((String) bill.get("from"));
        if (issuer != null) {
            issuer.balance += amount;
        }
        account.bills.removeElement(bill);
        return result(OK);
    }

    private String saveFavourite(Account account, Request request) {
        String id = request.tag("item/id");
        Hashtable favourite = find(account.favourites, "id", id);
        if (favourite == null) {
            favourite = new Hashtable();
            favourite.put("id", id = String.valueOf(++counter));
            account.favourites.addElement(favourite);
        }
        favourite.put("title", request.tag("title"));
        favourite.put("prv", request.tag("prv"));
        favourite.put("amount", request.tag("item/amount"));
        favourite.put("account", request.tag("item/account"));
        Hashtable extras = (Hashtable) request.extras.clone();
        extras.remove("token");
        extras.remove("client-software");
        extras.remove("imei");
        extras.remove("CELL-ID");
        favourite.put("extras", extras);
        return id;
    }

    private String favourites(Account account) {
        StringBuffer out = new StringBuffer("<book-list>");
        for (int i = 0; i < account.favourites.size(); i++) {
            Hashtable favourite = (Hashtable) account.favourites.elementAt(i);
            out.append("<book-item><id>").append(favourite.get("id")).append("</id><title>")
                    .append(escape((String) favourite.get("title"))).append("</title><account>")
                    .append(escape((String) favourite.get("account"))).append("</account><amount>")
                    .append(favourite.get("amount")).append("</amount><prv-id>").append(favourite.get("prv"))
                    .append("</prv-id>");
            Hashtable extras = (Hashtable) favourite.get("extras");
            for (java.util.Enumeration names = extras.keys(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                out.append("<extra name=\"").append(escape(name)).append("\">")
                        .append(escape((String) extras.get(name))).append("</extra>");
            }
            out.append("</book-item>");
        }
        return out.append("</book-list>").toString();
    }

    private String bills(Account account) {
        StringBuffer out = new StringBuffer("<account-list>");
        for (int i = 0; i < account.bills.size(); i++) {
            Hashtable bill = (Hashtable) account.bills.elementAt(i);
            out.append("<account><id>").append(bill.get("id")).append("</id><from><trm-id>")
                    .append(bill.get("from")).append("</trm-id><prv>7</prv></from><to><trm-id>")
                    .append(bill.get("to")).append("</trm-id></to><amount>").append(bill.get("amount"))
                    .append("</amount><src><amount-lk>").append(bill.get("amount"))
                    .append("</amount-lk></src><bill-date>").append(date((Date) bill.get("date")))
                    .append("</bill-date><comment>")
                    .append(escape(bill.get("comment") == null ? "" : (String) bill.get("comment")))
                    .append("</comment><status>0</status><direct>0</direct></account>");
        }
        return out.append("</account-list>").toString();
    }

    /** Request 49: a message to another wallet; 0 when it is delivered, else the error code. */
    private int sendMessage(Account account, Request request) {
        Account to = account(request.tag("to"));
        if (to == null) {
            return NO_ACCOUNT;
        }
        Hashtable message = new Hashtable();
        message.put("id", String.valueOf(++counter));
        message.put("from", account.phone);
        message.put("text", request.tag("text"));
        message.put("date", new Date());
        to.messages.addElement(message);
        return OK;
    }

    private String messages(Account account) {
        StringBuffer out = new StringBuffer("<msg-list>");
        for (int i = 0; i < account.messages.size(); i++) {
            Hashtable message = (Hashtable) account.messages.elementAt(i);
            out.append("<msg from=\"").append(message.get("from")).append("\" new=\"")
                    .append(message.put("read", "1") == null ? 1 : 0).append("\" date=\"")
                    .append(date((Date) message.get("date"))).append("\" id=\"").append(message.get("id"))
                    .append("\">").append(escape((String) message.get("text"))).append("</msg>");
        }
        return out.append("</msg-list>").toString();
    }

    /** Request 54: the payments of the period (today, yesterday, week or custom dates), all paid from the wallet. */
    private String report(Account account, Request request) {
        String period = request.tag("period");
        long day = 24L * 60 * 60 * 1000;
        long today = parse("dd.MM.yyyy", date(new Date())).getTime();
        long from = today, till = today + day;
        if ("yesterday".equals(period)) {
            from = today - day;
            till = today;
        } else if ("week".equals(period)) {
            from = today - 6 * day;
        } else if ("custom".equals(period)) {
            from = parse("dd.MM.yyyy", request.tag("from-date")).getTime();
            till = parse("dd.MM.yyyy", request.tag("to-date")).getTime() + day;
        }
        StringBuffer out = new StringBuffer("<p-list>");
        for (int i = 0; i < account.payments.size(); i++) {
            Hashtable payment = (Hashtable) account.payments.elementAt(i);
            long time = ((Date) payment.get("date")).getTime();
            if (time >= from && time < till) {
                out.append("<p d=\"-\" a=\"").append(escape((String) payment.get("account"))).append("\" s=\"")
                        .append(payment.get("amount")).append("\" st=\"60\" e=\"0\" id=\"").append(payment.get("id"))
                        .append("\" p-id=\"").append(payment.get("prv")).append("\" t=\"")
                        .append(date((Date) payment.get("date"))).append("\" from=\"Счет кошелька\"");
                if (payment.get("comment") != null) {
                    out.append(" cmnt=\"").append(escape((String) payment.get("comment"))).append("\"");
                }
                out.append("/>");
            }
        }
        return out.append("</p-list>").toString();
    }

    /**
     * Request 459, password recovery: without a captcha it answers a captcha picture; with the
     * characters of the picture it sends a new password by SMS, with others 354 and a new picture.
     * A wallet recovers its password once a day (355 after that).
     */
    private String recoverPassword(Account account, Request request) {
        String today = date(new Date());
        if (today.equals(account.recovered)) {
            return result(355);
        }
        String typed = request.extra("captcha");
        if (typed != null && typed.equals(account.captcha)) {
            account.captcha = null;
            account.recovered = today;
            account.password = digits(6);
            sms(account.phone, "Ваш новый пароль " + account.password + ".");
            return result(OK);
        }
        account.captcha = digits(6);
        return result(typed == null ? OK : 354) + "<captcha>" + captcha(account.captcha) + "</captcha>";
    }

    /** Dots of the digits 0-9 in a 3x5 grid, row by row. */
    private static final String[] GLYPHS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001010010010",
            "111101111101111", "111101111001111"};

    /** The digits drawn with 4x4 dots on a speckled ground, as the hex digits of a PNG. */
    private String captcha(String text) {
        BufferedImage image = new BufferedImage(16 * text.length() + 8, 28, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, random.nextInt(6) == 0 ? 0x909090 : 0xFFFFFF);
            }
        }
        for (int i = 0; i < text.length(); i++) {
            String glyph = GLYPHS[text.charAt(i) - '0'];
            int top = 2 + random.nextInt(5);
            for (int dot = 0; dot < 15; dot++) {
                for (int px = 0; glyph.charAt(dot) == '1' && px < 16; px++) {
                    image.setRGB(6 + 16 * i + dot % 3 * 4 + px % 4, top + dot / 3 * 4 + px / 4, 0x203080);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        StringBuffer hex = new StringBuffer();
        byte[] bytes = png.toByteArray();
        for (int i = 0; i < bytes.length; i++) {
            hex.append(Character.forDigit((bytes[i] >> 4) & 15, 16)).append(Character.forDigit(bytes[i] & 15, 16));
        }
        return hex.toString();
    }

    /**
     * Request 60, the check of a payment's requisites before it is sent: status 1 when they pass,
     * 0 for an account without a letter or digit, 2 when the day's payments to that account with
     * this sum pass 15000 roubles.
     */
    private String checkRequisites(Account account, Request request) {
        String prv = request.tag("acc/prv");
        String to = request.tag("acc/a");
        long sum = kopecks(request.tag("acc/sum"));
        String today = date(new Date());
        for (int i = 0; i < account.payments.size(); i++) {
            Hashtable payment = (Hashtable) account.payments.elementAt(i);
            if (prv.equals(payment.get("prv")) && to.equals(payment.get("account"))
                    && today.equals(date((Date) payment.get("date")))) {
                sum += kopecks((String) payment.get("amount"));
            }
        }
        int status = !to.matches(".*\\w.*") ? 0 : sum > 1500000 ? 2 : 1;
        return result(OK) + "<acc-l><acc" + attr("id", to) + attr("st", String.valueOf(status)) + "/></acc-l>";
    }

    /**
     * Request 40: the debt of an account for a period and its insurance part, made up once and
     * kept; payments to provider 99 lower it, and none left is 331.
     */
    private String debt(String account, String period) {
        long[] debt = (long[]) debts.get(account + "/" + period);
        if (debt == null) {
            long sum = (100 + random.nextInt(800)) * 100L + random.nextInt(100);
            debts.put(account + "/" + period, debt = new long[] {sum, sum * (1 + random.nextInt(3)) / 100});
        }
        if (debt[0] == 0) {
            return result(331);
        }
        return result(OK) + "<sum>" + amount(debt[0]) + "</sum><st>" + amount(debt[1]) + "</st>";
    }

    private static final String[] ROUTES = {"Москва - Сочи", "Москва - Новосибирск", "Санкт-Петербург - Екатеринбург",
            "Москва - Калининград", "Самара - Москва"};

    /** Request 70: the booking of a code at an airline (sum, route, passengers, fare), made up once and kept. */
    private String booking(String airline, String code) {
        Hashtable booking = (Hashtable) bookings.get(airline + "/" + code);
        if (booking == null) {
            booking = new Hashtable();
            int passengers = 1 + random.nextInt(3);
            booking.put("sum", amount(passengers * (3000 + random.nextInt(12000)) * 100L));
            booking.put("r", ROUTES[random.nextInt(ROUTES.length)]);
            booking.put("p", String.valueOf(passengers));
            booking.put("fi", random.nextBoolean() ? "Эконом, в одну сторону" : "Эконом, туда и обратно");
            bookings.put(airline + "/" + code, booking);
        }
        return result(OK) + "<a" + attrs(booking) + "/>";
    }

    /**
     * Request 462, the requisites for paying a fine by its decree number: a decree whose OKATO the
     * server knows gets the offices of that OKATO at once, another one 800 (the OKATO is asked)
     * until a request names it. The offices of an OKATO are made up once and kept.
     */
    private String fines(String decree, String okato) {
        if (okato == null) {
            okato = (String) decrees.get(decree);
            if (okato == null) {
                return result(800);
            }
        }
        decrees.put(decree, okato);
        Vector list = (Vector) offices.get(okato);
        if (list == null) {
            offices.put(okato, list = new Vector());
            for (int i = 0, count = 1 + random.nextInt(2); i < count; i++) {
                Hashtable office = new Hashtable();
                office.put("to_name_f", "УФК (ГУ МВД, ОКАТО " + okato + ")");
                office.put("subdivision", (i == 0 ? "ОГИБДД" : "ЦАФАП ГИБДД") + " ОКАТО " + okato);
                office.put("cre", "40101810" + digits(12));
                office.put("rec_bik", "04" + digits(7));
                office.put("kbk", "188" + digits(17));
                office.put("inn", digits(10));
                office.put("kpp", digits(9));
                office.put("okato", okato);
                list.addElement(office);
            }
        }
        StringBuffer out = new StringBuffer(result(OK)).append("<infos>");
        for (int i = 0; i < list.size(); i++) {
            out.append("<info").append(attrs((Hashtable) list.elementAt(i))).append("/>");
        }
        return out.append("</infos>").toString();
    }

    /** A virtual card bought with a payment to provider 944; its requisites go by SMS to the phone paid for. */
    private void issueVirtualCard(Account account, String phone, long amount) {
        Hashtable card = newCard("4693");
        card.put("id", String.valueOf(++counter));
        card.put("balance", Long.valueOf(0));
        card.put("operations", new Vector());
        account.cards.addElement(card);
        operation(card, amount, "Выпуск карты", null);
        sms(phone, requisites(card));
    }

    private Hashtable newCard(String prefix) {
        Hashtable card = new Hashtable();
        String pan = prefix + digits(12);
        card.put("pan_full", pan);
        card.put("pan", pan.substring(0, 6) + "******" + pan.substring(12));
        card.put("cvv", digits(3));
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.YEAR, 2);
        card.put("expiry", expiry.getTime());
        return card;
    }

    private static String requisites(Hashtable card) {
        return "Карта " + card.get("pan_full") + ", срок действия " + format("MM/yy", (Date) card.get("expiry"))
                + ", CVV2 " + card.get("cvv") + ".";
    }

    /** The virtual card of any wallet with that full or masked number, or null. */
    private Hashtable virtualCard(String number) {
        for (java.util.Enumeration all = accounts.elements(); all.hasMoreElements();) {
            Account account = (Account) all.nextElement();
            Hashtable card = find(account.cards, "pan_full", number);
            if (card != null || (card = find(account.cards, "pan", number)) != null) {
                return card;
            }
        }
        return null;
    }

    /** Records an operation of a virtual card (a negative amount goes out) and moves its balance. */
    private static void operation(Hashtable card, long amount, String recipient, String comment) {
        card.put("balance", Long.valueOf(((Long) card.get("balance")).longValue() + amount));
        Hashtable operation = new Hashtable();
        operation.put("date", format("dd.MM.yyyy HH:mm", new Date()));
        operation.put("recipient", recipient);
        operation.put("comment", comment == null ? "" : comment);
        operation.put("amount", amount(amount));
        ((Vector) card.get("operations")).addElement(operation);
    }

    private static String virtualCards(Account account) {
        StringBuffer out = new StringBuffer("<cards>");
        for (int i = 0; i < account.cards.size(); i++) {
            Hashtable card = (Hashtable) account.cards.elementAt(i);
            out.append("<card").append(attr("id", (String) card.get("id"))).append(attr("pan", (String) card.get("pan")))
                    .append(attr("pan_full", (String) card.get("pan_full")))
                    .append(attr("exp", format("yyyyMMdd", (Date) card.get("expiry"))))
                    .append(attr("bal", amount(((Long) card.get("balance")).longValue()))).append("/>");
        }
        return out.append("</cards>").toString();
    }

    /** Request 464: the operations of a virtual card, in roubles. */
    private static String statement(Hashtable card) {
        if (card == null) {
            return result(SERVER_ERROR);
        }
        StringBuffer out = new StringBuffer(result(OK)).append("<operations>");
        Vector operations = (Vector) card.get("operations");
        for (int i = 0; i < operations.size(); i++) {
            Hashtable operation = (Hashtable) operations.elementAt(i);
            out.append("<operation").append(attr("date", (String) operation.get("date")))
                    .append(attr("processed", (String) operation.get("date")))
                    .append(attr("recipient", (String) operation.get("recipient")))
                    .append(attr("comment", (String) operation.get("comment")))
                    .append(attr("amount", (String) operation.get("amount")))
                    .append(attr("orig_amount", (String) operation.get("amount")))
                    .append(" currency=\"RUB\" card_currency=\"RUB\"/>");
        }
        return out.append("</operations>").toString();
    }

    /** Request 465: moves a sum from a virtual card of the wallet to the wallet. */
    private static String cardToWallet(Account account, Hashtable card, long amount) {
        if (card == null || amount <= 0) {
            return result(SERVER_ERROR);
        }
        if (amount > ((Long) card.get("balance")).longValue()) {
            return result(NO_MONEY);
        }
        operation(card, -amount, "Перевод на кошелек +7" + account.phone, null);
        account.balance += amount;
        return result(OK) + balance(account);
    }

    /** Request 467: the requisites of a virtual card of the wallet, sent by SMS to the wallet's phone. */
    private String cardDetails(Account account, Hashtable card) {
        if (card == null) {
            return result(SERVER_ERROR);
        }
        sms(account.phone, requisites(card));
        return result(OK);
    }

    /**
     * A plastic card issued to the wallet (status 2, active) at the time of the payment for it, which
     * its transactions thus list; the active card it replaces is closed.
     */
    private void issuePlasticCard(Account account, String name, String document, String address, Date issued) {
        Hashtable active = find(account.plasticCards, "status", "2");
        if (active != null) {
            close(active, "1", "Карта перевыпущена");
        }
        Hashtable card = newCard("4274");
        card.put("name", name);
        card.put("doc", document);
        card.put("addr", address);
        card.put("status", "2");
        card.put("issued", issued);
        account.plasticCards.insertElementAt(card, 0);
    }

    private static void close(Hashtable card, String status, String reason) {
        card.put("status", status);
        card.put("error_message", reason);
        card.put("deleted", new Date());
    }

    /** Requests 480 and 481: closes the wallet's active plastic card, or sends its requisites by SMS. */
    private String plasticCard(Account account, int type) {
        Hashtable card = find(account.plasticCards, "status", "2");
        if (card == null) {
            return result(SERVER_ERROR);
        }
        if (type == 480) {
            close(card, "10", "Карта закрыта по вашей заявке");
        } else {
            sms(account.phone, requisites(card));
        }
        return result(OK);
    }

    private static String plasticCards(Account account) {
        StringBuffer out = new StringBuffer("<qvc-list>");
        for (int i = 0; i < account.plasticCards.size(); i++) {
            Hashtable card = (Hashtable) account.plasticCards.elementAt(i);
            out.append("<qvc").append(attr("pan", (String) card.get("pan"))).append(attr("name", (String) card.get("name")))
                    .append(attr("doc", (String) card.get("doc"))).append(attr("addr", (String) card.get("addr")))
                    .append(attr("exp", format("MM/yy", (Date) card.get("expiry"))))
                    .append(attr("status", (String) card.get("status")));
            if (card.get("deleted") != null) {
                out.append(attr("error_message", (String) card.get("error_message")))
                        .append(attr("deleted", format("yyyy-MM-dd HH:mm:ss", (Date) card.get("deleted"))));
            }
            out.append("/>");
        }
        return out.append("</qvc-list>").toString();
    }

    /**
     * Request 483: the transactions of a plastic card in a period: the wallet's payments while the
     * card was active, the card being the wallet's.
     */
    private static String transactions(Account account, Request request) {
        Hashtable card = find(account.plasticCards, "pan", request.extra("pan"));
        if (card == null) {
            return result(SERVER_ERROR);
        }
        long from = Math.max(parse("yyyy-M-d HH:mm:ss", request.extra("from")).getTime(),
                ((Date) card.get("issued")).getTime());
        long till = parse("yyyy-M-d HH:mm:ss", request.extra("till")).getTime();
        if (card.get("deleted") != null) {
            till = Math.min(till, ((Date) card.get("deleted")).getTime());
        }
        StringBuffer out = new StringBuffer(result(OK)).append("<txns>");
        for (int i = 0; i < account.payments.size(); i++) {
            Hashtable payment = (Hashtable) account.payments.elementAt(i);
            long time = ((Date) payment.get("date")).getTime();
            if (time >= from && time <= till) {
                String id = (String) payment.get("id");
                out.append("<txn").append(attr("txn_id", id)).append(attr("trm_id", account.phone))
                        .append(attr("account", (String) payment.get("account")))
                        .append(attr("amount", "-" + payment.get("amount"))).append(" orig_amount=\"\"")
                        .append(attr("auth_code", id.substring(Math.max(0, id.length() - 6))))
                        .append(attr("comment", (String) payment.get("comment")))
                        .append(attr("date", format("dd.MM.yyyy HH:mm:ss", (Date) payment.get("date"))))
                        .append(" error_code=\"0\" status=\"60\"/>");
            }
        }
        return out.append("</txns>").toString();
    }

    /** Request 484: a new plastic card with the holder's data sent, for the issue price of 10 roubles. */
    private String reissue(Account account, Request request) {
        if (account.balance < 1000) {
            return result(NO_MONEY);
        }
        account.balance -= 1000;
        Hashtable payment = new Hashtable();
        payment.put("id", request.extra("transaction-number"));
        payment.put("prv", "20244");
        payment.put("account", account.phone);
        payment.put("amount", amount(1000));
        payment.put("date", new Date());
        account.payments.addElement(payment);
        issuePlasticCard(account, request.extra("from_name") + " " + request.extra("from_name_f"),
                request.extra("document_number"), request.extra("from_address"), (Date) payment.get("date"));
        return result(OK) + balance(account);
    }

    /** Request 485: the rates of the currencies of the filter that the server knows. */
    private static String rates(String filter) {
        StringBuffer out = new StringBuffer("<rates>");
        String[] codes = filter.split(",");
        for (int i = 0; i < codes.length; i++) {
            for (int k = 0; k < RATES.length; k++) {
                if (RATES[k][0].equalsIgnoreCase(codes[i].trim())) {
                    out.append("<rate").append(attr("name", RATES[k][0])).append(attr("rate_1pb", RATES[k][1]))
                            .append("/>");
                }
            }
        }
        return out.append("</rates>").toString();
    }

    /**
     * Request 472: the country (ISO number) of a card, kept for the card's first six digits once
     * drawn from the countries the transfers serve; a virtual card of this server is VVC_CARD.
     */
    private String country(String pan, String type) {
        if (!"mc".equals(type) && virtualCard(pan) != null) {
            return "VVC_CARD";
        }
        String bin = pan.substring(0, Math.min(6, pan.length()));
        String country = (String) countries.get(bin);
        if (country == null) {
            String[] served = {"643", "643", "643", "268", "398", "804", "860", "762"};
            countries.put(bin, country = served[random.nextInt(served.length)]);
        }
        return country;
    }

    private static final String[][] PEOPLE = {{"Арам", "Саркисян", "Ашотович"}, {"Анна", "Петросян", "Сергеевна"},
            {"Карен", "Акопян", "Левонович"}, {"Гаяне", "Григорян", "Арменовна"}};
    private static final String[][] PLACES = {{"Ереван", "Армения"}, {"Гюмри", "Армения"}, {"Тбилиси", "Грузия"},
            {"Москва", "Россия"}};

    /**
     * Request 471: the recipients registered for an AnelikCard, with its holder's name. A card seen
     * first is registered with the PIN sent, a holder and two recipients drawn from small lists; a
     * wrong PIN is 300.
     */
    private String recipients(String number, String pin) {
        Hashtable card = (Hashtable) anelikCards.get(number);
        if (card == null) {
            card = new Hashtable();
            int first = random.nextInt(PEOPLE.length);
            String[] holder = PEOPLE[first];
            card.put("pin", pin);
            card.put("from_name_f", holder[0]);
            card.put("from_name", holder[1]);
            card.put("from_name_p", holder[2]);
            Vector list = new Vector();
            for (int i = 0; i < 2; i++) {
                Hashtable recipient = new Hashtable();
                String[] person = PEOPLE[(first + 1 + i) % PEOPLE.length];
                String[] place = PLACES[random.nextInt(PLACES.length)];
                recipient.put("to_name_f", person[0]);
                recipient.put("to_name", person[1]);
                recipient.put("to_addr", "ул. Абовяна, д. " + (1 + random.nextInt(50)));
                recipient.put("city", place[0]);
                recipient.put("country", place[1]);
                recipient.put("bank", "Анелик Банк");
                recipient.put("rec_code", digits(8));
                recipient.put("status", "1");
                recipient.put("account", digits(10));
                list.addElement(recipient);
            }
            card.put("recipients", list);
            anelikCards.put(number, card);
        }
        if (!card.get("pin").equals(pin)) {
            return result(SERVER_ERROR);
        }
        StringBuffer out = new StringBuffer(result(OK));
        String[] names = {"from_name_f", "from_name", "from_name_p"};
        for (int i = 0; i < names.length; i++) {
            out.append("<extra name=\"").append(names[i]).append("\">").append(escape((String) card.get(names[i])))
                    .append("</extra>");
        }
        out.append("<recipients>");
        Vector list = (Vector) card.get("recipients");
        for (int i = 0; i < list.size(); i++) {
            out.append("<recipient").append(attrs((Hashtable) list.elementAt(i))).append("/>");
        }
        return out.append("</recipients>").toString();
    }

    private static String balance(Account account) {
        return "<balances><bal>" + amount(account.balance) + "</bal></balances>";
    }

    private static Hashtable find(Vector records, String key, String value) {
        for (int i = 0; i < records.size(); i++) {
            Hashtable record = (Hashtable) records.elementAt(i);
            if (String.valueOf(record.get(key)).equals(value)) {
                return record;
            }
        }
        return null;
    }

    private static void remove(Vector records, String key, String value) {
        records.removeElement(find(records, key, value));
    }

    private String digits(int count) {
        StringBuffer out = new StringBuffer(count);
        for (int i = 0; i < count; i++) {
            out.append((char) ('0' + random.nextInt(10)));
        }
        return out.toString();
    }

    private void sms(String phone, String text) {
        sentSms.addElement(phone + ": " + text);
        System.out.println("SMS to +7" + phone + ": " + text);
    }

    static String result(int code) {
        return "<result-code fatal=\"false\">" + code + "</result-code>";
    }

    /** Kopecks as roubles with two decimals. */
    static String amount(long kopecks) {
        String cents = String.valueOf(100 + Math.abs(kopecks) % 100).substring(1);
        return (kopecks < 0 ? "-" : "") + Math.abs(kopecks) / 100 + "." + cents;
    }

    /** Roubles ("12", "12.5", "12.50") as kopecks; an empty or missing amount is 0. */
    static long kopecks(String roubles) {
        if (roubles == null || roubles.trim().length() == 0) {
            return 0;
        }
        String[] parts = (roubles.trim() + ".").split("\\.");
        String cents = parts.length > 1 ? (parts[1] + "00").substring(0, 2) : "00";
        return Long.parseLong(parts[0]) * 100 + Long.parseLong(cents);
    }

    private static String date(Date date) {
        return format("dd.MM.yyyy", date);
    }

    private static String attr(String name, String value) {
        return " " + name + "=\"" + escape(value) + "\"";
    }

    /** Every field of a record (text values) as attributes. */
    private static String attrs(Hashtable record) {
        StringBuffer out = new StringBuffer();
        for (java.util.Enumeration names = record.keys(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            out.append(attr(name, (String) record.get(name)));
        }
        return out.toString();
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    private static Date parse(String pattern, String text) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            out.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;"
                    : String.valueOf(c));
        }
        return out.toString();
    }
}
