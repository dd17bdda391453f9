package app.util;

import java.io.IOException;
import java.io.InputStream;

/** An input stream that counts the bytes read and skipped, so a reader can skip to an offset. */
public final class PositionInputStream extends InputStream {

    private final InputStream in;
    private int position;

    public PositionInputStream(InputStream in) {
        this.in = in;
    }

    /** The number of bytes read or skipped so far. */
    public int getPosition() {
        return position;
    }

    public int read() throws IOException {
        int b = in.read();
        if (b != -1) {
            position++;
        }
        return b;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = in.read(buffer, offset, length);
        if (n > 0) {
            position += n;
        }
        return n;
    }

    public long skip(long n) throws IOException {
        long skipped = in.skip(n);
        position += (int) skipped;
        return skipped;
    }

    public void close() throws IOException {
        in.close();
    }
}
