/*
 * Checks that agreeing on the support screen's confirmation ends the program and hands the hotline
 * number to the device as a tel: URL.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import app.Emulator;
import app.Program;
import platform.Qiwi;

public class SupportCallTest {

    @Test
    public void theHotlineIsDialledWhenTheUserAgreesToEndTheProgram() throws Exception {
        final Vector messages = new Vector();
        // Registered before the start, so every message MicroEmulator shows is collected, the URL
        // request among them.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
        Program.start();
        Program.signIn("9161112233");
        Program.choose(12);
        assertEquals("8 (800) 555-00-01", Program.waitFor(509).getItem(3).getText());
        Program.choose(3);
        assertEquals("Завершить работу приложения и позвонить?", Program.waitFor(550).getItem(2).getText());
        // The first confirmation is refused, which leads back to 509, and then it is asked for
        // again.
        Emulator.press(-6);
        Program.waitFor(509);
        Program.choose(3);
        Program.waitFor(550);
        // Да: the program ends, so the key is not followed by waiting on its display
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(-7);
        String dial = "MIDlet requests that the device handle the following URL: tel:88005550001";
        // Polls up to 50 times every 100 ms, five seconds in all, for the dial message.
        for (int i = 0; i < 50 && !messages.contains(dial); i++) {
            Thread.sleep(100);
        }
        assertTrue(messages.toString(), messages.contains(dial));
        // The current MIDlet is no longer the program once it has ended.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Qiwi);
    }
}
