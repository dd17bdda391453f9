package app;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

import app.dialog.Form2;
import app.dialog.InputForm;
import app.dialog.MenuItem;
import app.dialog.SplashScreen;
import app.dialog.Item;
import server.PaymentServer;

/**
 * The program as a user has it: the payment server stand-in on a free port, reached as the HTTP
 * proxy, and platform.Qiwi started on MicroEmulator; the keys go to the current screen.
 */
public final class Program {
    public static PaymentServer server;

    /** Starts the stand-in and the program, and waits for the program's first screen. */
    public static void start() throws Exception {
        server = PaymentServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        Emulator.startProgram("platform.Qiwi");
    }

    /** Registers a wallet with the stand-in, as the first sign-in request of a new phone does. */
    public static void register(String phone) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", "127.0.0.1", server.getPort(),
                "/term2/xmlutf.jsp").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("<request><request-type>491</request-type><phone>" + phone
                + "</phone></request>").getBytes("UTF-8"));
        connection.getInputStream().close();
    }

    /** The screen shown now, or null. */
    public static Form2 screen() {
        try {
            return Form2.getCurrent();
        } catch (RuntimeException empty) {
            return null;
        }
    }

    /**
     * Waits up to 10 s until the screen with the id (not the progress splash) is on top and on the
     * display, and returns it (or the screen shown then).
     */
    public static Form2 waitFor(int id) throws InterruptedException {
        for (int i = 0; i < 100 && !shown(id); i++) {
            Thread.sleep(100);
        }
        Emulator.paint();
        return screen();
    }

    private static boolean shown(int id) throws InterruptedException {
        Emulator.settle();
        Form2 screen = screen();
        return screen != null && screen.screenId == id && !(screen instanceof SplashScreen)
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == screen;
    }

    /**
     * Types digits into the field at the index: a masked field takes each digit at one press; a
     * text field cycles through the letters of a key, so its key is pressed until the digit comes
     * up.
     */
    public static void type(int index, String digits) throws InterruptedException {
        focus(index);
        Item field = screen().getSelectedItem();
        String before = field.getText();
        for (int i = 0; i < digits.length(); i++) {
            char digit = digits.charAt(i);
            Emulator.press(digit);
            if (!(field instanceof InputForm)) {
                for (int n = 0; n < 12 && !field.getText().equals(before + digits.substring(0, i + 1)); n++) {
                    Emulator.press(digit);
                }
                Emulator.press(-4);
            }
        }
    }

    /** Moves the focus to the item at the index. */
    public static void focus(int index) throws InterruptedException {
        Emulator.paint();
        for (int i = 0; i < 40 && screen().getSelectedIndex() != index; i++) {
            Emulator.press(screen().getSelectedIndex() < index ? -2 : -1);
        }
    }

    /** Moves the focus to the item at the index and presses the select key on it. */
    public static void choose(int index) throws InterruptedException {
        focus(index);
        Emulator.press(-5);
    }

    /** Signs a new wallet in with the phone, typing the password the stand-in sent by SMS. */
    public static void signIn(String phone) throws InterruptedException {
        waitFor(10);
        type(1, phone);
        choose(3);
        waitFor(20);
        String sms = (String) server.sentSms().lastElement();
        type(1, sms.substring(sms.indexOf("пароль ") + 7, sms.indexOf('.')));
        choose(2);
        waitFor(502);
        Emulator.press(-6);
        waitFor(30);
    }

    /** The text of the current screen's item at the index, once it starts with the expected one or after 5 s. */
    public static String textOnceShown(int index, String expected) throws InterruptedException {
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            Emulator.settle();
            Form2 screen = screen();
            if (screen.items.size() > index && String.valueOf(screen.getItem(index).getText()).startsWith(expected)) {
                break;
            }
        }
        return screen().getItem(index).getText();
    }

    /** The value shown under the label of a labelled field. */
    public static Object value(Item field) throws Exception {
        Field subtitle = MenuItem.class.getDeclaredField("subtitle");
        subtitle.setAccessible(true);
        return subtitle.get(field);
    }

    /** Confirms the payment shown, waits until it is sent and returns it as the stand-in took it from the wallet. */
    public static Hashtable confirmPayment(String phone) throws InterruptedException {
        Emulator.press(-7);
        String sent = "Платеж успешно отправлен. \n Результат операции можно узнать в \"отчетах\".";
        assertEquals(sent, textOnceShown(2, sent));
        return (Hashtable) server.account(phone).payments.lastElement();
    }
}
