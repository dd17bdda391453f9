/*
 * Pays a prank call and then an SMS from the wallet through the program's menus, checking each
 * payment the payment server records for the wallet.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import app.Emulator;
import app.Program;

public class PrankAndSmsTest {

    @Test
    public void aPrankAndAnSmsArePaidFromTheWallet() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        Program.choose(8);
        Program.waitFor(170);
        Program.choose(1);
        Program.waitFor(220);
        Program.choose(2);
        Program.waitFor(230);
        Program.type(1, "9162220000");
        Program.choose(3);
        assertEquals("Бъется сердце (жен. голос)", Program.waitFor(240).getItem(1).getText());
        Emulator.press(-7);
        assertEquals("Розыгрыш отправлен", Program.waitFor(-1).getItem(2).getText());
        // This is the wallet's own final list, so the same reference also holds the SMS payment
        // added later.
        Vector payments = Program.server.account("9161112233").payments;
        Hashtable prank = (Hashtable) payments.lastElement();
        // The server keeps amounts as roubles with two decimals, so ten roubles read 10.00.
        assertEquals("471 9162220000 10.00", prank.get("prv") + " " + prank.get("account") + " " + prank.get("amount"));

        Emulator.press(-5);
        Program.choose(8);
        Program.waitFor(170);
        Program.choose(2);
        Program.waitFor(250);
        Program.choose(1);
        assertEquals("Стоимость: 5 руб.", Program.screen().getItem(3).getText());
        Emulator.press(-7);
        Program.waitFor(270);
        Program.type(1, "9162220000");
        Program.type(3, "55");
        Program.choose(4);
        assertEquals("Сообщение SMS отправлено", Program.waitFor(-1).getItem(2).getText());
        Hashtable sms = (Hashtable) payments.lastElement();
        // Provider 469 with five roubles, the price the program showed before sending.
        assertEquals("469 9162220000 5.00", sms.get("prv") + " " + sms.get("account") + " " + sms.get("amount"));
    }
}
