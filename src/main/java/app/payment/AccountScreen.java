/*
 * Payment screen that replaces the account input with a bank picker walking region, city and bank
 * lists fetched over the network. The select-bank command starts at a root PlaceNode. Each fetched
 * level comes back through onActionWithIndex, which shows its items in a list form. The next
 * command then either fetches the next level for the selected item or, at bank level, writes the
 * bank name into the input and its id into the payment's account before returning to the payment
 * form.
 */
package app.payment;

import app.ExtraField;
import app.ListHolder;
import app.NetworkRequest;
import app.PaymentScreen;
import app.WalletScreen;

import ui.CommandEvent;
import ui.Commands;
import ui.Form;
import ui.FormItem;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AccountScreen extends PaymentScreen
{
  private final Command selectBankCommand = new Command("Выбрать банк", 8, 10);
  private final FormItem bankField = FormItem.withCommand(selectBankCommand);
  private final FormItem inputField = new FormItem("");

  protected final boolean validateField(ExtraField field)
  {
    return super.validateField(field);
  }

  protected final void initField(ExtraField field)
  {
    if ("account".equals(field.name))
    {
      form.addItem(bankField);
      form.addItem(inputField);
      // An empty stored value leaves the input blank; only a non-empty one is shown.
      if (field.value == null || field.value.length() == 0)
      {
        return;
      }
      inputField.setText(field.value);
    }
    else
    {
      super.initField(field);
    }
  }

  public final boolean onActionWithIndex(ListHolder source, String label, NetworkRequest req, int position)
  {
    // Kind 27 is the kind a PlaceNode sets when it starts its request, so only place lists take
    // this branch.
    if (source.getKind() == 27)
    {
      PlaceNode node = (PlaceNode) source;
      Form form = new Form(node.getLevelName());
      Vector items = node.getItems();
      for (int i = 0; i < items.size(); i++)
      {
        PlaceNode item = (PlaceNode) items.elementAt(i);
        FormItem formItem = FormItem.create(item.name, (Image) null);
        formItem.data = item;
        form.addItem(formItem);
      }
      form.data = node;
      ((CommandEvent) form.view).addCommand(Commands.BACK);
      ((CommandEvent) form.view).addCommand(WalletScreen.nextCommand);
      ((CommandEvent) form.view).setListener(this);
      Form.show(form);
      return true;
    }
    return super.onActionWithIndex(source, label, req, position);
  }

  public final void commandAction(CommandEvent event, short commandId)
  {
    if (commandId == 3)
    {
      Command command = event.getCommand();
      if (command == Commands.BACK)
      {
        Form.back();
        return;
      }
      if (command == selectBankCommand)
      {
        PlaceNode rootNode = PlaceNode.createRoot();
        rootNode.accept(this);
        return;
      }
      if (command == WalletScreen.nextCommand)
      {
        PlaceNode node = (PlaceNode) event.getForm().getCurrentItem().data;
        // nextLevel returns null for a bank-level item, which ends the walk; otherwise the item's
        // id becomes the filter for the next request.
        PlaceNode next = node.nextLevel();
        if (next == null)
        {
          inputField.setText(node.name);
          order.getSource().setAccount(node.filter);
          Form.show((Displayable) form);
        }
        else
        {
          next.accept(this);
        }
        return;
      }
    }
    super.commandAction(event, commandId);
  }
}
