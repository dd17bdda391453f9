/*
 * Holds one provider name and reads or writes it as a single modified-UTF string, so that the
 * registry's persistence can store and restore each waited-for provider.
 */
package app.providers;

import app.net.Storable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Provider implements Storable {
	private String name;

	public Provider() {
		this.name = null;
	}

	public final void read(DataInputStream dataInputStream) throws IOException {
		this.name = dataInputStream.readUTF();
	}

	public final void write(DataOutputStream dataOutputStream) throws IOException {
		// writeUTF throws a NullPointerException on a null string, so a provider must have a name
		// before it is written.
		dataOutputStream.writeUTF(this.name);
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}
}
