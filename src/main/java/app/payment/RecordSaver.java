/*
 * Writes a Storable into MIDP record stores and reads it back. run deletes each store whose name
 * starts with the storable's store name, opens a fresh one, and writes a two-byte header record
 * followed by records of length-prefixed entries, moving on to numbered stores when the store is
 * full. load walks the same stores, skips any with a bad header, rebuilds entries through
 * createEntry and putEntry, and reports errors through onLoaded. Static helpers let a loading
 * screen follow restores and their progress.
 */
package app.payment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import ui.LoadingScreen;

public final class RecordSaver implements Task {
    private Storable storable;
    /**
     * Second byte of each header record; load rejects a store whose header carries a different
     * value.
     */
    public byte formatVersion;
    /**
     * 0 while loading and 1 while saving; selects the status text.
     */
    private int state;
    private static LoadingScreen uiListener;
    /**
     * Added by ProviderList.loadFromResource to its provider and field counts to size the progress
     * bar.
     */
    public static int baseCount;

    public RecordSaver(Storable component) {
        this.formatVersion = (byte) 0;
        this.storable = component;
    }

    /**
     * Used by registerSaver; with no storable, calling startSave or load on it would throw
     * NullPointerException.
     */
    private RecordSaver() {
        this.formatVersion = (byte) 0;
    }

    public static void setListener(LoadingScreen val) {
        uiListener = val;
    }

    public final String getStatusText() {
        switch (state) {
            case (byte) 0:
                return "Пожалуйста, подождите";
            case (byte) 1:
                return "Сохранение настроек";
            default:
                return null;
        }
    }

    public final void onFinished() {
    }

    /**
     * Runs the save on the caller's thread; the lock keeps two saves by the same saver from
     * overlapping.
     */
    public final synchronized void startSave() {
        state = 1;
        run();
    }

    /**
     * Returns null, not an empty vector, when nothing matches. The prefix match also catches
     * numbered overflow stores such as name2.
     */
    private static synchronized Vector listStoresWithPrefix(String prefix) {
        String names[];
        if ((names = RecordStore.listRecordStores()) == null) {
            return null;
        }
        Vector result = new Vector(names.length);
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith(prefix)) {
                result.addElement(names[i]);
            }
        }
        if (result.size() == 0) {
            return null;
        }
        return result;
    }

    /**
     * If the store cannot be opened, nothing is written and onLoaded is not called.
     */
    private synchronized void run() {
        Vector found;
        // Old data, overflow stores included, is deleted first because a save rewrites everything
        // instead of updating records.
        if ((found = listStoresWithPrefix(storable.getStoreName())) != null) {
            Enumeration it = found.elements();
            while (it.hasMoreElements()) {
                deleteStore((String) it.nextElement());
            }
        }
        Enumeration entries = storable.enumerateEntries();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storable.getStoreName(), true);
        } catch (RecordStoreException e) {
            closeStore(store);
            return;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // Record 1 is the header that load checks.
            writeHeader(store);
            int counter = -1;
            // true right after a batch of 20 entries has been written as one record
            boolean flushed = false;
            // counter starts at -1, so the first 20 entries (counter 0 to 19) fill one buffer; at
            // 20 the buffer is written as a record without taking an entry and counter restarts at
            // 0, so each later record holds 19 entries. Example: 45 entries give records of 20, 19
            // and 6.
            while (true) {
                if (!entries.hasMoreElements()) {
                    break;
                }
                int i = counter + 1;
                counter = i;
                if (i == 20) {
                    counter = 0;
                    writeRecord(store, bos);
                    bos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(bos);
                    flushed = true;
                } else {
                    writeEntry((StreamSerializable) entries.nextElement(), dos);
                    flushed = false;
                }
            }
            // Writes the last partial buffer unless the final step was a flush; with no entries at
            // all an empty record is written.
            if (!flushed) {
                writeRecord(store, bos);
            }
        } catch (Exception e3) {
            // a failed save is still reported as finished below
        } finally {
            try {
                bos.close();
                dos.close();
            } catch (IOException e5) {
            }
            closeStore(store);
        }
        storable.onLoaded((byte) 1, false);
    }

    /**
     * The entry is serialised into its own buffer first so its byte length can go before it;
     * readEntry uses that length to take exactly one entry's bytes.
     */
    private static void writeEntry(StreamSerializable entry, DataOutputStream dos) throws IOException {
        ByteArrayOutputStream entryBytes = new ByteArrayOutputStream();
        entry.writeTo(new DataOutputStream(entryBytes));
        dos.writeInt(entryBytes.size());
        dos.write(entryBytes.toByteArray());
    }

    /**
     * Adds the buffer as one record. On RecordStoreFullException it opens the next numbered store
     * (name2, name3, and so on), gives it a header if new, and retries there; once the suffix
     * passes 10 the loop stops without adding the record. Each call starts again from the main
     * store.
     */
    private void writeRecord(RecordStore store, ByteArrayOutputStream bos) throws RecordStoreException {
        byte[] data = bos.toByteArray();
        boolean retry = true;
        int i = 1;
        RecordStore target = store;
        try {
            while (retry) {
                try {
                    target.addRecord(data, 0, data.length);
                    retry = false;
                } catch (RecordStoreFullException e) {
                    // continue in a numbered overflow store
                    if (target != store) {
                        closeStore(target);
                    }
                    target = null;
                    i++;
                    target = RecordStore.openRecordStore(new StringBuffer().append(storable.getStoreName()).append(i).toString(), true);
                    // A store already used by an earlier record in this save has records, so it is
                    // not given a second header.
                    if (target.getNumRecords() == 0) {
                        target.addRecord(new byte[]{(byte) -63, (byte) this.formatVersion}, 0, 2);
                    }
                    retry = true;
                }
                if (i > 10) {
                    break;
                }
            }
        } finally {
            // Only overflow stores are closed here; the main store is closed by run.
            if (target != store) {
                closeStore(target);
            }
        }
    }

    private void writeHeader(RecordStore store) throws IOException, RecordStoreException {
        store.addRecord(new byte[]{(byte) -63, (byte) this.formatVersion}, 0, 2);
    }

    /**
     * Reads every store matching the prefix in listing order. A store with a bad header is skipped
     * and flagged as an error, and each record is read as a sequence of length-prefixed entries.
     * Once any store exists, onLoaded(0, errors) is called from the finally block, even after an
     * exception.
     */
    private synchronized void load() {
        Vector found;
        if ((found = listStoresWithPrefix(storable.getStoreName())) == null) {
            return;
        }
        RecordStore store = null;
        RecordEnumeration records = null;
        boolean errors = false;
        // Kept so the finally block can close every store that was opened.
        RecordStore[] stores = new RecordStore[found.size()];
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        try {
            for (int i = 0; i < stores.length; i++) {
                store = RecordStore.openRecordStore((String) found.elementAt(i), false);
                stores[i] = store;
                if (!isValidHeader(store)) {
                    errors = true;
                } else {
                    records = store.enumerateRecords(null, null, false);
                    while (records.hasNextElement()) {
                        bis = new ByteArrayInputStream(records.nextRecord());
                        dis = new DataInputStream(bis);
                        int entryCount = 0;
                        // Stops at the end of the record or at the first entry that fails; at most
                        // 61 entries are taken from one record.
                        while (readEntry(dis)) {
                            int entryCount2 = entryCount + 1;
                            entryCount = entryCount2;
                            if (entryCount2 > 60) {
                                break;
                            }
                        }
                        IoUtil.close(bis);
                        IoUtil.close(dis);
                    }
                    records.destroy();
                    records = null;
                }
            }
        } catch (Throwable e) {
            errors = true;
        } finally {
            if (records != null) {
                records.destroy();
            }
            IoUtil.close(bis);
            IoUtil.close(dis);
            closeStores(stores);
            storable.onLoaded((byte) 0, errors);
        }
    }

    /**
     * End of stream while reading the length means the record has no more entries. The body is
     * read in full first, so a failing readFrom returns false without misaligning the stream,
     * while a truncated body throws out to load, which flags an error.
     */
    private boolean readEntry(DataInputStream dis) throws IOException {
        int size;
        try {
            size = dis.readInt();
        } catch (EOFException e) {
            return false;
        }
        byte[] data = new byte[size];
        dis.readFully(data, 0, size);
        boolean ret = true;
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        try {
            StreamSerializable entry = storable.createEntry();
            entry.readFrom(new DataInputStream(bis));
            storable.putEntry(entry);
        } catch (Exception e2) {
            ret = false;
        } finally {
            IoUtil.close(bis);
        }
        return ret;
    }

    /**
     * Record 1 must hold the fixed marker byte followed by formatVersion; a missing or too short
     * record counts as invalid.
     */
    private boolean isValidHeader(RecordStore store) {
        try {
            byte[] data = store.getRecord(1);
            if (data[0] == (byte) -63 && data[1] == this.formatVersion) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * A missing store is ignored. Any other RecordStoreException, such as the store still being
     * open, is handled by opening it once, closing it fully and deleting again; a second failure
     * is ignored.
     */
    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e2) {
            try {
                RecordStore store = RecordStore.openRecordStore(name, false);
                closeStore(store);
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException e3) {
            }
        }
    }

    // closes until the store reports it is no longer open
    private static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }
        boolean done = false;
        int tries = 0;
        // MIDP counts opens, so each close undoes one; the exception from closing a store that is
        // no longer open ends the loop, and 50 calls is the upper bound.
        while (!done && tries < 50) {
            try {
                store.closeRecordStore();
                tries++;
            } catch (RecordStoreException e) {
                done = true;
            }
        }
    }

    private static void closeStores(RecordStore[] stores) {
        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                closeStore(stores[i]);
            }
        }
    }

    /**
     * Deletes every record store that RecordStore lists, whatever its name.
     */
    public static void deleteAllStores() {
        String names[];
        if ((names = RecordStore.listRecordStores()) == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            deleteStore(names[i]);
        }
    }

    /**
     * Hands the loading screen a saver with no storable; its state is 0, so getStatusText gives
     * the wait text.
     */
    public static void registerSaver() {
        RecordSaver saver = new RecordSaver();
        if (uiListener != null) {
            uiListener.startLoading(saver);
        }
    }

    /**
     * Loads the component through its own saver in state 0, then advances the shared progress by
     * counter.
     */
    public static void restore(Storable component, int counter) {
        RecordSaver saver = component.getSaver();
        saver.state = 0;
        saver.load();
        if (uiListener != null) {
            uiListener.advanceProgress(counter);
        }
    }

    public static void notifyDone() {
        if (uiListener != null) {
            uiListener.stopLoading();
        }
    }
}
