/*
 * Lets RecordSaver save and reload an object as serialized entries in named stores.
 */
package app.payment;

import java.util.Enumeration;

public interface Storable {
  RecordSaver getSaver();

  String getStoreName();

  StreamSerializable createEntry();

  void putEntry(StreamSerializable streamserializable);

  Enumeration enumerateEntries();

  void onLoaded(byte b, boolean flag);
}
