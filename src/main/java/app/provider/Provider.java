package app.provider;

import core.Item;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Заявка на подключение провайдера */
public final class Provider implements Item {
	private String name = null;
	
	/* (non-Javadoc)
	 * @see Item#readFrom(java.io.DataInputStream)
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		// Reads back the single string that writeTo writes.
		this.name = in.readUTF();
	}

	/* (non-Javadoc)
	 * @see Item#writeTo(java.io.DataOutputStream)
	 */
	public final void writeTo(DataOutputStream out) throws IOException {
		// writeUTF throws NullPointerException for a null name, and UTFDataFormatException above
		// 65535 encoded bytes. A Provider must be named before saving.
		out.writeUTF(name);
	}
	
	/**
	 * @return the name
	 */
	public final String getName() {
		return this.name;
	}
	
	/**
	 * @param name the name to set
	 */
	public final void setName(String name) {
		this.name = name;
	}
}
