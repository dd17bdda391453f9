/*
 * Opens a bank from the list and checks its commission text. It types a card number that fails the
 * number check, then mends it and types a sum. The test checks that the total includes the bank's
 * minimum commission, and that the server receives the bank's provider, the card number, the
 * amount and account type 1.
 */
package app.payment2;

import static app.Program.textOnceShown;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

import app.Emulator;
import app.Program;
import app.dialog.Form2;

public class BanksTest {

    @Test
    public void aCreditIsPaidToTheCardOfABankOnceTheCardNumberPassesItsCheck() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        Program.choose(7);
        Program.waitFor(503);
        Program.choose(1);
        assertEquals("Банк Пример", textOnceShown(0, "Банк Пример"));
        Program.choose(0);
        Emulator.press(-5);
        Form2 bank = Program.waitFor(310);
        assertEquals("По номеру карты", bank.getItem(1).getText());
        assertEquals("Комиссия банка \"Пример\": 1% от суммы платежа, но не менее 30 руб.", bank.getItem(3).getText());
        assertEquals("the one choice leaves the focus on Далее", 2, bank.getSelectedIndex());
        Emulator.press(-5);
        assertEquals("Номер карты", textOnceShown(0, "Номер карты"));
        // This number differs from the accepted one below only in its last digit, and the program
        // rejects it with the check error.
        Program.type(1, "4111111111111112");
        Program.choose(2);
        String check = "Ошибка в номере карты (не пройдена проверка на ключевание)";
        assertEquals(check, textOnceShown(2, check));
        Emulator.press(-5);
        // After the error is dismissed, the program returns to screen 310 with the card number
        // still there to be edited.
        Form2 card = Program.waitFor(310);
        assertEquals("the card number stays to be mended", 1, card.getSelectedIndex());
        card.getItem(1).setText("4111111111111111");
        Program.choose(2);
        assertEquals("Сумма к зачислению:", textOnceShown(0, "Сумма к зачислению:"));
        Program.type(1, "100");
        // 1% of 100 roubles is 1 rouble, which is below the 30-rouble minimum, so the total is 100
        // + 30 = 130 roubles.
        assertEquals("130 руб. 00 коп.", Program.screen().getItem(3).getText());
        Program.choose(8);
        Program.waitFor(-1);
        Hashtable payment = Program.confirmPayment("9161112233");
        // Only the 100 roubles to be credited are sent as the amount, without the commission.
        assertEquals("20101 4111111111111111 100.00 1", payment.get("prv") + " " + payment.get("account") + " "
                + payment.get("amount") + " " + payment.get("account_type"));
    }
}
