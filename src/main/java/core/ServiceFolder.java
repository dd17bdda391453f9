/*
 * Represents a service or folder node, with parentId linking it to its parent (0 for none), and
 * persists it through Persistable. For non-folder nodes, getChildren collects the InputField
 * entries in QiwiMidlet.fields whose groupId matches this node's and caches that list.
 */
package core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import lcdui.QiwiMidlet;

public final class ServiceFolder implements Persistable {
    public int id;
    public String name;
    public int groupId;
    public int parentId;
    public String fixSumm;
    public String cms;

    public int order;
    public boolean isFolder;
    public boolean visible;

    /**
     * For RMS persistence
     */
    public ServiceFolder() {
        id = 0;
        name = "";
        groupId = 0;
        parentId = 0;
        fixSumm = "0";
        cms = "0";
        order = 0;
        isFolder = false;
        visible = true;
    }

    public final void setParent(ServiceFolder aFolder) {
        // A null parent is stored as id 0.
        parentId = (aFolder == null ? 0 : aFolder.id);
    }

    private FieldList children = null;
    public final FieldList getChildren() {
        // Folders never have field children, so they get null rather than an empty list.
        if (isFolder) {
            return null;
        }
        if (QiwiMidlet.fields != null) {
            // The list is built once and cached, so later changes to QiwiMidlet.fields or to
            // groupId are not reflected. If fields is null before the first build, the result is
            // null.
            if (children == null) {
                children = new FieldList(1);
                Enumeration elements = QiwiMidlet.fields.elements();
                while (elements.hasMoreElements()) {
                    InputField item = (InputField)elements.nextElement();
                    if (item.groupId == groupId) {
                        children.addElement(item);
                    }
                }
            }
        } else {
            QiwiMidlet.logger.info("Provider", "QiwiMidlet.fields is null");
        }
        return children;
    }

    /**
     * Starts at -1 and is not persisted.
     */
    public int selectedIndex = -1;

    /**
     * Mirrors the order used by write, with isFolder before order. visible is not stored, so it
     * keeps its current value, which is true on a freshly constructed object.
     */
    public final void read(DataInputStream dis) throws java.io.IOException {
        id = dis.readInt();
        name = dis.readUTF();
        groupId = dis.readInt();
        parentId = dis.readInt();
        fixSumm = dis.readUTF();
        cms = dis.readUTF();
        isFolder = dis.readBoolean();
        order = dis.readInt();
    }

    public final void write(DataOutputStream dos) throws IOException {
        dos.writeInt(id);
        dos.writeUTF(name);
        dos.writeInt(groupId);
        dos.writeInt(parentId);
        dos.writeUTF(fixSumm);
        // writeUTF throws on a null string, so a null cms is replaced by "0" before writing, and
        // the object itself keeps the "0".
        if (cms == null) cms = "0";
        dos.writeUTF(cms);
        dos.writeBoolean(isFolder);
        dos.writeInt(order);
    }

    /**
     * Omits order, visible and selectedIndex; toString returns this text.
     */
    public final StringBuffer appendTo(StringBuffer buf) {
        buf.append("id:       ").append(id).append('\n');
        buf.append("name:     ").append(name).append('\n');
        buf.append("groupId: ").append(groupId).append('\n');
        buf.append("parentId: ").append(parentId).append('\n');
        buf.append("fixSumm:  ").append(fixSumm).append('\n');
        buf.append("cms:      ").append(cms).append('\n');
        buf.append("isFolder: ").append(isFolder).append('\n');
        return buf;
    }

    public final String toString() {
        final StringBuffer buf = new StringBuffer(100);
        return appendTo(buf).toString();
    }
}
