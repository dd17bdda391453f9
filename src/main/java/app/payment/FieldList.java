/*
 * Keeps payment input records in a Vector and, through static state, sorts loaded records into
 * per-level groups. When the store loads, putEntry fills a list with records made by createEntry,
 * and onLoaded with code 0 passes that list to register. register files each record under the
 * group for its level. mergeAll later flattens every group back into one list, which
 * enumerateEntries hands out for saving. The groups table and the global list are shared by all
 * instances, and clearAll resets both.
 */
package app.payment;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FieldList extends Vector implements Storable
{
    /**
     * Maps an Integer level to the FieldList holding that level's records; only register adds to
     * it.
     */
    private static Hashtable groups = new Hashtable();
    public static FieldList global = new FieldList();
    /**
     * Level this list was grouped under; set by register and carried over by copyTo.
     */
    public int groupId;
    private RecordSaver ledger;

    /**
     * Builds a new list from the records of every group, not copies of them; Hashtable enumeration
     * order is unspecified, so group order in the result is not fixed.
     */
    public static FieldList mergeAll()
    {
        FieldList merged = new FieldList();
        Enumeration enumeration = groups.elements();
        while (enumeration.hasMoreElements())
        {
            Vector vector;
            int size = (vector = (FieldList) enumeration.nextElement()).size();
            for (int i = 0; i < size; i++)
            {
                merged.addElement((RecordBase) vector.elementAt(i));
            }
        }
        return merged;
    }

    public static void clearAll()
    {
        groups.clear();
        global.removeAllElements();
    }

    /**
     * A record whose level already has a group is added only if that group has no record of the
     * same kind yet, so the first one registered wins. For example, two records of kind account at
     * level 3 leave just the first in group 3.
     */
    public static void register(FieldList registry)
    {
        int size = registry.size();
        for (int i = 0; i < size; i++)
        {
            RecordBase field;
            int level = (field = (RecordBase) registry.elementAt(i)).level;
            if (groups.containsKey(new Integer(level)))
            {
                FieldList group = (FieldList) groups.get(new Integer(level));
                Vector vector = group;
                if (group.findField(field.kind) == null)
                {
                    vector.addElement(field);
                }
            }
            else
            {
                FieldList group = new FieldList();
                Vector vector = group;
                group.groupId = level;
                vector.addElement(field);
                groups.put(new Integer(level), vector);
            }
        }
    }

    public static FieldList getGroup(int groupId)
    {
        Object group;
        if ((group = groups.get(new Integer(groupId))) == null)
        {
            return null;
        }
        return (FieldList) group;
    }

    public final String getStoreName()
    {
        return "fields_6";
    }

    public final StreamSerializable createEntry()
    {
        return new RecordBase();
    }

    public final void putEntry(StreamSerializable entry)
    {
        addElement(entry);
    }

    public final Enumeration enumerateEntries()
    {
        // The global list stores its own records; any other instance stores the merged groups
        // instead of itself.
        return (this == global ? this : mergeAll()).elements();
    }

    /**
     * A changed flag discards what was loaded; otherwise only code 0 registers the records into
     * the groups.
     */
    public final void onLoaded(byte code, boolean changed)
    {
        if (changed)
        {
            removeAllElements();
            return;
        }
        if (code == 0)
        {
            register(this);
        }
    }

    public final RecordSaver getSaver()
    {
        if (ledger == null)
        {
            ledger = new RecordSaver(this);
        }
        return ledger;
    }

    /**
     * Returns the first record whose kind is account, or null if there is none.
     */
    public RecordBase getAccount()
    {
        int size = size();
        for (int i = 0; i < size; i++)
        {
            RecordBase field = (RecordBase) elementAt(i);
            if ("account".equals(field.kind))
            {
                return field;
            }
        }
        return null;
    }

    /**
     * Requires an account record; with none, getAccount returns null and this throws
     * NullPointerException.
     */
    public void setAccountValue(String value)
    {
        getAccount().label = value;
    }

    public final RecordBase findField(String tag)
    {
        int size = size();
        for (int i = 0; i < size; i++)
        {
            RecordBase field;
            if ((field = (RecordBase) elementAt(i)).kind.equals(tag))
            {
                return field;
            }
        }
        return null;
    }

    /**
     * Filters only this list by record level, not the static groups.
     */
    public final Vector getFieldsByGroup(int groupId)
    {
        Vector vector = new Vector();
        int size = size();
        for (int i = 0; i < size; i++)
        {
            RecordBase field;
            if ((field = (RecordBase) elementAt(i)).level == groupId)
            {
                vector.addElement(field);
            }
        }
        return vector;
    }

    public FieldList copy()
    {
        return copyTo(new FieldList());
    }

    /**
     * The target keeps its existing elements, and copies of this list's records are appended after
     * them.
     */
    protected final FieldList copyTo(FieldList target)
    {
        target.groupId = groupId;
        int size = size();
        for (int i = 0; i < size; i++)
        {
            target.addElement(((RecordBase) elementAt(i)).copy());
        }
        return target;
    }
}
