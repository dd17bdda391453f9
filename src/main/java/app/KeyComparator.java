/*
 * Orders Payment objects by comparing their key fields with compareTo; the constructor ignores its
 * Reports and byte arguments.
 */
package app;

import util.Comparator;

final class KeyComparator
implements Comparator
{

    public final int compare(Object obj, Object obj1)
    {
        return ((Payment)obj).key.compareTo(((Payment)obj1).key);
    }

    private KeyComparator(Reports reports, byte byte1)
    {
    }

    KeyComparator(Reports reports)
    {
        this(reports, (byte)0);
    }
}
