package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Vector;

import javax.microedition.io.Connection;

/**
 * Text, byte and stream helpers shared by the requests, the stores and the screens: XML escaping,
 * the character encodings, sorting, the stored-secret scrambling and the password strength.
 */
public final class Encoder {

    /** Month names, January first. */
    public static final String[] KEYS = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
            "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};

    private static final String ALTERNATE_ENCODING = "windows-1251";

    private Encoder() {
    }

    /** The text with the XML special characters escaped; null gives an empty text. */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    /** The text in lower case, for comparisons that ignore case; null gives an empty text. */
    public static String normalize(String text) {
        return text == null ? "" : text.toLowerCase();
    }

    /** Closes a stream or a connection, ignoring null and any error. */
    public static void close(Object closeable) {
        try {
            if (closeable instanceof InputStream) {
                ((InputStream) closeable).close();
            } else if (closeable instanceof OutputStream) {
                ((OutputStream) closeable).close();
            } else if (closeable instanceof Connection) {
                ((Connection) closeable).close();
            }
        } catch (IOException e) {
            // ignored
        }
    }

    /** Sorts the vector in place by the elements' own order. */
    public static void sort(Vector vector) {
        sort(vector, null);
    }

    /** Sorts the vector in place with the comparer, or by the elements' own order when it is null. */
    public static void sort(Vector vector, Comparer comparer) {
        for (int i = 1; i < vector.size(); i++) {
            Object item = vector.elementAt(i);
            int j = i - 1;
            while (j >= 0 && (comparer == null ? ((Sortable) vector.elementAt(j)).compareTo(item)
                    : comparer.compare(vector.elementAt(j), item)) > 0) {
                vector.setElementAt(vector.elementAt(j), j + 1);
                j--;
            }
            vector.setElementAt(item, j + 1);
        }
    }

    /** base to the power of exponent. */
    public static long power(int base, int exponent) {
        long result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }

    /** The encoding of the requests and answers. */
    public static String getEncoding() {
        return "UTF-8";
    }

    /** Whether the device has the Cyrillic single-byte encoding, in which passwords are keyed. */
    public static boolean hasAlternateEncoding() {
        try {
            "".getBytes(ALTERNATE_ENCODING);
            return true;
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    public static String getAlternateEncoding() {
        return ALTERNATE_ENCODING;
    }

    /** The MD5 digest of the bytes. */
    public static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** The bytes as lower-case hexadecimal digits. */
    public static String encodeBytes(byte[] data) {
        StringBuffer out = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            out.append(Character.forDigit((data[i] >> 4) & 15, 16)).append(Character.forDigit(data[i] & 15, 16));
        }
        return out.toString();
    }

    /** The key that scrambles a stored secret of the given phone number. */
    public static String keyFor(String phone) {
        return new StringBuffer(phone == null ? "" : phone).reverse().toString();
    }

    /**
     * Scrambles a stored secret with the key, char by char; scrambling the result with the same key
     * gives the secret back.
     */
    public static String crypt(String text, String key) {
        if (text == null || key == null || key.length() == 0) {
            return text;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= key.charAt(i % key.length());
        }
        return new String(chars);
    }

    /**
     * The strength of a password from 0 to 100: 4 points a character up to 40, and 15 for each kind
     * of character it has (lower case, upper case, digits, others). 70 and more is strong.
     */
    public static int strength(String password) {
        boolean lower = false, upper = false, digit = false, other = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isDigit(c)) {
                digit = true;
            } else if (Character.isLowerCase(c)) {
                lower = true;
            } else if (Character.isUpperCase(c)) {
                upper = true;
            } else {
                other = true;
            }
        }
        return Math.min(password.length() * 4, 40) + ((lower ? 15 : 0) + (upper ? 15 : 0) + (digit ? 15 : 0)
                + (other ? 15 : 0));
    }

    /** The id of the current cell where the device tells it, else null. */
    public static String getCellId() {
        return System.getProperty("Cell-ID");
    }
}
