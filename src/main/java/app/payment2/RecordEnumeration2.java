/*
 * Walks ProviderList in order and yields a name per entry: a Provider gives its name field, while
 * an IndexEntry has its name read as a UTF string at its offset in the /prv.dat resource. The
 * constructor opens that stream once and it is only read forward, so IndexEntry offsets must rise
 * along the list, and close should be called after iterating.
 */
package app.payment2;

import app.util.Encoder;
import app.util.PositionInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * Enumerates the names of the ProviderList entries. Opens /prv.dat at
 * construction; provider names come from the entry itself, index entries'
 * names are read out of the input stream on nextElement().
 */
final class RecordEnumeration2 implements Enumeration {

    private PositionInputStream input = null;
    private DataInputStream data = null;
    private int index = 0;

    public RecordEnumeration2() {
        InputStream s = getClass().getResourceAsStream("/prv.dat");
        input = new PositionInputStream(s);
        data = new DataInputStream(input);
    }

    public final void close() {
        Encoder.close(input);
        Runtime.getRuntime().gc();
    }

    public final boolean hasMoreElements() {
        return ProviderList.getInstance().size() > index;
    }

    /**
     * Index of the entry returned by the latest nextElement, since index is advanced right after
     * the lookup; it is -1 before the first call.
     */
    public final int getLastIndex() { return index - 1; }

    public final Object nextElement() {
        Runtime.getRuntime().gc();
        Object o = ProviderList.getInstance().elementAt(index);
        index++;
        if (o instanceof Provider) return ((Provider) o).name;
        if (o instanceof IndexEntry) {
            try {
                data.readInt();
                IndexEntry e = (IndexEntry) o;
                // The skip is computed after readInt, so getPosition already counts those four
                // bytes; from position 0 with offset 40, readInt moves to 4, 36 bytes are skipped
                // and the UTF read starts at byte 40.
                data.skipBytes(e.offset - input.getPosition());
                return data.readUTF();
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
