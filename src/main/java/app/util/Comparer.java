package app.util;

/** Orders two objects for Encoder.sort: negative, zero or positive. */
public interface Comparer {
	int compare(Object o1, Object o2);
}
