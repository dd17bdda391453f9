/*
 * Keeps the single in-memory list of provider requests and persists it through a
 * RecordStoreManager under the base name "expected". As an AccountStore it offers newRecord,
 * addRecord and records over the same Vector. onResult shows a progress message and then loads the
 * stored list.
 */
package app.provider;

import app.payment2.AccountStore;
import app.payment2.PaymentCallback;
import app.payment2.ProgressDisplay;
import app.payment2.RecordStoreManager;
import app.payment2.Storable;

import java.util.Enumeration;
import java.util.Vector;

public final class ProviderRegistry implements AccountStore, PaymentCallback {
   private final Vector providers = new Vector();
   private final RecordStoreManager dispatcher = new RecordStoreManager(this);
   private static final ProviderRegistry instance = new ProviderRegistry();

   public static ProviderRegistry getInstance() {
      return instance;
   }

   public final void addProvider(ProviderRequest request) {
      // Vector.contains uses equals, which ProviderRequest does not override. This check therefore
      // skips only the very same object, not a different request with an equal name.
      if(!this.providers.contains(request)) {
         this.providers.addElement(request);
      }

   }

   public final void removeProvider(ProviderRequest request) {
      this.providers.removeElement(request);
   }

   public final int size() {
      return this.providers.size();
   }

   public final Storable newRecord() {
      return new ProviderRequest((byte)0);
   }

   public final RecordStoreManager getDispatcher() {
      return this.dispatcher;
   }

   public final String getStoreBaseName() {
      return "expected";
   }

   public final void setFailed(boolean active) {
   }

   public final void addRecord(Storable item) {
      // Appends without the duplicate check that addProvider makes.
      this.providers.addElement(item);
   }

   public final Enumeration records() {
      return this.providers.elements();
   }

   public final Enumeration getEntries() {
      return this.providers.elements();
   }

   public final void onResult(ProgressDisplay display) {
      if(display != null) {
         display.showMessage("Загрузка ожидаемых провайдеров");
      }

      this.dispatcher.load();
   }
}
