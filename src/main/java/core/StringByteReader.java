package core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Reader;

import lcdui.QiwiMidlet;

public final class StringByteReader extends Reader
{
    private String s;
    private int next;

    /**
     * The whole buffer is decoded at once, so the reader only ever serves chars of that one
     * string.
     */
    public StringByteReader(byte[] buffer) {
        this.s = decode(buffer, 0, buffer.length);
        this.next = 0;
    }
    public final int read() {
        if (next == s.length())
          return -1;
        char[] buf = this.s.toCharArray();
        char ch = buf[next];
        this.next++;
        return ch;        
    }
    /**
     * Returns -1 once every char has been served, otherwise up to len chars starting at next.
     */
    public final int read(char[] cbuf, int off, int len) throws IOException
    {
       if (next == s.length())
         return -1;

       int chunkLen = Math.min(len, s.length() - next);
       s.getChars(next, next + chunkLen, cbuf, off);

       next += chunkLen;

       return chunkLen;
    }

    public final void close() throws IOException
    {
       s = null;
    }

    /**
     * Decodes given byte buffer into Java string.
     * <p/>
     * Trailing zero bytes are dropped. Decoding is performed by prefixing
     * the data with a two-byte length and reading it back with
     * <code>DataInputStream.readUTF()</code>. If that fails, the bytes are
     * decoded with the platform default charset instead.
     *
     * @param buf input source UTF8 buffer holding multibyte characters
     * @param off start offset of input data
     * @param len number of bytes to decode
     * @return decoded string or <b>null</b> if <code>buf</code> is too small
     */
    public static String decode(byte[] buf, int off, int len) {
      if (buf.length < off + len) {
        return null;
      }
      // Trailing zero bytes are trimmed first, so they neither count in the length prefix nor
      // appear in the text.
      for ( ; len > 0 && buf[off + len -1] == 0; len--);
  
      String result = null;
      try {
        // readUTF expects a two-byte length before the data; for example, 5 bytes become 00 05
        // followed by those 5 bytes.
        if (len > 0xFFFF) {
          return new String(buf, off, len, "UTF-8");
        }
        byte[] enhanced = new byte[len + 2];
        writeLengthPrefix(enhanced, 0, len, true);
        System.arraycopy(buf, off, enhanced, 2, len);
        ByteArrayInputStream bais = new ByteArrayInputStream(enhanced);
        DataInputStream dis = new DataInputStream(bais);
        result = dis.readUTF();
      } catch (Exception e) {
        // readUTF throws on bytes that are not valid modified UTF-8; the same trimmed range is
        // then decoded with the default charset.
        QiwiMidlet.logger.log(">>>byteArrayToString" + e.toString());
        return new String(buf, off, len);
      }
      return result;
    }

    /**
     * With msbLast true the high byte is written first, the order readUTF reads; for example, 300
     * becomes 0x01 0x2C.
     */
    private static void writeLengthPrefix(byte[] buf, int off, int v, boolean msbLast)
    {
      if (msbLast) {
        buf[off] = (byte)((v >> 8) & 0xFF);
        buf[off+1] = (byte) (v & 0xFF);
      } else {
        buf[off] = (byte)(v & 0xFF);
        buf[off+1] = (byte)((v >> 8) & 0xFF);
      }
    }
}
