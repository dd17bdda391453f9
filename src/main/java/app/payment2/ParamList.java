/*
 * List of ParamRecord entries for one parameter set, read from the bundled /prv.dat resource.
 * loadParams looks up the set's record offsets in IntArrayMap and reads each record in turn,
 * tagging it with the set id. The find methods search the list by name, and copy duplicates it
 * record by record.
 */
package app.payment2;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import app.util.Encoder;
import app.util.PositionInputStream;

public class ParamList extends Vector {
	public int version;

	public static ParamList loadParams(int paramSetId) {
		ParamList result = new ParamList();
		int[] offsets = (int[]) IntArrayMap.getInstance().get(new Integer(paramSetId));
		PositionInputStream input = null;

		try {
			input = new PositionInputStream(result.getClass().getResourceAsStream("/prv.dat"));
			DataInputStream stream = new DataInputStream(input);
			int cursor = 0;

			// each record starts at a stored offset; skip forward from the current position
			for (int i = 0; i < offsets.length; ++i) {
				// Offsets must ascend because cursor holds the position after the previous record:
				// with offsets 10 and 40, it skips 10 bytes, reads a record that ends at 25, then
				// skips 15.
				stream.skipBytes(offsets[i] - cursor);
				ParamRecord record;
				(record = new ParamRecord()).readFrom(stream);
				// set 251 leaves out these fields
				if (paramSetId != 251 || !"oper_type".equals(record.name) && !"account_type".equals(record.name) && !"pfp".equals(record.name) && !"pay_type".equals(record.name) && !"mfo".equals(record.name)) {
					record.index = paramSetId;
					result.addElement(record);
				}

				cursor = input.getPosition();
			}
		} catch (Throwable e) {
			// On any error, reading stops and the records loaded so far are returned.
			e.printStackTrace();
			return result;
		} finally {
			Encoder.close(input);
		}

		return result;
	}

	public ParamRecord findAccount() {
		int limit = this.size();

		for (int i = 0; i < limit; ++i) {
			if ("account".equals(((ParamRecord) this.elementAt(i)).name)) {
				return (ParamRecord) this.elementAt(i);
			}
		}

		return null;
	}

	public void setAccount(String accountNumber) {
		ParamRecord account;
		if ((account = this.findAccount()) != null) {
			account.value = accountNumber;
		}
	}

	/**
	 * Unlike findAccount, this calls equals on the record name, so a record whose name is null
	 * throws here.
	 */
	public final ParamRecord findParam(String fieldName) {
		int limit = this.size();

		for (int i = 0; i < limit; ++i) {
			if (((ParamRecord) this.elementAt(i)).name.equals(fieldName)) {
				return (ParamRecord) this.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * Builds a new list with the same version and a copy() of each record, in the same order.
	 */
	public ParamList copy() {
		ParamList copy = new ParamList();
		ParamList source = this;
		copy.version = source.version;
		int size = source.size();

		for (int i = 0; i < size; ++i) {
			copy.addElement(((ParamRecord) source.elementAt(i)).copy());
		}

		return copy;
	}

	public final void traverse() {
		Enumeration elements = this.elements();

		while (elements.hasMoreElements()) {
			elements.nextElement();
		}
	}
}
