/*
 * Holds application preferences as static flags and stores them through a RecordSaver in the
 * "config" store as a single entry, this object itself. init must run before instance or getSaver
 * is used.
 */
package platform;

import app.payment.RecordSaver;
import app.payment.Storable;
import app.payment.StreamSerializable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class Settings
  implements Storable, StreamSerializable
{
  public static Settings instance;
  private static RecordSaver store;
  public static boolean notifyEnabled = false;
  
  public static boolean soundEnabled = true;
  
  public static boolean smsMode = false;
  
  public static boolean autoLogin = false;
  
  public static boolean showHints = true;
  
  public static boolean fullscreen = false;
  
  public static void init() {
    instance = new Settings();
    store = new RecordSaver(instance);
  }
  
  public final StreamSerializable createEntry() {
    return this;
  }
  
  public final RecordSaver getSaver() {
    return store;
  }
  
  public final String getStoreName() {
    return "config";
  }
  
  public final void onLoaded(byte recordCount, boolean isFull)
  {
  }
  
  /**
   * readFrom writes straight into the static flags, so putEntry has nothing to keep.
   */
  public final void putEntry(StreamSerializable ser)
  {
  }
  
  public final Enumeration enumerateEntries() {
    Vector vector = new Vector(1);
    vector.addElement(this);
    return vector.elements();
  }
  
  /**
   * Read order must match writeTo exactly; fullscreen is neither written nor read.
   */
  public final void readFrom(DataInputStream in) throws IOException {
    notifyEnabled = in.readBoolean();
    soundEnabled = in.readBoolean();
    smsMode = in.readBoolean();
    autoLogin = in.readBoolean();
    // Older records may lack this flag
    try {
      // If the flag is absent, showHints keeps its current value.
      showHints = in.readBoolean();
    }
    catch (Exception localException) {}
  }
  
  public final void writeTo(DataOutputStream out) throws IOException {
    out.writeBoolean(notifyEnabled);
    out.writeBoolean(soundEnabled);
    out.writeBoolean(smsMode);
    out.writeBoolean(autoLogin);
    out.writeBoolean(showHints);
  }
}
