package app.payment2;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

import app.Emulator;
import app.Program;
import app.dialog.Form2;
import server.PaymentServer;

public class PayForServicesTest {

    @Test
    public void aPhoneIsToppedUpAtTheOperatorItsNumberFindsAndTheServerTakesThePayment() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        Program.choose(1);
        Program.waitFor(40);
        Program.choose(0);
        Emulator.press(-5);
        Program.waitFor(290);
        Program.type(1, "9161234567");
        assertEquals("Провайдер: МТС", textOnceShown(2, "Провайдер: МТС"));

        Program.choose(3);
        assertEquals("(916)123-45-67", Program.waitFor(-1).getItem(1).getText());
        Program.type(3, "150");
        Program.choose(7);
        assertEquals("the confirmation", "Провайдер:", Program.waitFor(-1).getItem(0).getText());
        Emulator.press(-7);
        String sent = "Платеж успешно отправлен. \n Результат операции можно узнать в \"отчетах\".";
        assertEquals(sent, textOnceShown(2, sent));

        PaymentServer.Account account = Program.server.account("9161112233");
        Hashtable payment = (Hashtable) account.payments.elementAt(0);
        assertEquals("1", payment.get("prv"));
        assertEquals("9161234567", payment.get("account"));
        assertEquals("150.00", payment.get("amount"));
        assertEquals(PaymentServer.START_BALANCE - 15000, account.balance);
    }

    /** The text of the current screen's item at the index, once it starts with the expected one or after 5 s. */
    static String textOnceShown(int index, String expected) throws InterruptedException {
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            Emulator.settle();
            Form2 screen = Program.screen();
            if (screen.items.size() > index && String.valueOf(screen.getItem(index).getText()).startsWith(expected)) {
                break;
            }
        }
        return Program.screen().getItem(index).getText();
    }
}
