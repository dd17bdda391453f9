/*
 * Sends 100 roubles to a Visa card number and then to a MasterCard number, each through its own
 * form (385 and 386). For each card the test checks the provider, account and amount the server
 * receives. The provider expected for each card depends on the recipient country the program
 * sends.
 */
package app.payment2;

import static app.Program.textOnceShown;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

import app.Emulator;
import app.Program;

public class CardTransfersTest {

    @Test
    public void aVisaAndAMasterCardArePaidThroughTheFormOfTheirCountry() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        String[] cards = {"4276123412341234", "5486123412341234"};
        // Each row holds two providers for one card; the second is expected when rec_country is
        // "643", the first otherwise.
        String[][] providers = {{"1960", "1963"}, {"21012", "21013"}};
        for (int i = 0; i < 2; i++) {
            Program.choose(7);
            Program.waitFor(503);
            // Menu items 3 and 4 open the forms for the first and the second card; the waited
            // screen ids follow the same index.
            Program.choose(3 + i);
            Program.waitFor(385 + i);
            Program.type(2, cards[i]);
            Program.choose(3);
            assertEquals("Номер карты:\n" + cards[i], textOnceShown(0, "Номер карты:\n" + cards[i]));
            Program.type(2, "100");
            Program.choose(6);
            Program.waitFor(-1);
            Hashtable payment = Program.confirmPayment("9161112233");
            String country = (String) payment.get("rec_country");
            assertEquals(providers[i]["643".equals(country) ? 1 : 0] + " " + cards[i] + " 100.00",
                    payment.get("prv") + " " + payment.get("account") + " " + payment.get("amount"));
            // Leaving the result screen returns to screen 30, so the next round can again choose
            // item 7 from the start.
            Emulator.press(-5);
            Program.waitFor(30);
        }
    }
}
