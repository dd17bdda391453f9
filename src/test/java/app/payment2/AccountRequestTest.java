/*
 * Types the wallet number and first a wrong password, which the server refuses on screen 1002. The
 * test then signs in with the password taken from the last SMS the test server sent. Last, it sets
 * the balance on the server and checks that the program asks for it and shows it.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.Emulator;
import app.Program;

public class AccountRequestTest {

    @Test
    public void signInAndBalanceGoThroughTheServerAndAWrongPasswordIsRefused() throws Exception {
        Program.start();
        Program.waitFor(10);
        Program.type(1, "9161112233");
        Program.choose(3);
        Program.waitFor(20);
        Program.type(1, "1");
        Program.choose(2);
        assertEquals("wrong password screen", 1002, Program.waitFor(1002).screenId);
        assertEquals("Неверный пароль", Program.screen().getItem(3).getText());

        Emulator.press(-6);
        Program.waitFor(20);
        // The field still holds the refused password, so it is emptied before the password from
        // the SMS is typed.
        Program.screen().getItem(1).setText("");
        String sms = (String) Program.server.sentSms().lastElement();
        // The password is the text of the last SMS after "пароль " up to its first full stop.
        Program.type(1, sms.substring(sms.indexOf("пароль ") + 7, sms.indexOf('.')));
        Program.choose(2);
        Program.waitFor(502);
        Emulator.press(-6);
        Program.waitFor(30);

        // The server keeps the balance in kopecks, so 123456 must come back as "1234.56", as the
        // two asserts below check.
        Program.server.account("9161112233").balance = 123456;
        Program.choose(4);
        Program.waitFor(100);
        Program.choose(1);
        Program.waitFor(-1);
        assertEquals("1234.56", UserAccount.getInstance().balance);
        assertEquals("Баланс: 1234.56 руб.", Program.screen().getItem(2).getText());
    }
}
