/*
 * Buys a plastic card through the program, then checks its rates, the SMS of its requisites, the
 * card's own screens and its closing against the card the payment server keeps for the wallet.
 * Every step types or picks an entry, waits for the next screen and reads its items.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import app.Emulator;
import app.Program;

public class PlasticCardTest {

    @Test
    public void aCardIsBoughtShownWithTheRatesItsRequisitesSentItsPaymentsListedAndItIsClosed() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        Program.choose(2);
        assertTrue(Program.waitFor(510).getItem(0).getText().startsWith("У вас отсутствует активная карта"));
        Program.choose(2);
        Program.waitFor(518);
        Program.type(3, "7");
        Program.type(5, "4");
        Program.type(7, "4501123456");
        Program.type(9, "1");
        Program.choose(10);
        Program.waitFor(-1);
        Emulator.press(-5);
        // The server inserts each new plastic card at index 0, so the first element is the card
        // just bought; the test keeps this same table, which later requests change in place.
        Hashtable card = (Hashtable) Program.server.account("9161112233").plasticCards.firstElement();
        assertEquals("4 7 4501123456 1", card.get("name") + " " + card.get("doc") + " " + card.get("addr"));

        Program.waitFor(30);
        Program.choose(2);
        assertEquals("Курс конвертации банка", Program.waitFor(510).getItem(11).getText());
        Program.choose(15);
        Program.waitFor(516);
        Program.choose(0);
        assertEquals("Реквизиты карты " + card.get("pan") + " успешно отправлены вам в SMS сообщении.",
                Program.waitFor(-1).getItem(2).getText());
        // Each sent SMS is kept as the phone, a colon and the text, so the full number sits past
        // index 0.
        assertTrue(Program.server.sentSms().lastElement().toString().indexOf((String) card.get("pan_full")) > 0);
        Emulator.press(-5);
        Program.waitFor(516);
        Emulator.press(-6);
        Program.waitFor(510);
        Program.choose(16);
        assertTrue(Program.waitFor(513).getItem(0).getText().startsWith(card.get("pan") + "\nВаша активная карта"));
        Emulator.press(-5);
        Program.waitFor(514);
        Emulator.press(-5);
        assertEquals("9161112233", Program.waitFor(515).getItem(0).getText());
        Emulator.press(-5);
        assertEquals("Сумма к списанию:", Program.waitFor(517).getItem(1).getText());

        while (Program.screen().screenId != 510) {
            Emulator.press(-6);
        }
        Program.choose(15);
        Program.waitFor(516);
        Program.choose(4);
        Emulator.press(-7);
        assertEquals("Ваша карта " + card.get("pan") + " успешно закрыта.", Program.waitFor(-1).getItem(2).getText());
        // On the server, only request 480 sets status 10, and it does so in this same table.
        assertEquals("10", card.get("status"));
    }
}
