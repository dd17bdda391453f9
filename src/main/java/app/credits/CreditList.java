/*
 * Holds credit field items in a flat list and finds the account field two levels below
 * "account_type". getAccount and setAccountValue take the same path: the type field's label picks
 * a child, and that child's children hold "account". Each step must find a match.
 */
package app.credits;

import app.payment.FieldList;
import app.payment.RecordBase;

import java.util.Vector;

public final class CreditList extends FieldList
{
	public CreditList()
	{
		super();
		new Vector();
	}

	public final RecordBase getAccount()
	{
		CreditItem fAcc = (CreditItem) findField("account_type");
		// level 1
		CreditList aTypes = fAcc.getChildren();
		CreditItem selectedAcc = (CreditItem) aTypes.findField(fAcc.label);
		// level 2
		aTypes = selectedAcc.getChildren();
		return aTypes.findField("account");
	}

	public final void setAccountValue(String value)
	{
		final CreditItem fAcc = (CreditItem) findField("account_type");
		// level 1
		CreditList aTypes = fAcc.getChildren();
		final CreditItem selectedAcc = (CreditItem) aTypes.findField(fAcc.label);
		// level 2
		aTypes = selectedAcc.getChildren();
		((CreditItem) aTypes.findField("account")).label = value;

	}

	public final CreditItem findByKey(int key)
	{
		for (int i = 0; i < size(); i++) {
			final CreditItem item = (CreditItem) elementAt(i);
			if (key == item.key)
				return item;
		}
		return null;
	}

	public final FieldList copy()
	{
		final CreditList r = new CreditList();
		for (int i = 0; i < size(); i++) {
			final CreditItem f = (CreditItem) ((CreditItem) elementAt(i)).copy();
			// Copies keep their keys and point tree at the new list, so parent links resolve
			// inside the copy.
			f.tree = r;
			r.addElement(f);
		}
		return r;
	}
}
