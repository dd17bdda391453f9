/*
 * Screen for the user's provider connection requests. showRequests builds a form that fillRequests
 * fills from ProviderRegistry, and fillRequests can rebuild the same form in place after a delete
 * or a save. onCommand handles Back, add, edit and delete; add and edit open showAddForm, whose OK
 * is handled by ProviderAddListener. showAvailableServices lists found providers, and its OK is
 * handled by ProviderDeleteListener.
 */
package app.provider;

import app.WalletScreen;

import ui.CommandEvent;
import ui.CommandListener;
import ui.Commands;
import ui.Form;
import ui.FormItem;
import ui.InputField;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;

public final class ProviderListScreen implements CommandListener {
	
	public final void showRequests() {
		Form frm = new Form("Заявки на подключение");
		fillRequests(frm);
		Form.show(frm);
	}

	private void fillRequests(Form frm) {
		// The form can be null when it comes from Form.back in ProviderSaveTask; then nothing is
		// refilled.
		if (frm == null) {
			return;
		}
		
		// Items and commands are cleared first, so a refill does not duplicate entries or
		// listeners.
		frm.clear();
		((CommandEvent) frm.root).clearCommands();
		((CommandEvent) frm.root).addCommand(Commands.BACK);
		((CommandEvent) frm.root).addCommandListener(this);

		Enumeration e = ProviderRegistry.getInstance().iterateProviders();
		while (e.hasMoreElements()) {
			Provider prov = (Provider) e.nextElement();
			// Each item carries its request in data, so edit and delete can find it from the
			// focused item.
			CommandEvent it = FormItem.createIconItem(prov.getName(), WalletScreen.CATEGORY_IMAGE);
			it.data = prov;
			it.addCommand(WalletScreen.DELETE_COMMAND);
			it.setDefaultCommand(WalletScreen.editCommand);
			frm.append(it);
		}
		
		int count = ProviderRegistry.getInstance().size();
		((CommandEvent) frm.root).addCommand(WalletScreen.addCommand2);
		// The explanatory hint appears only when there are no requests.
		if (count == 0) {
			FormItem label = new FormItem(" Здесь Вы можете оставить заявку на подключение провайдеров." +
					"Когда провайдер будет подключен - система оповестит Вас об этом. ");
			
			label.color = 8421504;
			frm.append(label);
		}
	
	}

	public final void onCommand(CommandEvent dialog, short type) {
		if (type == 3) {
			Command command = dialog.getCommand();

			if (command == Commands.BACK) {
				Form.back();
			} else if (command == WalletScreen.addCommand2) {
				showAddForm(new Provider());
			} else if (command == WalletScreen.editCommand || command == WalletScreen.DELETE_COMMAND) {
				// Edit and delete act on the form's focused item, not on the event source; a
				// focused item without a Provider is ignored.
				Form frm = dialog.getForm();
				CommandEvent item = frm.getFocusedItem();

				if (item != null && (item.data instanceof Provider)) {
					Provider prov = (Provider) item.data;
	
					if (command == WalletScreen.DELETE_COMMAND) {
						// Deletion is saved at once and the list is rebuilt on the item's own
						// form.
						ProviderRegistry.getInstance().removeProvider(prov);
						ProviderRegistry.getInstance().getLoader().save();
	
						fillRequests(item.getForm());
					} else {
						showAddForm(prov);
					}
				}
			}
		}
	}

	private void showAddForm(Provider prov) {
		Form frm = new Form("Walletix");
		frm.addText("Укажите название провайдера, которого Вы ожидаете в системе:");
		
		InputField ti = new InputField();						
		ti.setText(prov.getName());

		frm.append(ti);
		// The notification hint appears here only when at least one request exists, which is the
		// opposite case from the hint in fillRequests.
		if (ProviderRegistry.getInstance().size() != 0) {
			frm.addText("Когда провайдер будет подключен - система оповестит Вас об этом. ");			
		}
		frm.append(FormItem.createButton(WalletScreen.okCommand));
		((CommandEvent) frm.root).addCommand(Commands.BACK);
		((CommandEvent) frm.root).addCommandListener(this);
		((CommandEvent) frm.root).addCommandListener(new ProviderAddListener(this, ti, prov));		
		Form.show(frm);
	}
	
	/**
	 * Список доступных сервисов
	 */
	public final void showAvailableServices() {
		Form form = new Form("Walletix");
		form.addText("Появилась возможность оплачивать услуги следующих провайдеров:");

		// The updater appends the found providers to this form when refresh runs it.
		ProviderRegistry.getInstance().refresh(new ProviderItemsUpdater(this, form));
		
		((CommandEvent) form.root).addCommand(WalletScreen.okCommand);
		((CommandEvent) form.root).addCommandListener(new ProviderDeleteListener(this));
		
		Form.show(form);
	}

	/**
	 * Static accessor so that ProviderSaveTask can refill the list after saving.
	 */
	static void fillRequestsFor(ProviderListScreen screen, Form frm) {
		screen.fillRequests(frm);
	}
}
