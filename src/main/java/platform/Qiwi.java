/*
 * Serves as the MIDlet entry point and tracks its lifecycle in appState: 0 before the first start,
 * 1 running, 2 paused, 3 destroyed. The first startApp stores MIDlet-Version in AppConfig, sets
 * the small-JAR flag from MIDlet-Jar-Size and creates AppController with this MIDlet; later starts
 * only move a paused MIDlet back to running.
 */
package platform;

import app.payment2.AppConfig;
import app.payment2.AppController;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Qiwi extends MIDlet {

    public static String[] releaseNotes = {
        "- Погашение кредитов, денежные переводы и пополнение виртуальной карты VISA вынесены в отдельный пункт.",
        "- Исправлена ошибка с сохранением избранного платежа"
    };

    public static byte appState;
    public static boolean isSmallJar = false;
    /** Edition ("Lite", "Medium") and suffix of this build's version, where the build sets them. */
    public static String edition;
    public static String buildSuffix;

    protected final void destroyApp(boolean z) throws MIDletStateChangeException {
        appState = 3;
        // Clears the current screen and runs the collector, then waits 50 ms before
        // notifyDestroyed reports that the MIDlet has ended.
        Display.getDisplay(this).setCurrent(null);
        System.gc();

        try {
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            // ignored
        }

        notifyDestroyed();
    }

    protected final void pauseApp() {
        appState = 2;
    }

    protected final void startApp() throws MIDletStateChangeException {
        // Initialises only on the first start, so resuming after pauseApp does not build AppController
        // again.
        if (appState == 0) {
            appState = 1;
            try {
                AppConfig.getInstance().currentVersion = getAppProperty("MIDlet-Version");
            } catch (Exception e) {
                // If reading the version throws, "0" is stored instead.
                AppConfig.getInstance().currentVersion = "0";
            }

            try {
                String jarSize;
                // For example, a JAR size of 104999 sets isSmallJar and 105000 does not. A missing
                // or non-numeric property throws, which is caught, so the flag stays false.
                isSmallJar = Integer.parseInt(jarSize = getAppProperty("MIDlet-Jar-Size").trim()) < 105000;
            } catch (Exception e) {
                // ignored
            }

            new AppController(this);
        } else if (appState == 2) {
            appState = 1;
        }
    }
}
