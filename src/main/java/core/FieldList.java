/*
 * Keeps an ordered list of input fields and exposes it as the "fields" section, so it can be
 * filled with blank entries and enumerated. Name lookups scan in insertion order and return the
 * first field whose name matches, or null when none does.
 */
package core;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds list of input fields.
 */
public final class FieldList extends Vector implements Section {

  public FieldList() {}
  public FieldList(int initialSize) {
    super(initialSize);
  }
  public final String getSectionName() {
    return "fields";
  }
  /**
   * Appends rather than replaces, so existing fields stay; a count of zero or less adds nothing.
   */
  public final void populate(int count) {
    for (int i = 0; i < count; i++)
      addElement(new InputField());
  }
  public final Enumeration enumerate() {
    return elements();
  }
  public final void finish() {
  }
  public final InputField findAccount() {
    Enumeration en = elements();
    while (en.hasMoreElements()) {
      InputField f = (InputField) en.nextElement();
      if (f.name.equals("account")) {
        return f;
      }
    }
    return null;
  }
  public final InputField findByName(String name) {
    Enumeration en = elements();
    while (en.hasMoreElements()) {
      InputField f = (InputField) en.nextElement();
      if (f.name.equals(name)) {
        return f;
      }
    }
    return null;
  }
  /**
   * The new list holds what each field's own copy method returns, in the same order, not the
   * original elements.
   */
  public final FieldList copy() {
    FieldList copy = new FieldList(this.size());
    Enumeration en = elements();
    while (en.hasMoreElements()) {
      InputField f = (InputField) en.nextElement();
      copy.addElement(f.copy());
    }
    return copy;
  }
  public final String toString() {
    StringBuffer sb = new StringBuffer(32000);
    Enumeration en = elements();
    while (en.hasMoreElements()) {
      InputField f = (InputField) en.nextElement();
      sb.append("--------------------").append('\n');
      f.appendTo(sb);
    }
    sb.append("====================").append('\n');
    sb.append("Field count:").append(this.size()).append('\n');
    return sb.toString();
  }
}
