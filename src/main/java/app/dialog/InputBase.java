/*
 * Holds editable text in a fixed-size char array, where limit counts the characters in use and
 * cursor marks the edit position. Insert, delete and backspace keep the text packed in
 * chars[0..limit) by shifting the tail with System.arraycopy, while setText refills the whole
 * array at once. Inserting leaves the cursor where it is, so callers move it themselves.
 */
package app.dialog;

public class InputBase implements Editable {

    protected int cursor = 0;
    protected char[] chars;
    protected int limit = 0;

    /**
     * A negative capacity allocates nothing and leaves chars null.
     */
    public InputBase(final int capacity) {
        if (capacity >= 0) {
            chars = new char[capacity];
        }
    }

    public final int capacity() {
        return chars.length;
    }

    public boolean moveLeft() {
        if (cursor > 0) {
            cursor--;
            return true;
        }
        return false;
    }

    /**
     * Advances only while the cursor is below limit, so it can reach the end of the text but not
     * go beyond it.
     */
    public boolean moveRight() {
        if (cursor < limit) {
            if (cursor < chars.length) {
                cursor++;
                return true;
            }
        }
        return false;
    }

    /**
     * Moves left, then deletes the character now under the cursor; at position 0 nothing is
     * deleted. If the move works but the delete fails (cursor at or past limit), the cursor stays
     * moved.
     */
    public boolean backspace() {
        if (moveLeft() && deleteChar()) {
            return true;
        }
        return false;
    }

    public boolean deleteChar() {
        if (cursor < 0) {
            return false;
        }
        if (cursor >= limit) {
            return false;
        }
        // limit drops first, so limit - cursor is the tail length to shift. Example: "abcd" with
        // cursor 1 gives limit 3, copies "cd" to index 1 to make "acd", then clears slot 3.
        limit--;
        if (cursor != limit) {
            System.arraycopy(chars, cursor + 1, chars, cursor, limit - cursor);
        }
        chars[limit] = 0;
        return true;
    }

    /**
     * With onemode the character is inserted and the tail shifts right; without it, or when the
     * array is full, it overwrites the character at the cursor.
     */
    public boolean insertChar(char ch, boolean onemode) {
        if (onemode) {
            if (limit >= chars.length) {
                onemode = false;
            }
        }

        // A cursor past the text is pulled back to its end, then clamped into the array so
        // chars[cursor] is a valid slot.
        if (cursor >= limit) {
            cursor = limit;
        }
        while (cursor >= chars.length) {
            moveLeft();
        }
        while (cursor < 0) {
            moveRight();
        }

        // Example: "ac" with cursor 1 in onemode moves "c" to index 2, puts the new character at
        // 1, and limit becomes 3.
        if (onemode && cursor != limit) {
            if (cursor != limit) {
                System.arraycopy(chars, cursor, chars, cursor + 1, limit - cursor);
            }
            chars[cursor] = ch;
        } else {
            chars[cursor] = ch;
            // Overwriting inside the text leaves the length unchanged.
            if (cursor != limit) {
                return true;
            }
        }
        limit++;
        return true;
    }

    public final int getLength() {
        return limit;
    }

    /**
     * Copies at most capacity characters and zero-fills the rest; null counts as empty. Example:
     * capacity 5 and "abcdefg" store "abcde" with limit 5, and the cursor goes to the end.
     */
    public void setText(String string) {
        int size = 0;
        if (string != null) {
            size = string.length();
        }
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ((i < size) ? string.charAt(i) : 0);
        }
        limit = (size > chars.length) ? chars.length : size;
        cursor = limit;
    }

    public final String getText() {
        final String string = new String(chars, 0, limit);
        return string;
    }

    /**
     * Returns the backing array itself, so writes through it change the text without updating
     * limit.
     */
    public final char[] getChars() {
        return chars;
    }

    public int getCursor() {
        return cursor;
    }

    /**
     * Accepts positions up to the capacity, not just up to limit.
     */
    public boolean setCursor(int position) {
        if (position >= 0) {
            if (position <= chars.length) {
                cursor = position;
                return true;
            }
        }
        return false;
    }

    public final void clear() {
        chars = null;
    }
}
