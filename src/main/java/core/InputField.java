/*
 * Describes one input field (name, mask, title, length, value, group) and persists it through
 * Persistable by writing and reading the six values in one fixed order; an attached TextField can
 * be given input constraints that match the mask.
 */
package core;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.TextField;

public final class InputField implements Persistable {
    public String name = "";
    public String mask = "";
    public String title = "";
    public int length = 0;
    public String value = "";
    public int groupId = 0;

    /**
     * Not persisted and null until assigned; applyConstraints does nothing while it is null.
     */
    public TextField textField;

    public InputField() {
    }

    private InputField(final String aName, final String aMask, final String aTitle,
            final int aLength, final String aValue, final int aGroupId) {
        name = aName;
        mask = aMask;
        title = aTitle;
        length = aLength;
        value = aValue;
        groupId = aGroupId;
    }

    /**
     * Masks are compared as exact strings, so "\\d*" gives NUMERIC while any other mask, including
     * the empty default, gives ANY; only the phone mask also caps the size, at 13.
     */
    public final void applyConstraints() {
        if (textField == null) return;
        if ("(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(mask)) {
            textField.setConstraints(TextField.PHONENUMBER);
            textField.setMaxSize(13);
        } else if ("\\d+".equals(mask) || "\\d*".equals(mask)) {
            textField.setConstraints(TextField.NUMERIC);
        } else if ("\\w+@\\w+".equals(mask)) {
            textField.setConstraints(TextField.EMAILADDR);
        } else {
            textField.setConstraints(TextField.ANY);
        }
    }

    public final void write(DataOutputStream dos) throws java.io.IOException {
        dos.writeUTF(name);
        dos.writeUTF(mask);
        dos.writeUTF(title);
        dos.writeInt(length);
        dos.writeUTF(value);
        dos.writeInt(groupId);
    }

    /**
     * Must read in the same order write uses (UTF, UTF, UTF, int, UTF, int), or later fields get
     * the wrong bytes.
     */
    public final void read(DataInputStream dis) throws java.io.IOException {
        name = dis.readUTF();
        mask = dis.readUTF();
        title = dis.readUTF();
        length = dis.readInt();
        value = dis.readUTF();
        groupId = dis.readInt();
    }

    /**
     * The copy gets the six persisted values but no TextField.
     */
    public final InputField copy() {
        return new InputField(name, mask, title, length, value, groupId);
    }

    public final String toString() {
        final StringBuffer buf = new StringBuffer(40);
        return appendTo(buf).toString();
    }

    /**
     * Writes one labelled line per persisted field into the given buffer and returns that same
     * buffer, which is how toString builds its text.
     */
    public final StringBuffer appendTo(final StringBuffer buf) {
        buf.append("name:    ").append(name).append('\n');
        buf.append("mask:    ").append(mask).append('\n');
        buf.append("title:   ").append(title).append('\n');
        buf.append("length:  ").append(length).append('\n');
        buf.append("value:   ").append(value).append('\n');
        buf.append("groupId: ").append(groupId).append('\n');
        return buf;
    }
}
