/*
 * Field list for bank payments that supports PaymentField's key-based tree lookups and copies
 * fields with their owner link. findAccountField and setAccount follow the same path: the child
 * chosen under account_type, then its child named account, falling back to the same search under
 * oper_type.
 */
package app.banks;

import app.ExtraField;
import app.FieldList;

import java.util.Vector;

public final class PaymentFieldList extends FieldList
{
  public PaymentFieldList()
  {
    new Vector();
  }

  public final FieldList copy()
  {
    PaymentFieldList copied = new PaymentFieldList();
    for (int i = 0; i < size(); i++)
    {
      PaymentField item = (PaymentField) ((PaymentField) elementAt(i)).copy();
      PaymentField copy = item;
      // Each copy is re-pointed at the new list so its parent and child lookups stay within the
      // copy.
      copy.owner = copied;
      copied.addElement(item);
    }
    return copied;
  }

  public final PaymentField findByKey(int key)
  {
    for (int i = 0; i < size(); i++)
    {
      PaymentField candidate = (PaymentField) elementAt(i);
      // Returns the first field with the key; duplicate keys hide later fields.
      if (key == candidate.key)
      {
        return candidate;
      }
    }
    return null;
  }

  public final ExtraField findAccountField()
  {
    PaymentField pf = (PaymentField) getByName("account_type");
    // Requires an account_type field whose value names one of its children; otherwise this throws
    // NullPointerException.
    PaymentField selected = (PaymentField) pf.getChildren().getByName(pf.value);
    ExtraField result = selected.getChildren().getByName("account");
    if (result == null)
    {
      pf = (PaymentField) getByName("oper_type");
      selected = (PaymentField) pf.getChildren().getByName(pf.value);
      result = selected.getChildren().getByName("account");
    }
    return result;
  }

  public final void setAccount(String value)
  {
    PaymentField pf = (PaymentField) getByName("account_type");
    PaymentField selected = (PaymentField) pf.getChildren().getByName(pf.value);
    PaymentField target = (PaymentField) selected.getChildren().getByName("account");
    if (target == null)
    {
      pf = (PaymentField) getByName("oper_type");
      selected = (PaymentField) pf.getChildren().getByName(pf.value);
      target = (PaymentField) selected.getChildren().getByName("account");
    }
    target.value = value;
  }
}
