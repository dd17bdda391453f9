package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * MicroEmulator without a window, started the way org.microemu.app.Headless starts a MIDlet, with
 * this bare MIDlet or with the program's own; tests put screens on its display and act on them as
 * the device.
 */
public final class Emulator extends MIDlet {
    private static MIDlet midlet;

    /** The running MIDlet; the first call starts the emulator with this bare MIDlet. */
    public static synchronized MIDlet start() throws InterruptedException {
        if (midlet == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", Emulator.class.getName() });
            while (midlet == null) Emulator.class.wait(100);
        }
        return midlet;
    }

    /** Starts the emulator with the program's MIDlet and the properties of wallet.jad. */
    public static void startProgram(String midletClass) {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", midletClass,
                "--propertiesjad", "wallet.jad" });
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    protected void startApp() {
        // A first screen of its own: MicroEmulator calls the first screen's showNotify before it
        // is current, and a Canvas that repaints there stops the event thread.
        Display.getDisplay(this).setCurrent(new Form(""));
        synchronized (Emulator.class) {
            midlet = this;
            Emulator.class.notifyAll();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the display has handled the events sent so far (screen changes, keys). */
    public static void settle() throws InterruptedException {
        final boolean[] done = new boolean[1];
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) done.wait(100);
        }
    }

    /** Paints the current screen, as the device does before the user sees it. */
    public static void paint() throws InterruptedException {
        paint(Image.createImage(240, 320).getGraphics());
    }

    /** Paints the current screen into g on the display's thread, which paints it too. */
    public static void paint(final Graphics g) throws InterruptedException {
        settle();
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                display().paint(g);
            }
        });
        settle();
    }

    /** Presses and releases a key on the current screen. */
    public static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }
}
