/*
 * Fills in the support form, checks that a missing reason is refused with a single alert, sends
 * the message and checks the ticket the payment server stored.
 */
package app.payment2;

import static app.Program.textOnceShown;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

import app.Emulator;
import app.Program;
import app.dialog.Form2;

public class SupportMessageTest {

    @Test
    public void theTypedTextGoesToTheSupportWithTheWalletAndTheReason() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        Program.choose(11);
        assertEquals("9161112233", Program.waitFor(505).getItem(1).getText());
        Program.type(3, "2");
        Emulator.press(-7);
        Emulator.press(-5);
        Program.waitFor(506);
        Emulator.press(-7);
        String none = "Выберите причину обращения";
        // Sending without a reason shows this warning instead of the next step.
        assertEquals(none, textOnceShown(2, none));
        Emulator.press(-5);
        assertEquals("one alert", 506, Program.waitFor(506).screenId);
        Program.choose(2);
        Emulator.press(-7);
        Program.waitFor(507);
        Program.type(1, "23");
        Emulator.press(-7);
        Emulator.press(-5);
        Form2 summary = Program.waitFor(508);
        // The summary repeats the chosen reason and the typed text.
        assertEquals("Оплата услуг 23", summary.getItem(5).getText() + " " + summary.getItem(7).getText());
        Emulator.press(-7);
        Emulator.press(-5);
        String sent = "Ваше обращение отправлено в службу поддержки.";
        assertEquals(sent, textOnceShown(2, sent));
        Emulator.press(-5);
        assertEquals(30, Program.waitFor(30).screenId);
        // The server stores a ticket as the extras of the request, before any wallet check, so
        // phone, email, reason and text are all extras.
        Hashtable ticket = (Hashtable) Program.server.tickets.lastElement();
        assertEquals("9161112233 2 3 23",
                ticket.get("phone") + " " + ticket.get("email") + " " + ticket.get("reason") + " " + ticket.get("text"));
    }
}
