package app;

import java.io.DataInputStream;
import java.io.InputStream;

import util.GzipInputStream;
import util.TextEncoder;

/**
 * Finds the operator code for a phone number by scanning ranges in a gzipped resource. The result
 * is read through getOperatorCode once the callback has run, and -1 means no range matched.
 */
public final class OperatorLookup {
    private String phone;

    private Runnable callback;

    private boolean running = false;

    private int operatorCode = -1;

    /**
     * Initialize search task with callback provided
     */
    public OperatorLookup(Runnable callback) {
        this.callback = callback;
    }

    public OperatorLookup() {
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getOperatorCode() {
        return operatorCode;
    }

    public void stop() {
        running = false;
    }

    /**
     * Resets the result and runs the lookup on a new thread. stop() clears running, so the loop
     * ends before the next record.
     */
    public void start2() {
        running = true;
        operatorCode = -1;
        new Thread(new LookupTask(this)).start();
    }

    public void lookup() {
        if (phone != null && phone.length() != 0) {
            // This parse happens outside the try, so a non-numeric phone throws to the caller and
            // the callback is not run.
            long phoneNumber = Long.parseLong(phone);

            InputStream in = null;
            try {
                in = new Object().getClass().getResourceAsStream("/phones.txt.gz");
                GzipInputStream gis = new GzipInputStream(in);
                DataInputStream din = new DataInputStream(gis);

                int count = din.readInt();

                long currentLimit = 0;
                long addDelay = 0;

                boolean found = false;
                // Each record is a phone range (from, to) followed by its operator code
                for (int i = 0; i < count && !found && running; i++) {
                    long from = din.readLong();
                    // Each record is 20 bytes (long, long, int). Every branch must read the whole
                    // record or later records come out misaligned.
                    if (phoneNumber >= from) {
                        long to = din.readLong();
                        if (phoneNumber <= to) {
                            operatorCode = din.readInt();
                            found = true;
                        } else {
                            din.readInt();
                        }
                    } else {
                        din.readLong();
                        din.readInt();
                    }

                }

            } catch (Exception e) {
            } finally {
                TextEncoder.close(in);
            }
        }

        // Also runs when the phone is empty or reading failed. When lookup is called without
        // start2, running must already be true or no record is read.
        if (callback != null) {
            callback.run();
        }
    }
}
