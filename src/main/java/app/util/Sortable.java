package app.util;

/** An object with its own order, for Encoder.sort. */
public interface Sortable {

    /** Negative, zero or positive as this object comes before, with or after the other. */
    int compareTo(Object other);
}
