package app.util;

import java.util.Vector;

public final class Encoder {
	/** Month names, January first (the month picker lists them in this order). */
	public static final String[] KEYS = { "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль",
			"Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь" };

	/** Sorts the vector in place, ascending by the comparer; equal elements keep their order. */
	public static void sort(Vector v, Comparer c) {
		for (int i = 1; i < v.size(); i++) {
			Object o = v.elementAt(i);
			int j = i;
			while (j > 0 && c.compare(v.elementAt(j - 1), o) > 0) {
				v.setElementAt(v.elementAt(j - 1), j);
				j--;
			}
			v.setElementAt(o, j);
		}
	}
}
