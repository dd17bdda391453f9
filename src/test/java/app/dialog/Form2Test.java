package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import app.Emulator;

public class Form2Test {

    @Test
    public void softKeyOnFormSendsItsCommandToTheListener() throws Exception {
        MIDlet midlet = Emulator.start();
        Form2.init(midlet);
        Form2 form = new Form2(30, "Меню");
        form.append(MenuItem.createImageItem("Оплатить услуги", null));
        form.append(MenuItem.createImageItem("Отчеты", null));
        final Command open = new Command("Открыть", Command.SCREEN, 1);
        form.current.addCommand(open);
        final Object[] heard = new Object[2];
        form.current.setListener(new CommandListener() {
            public void onEvent(Item source, short eventId) {
                heard[0] = new Short(eventId);
                heard[1] = source.getCommand();
            }
        });
        Form2.show(form);
        Emulator.paint();
        assertSame(form, Display.getDisplay(midlet).getCurrent());

        Emulator.press(-6);

        assertEquals(new Short((short) 3), heard[0]);
        assertSame(open, heard[1]);
    }
}
