/*
 * Puts two payments straight into the wallet on the payment server and checks that the program's
 * report for today lists their providers and that its statistics sum them.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.Hashtable;

import org.junit.Test;

import app.Emulator;
import app.Program;

public class ReportsTest {

    @Test
    public void todaysPaymentsComeFromTheServerAndTheStatisticsSumThem() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        paid("500", "12345", "20.00");
        paid("1", "9161234567", "30.00");
        Program.choose(4);
        Program.waitFor(100);
        Program.choose(0);
        Program.waitFor(110);
        Program.choose(0);
        assertEquals("Интернет", Program.waitFor(120).getItem(0).getText());
        assertEquals("МТС", Program.screen().getItem(1).getText());

        Emulator.press(-7);
        Emulator.press(-5);
        // 20.00 and 30.00 give 2 payments and 50 roubles.
        assertEquals("Успешно проведено 2 платежей на сумму 50 руб. ", Program.waitFor(105).getItem(0).getText());
    }

    /**
     * Adds a payment dated now, which the server's report for today includes; the nanoTime id
     * keeps the two ids apart.
     */
    private static void paid(String provider, String account, String amount) {
        Hashtable payment = new Hashtable();
        payment.put("id", String.valueOf(System.nanoTime()));
        payment.put("prv", provider);
        payment.put("account", account);
        payment.put("amount", amount);
        payment.put("date", new Date());
        Program.server.account("9161112233").payments.addElement(payment);
    }
}
