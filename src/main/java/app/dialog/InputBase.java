package app.dialog;

/**
 * Fixed-capacity char buffer with a cursor; only the first length chars are content, and the
 * cursor may sit at length to append.
 */
public class InputBase implements Editable {

    protected int cursor = 0;
    protected char[] buffer;
    protected int length = 0;

    public InputBase(final int capacity) {
        // A negative capacity leaves buffer null so a subclass can supply its own array.
        if (capacity >= 0) {
            buffer = new char[capacity];
        }
    }

    public final int getCapacity() {
        return buffer.length;
    }

    public boolean moveLeft() {
        if (cursor > 0) {
            cursor--;
            return true;
        }
        return false;
    }

    public boolean moveRight() {
        if (cursor < length) {
            if (cursor < buffer.length) {
                cursor++;
                return true;
            }
        }
        return false;
    }

    public boolean deleteChar() {
        if (moveLeft() && deleteChar2()) {
            return true;
        }
        return false;
    }

    public boolean deleteChar2() {
        if (cursor < 0) {
            return false;
        }
        if (cursor >= length) {
            return false;
        }
        length--;
        if (cursor != length) {
            // Shifts the tail left over the deleted char; the freed last slot is then set to 0.
            System.arraycopy(buffer, cursor + 1, buffer, cursor, length - cursor);
        }
        buffer[length] = 0;
        return true;
    }

    public boolean insertChar(char ch, boolean onemode) {
        if (onemode) {
            // Insert mode on a full buffer falls back to overwrite, so nothing is pushed past
            // capacity.
            if (length >= buffer.length) {
                onemode = false;
            }
        }

        if (cursor >= length) {
            cursor = length;
        }
        // Clamps the cursor into the array; on a full buffer the last character gets overwritten.
        while (cursor >= buffer.length) {
            moveLeft();
        }
        while (cursor < 0) {
            moveRight();
        }

        if (onemode && cursor != length) {
            if (cursor != length) {
                System.arraycopy(buffer, cursor, buffer, cursor + 1, length - cursor);
            }
            buffer[cursor] = ch;
        } else {
            buffer[cursor] = ch;
            // Overwriting inside the text leaves length unchanged; only a write at the end grows
            // it.
            if (cursor != length) {
                return true;
            }
        }
        length++;
        return true;
    }

    public final int getLength() {
        return length;
    }

    public void setString(String string) {
        int size = 0;
        if (string != null) {
            size = string.length();
        }
        for (int i = 0; i < buffer.length; i++) {
            // Clears unused slots to 0 and cuts text beyond capacity: "12345" in 3 slots stores
            // "123" with length 3.
            buffer[i] = (char) ((i < size) ? string.charAt(i) : 0);
        }
        length = (size > buffer.length) ? buffer.length : size;
        cursor = length;
    }

    public final String getString() {
        final String string = new String(buffer, 0, length);
        return string;
    }

    public final char[] getChars() {
        return buffer;
    }

    public int getCursor() {
        return cursor;
    }

    public boolean setCursor(int position) {
        if (position >= 0) {
            // Allows position to equal capacity, one past the last slot, for appending.
            if (position <= buffer.length) {
                cursor = position;
                return true;
            }
        }
        return false;
    }

    public final void release() {
        buffer = null;
    }
}
