/*
 * A queued step that shows a search message on the progress display and looks up the given
 * provider name in ItemRepository.
 */
package app.provider;

import app.payment2.ItemRepository;
import app.payment2.PaymentCallback;
import app.payment2.ProgressDisplay;

final class ProviderSearchTask implements PaymentCallback {
   private final String query;

   public ProviderSearchTask(String query) {
      this.query = query;
   }

   public final void onResult(ProgressDisplay display) {
      display.showMessage("Поиск провайдера");
      new ItemRepository();
      ItemRepository.findByName(this.query);
   }
}
