package app.util;

/** An order of objects, for Encoder.sort. */
public interface Comparer {

    /** Negative, zero or positive as the first comes before, with or after the second. */
    int compare(Object first, Object second);
}
