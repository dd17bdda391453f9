/*
 * Puts a message from a second wallet on the server and loads the list. The test opens the message
 * and answers it, and the answer arrives on the sender's account. Last, it deletes the message
 * through the list's menu, which empties the server list.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Hashtable;

import org.junit.Test;

import app.Emulator;
import app.Program;

public class MessagesTest {

    @Test
    public void aMessageFromAnotherWalletIsReadAnsweredAndDeleted() throws Exception {
        Program.start();
        // The sender must be registered so that the answer can be delivered to its account.
        Program.register("9162220000");
        Program.signIn("9161112233");
        // The message is stored with the fields the server returns: id, sender, text and date.
        Hashtable message = new Hashtable();
        message.put("id", "7");
        message.put("from", "9162220000");
        message.put("text", "Привет");
        message.put("date", new Date());
        Program.server.account("9161112233").messages.addElement(message);
        Program.choose(8);
        Program.waitFor(170);
        Program.choose(0);
        assertEquals("Сообщения загружены", Program.waitFor(-1).getItem(2).getText());
        Emulator.press(-5);
        assertEquals("9162220000", Program.waitFor(180).getItem(0).getText());
        Program.choose(0);
        assertEquals("Привет", Program.waitFor(190).getItem(0).getText());
        Emulator.press(-7);
        // The answer form shows the sender's number in the (916)222-00-00 layout.
        assertEquals("(916)222-00-00", Program.waitFor(200).getItem(1).getText());
        Program.type(3, "55");
        Program.choose(4);
        assertEquals("Сообщение отправлено", Program.waitFor(-1).getItem(2).getText());
        Hashtable answer = (Hashtable) Program.server.account("9162220000").messages.firstElement();
        // The answer is stored on the other account with the signed-in wallet as its sender.
        assertEquals("9161112233: 55", answer.get("from") + ": " + answer.get("text"));

        Emulator.press(-5);
        Program.waitFor(180);
        // This key sequence opens the list's menu and takes its delete entry.
        Emulator.press(-7);
        Emulator.press(-1);
        Emulator.press(-7);
        assertEquals("Сообщение удалено", Program.waitFor(-1).getItem(2).getText());
        assertTrue(Program.server.account("9161112233").messages.isEmpty());
    }
}
