/*
 * Contract for an object saved as one record: writeTo and readFrom must handle the same fields in
 * the same order.
 */
package app.payment2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Storable {
	void readFrom(DataInputStream stream) throws IOException;
	void writeTo(DataOutputStream stream) throws IOException;
}
