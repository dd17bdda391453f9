package app.payment2;

import static app.payment2.PayForServicesTest.textOnceShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.Program;
import app.dialog.Form2;

public class TransferTest {

    @Test
    public void theTransferFormTakesItsSumOnlyFromTheDebtLookUp() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        Program.choose(6);
        Form2 form = Program.waitFor(-1);
        assertEquals("Номер телефона", form.getItem(0).getText());
        assertEquals("Узнать задолженность", form.getItem(4).getText());
        Program.type(1, "9031234567");
        Program.type(7, "50");
        assertEquals("0 руб. 00 коп.", form.getItem(7).getText());
        Program.choose(11);
        assertEquals("Укажите сумму", textOnceShown(2, "Укажите сумму"));
        assertTrue(Program.server.account("9161112233").payments.isEmpty());
    }
}
