/*
 * Adds a favourite payment by choosing a provider from the catalogue and filling in a title, an
 * account and an amount. It checks the record the server stores for it, then opens it from the
 * favourites list and sees the account filled in. Last, it deletes the favourite through the
 * list's menu and confirmation, and the server list is emptied.
 */
package app.payment2;

import static app.Program.textOnceShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import app.Emulator;
import app.Program;
import server.PaymentServer;

public class FavouritePaymentsTest {

    @Test
    public void aNewFavouriteIsSavedOnTheServerOpensFromTheListAndIsDeleted() throws Exception {
        Program.start();
        Program.signIn("9161112233");
        Program.choose(0);
        Program.waitFor(60);
        Emulator.press(-7);
        Emulator.press(-2);
        Emulator.press(-5);
        Program.waitFor(40);
        Program.choose(1);
        Emulator.press(-5);
        textOnceShown(1, "Интернет");
        Program.choose(1);
        Emulator.press(-5);
        Program.waitFor(-1);
        // "77" is typed as the favourite's title, and it comes back as "title" on the server and
        // as the list's first item.
        Program.type(1, "77");
        Program.type(3, "12345");
        Program.type(5, "20");
        Program.choose(8);
        assertEquals("Платеж добавлен в избранные", textOnceShown(2, "Платеж добавлен в избранные"));
        Emulator.press(-5);
        Program.waitFor(30);

        // The favourite is kept on the server account; the checks below read its title, provider,
        // account and amount as strings.
        PaymentServer.Account account = Program.server.account("9161112233");
        Hashtable favourite = (Hashtable) account.favourites.elementAt(0);
        assertEquals("77", favourite.get("title"));
        assertEquals("500", favourite.get("prv"));
        assertEquals("12345", favourite.get("account"));
        assertEquals("20", favourite.get("amount"));

        // Reopening the favourites loads the list again, and choosing its entry opens the payment
        // form with the saved account in item 3.
        Program.choose(0);
        assertEquals("77", Program.waitFor(60).getItem(0).getText());
        Emulator.press(-5);
        assertEquals("12345", Program.waitFor(-1).getItem(3).getText());
        Emulator.press(-6);
        Program.waitFor(60);
        // This key sequence moves through the list's menu to the delete entry, which leads to
        // confirmation screen 1001.
        Emulator.press(-7);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        Program.waitFor(1001);
        Emulator.press(-7);
        assertEquals("Избранный платеж удален", textOnceShown(2, "Избранный платеж удален"));
        // The program's confirmation alone is not enough; the record must also be gone from the
        // server.
        assertTrue(account.favourites.isEmpty());
    }
}
