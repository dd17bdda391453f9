/*
 * Holds a record's kind, subtitle, description, version, label, level and an untyped payload, and
 * moves them to and from data streams. writeTo and readFrom use the same field order, but the
 * payload is neither written nor read, so it does not survive a round trip. copy builds a shallow
 * copy through copyInto, which a subclass can reuse by passing in its own new instance.
 */
package app.payment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RecordBase implements StreamSerializable {

	/**
	 * Если kind равен "account", то это аккаунт
	 */
	public String kind;
	public String subtitle;
	public String description;
	public Object payload;
	public int version;
	public String label;
	public int level;
	/**
	 * Strings start empty rather than null because DataOutputStream.writeUTF throws
	 * NullPointerException on null.
	 */
	public RecordBase() {
		kind = "";
		subtitle = "";
		description = "";
		label = "";
		version = 0;
		level = 0;
	}
	public String getLabel() {
		return label;
	}
	public final boolean isAccount() {
		return "account".equals(kind);
	}
	public boolean isValid() {
		return true;
	}
	public RecordBase copy() {
		return (RecordBase) copyInto(new RecordBase());
	}
	/**
	 * The payload reference is shared, not duplicated, so both records see later changes to that
	 * object.
	 */
	protected final RecordBase copyInto(RecordBase ret) {
		ret.kind = kind;
		ret.subtitle = subtitle;
		ret.description = description;
		ret.version = version;
		ret.label = label;
		ret.level = level;
		ret.payload = payload;
		return ret;
	}


	public final void writeTo(DataOutputStream output) throws IOException {
		output.writeUTF(kind);
		output.writeUTF(subtitle);
		output.writeUTF(description);
		output.writeInt(version);
		output.writeUTF(label);
		output.writeInt(level);
	}
	/**
	 * Fields must be read in exactly the order writeTo wrote them, or every later value is
	 * misread.
	 */
	public void readFrom(DataInputStream output) throws IOException {
		kind = output.readUTF();
		subtitle = output.readUTF();
		description = output.readUTF();
		version = output.readInt();
		label = output.readUTF();
		level = output.readInt();
	}
}
