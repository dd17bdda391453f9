/*
 * Buys a virtual card for 300 roubles, then checks its requisites, its SMS, its statement, a
 * top-up of 100 roubles, the report of that top-up and a transfer of the whole balance back to the
 * wallet. The card table read from the payment server is the one the server changes, so its
 * balance can be checked after each step.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Hashtable;

import org.junit.Test;

import app.Emulator;
import app.Program;
import server.PaymentServer;

public class VirtualCardTest {

    @Test
    public void aCardIsBoughtItsRequisitesAndStatementShownToppedUpAndEmptiedIntoTheWallet() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        PaymentServer.Account account = Program.server.account("9161112233");
        Program.choose(3);
        Program.waitFor(355);
        Program.choose(0);
        Program.waitFor(-1);
        Program.type(4, "300");
        Program.choose(8);
        Program.waitFor(-1);
        Emulator.press(-7);
        Program.waitFor(-1);
        Emulator.press(-5);
        // The server issues the card on the payment to provider 944 and records its 300 roubles,
        // 30000 kopecks, as the first operation.
        Hashtable card = (Hashtable) account.cards.firstElement();

        Program.waitFor(30);
        Program.choose(3);
        Program.waitFor(355);
        Program.choose(1);
        assertTrue(Program.waitFor(350).getItem(0).getText().startsWith(card.get("pan") + "\n"));
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals("баланс: 300.00 руб.", Program.waitFor(370).getItem(0).getText());
        Program.choose(1);
        Emulator.press(-5);
        assertEquals("SMS с реквизитами отправлено на номер 9161112233", Program.waitFor(-1).getItem(2).getText());
        // This SMS goes to the wallet's phone with the full number, which sits after the phone and
        // the colon.
        assertTrue(Program.server.sentSms().lastElement().toString().indexOf((String) card.get("pan_full")) > 0);
        Emulator.press(-5);
        Program.waitFor(370);
        Program.choose(2);
        assertEquals("300.00 руб.\nВыпуск карты\n", Program.waitFor(380).getItem(0).getText());
        Emulator.press(-6);
        Program.waitFor(370);
        Program.choose(3);
        Program.waitFor(-1);
        Program.type(1, "100");
        Program.choose(7);
        Program.waitFor(-1);
        Emulator.press(-7);
        Program.waitFor(-1);
        Emulator.press(-5);
        // The top-up of 100 roubles adds 10000 kopecks to 30000.
        assertEquals(40000L, ((Long) card.get("balance")).longValue());
        // The wallet balance after the top-up, kept for the last check.
        long wallet = account.balance;

        Program.waitFor(30);
        Program.choose(4);
        Program.waitFor(100);
        Program.choose(0);
        Program.waitFor(110);
        Program.choose(0);
        assertEquals("the report names the top-up", "Пополнение виртуальной карты", Program.waitFor(120).getItem(1).getText());
        Program.choose(1);
        // The last payment is the top-up, and the program shows its date in this form.
        String date = new SimpleDateFormat("dd.MM.yyyy").format(((Hashtable) account.payments.lastElement()).get("date"));
        assertEquals("and its details show its date", date, Program.value(Program.waitFor(-1).getItem(4)));
        for (int back = 0; back < 4; back++) {
            Emulator.press(-6);
        }
        Program.waitFor(30);
        Program.choose(3);
        Program.waitFor(355);
        Program.choose(1);
        Program.waitFor(350);
        Emulator.press(-5);
        Emulator.press(-5);
        Program.waitFor(370);
        Program.choose(4);
        Program.waitFor(360);
        Program.choose(3);
        Emulator.press(-5);
        assertEquals(355, Program.waitFor(355).screenId);
        // Emptying moves all 40000 kopecks, so the card holds 0 and the wallet gains them.
        assertEquals(0L, ((Long) card.get("balance")).longValue());
        assertEquals(wallet + 40000, account.balance);
    }
}
