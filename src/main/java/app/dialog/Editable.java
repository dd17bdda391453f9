/*
 * Declares the text buffer a field edits through: cursor moves, backspace, character insertion,
 * and access to or reset of the whole text.
 */
package app.dialog;

public interface Editable {

    boolean moveLeft();

    boolean moveRight();

    boolean backspace();

    boolean insertChar(char ch, boolean newChar);

    char[] getChars();

    String getText();

    int getLength();

    void setText(String string);

    int getCursor();

    void clear();
}
