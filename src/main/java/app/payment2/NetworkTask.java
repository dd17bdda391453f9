package app.payment2;

import java.io.DataInputStream;
import java.io.InputStream;

import app.util.Encoder;
import java.util.zip.GZIPInputStream;

/**
 * Finds the operator code for a phone number by scanning ranges in a gzipped resource. The result
 * is read through getOperatorCode once the callback has run, and -1 means no range matched.
 */
public final class NetworkTask {
    private String phone;

    private Runnable callback;

    private boolean running = false;

    private int operatorCode = -1;

    /**
     * Initialize search task with callback provided
     */
    public NetworkTask(Runnable callback) {
        this.callback = callback;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    public void setNumber(String phone) {
        this.phone = phone;
    }

    public int getOperatorCode() {
        return operatorCode;
    }

    public void cancel() {
        running = false;
    }

    /**
     * Resets the result and runs the lookup on a new thread. cancel() clears running, so the loop
     * ends before the next record.
     */
    public void start() {
        running = true;
        operatorCode = -1;
        new Thread(new RefreshTask(this)).start();
    }

    /** Resets the result for the number, for a lookup that execute() then runs on this thread. */
    public void start(String phone) {
        this.phone = phone;
        running = true;
        operatorCode = -1;
    }

    public void execute() {
        if (phone != null && phone.length() != 0) {
            // This parse happens outside the try, so a non-numeric phone throws to the caller and
            // the callback is not run.
            long phoneNumber = Long.parseLong(phone);

            InputStream in = null;
            try {
                in = getClass().getResourceAsStream("/phones.txt.gz");
                GZIPInputStream gis = new GZIPInputStream(in);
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
                Encoder.close(in);
            }
        }

        // Also runs when the phone is empty or reading failed. When execute is called without
        // start, running must already be true or no record is read.
        if (callback != null) {
            callback.run();
        }
    }
}
