/*
 * Checks that the transfer form ignores a typed sum and refuses to pay without one, then fills the
 * sum from the debt look-up of an account and period and pays it to provider 99.
 */
package app.payment2;

import static app.Program.textOnceShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import app.Emulator;
import app.Program;
import app.dialog.Form2;

public class TransferTest {

    @Test
    public void theTransferFormTakesItsSumOnlyFromTheDebtLookUpAndPaysIt() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        Program.choose(6);
        Form2 form = Program.waitFor(-1);
        assertEquals("Номер телефона", form.getItem(0).getText());
        assertEquals("Узнать задолженность", form.getItem(4).getText());
        Program.type(1, "9031234567");
        Program.type(7, "50");
        // The typed 50 did not reach the sum.
        assertEquals("0 руб. 00 коп.", form.getItem(7).getText());
        Program.choose(11);
        assertEquals("Укажите сумму", textOnceShown(2, "Укажите сумму"));
        assertTrue(Program.server.account("9161112233").payments.isEmpty());

        Emulator.press(-5);
        Program.type(3, "052013");
        Program.choose(4);
        String debt = textOnceShown(2, "Задолженность составляет ");
        // The prefix "Задолженность составляет " is 25 characters and "Страхование " is 12, so the
        // two cuts give the debt and its insurance part.
        long sum = Payment.parseAmount(debt.substring(25, debt.indexOf(" руб.")))
                - Payment.parseAmount(debt.substring(debt.indexOf("Страхование ") + 12, debt.lastIndexOf(" руб.")));
        Emulator.press(-5);
        // Adding 100 before cutting off the first digit pads kopecks to two digits: 5 gives "105"
        // and so "05".
        String amount = Payment.getRubles(sum) + " руб. " + String.valueOf(100 + Payment.getKopecks(sum)).substring(1) + " коп.";
        assertEquals("the debt less the insurance", amount, textOnceShown(7, amount));
        Program.choose(11);
        Program.waitFor(-1);
        Hashtable payment = Program.confirmPayment("9161112233");
        assertEquals("99 9031234567 052013 " + sum, payment.get("prv") + " " + payment.get("account") + " "
                + payment.get("period") + " " + Payment.parseAmount((String) payment.get("amount")));
    }
}
