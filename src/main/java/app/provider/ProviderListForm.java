/*
 * Shows the user's requests for new providers as a list and lets them add, edit or delete entries.
 * populate rebuilds the list from ProviderRegistry when the form is first shown, after a delete
 * and after a save, and each row keeps its ProviderRequest in the item's data. Adding or editing
 * opens a name dialog whose OK is handled by AddProviderListener, which uses this object to
 * refresh the list.
 */
package app.provider;

import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.TextField2;
import app.payment2.AppController;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;

public final class ProviderListForm implements CommandListener {
   public final void showRequests() {
      Form2 form = new Form2("Заявки на подключение");
      this.populate(form);
      Form2.show(form);
   }

   /**
    * A null form is ignored. Items and commands are cleared first, so repeated calls on the same
    * form do not duplicate rows or commands.
    */
   private void populate(Form2 form) {
      if(form != null) {
         form.clear();
         form.current.clearCommands();
         form.current.addCommand(Commands.back);
         form.current.addListener(this);
         Enumeration entries = ProviderRegistry.getInstance().getEntries();

         while(entries.hasMoreElements()) {
            ProviderRequest request = (ProviderRequest)entries.nextElement();
            Item item = MenuItem.createImageItem(request.getName(), AppController.bannerImage);
            item.data = request;
            item.addCommand(AppController.deleteCommand);
            item.setDefaultCommand(AppController.editCommand);
            form.append(item);
         }

         int count = ProviderRegistry.getInstance().size();
         form.current.addCommand(AppController.addCommand);
         // With no requests the list would be blank, so an explanatory hint row is shown instead.
         if(count == 0) {
            MenuItem hint;
            (hint = new MenuItem(" Здесь Вы можете оставить заявку на подключение провайдеров.Когда провайдер будет подключен - система оповестит Вас об этом. ")).inactiveColor = 8421504;
            form.append(hint);
         }
      }

   }

   public final void onEvent(Item item, short type) {
      if(type == 3) {
         Command command;
         if((command = item.getCommand()) == Commands.back) {
            Form2.back();
         } else if(command == AppController.addCommand) {
            // A fresh request has a null name and joins the registry only when the dialog's OK
            // succeeds.
            this.showAddDialog(new ProviderRequest((byte)0));
         } else {
            if(command == AppController.editCommand || command == AppController.deleteCommand) {
               Item selected;
               // Only rows built by populate carry a ProviderRequest, so the hint row and an empty
               // selection are ignored.
               if((selected = item.getForm().getSelectedItem()) != null && selected.data instanceof ProviderRequest) {
                  ProviderRequest request = (ProviderRequest)selected.data;
                  if(command == AppController.deleteCommand) {
                     ProviderRegistry.getInstance().removeProvider(request);
                     ProviderRegistry.getInstance().getDispatcher().save();
                     // Rebuilds the form the deleted row belonged to, so the entry disappears at
                     // once.
                     this.populate(selected.getForm());
                     return;
                  }

                  this.showAddDialog(request);
                  return;
               }
            }

         }
      }
   }

   private void showAddDialog(ProviderRequest request) {
      Form2 form = new Form2("PayBox");
      form.addText("Укажите название провайдера, которого Вы ожидаете в системе:");
      TextField2 nameField = new TextField2();
      nameField.setText(request.getName());
      form.append(nameField);
      // The notice is added only when the list already has entries, because an empty list already
      // shows the same sentence as its hint.
      if(ProviderRegistry.getInstance().size() != 0) {
         form.addText("Когда провайдер будет подключен - система оповестит Вас об этом. ");
      }

      form.append(MenuItem.createFromCommand(AppController.okCommand));
      form.current.addCommand(Commands.back);
      form.current.addListener(this);
      // Both listeners are registered: this one handles the back command, and AddProviderListener
      // handles OK and cancel.
      form.current.addListener(new AddProviderListener(this, nameField, request));
      Form2.show(form);
   }

   static void display(ProviderListForm listForm, Form2 form) {
      listForm.populate(form);
   }
}
