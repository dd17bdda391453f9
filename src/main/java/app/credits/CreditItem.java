/*
 * Models a node of a credit field tree kept in a flat CreditList, where each item links to its
 * parent by parentKey and children are found by scanning for matching keys. Options (kind2 1)
 * carry a value in kind; applyValue writes it into the parent's label. matchesValue, isValid and a
 * group's getLabel read that label back to tell which option is chosen and which input fields
 * apply.
 */
package app.credits;

import app.payment.RecordBase;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class CreditItem extends RecordBase
{
	public int key;
	public int parentKey;
	public byte kind2; // 0 - input field, 1 - option, 2 - group of options
	public String[] prefixes;
	CreditList tree;

	/**
	 * Leaves tree null, so getParent and getChildren return null until a list assigns it.
	 */
	protected CreditItem()
	{
	}

	public CreditItem(CreditList list)
	{
		tree = list;
	}

	public final CreditItem getParent()
	{
		if (tree == null)
			return null;
		else
			return tree.findByKey(parentKey);
	}

	public final CreditList getChildren()
	{
		if (tree == null)
			return null;
		// Each call scans the whole list and returns a new list.
		final CreditList result = new CreditList();
		for (int i = 0; i < tree.size(); i++) {
			final CreditItem item = (CreditItem) tree.elementAt(i);
			if (item.parentKey == key)
				result.addElement(item);
		}
		return result;
	}

	public final boolean hasChildren()
	{
		final Vector children = getChildren();
		return children != null && children.size() > 0;
	}

	public final boolean matchesValue()
	{
		if (kind2 == 1) {
			final CreditItem parent = getParent();
			return parent != null && parent.label != null && parent.label.equals(kind);
		}
		return false;
	}

	public final void applyValue()
	{
		if (kind2 != 1)
			return;
		final RecordBase parent = getParent();
		if (parent != null)
			parent.label = kind;
	}

	public final boolean isValid()
	{
		if (kind2 == 2)
			return true;
		else if (kind2 == 1)
			return false;
		else if (kind2 == 0) {
			final CreditItem parent = getParent();
			if (parent == null)
				return true;
			// An input under an option applies only while that option is selected in its parent.
			return getParent().matchesValue();
		}
		return true;
	}

	public final String getLabel()
	{
		if (kind2 == 2) {
			final Vector children = getChildren();
			for (int i = 0; i < children.size(); i++) {
				final CreditItem item = (CreditItem) children.elementAt(i);
				if (item.matchesValue())
					return item.description;
			}
		}
		return super.getLabel();
	}

	public final void readFrom(DataInputStream in) throws IOException
	{
		kind2 = in.readByte();
		key = in.readInt();
		parentKey = in.readInt();
		kind = in.readUTF();
		description = in.readUTF();
		// Only input fields carry a pattern, version and prefix list in the stream.
		if (kind2 == 0) {
			subtitle = in.readUTF();
			version = in.readInt();
			prefixes = new String[in.readInt()];
			for (int i = 0; i < prefixes.length; i++) {
				prefixes[i] = in.readUTF();
			}
		}
	}

	public final RecordBase copy()
	{
		final CreditItem rb = new CreditItem();
		rb.key = key;
		rb.kind2 = kind2;
		rb.parentKey = parentKey;
		// The prefixes array is shared with the original; tree is left for the caller to set.
		rb.prefixes = prefixes;
		super.copyInto(rb);
		return rb;
	}
}
