/*
 * Checks how Form2 screens pass keys, taps and paint on the headless emulator. Each test hands
 * Form2 the shared emulator MIDlet, builds a form, shows it and paints it before acting as the
 * device. Listeners record what they hear into final arrays or vectors, and the asserts read those
 * records after Emulator.press or handlePress has returned.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import app.Emulator;

public class Form2Test {

    @Test
    public void softKeyOnFormSendsItsCommandToTheListener() throws Exception {
        // Emulator.start gives back the same MIDlet on every call, so all tests share one display
        // and one event thread.
        MIDlet midlet = Emulator.start();
        Form2.init(midlet);
        Form2 form = new Form2(30, "Меню");
        form.append(MenuItem.createImageItem("Оплатить услуги", null));
        form.append(MenuItem.createImageItem("Отчеты", null));
        final Command open = new Command("Открыть", Command.SCREEN, 1);
        form.current.addCommand(open);
        // heard[0] takes the event code and heard[1] the command, so the asserts below can check
        // both after the key press.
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

        // Pressing key code -6 here makes the listener hear event 3 with the command that was
        // added to the form.
        Emulator.press(-6);

        assertEquals(new Short((short) 3), heard[0]);
        assertSame(open, heard[1]);
    }

    @Test
    public void tappingACommandRowSendsItsCommandOnce() throws Exception {
        Form2.init(Emulator.start());
        Form2 form = new Form2(25, "Перевод");
        final Command learn = new Command("Узнать задолженность", Command.ITEM, 1);
        MenuItem row = MenuItem.createFromCommand(learn);
        form.append(row);
        final Vector heard = new Vector();
        form.current.setListener(new CommandListener() {
            public void onEvent(Item source, short eventId) {
                heard.addElement(eventId + " " + source.getCommand());
            }
        });
        Form2.show(form);
        Emulator.paint();

        // The press is sent straight to the row rather than as a key, and exactly one event is
        // expected from it.
        row.handlePress(0, 0);

        assertEquals(1, heard.size());
        assertEquals("3 " + learn, heard.elementAt(0));
    }

    @Test
    public void commandPopupDrawsTheRowsThatAreNotFocused() throws Exception {
        Form2.init(Emulator.start());
        Form2 form = new Form2(40, "Оплата");
        form.append(MenuItem.createImageItem("МТС", null));
        form.current.addCommand(Commands.back);
        form.current.addCommand(new Command("Поиск провайдера", Command.SCREEN, 2));
        form.current.addCommand(new Command("Удалить", Command.SCREEN, 3));
        Form2.show(form);
        Emulator.paint();
        // Key code -7 opens the command popup with the three commands added above.
        Emulator.press(-7);

        Image shot = Image.createImage(Form2.screenWidth, Form2.screenHeight);
        Emulator.paint(shot.getGraphics());
        // the last row, not focused, stands right above the command bar: its label is drawn there
        int rowHeight = Item.plainFont.getHeight();
        int[] pixels = new int[Form2.screenWidth * rowHeight];
        shot.getRGB(pixels, 0, Form2.screenWidth, 0, Form2.screenHeight - form.current.spacerHeight - rowHeight,
                Form2.screenWidth, rowHeight);
        boolean ink = false;
        // Alpha is masked off, so a pixel counts as drawn only when its RGB is black.
        for (int i = 0; i < pixels.length; i++) ink |= (pixels[i] & 0xFFFFFF) == 0;
        assertTrue(ink);
    }

    @Test
    public void resultsListedWhileAKeyIsTypedDoNotBlockTheKeys() throws Exception {
        Form2.init(Emulator.start());
        Form2 form = new Form2(45, "Поиск провайдера");
        TextField2 field = new TextField2();
        final Object[] update = new Object[1];
        final Vector results = new Vector();
        results.addElement("Билайн");
        // getResults wakes the waiting test and then sleeps 300 ms before returning. A key pressed
        // during that sleep shows whether key handling waits for the listing.
        field.setSource(new Backend() {
            public void searchAsync(String query) {
            }

            public Vector getResults() {
                synchronized (update) {
                    update.notifyAll();
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                return results;
            }

            public Image getImage(Object result) {
                return null;
            }

            public void setUpdateCallback(Runnable callback) {
                update[0] = callback;
            }
        });
        form.append(field);
        Form2.show(form);
        Emulator.paint();

        // The lock on update is held while the callback thread starts, so the notifyAll in
        // getResults cannot run before wait() begins.
        synchronized (update) {
            new Thread((Runnable) update[0]).start();
            update.wait();
        }
        // The key is pressed on its own thread. If the handler blocks, that thread is still alive
        // when join gives up after 5 s.
        Thread typing = new Thread() {
            public void run() {
                try {
                    Emulator.press('4');
                } catch (InterruptedException e) {
                }
            }
        };
        typing.start();
        typing.join(5000);

        assertFalse("the key handler waits for the listing", typing.isAlive());
        // Once the listing is done, the form holds one item more than the field alone.
        assertEquals(2, form.items.size());
    }
}
