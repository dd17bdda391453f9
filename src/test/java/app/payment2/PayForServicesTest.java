/*
 * Tops up a phone. After the number is typed, the program names its operator. The form shows the
 * number in the (916)123-45-67 layout, and the test goes to the confirmation and back. It then
 * pays 150 and checks that the server receives provider 1, the plain number and the amount, and
 * takes that sum from the balance.
 */
package app.payment2;

import static app.Program.textOnceShown;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

import app.Emulator;
import app.Program;
import server.PaymentServer;

public class PayForServicesTest {

    @Test
    public void aPhoneIsToppedUpAtTheOperatorItsNumberFindsAndTheServerTakesThePayment() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        Program.choose(1);
        Program.waitFor(40);
        Program.choose(0);
        Emulator.press(-5);
        Program.waitFor(290);
        // After the number is typed, the operator is shown on screen 290 before going on.
        Program.type(1, "9161234567");
        assertEquals("Провайдер: МТС", textOnceShown(2, "Провайдер: МТС"));

        Program.choose(3);
        // The form shows the number with brackets and dashes, but the digits alone are sent as the
        // account.
        assertEquals("(916)123-45-67", Program.waitFor(-1).getItem(1).getText());
        Program.type(3, "150");
        Program.choose(7);
        assertEquals("the confirmation", "Провайдер:", Program.waitFor(-1).getItem(0).getText());
        Emulator.press(-6);
        // Going back from the confirmation keeps the number already typed.
        assertEquals("Назад: the form again", "(916)123-45-67", textOnceShown(1, "(916)"));
        Program.choose(7);
        Program.waitFor(-1);
        Hashtable payment = Program.confirmPayment("9161112233");
        assertEquals("1", payment.get("prv"));
        assertEquals("9161234567", payment.get("account"));
        assertEquals("150.00", payment.get("amount"));
        // 150 roubles is 15000 kopecks off the starting balance.
        assertEquals(PaymentServer.START_BALANCE - 15000, Program.server.account("9161112233").balance);
    }
}
