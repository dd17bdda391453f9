package app.dialog;

public interface Editable {

    boolean canMoveLeft();

    boolean canMoveRight();

    boolean canMoveUp();

    /**
     * newChar true adds a character at the cursor; false replaces the character under the cursor,
     * which is still cycling. Returns whether the text changed.
     */
    boolean insertChar(char ch, boolean newChar);

    char[] toCharArray2();

    String getText();

    int getLength();

    void setText(String string);

    int getCursor();

    void clear();
}
