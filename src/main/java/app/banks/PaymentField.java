/*
 * One node in a tree of payment input fields held in a PaymentFieldList. Each node names its
 * parent by parentKey, and parent and children are found by scanning the owning list for matching
 * keys. fieldType drives behaviour: type 1 nodes count as chosen when the parent's value equals
 * their name, type 0 nodes are available at the root or under a chosen node, and type 2 nodes take
 * their label from their chosen child. readFrom fills a node from the binary bank files.
 */
package app.banks;

import app.ExtraField;

import util.Sortable;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class PaymentField extends ExtraField implements Sortable
{
  PaymentFieldList owner;
  public String[] allowedValues;
  public int key;
  public byte fieldType;
  public int parentKey;

  public boolean skipValidation;

  protected PaymentField()
  {
  }

  public final PaymentField getParent()
  {
    // Without an owner list there is no tree, so parent and children lookups both return null.
    if (owner == null)
    {
      return null;
    }
    return owner.findByKey(parentKey);
  }

  public final PaymentFieldList getChildren()
  {
    if (owner == null)
    {
      return null;
    }
    PaymentFieldList result = new PaymentFieldList();
    for (int i = 0; i < owner.size(); i++)
    {
      PaymentField candidate = (PaymentField) owner.elementAt(i);
      if (candidate.parentKey == key)
      {
        result.addElement(candidate);
      }
    }
    return result;
  }

  public final boolean hasChildren()
  {
    Vector children = getChildren();
    if (children != null && children.size() > 0)
    {
      return true;
    }
    return false;
  }

  public final boolean isChosen()
  {
    if (fieldType == 1)
    {
      ExtraField parent = getParent();
      if (parent != null && parent.value != null && parent.value.equals(name))
      {
        return true;
      }
      return false;
    }
    return false;
  }

  public final boolean isAvailable()
  {
    if (fieldType == 2)
    {
      return true;
    }
    if (fieldType == 1)
    {
      return false;
    }
    if (fieldType == 0)
    {
      PaymentField parent = getParent();
      if (parent == null)
      {
        return true;
      }
      // A type 0 field under a parent is available only while that parent is chosen, which
      // requires the parent to be type 1 and selected.
      return getParent().isChosen();
    }
    return true;
  }

  public final String getLabel()
  {
    if (fieldType == 2)
    {
      // Only a chosen child changes the label; with none chosen, the field's own label is used.
      Vector children = getChildren();
      for (int i = 0; i < children.size(); i++)
      {
        PaymentField child = (PaymentField) children.elementAt(i);
        if (child.isChosen())
        {
          return child.label;
        }
      }
    }
    return super.getLabel();
  }

  /**
   * Record layout: byte type, int key, int parentKey, UTF name, UTF label, int inputType. Type 0
   * records add a regex, a length, a skip-validation flag, a count, and that many allowed values.
   */
  public final void readFrom(DataInputStream stream) throws IOException
  {
    fieldType = stream.readByte();
    key = stream.readInt();
    parentKey = stream.readInt();
    name = stream.readUTF();
    label = stream.readUTF();
    inputType = stream.readInt();
    if (fieldType == 0)
    {
      regex = stream.readUTF();
      length = stream.readInt();
      skipValidation = stream.readBoolean();
      allowedValues = new String[stream.readInt()];
      for (int i = 0; i < allowedValues.length; i++)
      {
        allowedValues[i] = stream.readUTF();
      }
    }
  }

  public final ExtraField copy()
  {
    PaymentField field = new PaymentField();
    field.key = key;
    field.fieldType = fieldType;
    field.parentKey = parentKey;
    // The allowedValues array is shared with the copy, and owner is left unset for the caller to
    // assign.
    field.allowedValues = allowedValues;
    super.copyTo(field);
    return field;
  }

  public final int compareTo(Object other)
  {
    ExtraField otherField = (PaymentField) other;
    // A larger inputType ranks first: compared with a field of inputType 2, one with inputType 0
    // returns 1.
    if (otherField.inputType > inputType)
    {
      return 1;
    }
    if (otherField.inputType < inputType)
    {
      return -1;
    }
    return 0;
  }
}
