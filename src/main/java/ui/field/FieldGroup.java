/*
 * Joins a row of segments into one editable text, with index naming the segment that has focus.
 * Cursor moves go to the focused segment first and, once it can't move further, hop to the
 * neighbouring segment, stepping over static ones where possible. Each time focus lands on an
 * editable segment, notifyOwner passes its character class to the owning editor, so the allowed
 * keys follow the focus. getString, getLength and getCursor combine all segments into one flat
 * view.
 */
package ui.field;

final public class FieldGroup implements TextModel {

    protected BlockField[] fields;
    protected int index = 0;
    protected T9Editor owner;

    /**
     * The constructor focuses the first editable segment at once, which already calls back into
     * the owner.
     */
    public FieldGroup(T9Editor owner, final BlockField[] fields) {
        this.owner = owner;
        this.fields = fields;
        focusFirst();
    }

    /**
     * Does nothing: text reaches the group only through its segments.
     */
    public final void setString(String text) {
    }

    public final boolean moveLeft() {
        final BlockField field = fields[index];
        if (field.moveLeft()) {
            if (field.getCursor() >= 0) {
                return true;
            }
        }
        // At the first segment, or with only a static segment before it, there is nowhere to move.
        if (index == 0) {
            return false;
        }
        if (index == 1) {
            if (fields[0].mode == 1) {
                return false;
            }
        }
        index--;
        notifyOwner();
        if (fields[index].mode == 1) {
            // A static first segment keeps focus itself, since nothing editable lies before it.
            if (index == 0) {
                return true;
            }
            // Skips the static field, so the move lands on the last character of the previous
            // editable field.
            index--;
            notifyOwner();
            return fields[index].setCursor(fields[index].getString().length() - 1);
        } else {
            // Focus lands on the last character of the previous segment, one before its text
            // length.
            return fields[index].setCursor(fields[index].getString().length() - 1);
        }
    }

    /**
     * Places the cursor at 0 in the first non-static segment; if every segment is static, index is
     * left as it was.
     */
    public final void focusFirst() {
        int n = fields.length;
        int i;
        for (i = 0; i < n; i++) {
            if (fields[i].mode != 1) {
                index = i;
                fields[i].cursor = 0;
                notifyOwner();
                return;
            }
        }
    }

    public final boolean moveRight() {
        final BlockField field = fields[index];
        if (field.moveRight()) {
            // A move that reaches the capacity counts as leaving the segment, so focus hops on.
            if (field.getCursor() < field.getCapacity()) {
                return true;
            }
        }
        if (index == fields.length - 1) {
            return false;
        }
        // A trailing static segment is never entered.
        if (index == fields.length - 2) {
            if (fields[fields.length - 1].mode == 1) {
                return false;
            }
        }
        index++;
        notifyOwner();
        if (fields[index].mode == 1) {
            // Recursing on a static segment fails its own move, so focus steps once more and lands
            // at 0 of the next segment.
            return moveRight();
        } else {
            return fields[index].setCursor(0);
        }
    }

    /**
     * Works as backspace: moves one place left, possibly into the previous segment, and clears the
     * character there with deleteChar2.
     */
    public final boolean deleteChar() {
        if (moveLeft() == false) {
            return false;
        }
        return deleteCurrent();
    }

    private boolean deleteCurrent() {
        return fields[index].deleteChar2();
    }

    public final boolean insertChar(char ch, boolean onemode) {
        // Typing on a static segment moves focus to the next one and retries there; the outer call
        // still returns false, and the owner is notified only when the retry succeeds.
        if (fields[index].mode == 1) {
            if (index < fields.length - 1) {
                index++;
                if (insertChar(ch, onemode)) {
                    notifyOwner();
                }
            }
            return false;
        }
        return fields[index].insertChar(ch, onemode);
    }

    public final char[] getChars() {
        final String string = getString();
        return string.toCharArray();
    }

    public final String getString() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
            sb.append(fields[i].getString());
        }
        final String string = new String(sb);
        return string;
    }

    public final int getLength() {
        int length = 0;
        int i;
        for (i = 0; i < fields.length; i++) {
            length += fields[i].getLength();
        }
        return length;
    }

    /**
     * Example: a focused third segment at cursor 1, after segments of lengths 3 and 2, gives 6.
     */
    public final int getCursor() {
        int cursor = 0;
        try {
            cursor = fields[index].getCursor();
            for (int i = 0; i < index; i++) {
                cursor += fields[i].getLength();
            }
        } catch (Exception ignored) {
        }
        return cursor;
    }

    public final boolean isValid() {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].isValid() == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * After release the group holds no segments.
     */
    public final void release() {
        for (int i = 0; i < fields.length; i++) {
            fields[i] = null;
        }
        fields = null;
    }

    private void notifyOwner() {
        if (fields[index].mode != 1) {
            owner.buildAllowedChars(fields[index].charClass);
        }
    }
}
