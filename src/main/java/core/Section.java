/*
 * Contract for a named collection that can be filled with blank items and enumerated.
 */
package core;

import java.util.Enumeration;

public interface Section {
  String getSectionName();
  void populate(int count);
  Enumeration enumerate();
  void finish();
}
