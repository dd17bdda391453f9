/*
 * Signs in, opens screen 500 and checks its version line. It then uses key presses alone to move
 * to screen 501 and back, on to screen 502, and finally to screen 30, reading one text item on
 * each screen.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.Emulator;
import app.Program;

public class AboutTest {

    @Test
    public void aboutShowsTheVersionTheDeviceAndTheReleaseNotes() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        Program.choose(10);
        assertEquals("Версия 2.1.0", Program.waitFor(500).getItem(4).getText());
        Emulator.press(-7);
        Emulator.press(-7);
        assertEquals("Платформа:", Program.waitFor(501).getItem(4).getText());
        // Key -6 goes back one step each time it is pressed: here from 501 to 500, and at the end
        // from 502 to 30.
        Emulator.press(-6);
        Program.waitFor(500);
        Emulator.press(-7);
        Emulator.press(-2);
        Emulator.press(-7);
        assertEquals("В этой версии: ", Program.waitFor(502).getItem(0).getText());
        Emulator.press(-6);
        assertEquals(30, Program.waitFor(30).screenId);
    }
}
