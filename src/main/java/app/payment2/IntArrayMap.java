/*
 * Shared Hashtable from Integer ids to int arrays, filled from a stream laid out as a count, then
 * for each entry an id, a length and that many ints.
 */
package app.payment2;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class IntArrayMap extends Hashtable {
	public static IntArrayMap getInstance() {
		return instance;
	}

	public final void load(ProgressDisplay view, DataInputStream in) {
		try {
			int count = in.readInt();
			int i = 0;

			if (view != null)
				view.setMax(count);

			// Example: the ints 2, 7,1,5, 9,0 give {7:[5], 9:[]}, and progress reaches 2 after the
			// last entry; a repeated id replaces the earlier array.
			for (int j = 0; j < count; j++) {
				i++;

				int id = in.readInt();
				int items = in.readInt();

				int[] ids = new int[items];
				for (int p = 0; p < items; p++)
					ids[p] = in.readInt();

				put(new Integer(id), ids);

				if (view != null)
					view.setProgress(i);
			}
		} catch (Throwable t) {
			// A read error stops loading, and the entries already read stay in the map.
			t.printStackTrace();
		}
	}

	private static IntArrayMap instance = new IntArrayMap();

}
