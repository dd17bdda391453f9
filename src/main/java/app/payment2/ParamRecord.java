/*
 * Describes one payment parameter: its name, texts, type, current value, parallel key and value
 * option lists, and flags. Records come from the constructors or from readFrom and are stored with
 * writeTo; copy gives a shallow duplicate.
 */
package app.payment2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ParamRecord implements Storable {
	public ParamRecord(String name, String title, String description,
			int index, byte style) {
		// type becomes 255 and index is kept; value becomes "" and both option lists stay null.
		this(name, title, description, 255, null, index,
				null, 0, null);
	}

	public ParamRecord(String name, String title, String description, int index) {
		this(name, title, description, index, null, 0, null, 0, null);
	}

	public ParamRecord(String name) {
		// A record that has only a name gets type 1 and an empty value; title, description and
		// both lists stay null.
		this(name, null, null, 1, null, 0, null, 0, null);
	}

	/**
	 * Builds a type 0 record that holds the given value and is marked saved.
	 */
	public static ParamRecord ofValue(String name, String value) {
		ParamRecord ret;
		ret = new ParamRecord(name, null, null, 0, value, 0, null, 0, null);
		ret.saved = true;
		return ret;
	}
	
	public int type = 0;

	public String name;

	public String title;

	public String description;

	public Vector keys;

	public Vector values;

	public int flags = 0;

	public String value;

	public int index = 0;

	public Object extra;
	
	public boolean saved = false;
	
	public boolean isSelectable() {
		return true;
	}
	
	public ParamRecord copy() {
		return copyInto(new ParamRecord());
	}
	
	/**
	 * Copies every field, but keys and values stay the same Vector objects, so a change to one
	 * record's lists shows in the copy too. Subclasses can pass in an instance of their own type.
	 */
	protected final ParamRecord copyInto(ParamRecord ret) {
		ret.name = name;
		ret.title = title;
		ret.description = description;
		ret.type = type;
		ret.value = value;
		ret.index = index;
		ret.extra = extra;
		ret.saved = saved;
		ret.values = values;
		ret.keys = keys;
		ret.flags = flags;

		return ret;
	}

	/**
	 * Only this constructor sets empty strings and empty lists, and readFrom needs those lists
	 * because it appends to them.
	 */
	public ParamRecord() {
		name = "";
		title = "";
		description = "";
		value = "";

		keys = new Vector();
		values = new Vector();
	}

	public String getValue() {
		return value;
	}

	public final boolean isAccount() {
		return "account".equals(name);
	}

	public ParamRecord(String name, String title, String description,
			int type, String value, int index, Object extra, int maxLength,
			 Object options) {
		this.name = name;
		this.title = title;
		this.description = description;
		this.type = type;
		this.value = (value == null) ? "" : value;
		this.index = index;
		this.extra = null;
		// The seventh argument becomes values, the ninth becomes keys and the eighth becomes
		// flags, while the extra field is left null.
		this.values = (Vector) extra;
		this.keys = (Vector) options;
		this.flags = maxLength;
	}

	/**
	 * Writes name, title, description, type, flags and the key count, then each key followed by
	 * its value; value, index, extra and saved are not stored.
	 */
	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeUTF(title);
		out.writeUTF(description);
		out.writeInt(type);
		out.writeInt(flags);

		// values needs at least as many entries as keys, and name, title and description must be
		// non-null, since writeUTF cannot write null.
		out.writeInt(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			out.writeUTF((String) keys.elementAt(i));
			out.writeUTF((String) values.elementAt(i));
		}
	}

	public final void readFrom(DataInputStream in) throws IOException {
		name = in.readUTF();
		title = in.readUTF();
		description = in.readUTF();
		type = in.readInt();
		flags = in.readInt();

		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			keys.addElement(in.readUTF());
			values.addElement(in.readUTF());
		}
		// Reading never resets saved, so a zero flags value leaves saved as it was.
		if (flags != 0)
			saved = true;
	}
}
