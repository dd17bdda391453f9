package app.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.Emulator;
import app.Program;
import app.dialog.Form2;

public class StartTest {

    @Test
    public void newInstallSignsInToTheMainMenuWhoseEntriesOpenTheirScreens() throws Exception {
        Program.start();
        assertEquals(10, Program.waitFor(10).screenId);
        assertTrue("the splash ran the loaders", ProviderList.getInstance().size() > 0);

        // an empty phone is refused: a warning, and the phone form stays
        Program.choose(3);
        assertEquals("Номер телефона указан неверно", Program.screen().getItem(2).getText());
        Emulator.press(-5);
        assertEquals(10, Program.waitFor(10).screenId);

        Program.signIn("9031234567");
        assertEquals(30, Program.screen().screenId);
        assertEquals(5, UserAccount.getInstance().getLevel());

        // favourites, provider tree, card, virtual card, reports, bills, transfer form, withdrawal,
        // messages, settings, about, write and call support
        int[] opened = {60, 40, 510, 355, 100, 140, -1, 503, 170, 70, 500, 505, 509};
        for (int entry = 0; entry < opened.length; entry++) {
            Program.choose(entry);
            assertEquals("main menu entry " + entry, opened[entry], Program.waitFor(opened[entry]).screenId);
            while (Program.screen().screenId != 30) {
                Emulator.press(-6);
            }
        }
    }
}
