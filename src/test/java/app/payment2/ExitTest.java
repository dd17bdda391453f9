/*
 * Walks through the exit dialog. One press of key -6 asks whether to leave the program, and a
 * second -6 returns to screen 30. A third -6 asks again; this time key -7 is sent straight to the
 * emulator's display, and the test waits for the program's MIDlet to be replaced.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.Emulator;
import app.Program;
import platform.Qiwi;

public class ExitTest {

    @Test
    public void theMainMenuAsksBeforeTheProgramEnds() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        Emulator.press(-6);
        assertEquals("Выйти из программы?", Program.waitFor(1000).getItem(2).getText());
        Emulator.press(-6);
        assertEquals(30, Program.waitFor(30).screenId);
        Emulator.press(-6);
        Program.waitFor(1000);
        // Да: the emulator ends the program, so the key is not followed by waiting on its display
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(-7);
        // The test checks about every 100 ms, at most 50 times (about 5 seconds), until the
        // current MIDlet is no longer the program's class.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() instanceof Qiwi; i++) {
            Thread.sleep(100);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Qiwi);
    }
}
