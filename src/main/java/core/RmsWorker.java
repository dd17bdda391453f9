package core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import lcdui.QiwiMidlet;

/**
 * This object is just wrapper around RecordStore.
 * It provide save and load of storable objects from
 * record stores. It work in separate thread to
 * prevent GUI locks.
 */
public final class RmsWorker extends Thread {

    /**
     * Object whose records are loaded or saved.
     */
    private Section storable;

    /**
     * Name of storable object we want to load or save.
     */
    private String storeName;

    /**
     * Operating mode: 0 - load, 1 - save.
     */
    private int mode;

    /**
     * RecordStore object for current operation.
     */
    private RecordStore store;

    /**
     * Suffix counter for additional storage files.
     */
    private int fileIndex = 0;

    /**
     * Indicates if the worker is running now.
     */
    boolean running = true;

    /**
     * Entry method for our thread operation
     */
    public synchronized final void run() {
        // synchronize with others to get object's lock
        while (running) {
            // wait for notify() from other thread
            try {
                // wait() releases this object's monitor, which lets the synchronized save() and
                // load() run, set mode, storable and storeName, and call notify(). The fields are
                // read only after the monitor is taken back.
                while (running && storable == null) {
                    wait();
                }
            } catch (InterruptedException ie) {
            }
            // if still not done - proceed to next step
            if (running && storable != null) {
                // load or save operation
                if (mode == 0) {
                    // Mode 0 loads and 1 saves; any other value goes straight back to waiting
                    // without doing anything.
                    loadRecords();
                } else if (mode == 1) {
                    saveRecords();
                }
            }
            // The request is done: a save() or load() waiting for it may hand in the next one.
            storable = null;
            notifyAll();
        }
    }

    /**
     * Switch running flag and use notify as a signal
     * that it can stop and exit if it was waiting.
     */
    public final void shutdown() {
        synchronized (this) {
            running = false;
            notify();
        }
    }

    /**
     * Do save of storable objects.
     * @param   storable   storable object to save.
     */
    public synchronized final void save(Section storable) {
        // All request fields are set while holding the monitor, so the worker sees a complete
        // request once it wakes. While the worker runs, a new call waits until it has done the
        // request before it.
        while (this.storable != null && isAlive()) {
            try {
                wait();
            } catch (InterruptedException ie) {
            }
        }
        this.mode = 1;
        this.storable = storable;
        this.storeName = storable.getSectionName();
        QiwiMidlet.logger.debug("Save method start. Storable is "+ storeName);
        notify();
    }

    /**
     * Load from storage files collection by given name.
     * @param   storable   storable object name to load from files.
     */
    public synchronized final void load(Section storable) {
        while (this.storable != null && isAlive()) {
            try {
                wait();
            } catch (InterruptedException ie) {
            }
        }
        this.mode = 0;
        this.storable = storable;
        this.storeName = storable.getSectionName();
        notify();
    }

    /**
     * This method get records from files by storable's name.
     * When records obtained at all files - it will
     * start calling to methods of objects that need to be able
     * to set their properties & values from input stream.
     */
    private synchronized void loadRecords() {
        // Holds one entry per matching store from the counting pass. Every entry is closed again
        // before the data pass opens the stores anew.
        RecordStore[] rset = null;

        QiwiMidlet.logger.begin("RMS","Load method start [" + storeName + "]");
        RecordEnumeration re = null;
        // search for stored files with truncated storable name
        QiwiMidlet.logger.begin("RMS", "Search truncated storable object in files");
        // MIDP returns null, not an empty array, when this suite owns no record stores.
        String[] sl = RecordStore.listRecordStores();
        if (sl == null) {
            QiwiMidlet.logger.log(1, "No any files found", null);
            return;
        }
        Vector files = new Vector(sl.length);
        QiwiMidlet.logger.info("RMS","Overall " + sl.length + " files found");
        // get all necessary records
        for (int i = 0; i < sl.length; i++) {
            // The prefix match picks up the base store and the overflow stores that saveRecords
            // creates, e.g. "abc", "abc0" and "abc01". Any other store whose name starts with
            // storeName is read as well.
            if (sl[i].startsWith(storeName)) {
                files.addElement(sl[i]);
            }
        }
        if (files.size() == 0) {
            QiwiMidlet.logger.log(1, "storage file not fond", null);
            return;
        }
        QiwiMidlet.logger.log(0, "Found " + files.size()
                + " files to read from", null);
        QiwiMidlet.logger.begin("RMS", "Calculate records count in storage files");
        int recordsCount = 0;
        int tmpCount = 0;
        // The first pass only counts records, so populate() can create one object per record
        // before any data is read. Example: 40 records in "abc" plus 12 in "abc0" gives 52
        // objects.
        rset = new RecordStore[files.size()];
        try {
            for (int i = 0; i < files.size(); i++) {
                QiwiMidlet.logger.begin("RMS", "Open [" + (String) files.elementAt(i) + "] file");
                rset[i] = openStoreForRead((String) files.elementAt(i));
                QiwiMidlet.logger.end();
                tmpCount = rset[i].getNumRecords();
                recordsCount += tmpCount;
                closeStore(rset[i]);
                QiwiMidlet.logger.info("RMS", "Found " + tmpCount +
                        " records in [" + files.elementAt(i) + "]");
            }
        } catch (RecordStoreException rse) {
            // A failure while counting ends the load before populate() is called, and finish() is
            // not called either.
            QiwiMidlet.logger.log(3, "XXX", rse);
            closeStores(rset);
            return;
        } catch (Throwable th) {
            QiwiMidlet.logger.log(3, "YYY", th);
            closeStores(rset);
            return;
        }
        // log how many records are available
        QiwiMidlet.logger.log(0, "Found " + recordsCount + " records overall", null);
        // create objects as much as we have to load
        this.storable.populate(recordsCount);
        // enumerate objects to load their values
        Enumeration elements =
                         this.storable.enumerate();
        QiwiMidlet.logger.begin("RMS", "getting recordEnumeration");
        re = null;
        QiwiMidlet.logger.begin("RMS", "Read every storage file");
        for (int i = 0; i < files.size(); i++) {
            QiwiMidlet.logger.begin("RMS", "Read from [" + (String) files.elementAt(i) + "] storage");
            try {
                // Each store is reopened for the data pass; the previous one is closed first.
                // this.store keeps the last one opened, which is closed after the loop.
                closeStore(this.store);
                this.store = openStoreForRead((String) files.elementAt(i));
            } catch (RecordStoreException rse) {
                QiwiMidlet.logger.log(2, "load fail", rse);
                return;
            }
            try {
                // traverse through records and create specific
                // object & set all its values with data from stream.
                QiwiMidlet.logger.begin("RMS", "Traverse records & convert each to object");
                try {
                    QiwiMidlet.logger.begin("RMS", "enum RS");
                    // No filter and no comparator are given, so every record in the store is
                    // visited.
                    re = store.enumerateRecords(null, null, true);
                    QiwiMidlet.logger.end();
                } catch (Exception e) {
                    QiwiMidlet.logger.log(2,e);
                }
                // Each record fills the next object from storable.enumerate(). Records and objects
                // are paired purely by position across all files.
                while (re != null && re.hasNextElement()) {
                    int recordID = re.nextRecordId();
                    byte[] tmpData = store.getRecord(recordID);
                    ByteArrayInputStream bais =
                            new ByteArrayInputStream(tmpData);
                    DataInputStream dis = new DataInputStream(bais);
                    // fill next object with InputStream's help
                    Persistable obj =
                            (Persistable)elements.nextElement();
                    // read() must consume fields in exactly the order write() produced them,
                    // because the stream holds no field names.
                    obj.read(dis);
                    bais.close();
                    dis.close();
                }
                QiwiMidlet.logger.end();

            } catch (ArrayIndexOutOfBoundsException e) {
                QiwiMidlet.logger.log(3, e);
            } catch (IOException ioe) {
                QiwiMidlet.logger.log(3, ioe);
            } catch (RecordStoreException rse) {
                QiwiMidlet.logger.log(3, rse);
            } finally {
                // destroy() releases the enumeration's resources whether or not reading finished.
                if (re != null) {
                    re.destroy();
                    re = null;
                }
            }
            QiwiMidlet.logger.end();
        }
        // well done
        QiwiMidlet.logger.end();
        // close all rsets
        closeStores(rset);
        // Closes the store opened in the last iteration of the data pass.
        closeStore(this.store);
        // Reached only after every file was processed; the early returns above skip finish().
        this.storable.finish();
    }

    /**
     * Writes every object of storable as one record. Whenever the current store is full, writing
     * continues in a new store named storeName plus a suffix.
     */
    private synchronized void saveRecords() {
        fileIndex = 0;
        try {
            QiwiMidlet.logger.begin("RMS", "Prepare RS to save");
            // openStore deletes any existing store of that name first, so a save replaces earlier
            // content instead of appending to it.
            this.store = openStore(storeName);
        } catch (RecordStoreException e) {
            QiwiMidlet.logger.log(3,e);
            return;
        }
        if (this.store == null) {
            return;
        }
        // get all objects to save
        Enumeration saveObjects = this.storable.enumerate();
        int savedCount = 0;
        try {
            // save operation
            QiwiMidlet.logger.begin("RMS","Save method: Begin enumerate storage files");
            while (saveObjects.hasMoreElements()) {
                ByteArrayOutputStream baos =
                        new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                Persistable obj =
                        (Persistable)saveObjects.nextElement();
                obj.write(dos);
                dos.flush();
                byte[] tmpData = baos.toByteArray();
                try {
                    // Each object becomes exactly one record, holding only the bytes its write()
                    // produced.
                    this.store.addRecord(tmpData, 0, tmpData.length);
                } catch(RecordStoreFullException rse) {
                    QiwiMidlet.logger.log(1, "no more room in record store (file) to add new record", rse);
                    // close current store
                    closeStore(store);
                    // storeName grows with each overflow: "abc" becomes "abc0", then "abc01".
                    // fileIndex starts at 0 for every save, so a later save reuses the same
                    // names. Every name still begins with the section name, which is what
                    // loadRecords matches on.
                    storeName = storeName + (fileIndex++);
                    // open new store to save all remaining records
                    QiwiMidlet.logger.begin("RMS", "Creating new storage-file");
                    store = openStore(storeName);
                    QiwiMidlet.logger.end();
                    // store the record that did not fit
                    if (store == null) {
                        return;
                    }
                    store.addRecord(tmpData, 0, tmpData.length);
                }
                dos.close();
                baos.close();
                savedCount++;
            }
            deleteOverflowStores();
            QiwiMidlet.logger.log(0, "Stored " + savedCount + "records", null);
        } catch (RecordStoreException rse) {
            QiwiMidlet.logger.log(3, "No room to create new file", rse);
            return;
        } catch (IOException ioe) {
            QiwiMidlet.logger.log(3, "Unable to convert object to stream.", ioe);
            return;
        } finally {
            // Closes whichever store is current, including an overflow store opened above.
            closeStore(store);
        }
    }

    /**
     * Delete the record store with the given name and
     * open it again empty for current object to be stored.
     * @return   RecordStore instance that opened, or null
     *           if the old store could not be deleted.
     */
    private RecordStore openStore(String name) throws RecordStoreException {
        QiwiMidlet.logger.begin("RMS", "delete [" + name +"]");
        try {
            // A missing store is not an error here: RecordStoreNotFoundException is ignored and
            // the store is then created.
            RecordStore.deleteRecordStore(name);
            QiwiMidlet.logger.end();
        } catch(RecordStoreNotFoundException e) {

        } catch (RecordStoreException rse) {
            // MIDP refuses to delete a store that is still open. Closing the store held by this
            // worker and retrying covers the case where it is that store.
            QiwiMidlet.logger.log(2, rse);
            closeStore(this.store);
            try {
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException rs2) {
                QiwiMidlet.logger.log(2, rse);
                return null;
            }
        }
        // true creates the store; after the delete above it is always empty.
        return RecordStore.openRecordStore(name, true);
    }

    /**
     * Delete overflow stores left by an earlier save that used more
     * stores than the current one.
     */
    private void deleteOverflowStores() {
        String name = storeName;
        try {
            while (true) {
                name = name + (fileIndex++);
                RecordStore.deleteRecordStore(name);
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Open storage file for read operation.
     */
    private static RecordStore openStoreForRead(String name)
            throws RecordStoreException {
        // false makes a missing store raise RecordStoreNotFoundException instead of creating it.
        return RecordStore.openRecordStore(name, false);
    }


    /**
     * Close the given record store, repeating the close
     * until the store reports an error.
     *
     * @param rs rms-store
     */
    private static void closeStore(RecordStore rs) {
        // if null - return immideately
        if (rs == null) {
            return;
        }
        boolean pause = false;
        int maxTries = 15;
        int tryCount = 0;
        QiwiMidlet.logger.begin("RMS", "Closing RecordStore");
        // MIDP keeps a store open until closeRecordStore has been called once per openRecordStore.
        // Closing therefore repeats until the store throws because it is no longer open.
        while (!pause || (tryCount == maxTries)) {
            try {
                rs.closeRecordStore();
                tryCount++;
            } catch (RecordStoreException rse) {
                // Ends the log block begun above; the exception is the normal way out of the loop.
                QiwiMidlet.logger.end();
                pause = true;
            }
        }
    }

    /**
     * Close all opened record stores to proceed with
     * next action.
     * @param   stores   stores opened during read.
     */
    private void closeStores(RecordStore[] stores) {
        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                closeStore(stores[i]);
            }
        }
    }
}
