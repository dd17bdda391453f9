/*
 * Sends a money transfer through two name forms, first the sender's and then the recipient's. The
 * test then chooses a country and types a sum. It checks the total with commission and the
 * confirmation, and that the server receives the provider, the sender's surname, the recipient's
 * first name and the payment type.
 */
package app.payment2;

import static app.Program.textOnceShown;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

import app.Program;
import app.dialog.Form2;

public class GiftTransferTest {

    @Test
    public void aMoneyTransferNamesSenderRecipientAndCountryAndIsPaidOnceTheServerChecksIt() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        Program.choose(7);
        Program.waitFor(503);
        Program.choose(0);
        Program.waitFor(504);
        Program.choose(1);
        String[] names = {"Петров", "Пётр", "Иванов", "Иван"};
        // Both forms have the same layout: surname in item 1 and first name in item 3, taken in
        // pairs from names.
        for (int form = 0; form < 2; form++) {
            Form2 people = Program.waitFor(-1);
            assertEquals(form == 0 ? "Фамилия отправителя" : "Фамилия получателя", people.getItem(0).getText());
            people.getItem(1).setText(names[2 * form]);
            people.getItem(3).setText(names[2 * form + 1]);
            Program.choose(6);
        }
        assertEquals("Россия", textOnceShown(1, "Россия"));
        Program.choose(2);
        Program.type(2, "200");
        // For 200 roubles the form shows a total of 250, so the commission shown is 50 roubles.
        assertEquals("250 руб. 00 коп.", Program.screen().getItem(4).getText());
        Program.choose(9);
        assertEquals("Страна: Фамилия отправителя:", Program.waitFor(-1).getItem(3).getText() + " "
                + Program.screen().getItem(4).getText());
        Hashtable payment = Program.confirmPayment("9161112233");
        // The account sent is the signed-in wallet's own number.
        assertEquals("1472 9161112233 200.00 Петров Иван 3005", payment.get("prv") + " " + payment.get("account") + " "
                + payment.get("amount") + " " + payment.get("rem-sname") + " " + payment.get("rec-fname") + " "
                + payment.get("pay_type"));
    }
}
