/*
 * Handles the commands of the provider-name dialog that ProviderListForm opens. On OK with a
 * non-empty name, it queues a provider search and a ProviderAddTask and runs them behind the
 * splash screen. The task reads the list form and the request back through the two static
 * accessors. On cancel, it returns to the application's main form.
 */
package app.provider;

import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.Item;
import app.dialog.SplashScreen;
import app.dialog.TextField2;
import app.payment2.AppController;
import app.payment2.Payment;
import app.payment2.PaymentForm;
import app.payment2.Provider;
import app.payment2.TaskQueue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

final class AddProviderListener implements CommandListener {
   private final TextField2 nameField;
   /**
    * The request being created or edited. ProviderAddTask renames it in place, so an edited entry
    * stays the same object in the registry.
    */
   private final ProviderRequest provider;
   private final ProviderListForm listForm;

   private AddProviderListener(ProviderListForm listForm, TextField2 nameField, ProviderRequest provider, byte unused) {
      this.listForm = listForm;
      this.nameField = nameField;
      this.provider = provider;
   }

   public final void onEvent(Item item, short type) {
      if(type == 3) {
         Command command;
         if((command = item.getCommand()) == AppController.okCommand) {
            String name;
            // An empty name does nothing, and the dialog stays open for another try.
            if((name = this.nameField.getText()).length() > 0) {
               ProviderSearchTask searchTask = new ProviderSearchTask(name);
               TaskQueue queue;
               (queue = new TaskQueue(new ProviderAddTask(this, name))).add(searchTask);
               queue.start(SplashScreen.getInstance());
            }

         } else {
            if(command == Commands.cancel) {
               Form2.show(AppController.instance.form);
               if(((Provider)null).disabled) {
                  AppController.instance.processPayment((Form2)null, (Provider)null, (Command)null);
               } else {
                  PaymentForm.openScreen(new Payment(null));
               }
            }

         }
      }
   }

   static ProviderListForm getListForm(AddProviderListener listener) {
      return listener.listForm;
   }

   static ProviderRequest getProvider(AddProviderListener listener) {
      return listener.provider;
   }

   AddProviderListener(ProviderListForm listForm, TextField2 nameField, ProviderRequest provider) {
      this(listForm, nameField, provider, (byte)0);
   }
}
