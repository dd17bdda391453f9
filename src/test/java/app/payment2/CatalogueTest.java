/*
 * Tests the provider catalogue without driving the whole program. Once for the whole class, the
 * index is loaded through the provider list. The tests then read the provider tree from the
 * repository and the parameter set of one provider. They also search providers by part of a name,
 * and type a word by key presses into a search field whose matches fill the form.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import app.Emulator;
import app.dialog.Form2;
import app.dialog.TextField2;

public class CatalogueTest {

    @BeforeClass
    public static void loadTheIndex() throws Exception {
        Emulator.start();
        ProviderList.getInstance().onResult(null);
    }

    @Test
    public void providerTreeIsReadFromTheIndexAndTheCatalogue() {
        ItemRepository repository = new ItemRepository();
        // Provider 901 is a group; its children carry it as their parent, and the group itself is
        // marked disabled.
        Vector mobile = repository.findChildren(repository.findById(901));
        assertEquals(3, mobile.size());
        Provider first = (Provider) mobile.elementAt(0);
        assertEquals("МТС", first.name);
        assertEquals(901, first.getParent().type);
        assertTrue(repository.findById(901).disabled);
        // An unknown id gives null, not an exception.
        assertNull(repository.findById(-1));
        // None of the groups under the placeholder root lists provider 20082, yet findById still
        // finds it by id.
        Vector groups = repository.findChildren(ItemRepository.placeholder);
        for (int i = 0; i < groups.size(); i++) {
            Vector listed = repository.findChildren((Provider) groups.elementAt(i));
            for (int j = 0; j < listed.size(); j++) {
                assertTrue("the top-up opens from a virtual card alone", ((Provider) listed.elementAt(j)).type != 20082);
            }
        }
        assertEquals("reports name it", "Пополнение виртуальной карты", repository.findById(20082).name);
        // The lower-case "мтс" finds the provider named "МТС", so name lookup ignores letter case.
        assertEquals(1, ItemRepository.findByName("мтс").type);
    }

    @Test
    public void paymentFieldsComeFromTheProvidersParameterSet() {
        Payment payment = new Payment(new ItemRepository().findById(2));
        ParamList fields = payment.getCatalog();
        ParamRecord account = fields.findAccount();
        // The account field's title holds the number pattern, and its type is 10.
        assertEquals("(\\d{3})\\d{3}-\\d{2}-\\d{2}", account.title);
        assertEquals(10, account.type);

        payment.getCatalog().setAccount("9031112233");
        assertEquals("9031112233", payment.getAccountValue());
        // The copy gets its own parameter list, so setting its account leaves the original's value
        // as it was.
        Payment copy = payment.copy();
        copy.getCatalog().setAccount("9030000000");
        assertEquals("the copy has fields of its own", "9031112233", payment.getAccountValue());
        assertNull(fields.findParam("period"));
    }

    @Test
    public void searchFindsProvidersByPartOfTheName() throws Exception {
        ProviderSearch search = new ProviderSearch();
        // An empty callback is set before searching.
        search.setUpdateCallback(new Runnable() {
            public void run() {
            }
        });
        Vector found = new Vector();
        // The same vector is passed to each search and holds the result after the call.
        search.search("лайн", found);
        assertEquals(1, found.size());
        assertEquals("Билайн", ((Provider) found.elementAt(0)).name);
        // A longer query that matches the same provider leaves one entry, not two.
        search.search("илайн", found);
        assertEquals("a refined query lists each provider once", 1, found.size());
        search.search("ла", found);
        assertEquals("fewer than three letters find nothing", 0, found.size());
    }

    @Test
    public void aWordTypedFastInTheSearchFieldListsWhatItFinds() throws Exception {
        // Form2 must be initialised with the emulator's display before a form can be shown.
        Form2.init(Emulator.start());
        Form2 form = new Form2(45, "Поиск провайдера");
        TextField2 field = new TextField2();
        field.setSource(ItemRepository.createBackend());
        form.append(field);
        Form2.show(form);
        Emulator.paint();
        // Each key cycles through letters when pressed again; 8, 9 and 10 presses of '4', '5' and
        // '6' produce "ИНТ".
        char[] keys = {'4', '5', '6'};
        int[] presses = {8, 9, 10};
        for (int key = 0; key < keys.length; key++) {
            for (int i = 0; i < presses[key]; i++) Emulator.press(keys[key]);
        }
        assertEquals("ИНТ", field.getText());
        // The pause and the settle give the field's source time to answer before the item it added
        // is read.
        Thread.sleep(1500);
        Emulator.settle();
        assertEquals("Интернет", form.getItem(1).getText());
    }
}
