/*
 * Pays for a booked ticket. The test picks an airline from a list and types a booking code, and
 * the program asks the server about that code. The program fills the sum from the server's answer.
 * The test then checks that the payment the server receives carries the airline's provider, the
 * code and that same sum.
 */
package app.payment2;

import static app.Program.textOnceShown;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

import app.Emulator;
import app.Program;
import app.dialog.Form2;

public class AirTicketsTest {

    @Test
    public void aBookedTicketIsPaidWithTheSumTheAirlineGaveForItsCode() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        // The balance is raised well above the ticket price before the payment starts.
        Program.server.account("9161112233").balance = 10000000;
        Program.choose(1);
        Program.waitFor(40);
        Program.choose(3);
        Emulator.press(-5);
        assertEquals("S7", textOnceShown(0, "S7"));
        Program.choose(0);
        Emulator.press(-5);
        Form2 form = Program.waitFor(-1);
        assertEquals("Код брони", form.getItem(3).getText());
        form.getItem(4).setText("ABC123");
        Program.choose(5);
        String loaded = "Информация о бронировании билета успешно получена";
        assertEquals(loaded, textOnceShown(2, loaded));
        Emulator.press(-5);
        assertEquals("Маршрут: Число пассажиров:", form.getItem(7).getText() + " " + form.getItem(8).getText());
        // The sum is read from the form as the program filled it, for example "1500 руб. 00 коп.".
        String sum = form.getItem(11).getText();
        Program.choose(14);
        Program.waitFor(-1);
        Hashtable payment = Program.confirmPayment("9161112233");
        // Replacing the point turns the sent amount, say "1500.00", into "1500 руб. 00 коп.", so
        // the assert holds only if the paid amount equals the one shown on the form.
        assertEquals("982 ABC123 " + sum, payment.get("prv") + " " + payment.get("account") + " "
                + payment.get("amount").toString().replace(".", " руб. ") + " коп.");
    }
}
