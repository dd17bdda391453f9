/*
 * Stand-in for the payment server (sign-in and billing), which can't be had: a small HTTP server on
 * 127.0.0.1 that answers POST /term2/xmlutf.jsp in the XML the program sends and reads. Each answer
 * is built from the request and the server's own state: the wallets it registered (phone,
 * password, balance, favourites, payments, bills, messages), the keys it gave out and the numbers
 * it counts. The program reaches it through Java's proxy setting (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port>), so the host names in the program stay as they are. SMS it sends to a
 * phone are printed ("SMS to ...").
 *
 * Run: java server.PaymentServer [port [main-class args...]]; with a main class, that class (the
 * emulator) is started in the same JVM after the server.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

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

    public void stop() {
        http.stop(0);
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
        byte[] answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Request request = parse(exchange.getRequestBody());
            answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><response>" + answer(request)
                    + "</response>").getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><response>" + result(SERVER_ERROR)
                    + "</response>").getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    static Request parse(InputStream body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = body.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        KXmlParser parser = new KXmlParser();
        parser.setInput(new InputStreamReader(new ByteArrayInputStream(bytes.toByteArray()), "UTF-8"));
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
        Account account = account(request.tag("terminal-id"));
        if (account == null) {
            return result(NO_ACCOUNT);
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

    /** Request 10: a payment from the wallet to a provider's account. */
    private String pay(Account account, Request request) {
        String number = request.tag("transaction-number");
        long amount = kopecks(request.tag("to/amount"));
        int code = amount <= 0 ? SERVER_ERROR : amount > account.balance ? NO_MONEY : OK;
        if (code == OK) {
            account.balance -= amount;
            Hashtable payment = new Hashtable();
            payment.put("id", number);
            payment.put("prv", request.tag("to/service-id"));
            payment.put("account", request.tag("account-number"));
            payment.put("amount", amount(amount));
            payment.put("date", new Date());
            if (request.extra("comment") != null) {
                payment.put("comment", request.extra("comment"));
            }
            account.payments.addElement(payment);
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
                    .append("</amount><bill-date>").append(date((Date) bill.get("date")))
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

    /** Request 54: the payments of the period (today, yesterday, week or custom dates). */
    private String report(Account account, Request request) {
        String period = request.tag("period");
        long day = 24L * 60 * 60 * 1000;
        long today = startOfDay(new Date()).getTime();
        long from = today, till = today + day;
        if ("yesterday".equals(period)) {
            from = today - day;
            till = today;
        } else if ("week".equals(period)) {
            from = today - 6 * day;
        } else if ("custom".equals(period)) {
            from = parseDate(request.tag("from-date")).getTime();
            till = parseDate(request.tag("to-date")).getTime() + day;
        }
        StringBuffer out = new StringBuffer("<p-list>");
        for (int i = 0; i < account.payments.size(); i++) {
            Hashtable payment = (Hashtable) account.payments.elementAt(i);
            long time = ((Date) payment.get("date")).getTime();
            if (time >= from && time < till) {
                out.append("<p d=\"-\" a=\"").append(escape((String) payment.get("account"))).append("\" s=\"")
                        .append(payment.get("amount")).append("\" st=\"60\" e=\"0\" id=\"").append(payment.get("id"))
                        .append("\" p-id=\"").append(payment.get("prv")).append("\"");
                if (payment.get("comment") != null) {
                    out.append(" cmnt=\"").append(escape((String) payment.get("comment"))).append("\"");
                }
                out.append("/>");
            }
        }
        return out.append("</p-list>").toString();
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
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(date);
        return two(calendar.get(Calendar.DAY_OF_MONTH)) + "." + two(calendar.get(Calendar.MONTH) + 1) + "."
                + calendar.get(Calendar.YEAR);
    }

    private static Date parseDate(String dotted) {
        String[] parts = dotted.split("\\.");
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.clear();
        calendar.set(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0]));
        return calendar.getTime();
    }

    private static Date startOfDay(Date date) {
        return parseDate(date(date));
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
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
