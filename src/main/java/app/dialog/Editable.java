package app.dialog;

public interface Editable {

    boolean moveLeft();

    boolean moveRight();

    boolean deleteChar();

    /**
     * newChar true adds a character at the cursor; false replaces the character under the cursor,
     * which is still cycling. Returns whether the text changed.
     */
    boolean insertChar(char ch, boolean newChar);

    char[] getChars();

    String getString();

    int getLength();

    void setString(String string);

    int getCursor();

    void release();
}
