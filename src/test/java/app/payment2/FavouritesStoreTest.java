/*
 * Builds a favourites batch of two payments: one for provider 1 with a title, an amount and an
 * account, and one with no provider. It saves the batch through the record-store manager and reads
 * it back into a new batch. The test checks each field, and checks that a manager with a different
 * store version reads nothing.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.Emulator;

public class FavouritesStoreTest {

    @Test
    public void favouritesAreStoredInTheRecordStoreAndReadBack() throws Exception {
        Emulator.start();
        // The provider index must be loaded, or findById(1) would have nothing to return here and
        // nothing to restore on load.
        ProviderList.getInstance().onResult(null);
        PaymentBatch favourites = new PaymentBatch((byte) 0);
        Payment mts = new Payment(new ItemRepository().findById(1));
        mts.extra = "Мой МТС";
        mts.paidAmount = "150";
        mts.getCatalog().setAccount("9101234567");
        favourites.addElement(mts);
        // A payment without a provider is stored too, and it comes back with getProvider() still
        // null.
        Payment empty = new Payment(null);
        empty.extra = "Без провайдера";
        favourites.addElement(empty);
        RecordStoreManager store = new RecordStoreManager(favourites);
        // Writer and reader both use version 2, so the saved records are accepted on load.
        store.storeVersion = 2;
        store.save();

        PaymentBatch read = new PaymentBatch((byte) 0);
        RecordStoreManager reader = new RecordStoreManager(read);
        reader.storeVersion = 2;
        reader.load();

        assertEquals(2, read.size());
        Payment first = (Payment) read.elementAt(0);
        assertEquals("Мой МТС", first.extra);
        assertEquals("150", first.paidAmount);
        // Only the provider's type is checked; on load the provider is found again by that id in
        // the index.
        assertEquals(1, first.getProvider().type);
        assertEquals("9101234567", first.getAccountValue());
        assertEquals(null, ((Payment) read.elementAt(1)).getProvider());

        // a store of another version is not read
        PaymentBatch other = new PaymentBatch((byte) 0);
        RecordStoreManager older = new RecordStoreManager(other);
        // The records were saved as version 2, so a reader set to version 1 leaves its batch
        // empty.
        older.storeVersion = 1;
        older.load();
        assertEquals(0, other.size());
    }
}
