/*
 * Signs out a known wallet and signs in to it again. The program asks for its password and then
 * for an activation code. A wrong code is refused, and the code from the last SMS completes the
 * sign-in, leaving the wallet at level 5.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.Emulator;
import app.Program;

public class KnownWalletSignInTest {

    @Test
    public void aKnownWalletOnANewDeviceNeedsItsPasswordAndTheActivationCode() throws Exception {
        Program.start();
        Program.signIn("9162220000");
        // This path through the menus, with key -7 on screen 1003, ends the session and returns to
        // screen 10, where a number is typed.
        Program.choose(9);
        Program.waitFor(70);
        Program.choose(0);
        Program.waitFor(80);
        Program.choose(3);
        Program.waitFor(1003);
        Emulator.press(-7);
        Program.waitFor(10);
        Program.type(1, "9162220000");
        Program.choose(3);
        assertEquals("Ваш пароль:", Program.waitFor(20).getItem(0).getText());
        // The right password is taken from the server account, so the refusal below concerns only
        // the activation code.
        Program.type(1, Program.server.account("9162220000").password);
        Program.choose(2);
        Program.waitFor(1510);
        Program.choose(1);
        Program.waitFor(1500);
        Program.type(1, "1");
        Program.choose(2);
        assertEquals("Неверный пароль", Program.waitFor(1002).getItem(3).getText());

        Emulator.press(-6);
        // The field still holds the refused code, so it is emptied before the code from the SMS is
        // typed.
        Program.waitFor(1500).getItem(1).setText("");
        String sms = (String) Program.server.sentSms().lastElement();
        // The activation code is the text of the last SMS after "активации " up to its first full
        // stop.
        Program.type(1, sms.substring(sms.indexOf("активации ") + 10, sms.indexOf('.')));
        Program.choose(2);
        assertEquals(30, Program.waitFor(30).screenId);
        assertEquals(5, UserAccount.getInstance().getLevel());
    }
}
