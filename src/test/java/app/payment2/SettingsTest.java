/*
 * Works through the settings menu in one signed-in session: a password change checked on the
 * payment server, an entry that shows a typed value back, a security code that is asked for once
 * input has been idle, and an interface setting that must survive a reload of the store.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;

import app.Emulator;
import app.Program;
import app.dialog.Form2;

public class SettingsTest {

    @Test
    public void passwordSecurityCodeRequestsAndInterfaceAreSet() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        Program.choose(9);
        Program.waitFor(70);
        Program.choose(0);
        Program.waitFor(80);
        Program.choose(4);
        Program.waitFor(89);
        Program.choose(0);
        Program.waitFor(87);
        // The server draws the password at random, so the current one is read from the wallet.
        Program.type(1, Program.server.account("9161112233").password);
        Program.type(3, "1234567890");
        Emulator.press('2');
        Program.type(7, "1234567890");
        Emulator.press('2');
        Program.choose(8);
        assertEquals("Пароль успешно изменен", Program.waitFor(-1).getItem(2).getText());
        // Both fields get the same '2' press, so they agree, and the server stores the new
        // password the program sends.
        assertEquals("1234567890A", Program.server.account("9161112233").password);

        Emulator.press(-5);
        Program.waitFor(30);
        Program.choose(9);
        Program.waitFor(70);
        Program.choose(3);
        Program.waitFor(-1);
        Emulator.press(-7);
        Program.type(1, "555");
        Program.choose(2);
        Thread.sleep(1000);
        assertEquals("555", Program.waitFor(-1).getItem(0).getText());
        Emulator.press(-6);
        assertEquals(70, Program.waitFor(70).screenId);

        Program.choose(1);
        Program.waitFor(85);
        Program.choose(0);
        Program.type(1, "1234");
        Program.type(3, "1234");
        Program.choose(5);
        assertEquals("Защитный код установлен", Program.waitFor(-1).getItem(2).getText());
        Emulator.press(-5);
        Field input = Form2.class.getDeclaredField("lastInputTime");
        input.setAccessible(true);
        // lastInputTime is static, hence the null target; moving it 61 seconds back and running
        // the reminder directly brings up screen 25 for the code.
        input.setLong(null, System.currentTimeMillis() - 61000);
        new ReminderTask().run();
        Program.waitFor(25);
        Program.type(3, "1234");
        Program.waitFor(30);

        Program.choose(9);
        Program.choose(2);
        Program.waitFor(86);
        Program.choose(1);
        AppConfig.getInstance().backOnLeft = true;
        // Reloading overwrites the true set just above, so false proves the chosen value was
        // saved.
        AppConfig.getInstance().getStore().load();
        assertFalse(AppConfig.getInstance().backOnLeft);
        Emulator.press(-7);
        assertEquals(70, Program.waitFor(70).screenId);
    }
}
