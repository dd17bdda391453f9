/*
 * Stand-in for the gzip library the program was built with, which no registry serves: a stream
 * that inflates a gzip resource. It hands the work on to java.util.zip of the Java platform that
 * runs MicroEmulator.
 */
package compress.gzip.inflate;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class InflaterStream extends GZIPInputStream {

    public InflaterStream(InputStream in) throws IOException {
        super(in);
    }
}
