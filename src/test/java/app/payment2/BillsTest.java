/*
 * Uses two wallets on one test server. The signed-in wallet bills the other for 150, and the test
 * checks the bill stored on that account. A bill from the other wallet is then placed straight
 * into the payer's server account. The program lists it and pays it, and the test checks that the
 * bill is gone and both balances have moved by its amount.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Hashtable;

import org.junit.Test;

import app.Emulator;
import app.Program;
import app.dialog.MenuItem;
import server.PaymentServer;

public class BillsTest {

    @Test
    public void aBillGoesToAnotherWalletAndABillFromItIsPaid() throws Exception {
        Program.start();
        // The second wallet must exist on the server before it can be billed or named as the
        // sender of a bill.
        Program.register("9162220000");
        Program.signIn("9161112233");
        Program.choose(5);
        Program.waitFor(140);
        Emulator.press(-7);
        Emulator.press(-2);
        Emulator.press(-7);
        Program.waitFor(150);
        Program.type(1, "9162220000");
        Program.type(3, "150");
        Program.choose(10);
        assertEquals("Счет выставлен", Program.waitFor(-1).getItem(2).getText());
        // The bill is stored on the account that must pay it, with the sender's number and the
        // amount given two decimals.
        Hashtable bill = (Hashtable) Program.server.account("9162220000").bills.firstElement();
        assertEquals("9161112233 150.00", bill.get("from") + " " + bill.get("amount"));

        PaymentServer.Account payer = Program.server.account("9161112233");
        // This bill is added on the server side, as if the other wallet had sent it; the program
        // only sees it after the list below is reloaded.
        bill = new Hashtable();
        bill.put("id", "99");
        bill.put("from", "9162220000");
        bill.put("amount", "20.00");
        bill.put("date", new Date());
        payer.bills.addElement(bill);
        Emulator.press(-5);
        Program.waitFor(140);
        Emulator.press(-7);
        Emulator.press(-1);
        Emulator.press(-7);
        Program.waitFor(-1);
        Emulator.press(-5);
        MenuItem received = (MenuItem) Program.waitFor(140).getItem(0);
        assertEquals("9162220000 20.00", received.getText() + " " + received.trailingText);
        Program.choose(0);
        // Choosing the bill opens screen 160 with its 20.00 as the sum to be charged.
        assertEquals("Сумма к списанию", "20.00", ((Payment) Program.waitFor(160).data).sum);
        Emulator.press(-7);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-7);
        assertEquals("Счет оплачен", Program.waitFor(-1).getItem(2).getText());
        assertTrue(payer.bills.isEmpty());
        // 20.00 roubles is 2000 kopecks, taken from the payer and added to the wallet that sent
        // the bill.
        assertEquals(PaymentServer.START_BALANCE - 2000, payer.balance);
        assertEquals(PaymentServer.START_BALANCE + 2000, Program.server.account("9162220000").balance);
    }
}
