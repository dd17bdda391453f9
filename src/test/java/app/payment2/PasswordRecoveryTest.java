/*
 * Asks to restore a password with a captcha. A wrong answer is refused. The answer kept on the
 * server account brings the SMS confirmation, and the test checks that the last SMS carries the
 * server's new password. The program then goes back to the password screen.
 */
package app.payment2;

import static app.Program.textOnceShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import app.Emulator;
import app.Program;
import app.dialog.Form2;
import server.PaymentServer;

public class PasswordRecoveryTest {

    @Test
    public void theCharactersOfTheCaptchaBringANewPasswordBySms() throws Exception {
        Program.start();
        Program.register("9162220000");
        Program.waitFor(10);
        Program.type(1, "9162220000");
        Program.choose(3);
        Program.waitFor(20);
        Program.choose(6);
        Form2 restore = Program.waitFor(88);
        // The captcha is an image in item 1; the answer is typed into item 2.
        assertNotNull("the captcha", restore.getItem(1).image);
        PaymentServer.Account account = Program.server.account("9162220000");
        restore.getItem(2).setText("000000");
        Program.choose(3);
        String wrong = "Ввёдённые символы не совпали с изображёнными на рисунке. Попробуйте ещё раз.";
        assertEquals(wrong, textOnceShown(2, wrong));
        Emulator.press(-5);
        // The expected answer is read from the server account, so the test does not depend on what
        // the image shows.
        Program.waitFor(88).getItem(2).setText(account.captcha);
        Program.choose(3);
        String sent = "SMS с новым паролем отправлено на номер +79162220000";
        assertEquals(sent, textOnceShown(2, sent));
        // The SMS is recorded as the number, ": ", then the text with the password that the server
        // now holds.
        assertEquals("9162220000: Ваш новый пароль " + account.password + ".", Program.server.sentSms().lastElement());
        Emulator.press(-5);
        assertEquals("back on the password screen", 20, Program.waitFor(20).screenId);
    }
}
