package app.payment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An implementation must read fields in the same order and with the same types as it writes them.
 */
public interface StreamSerializable {
	/**
	 * Пишет данные в поток вывода.
	 */
	public void writeTo(DataOutputStream out) throws IOException;
	/**
	 * Читает данные из потока ввода.
	 */
	public void readFrom(DataInputStream in) throws IOException;
}
