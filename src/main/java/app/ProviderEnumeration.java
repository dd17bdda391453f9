/*
 * Enumerates the names of the shared ProviderList entries in list order, reading names of
 * ProviderRef entries straight from the /prv.dat resource. The stream only moves forward, so refs
 * need offsets that rise with list index. currentIndex gives the list index of the last name
 * returned, and close releases the stream.
 */
package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;

import util.CountingInputStream;
import util.TextEncoder;

final class ProviderEnumeration implements Enumeration {

    private CountingInputStream in = null;

    private DataInputStream din = null;

    private int index = 0;

    public ProviderEnumeration() {
        in = new CountingInputStream(
                this.getClass().getResourceAsStream("/prv.dat"));
        din = new DataInputStream(in);
    }

    public void close() {
        TextEncoder.close(in);
        Runtime.getRuntime().gc();
    }

    public boolean hasMoreElements() {
        if (ProviderList.getInstance().size() > index) {
            return true;
        } else {
            return false;
        }
    }

    public int currentIndex() {
        return index - 1;
    }

    public Object nextElement() {
        Runtime.getRuntime().gc();
        Object obj = ProviderList.getInstance().elementAt(index);
        index++;
        if (obj instanceof Provider) {
            return ((Provider) obj).name;
        } else if (obj instanceof ProviderRef) {
            try {
                din.readInt();
                // Skips until the byte count reaches the entry's offset; when skip makes no
                // progress one byte is read, and end of stream raises EOFException, which yields a
                // null name.
                while (((ProviderRef) obj).dataOffset > in.getPosition()) {
                    if (din.skip(((ProviderRef) obj).dataOffset - in.getPosition()) <= 0
                            && din.read() < 0) {
                        throw new EOFException();
                    }
                }
                String name = din.readUTF();
                return name;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }

}
