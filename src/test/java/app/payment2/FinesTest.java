/*
 * Pays a traffic fine. The test types the fine's number and then the OKATO code that the program
 * asks for. The program shows the receiving office. The test fills in the payer's details and a
 * sum, then checks that the server receives the fine's provider, number, amount, OKATO and city.
 * The KBK sent must equal the one shown in the office text.
 */
package app.payment2;

import static app.Program.textOnceShown;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

import app.Emulator;
import app.Program;
import app.dialog.Form2;

public class FinesTest {

    @Test
    public void aFineIsPaidToTheOfficeOfTheOkatoTheServerAskedFor() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        Program.choose(1);
        Program.waitFor(40);
        Program.choose(1);
        Emulator.press(-5);
        assertEquals("Оплата штрафов", textOnceShown(0, "Оплата штрафов"));
        Program.choose(0);
        Emulator.press(-5);
        Program.waitFor(310).getItem(2).setText("18810077120000123456");
        Program.choose(3);
        assertEquals("ОКАТО", textOnceShown(0, "ОКАТО"));
        Program.type(1, "45286555000");
        Program.choose(2);
        // The office text is kept so that the KBK can be cut out of it at the end.
        String office = textOnceShown(0, "Получатель платежа: УФК (ГУ МВД, ОКАТО 45286555000)\n");
        Emulator.press(-5);
        Form2 payer = Program.waitFor(310);
        assertEquals("Фамилия плательщика", payer.getItem(0).getText());
        // Items 1, 3, … 13 are the seven input fields that follow their labels, and each gets the
        // same name.
        for (int i = 1; i < 14; i += 2) {
            payer.getItem(i).setText("Иванов");
        }
        Program.choose(18);
        Program.type(1, "500");
        Program.choose(5);
        Program.waitFor(-1);
        Hashtable payment = Program.confirmPayment("9161112233");
        assertEquals("1973 18810077120000123456 500.00 45286555000 Иванов", payment.get("prv") + " " + payment.get("account")
                + " " + payment.get("amount") + " " + payment.get("okato") + " " + payment.get("from_address_city"));
        // The KBK is the text after "КБК: " up to the line that starts with "ИНН".
        assertEquals(office.substring(office.indexOf("КБК: ") + 5, office.indexOf("\nИНН")), payment.get("kbk"));
    }
}
