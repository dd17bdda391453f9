/*
 * Registers the parent payment provider once and then one Bank per entry in the /banks/banks
 * resource, reporting progress to an optional display. That resource holds a count followed, for
 * each bank, by an int type and a UTF name. The type later picks the bank's own header resource in
 * Bank.loadBanks, and the entry's position becomes its sort order.
 */
package app.payment;

import app.util.Encoder;

import app.payment2.ItemRepository;
import app.payment2.PaymentCallback;
import app.payment2.ProgressDisplay;
import app.payment2.Provider;

import java.io.DataInputStream;
import java.io.InputStream;

final class BankLoader implements PaymentCallback {
   public void onResult(ProgressDisplay display) {
      if (display != null)
         display.showMessage("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0431\u0430\u043d\u043a\u043e\u0432");
      
      ItemRepository dup = new ItemRepository();
      Provider provider = dup.findById(929);
      // The parent provider is created disabled and only when the repository does not already have
      // it, so repeated runs add no duplicate parent.
      if (provider == null) {
         provider = new Provider(929);
         provider.disabled = true;
         provider.name  = "\u041f\u043e\u0433\u0430\u0448\u0435\u043d\u0438\u0435 \u043a\u0440\u0435\u0434\u0438\u0442\u043e\u0432";
         provider.sortOrder   = 6;
         provider.type     = 929;
         provider.releaseCatalog();
         ItemRepository.addItem(provider);
      }
      
      InputStream is = null;
      try {
         is = getClass().getResourceAsStream("/banks/banks");
         DataInputStream dis = new DataInputStream(is);
         int length = dis.readInt();
         if (display != null)
            display.setMax(length);
         for (int i = 0; i < length; i++) {
            Bank bank = new Bank();
            bank.type = dis.readInt();
            bank.name  = dis.readUTF();
            bank.sortOrder   = i;
            bank.releaseCatalog();
            ItemRepository.addItem(bank);
            // Updates progress on every tenth bank to limit redraws; the final count is not
            // reported separately.
            if (i % 10 == 0 && display != null) {
               display.setProgress(i);
            }
         }
      }
      catch (Exception ex) {
         return;
      }
      finally {
         Encoder.close(is);
      }
   }
}
