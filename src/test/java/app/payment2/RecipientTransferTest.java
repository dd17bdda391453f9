/*
 * Looks up the recipients of a card number and PIN, pays the recipient listed at item 1 and checks
 * that the payment server stored the recipient, PIN and comment with the payment.
 */
package app.payment2;

import static app.Program.textOnceShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import app.Program;

public class RecipientTransferTest {

    @Test
    public void theCardAndPinListTheRecipientsAndTheChosenOneIsPaid() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        Program.choose(7);
        Program.waitFor(503);
        Program.choose(0);
        Program.waitFor(504);
        Program.choose(2);
        Program.waitFor(390);
        Program.type(1, "123456789");
        Program.type(3, "1111");
        Program.choose(5);
        String recipient = Program.waitFor(400).getItem(1).getText();
        Program.choose(1);
        String info = textOnceShown(0, recipient + "\n");
        // The payment server gives each recipient of a new card the same bank, so the details must
        // end with it.
        assertTrue("the bank under the recipient: " + info, info.endsWith("\nАнелик Банк"));
        Program.type(2, "100");
        Program.type(4, "55");
        Program.choose(6);
        assertEquals("and on the confirmation", info, Program.waitFor(-1).getItem(1).getText());
        assertEquals("with the comment typed", "55", Program.value(Program.screen().getItem(3)));
        Hashtable payment = Program.confirmPayment("9161112233");
        // The server copies the request's extras into the payment, so remitent, pin, the names and
        // the comment come from the extras; the recipient shown equals to_name_f and to_name
        // joined by a space.
        assertEquals("1895 100.00 123456789 1111 " + recipient + " 55", payment.get("prv") + " " + payment.get("amount") + " "
                + payment.get("remitent") + " " + payment.get("pin") + " " + payment.get("to_name_f") + " "
                + payment.get("to_name") + " " + payment.get("comment"));
    }
}
