/*
 * Stand-in for the payment server (sign-in and billing), which can't be had: a small HTTP server on
 * 127.0.0.1 that answers POST /term2/xmlutf.jsp in the XML the program sends and reads. Each answer
 * is built from the request and the server's own state: the accounts it registered (phone,
 * password, balance), the keys it gave out and the numbers it counts. The program reaches it
 * through Java's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so the host
 * names in the program stay as they are. SMS it sends to a phone are printed ("SMS to ...").
 *
 * Run: java server.PaymentServer [port [main-class args...]]; with a main class, that class (the
 * emulator) is started in the same JVM after the server.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class PaymentServer implements HttpHandler {

    /** Balance of a newly registered account, in kopecks. */
    public static final long START_BALANCE = 100000;

    /** Result codes the program knows. */
    static final int OK = 0, WRONG_PASSWORD = 330, PASSWORD_REQUIRED = 860, KEY_EXPIRED = 862,
            NO_ACCOUNT = 863, BAD_REQUEST = 300;

    /** One registered wallet. */
    public static final class Account {
        public final String phone;
        public String password;
        public long balance = START_BALANCE;
        String token;
        String session;
        String activation;

        Account(String phone) {
            this.phone = phone;
        }
    }

    /** A parsed request: the text of every element by name, and the extras by their name. */
    static final class Request {
        final Hashtable tags = new Hashtable();
        final Hashtable extras = new Hashtable();

        String tag(String name) {
            return (String) tags.get(name);
        }

        String extra(String name) {
            return (String) extras.get(name);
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

    /** The account registered for the phone (ten digits), or null. */
    public synchronized Account account(String phone) {
        return (Account) accounts.get(phone);
    }

    /** The texts of the SMS sent so far, each as "phone: text". */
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
            answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><response>" + result(BAD_REQUEST)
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
        parser.setInput(new InputStreamReader(new java.io.ByteArrayInputStream(bytes.toByteArray()), "UTF-8"));
        Request request = new Request();
        Vector open = new Vector();
        String extraName = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                open.addElement(parser.getName());
                request.tags.put(parser.getName(), "");
                if ("extra".equals(parser.getName())) {
                    extraName = parser.getAttributeValue(null, "name");
                }
            } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                String name = (String) open.lastElement();
                request.tags.put(name, parser.getText());
                if ("extra".equals(name) && extraName != null) {
                    request.extras.put(extraName, parser.getText());
                }
            } else if (event == XmlPullParser.END_TAG) {
                open.removeElementAt(open.size() - 1);
            }
        }
        return request;
    }

    synchronized String answer(Request request) {
        int type = Integer.parseInt(request.tag("request-type").trim());
        switch (type) {
            case 491:
                return signIn(request);
            default:
                break;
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
                return result(OK) + "<balances><bal>" + amount(account.balance) + "</bal></balances>";
            default:
                return result(BAD_REQUEST);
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
}
