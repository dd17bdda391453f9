/*
 * Wraps the inherited text buffer as one segment of a composite field, with behaviour set by mode.
 * A static segment holds fixed text and refuses every edit. A fixed-width segment keeps its length
 * at full capacity and uses the fill character for empty slots, while a free-length segment edits
 * normally. charClass is read by the group to tell the editor which keys to allow, and isValid
 * reports whether the segment is filled in.
 */
package ui.field;

final public class BlockField extends TextBuffer {

    // 1 = static text, 2 = fixed-width block padded with the fill char, 3 = free-length block
    protected final byte mode;
    public char fill = ' ';
    protected boolean required;

    // character class handed to the editor: 1 for digits, 255 for any
    int charClass = 255;

    public BlockField(String text) {
        this((byte) 1, text);
    }

    /**
     * setString replaces the buffer with the text's own char array, so a static segment is exactly
     * as wide as its text.
     */
    private BlockField(final byte mode, String text) {
        super(-1);
        this.mode = mode;
        setString(text);
    }

    /**
     * Fixed-width segments default to a space fill, which isValid treats as unfilled; other modes
     * fill with the zero char.
     */
    public BlockField(final byte mode, final int capacity) {
        this(mode, capacity, (mode == 2) ? ' ' : 0, 255);
    }

    public BlockField(final byte mode, final int capacity, int charClass) {
        this(mode, capacity, (mode == 2) ? ' ' : 0, charClass);
    }

    public BlockField(final byte mode, final int capacity, char fill, int charClass) {
        super(capacity);
        if (mode == 1) {
            throw new IllegalArgumentException("block can't be static");
        }
        this.mode = mode;
        this.fill = fill;
        this.charClass = charClass;
        reset();
    }

    private void reset() {
        if (mode == 1) {
            return;
        }
        for (int i = 0; i < buffer.length; i++) {
            this.buffer[i] = fill;
        }
        // A fixed-width segment counts every slot as text from the start; a free-length one starts
        // empty.
        this.length = ((mode == 2) ? buffer.length : 0);
        this.cursor = 0;
    }

    public final boolean moveLeft() {
        if (mode == 1) {
            return false;
        }
        return super.moveLeft();
    }

    public final boolean moveRight() {
        if (mode == 1) {
            return false;
        }
        return super.moveRight();
    }

    public final boolean deleteChar() {
        if (mode == 1) {
            return false;
        }
        return super.deleteChar();
    }

    public final boolean deleteChar2() {
        if (mode == 1) {
            return false;
        }
        if (cursor < 0 || cursor >= length) {
            return false;
        }
        // A fixed-width segment blanks the slot with fill instead of shifting later characters, so
        // the other positions keep their places.
        if (mode == 2) {
            buffer[cursor] = fill;
            return true;
        }
        return super.deleteChar2();
    }

    public final boolean insertChar(char ch, boolean fixedLength) {
        if (mode == 1) {
            return false;
        }
        // Fixed-width segments ignore the caller's flag and always pass false.
        if (mode == 2) {
            return super.insertChar(ch, false);
        }
        return super.insertChar(ch, fixedLength);
    }

    public final int getCursor() {
        // A static segment reports its cursor at its capacity, which makes the group's moveRight
        // treat it as already at its end.
        if (mode == 1) {
            this.cursor = getCapacity();
            return cursor;
        }
        return super.getCursor();
    }

    public final boolean setCursor(int cursor) {
        if (mode == 1) {
            return false;
        }
        return super.setCursor(cursor);
    }

    public final void setString(String text) {
        if (mode == 1) {
            buffer = text.toCharArray();
            length = buffer.length;
        } else {
            super.setString(text);
            // Example: width 4, fill ' ', text "ab": slots 2 and 3 get ' ' and length stays 4.
            if (mode == 2) {
                final int textLength = text.length();
                for (int i = textLength; i < buffer.length; i++) {
                    buffer[i] = fill;
                }
                length = buffer.length;
            }
        }
    }

    public final boolean isValid() {
        if (mode == 2) {
            for (int i = 0; i < buffer.length; i++) {
                // A slot still holding a space fill counts as unfilled; with any other fill, such
                // as '0', a fixed-width segment always passes.
                if (buffer[i] == fill && fill == ' ') {
                    return false;
                }
            }
            return true;
        } else if (mode == 3) {
            // A required free-length segment must hold some non-blank text.
            if (required) {
                return getString().trim().length() != 0;
            } else {
                return true;
            }
        }
        return true;
    }
}
