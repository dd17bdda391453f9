/*
 * Builds the provider-request screens and handles their commands. The request list shows one item
 * per stored provider, each carrying its Provider as data with remove and open commands. Add and
 * open both lead to a name form handled by ProviderRequestListener, and remove saves and then
 * rebuilds the list in place. A separate notice screen starts the background lookup, lists the
 * providers found, and clears them on OK through ProviderClearListener.
 */
package app.providers;

import app.net.Actions;

import app.ui.CommandListener;
import app.ui.Commands;
import app.ui.Item;
import app.ui.Menu;
import app.ui.Screen;
import app.ui.TextBox;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;

public final class ProvidersScreen implements CommandListener {

	public final void showConnectionRequests() {
		Screen screen;
		this.fillRequestScreen(screen = new Screen("Заявки на подключение"));
		Screen.show(screen);
	}

	private void fillRequestScreen(Screen screen) {
		int count;
		if (screen == null) {
			return;
		}
		// The same screen is refilled after a save or a removal, so clearing its items and menu
		// first keeps entries and commands from piling up.
		screen.clear();
		((Menu) screen.menu).removeAll();
		((Menu) screen.menu).addCommand(Commands.BACK);
		((Menu) screen.menu).setListener(this);
		Enumeration enumeration = ProviderRegistry.getInstance().enumerateAll();
		while (enumeration.hasMoreElements()) {
			Provider p;
			Menu menu = Item.create((p = (Provider) enumeration.nextElement()).getName(), Actions.ITEM);
			// The data link is how onCommand later finds which provider the focused item stands
			// for.
			menu.data = p;
			menu.addCommand(Actions.REMOVE);
			menu.setDefaultCommand(Actions.OPEN);
			screen.addItem(menu);
		}
		count = ProviderRegistry.getInstance().getProviderCount();
		((Menu) screen.menu).addCommand(Actions.ADD);
		// With no requests, the list shows a grey (0x808080) hint instead, so the empty screen
		// still says what it is for.
		if (count == 0) {
			Item item;
			(item = new Item(" Здесь Вы можете оставить заявку на подключение провайдеров."
					+ "Когда провайдер будет подключен"
					+ " - система оповестит Вас об этом. ")).color = 0x808080;
			screen.addItem(item);
		}
	}

	private void showProviderNameForm(Provider provider) {
		Screen screen;
		(screen = new Screen("QIWI"))
				.addText("Укажите название провайдера, которого Вы ожидаете в системе:");
		TextBox tx;
		(tx = new TextBox()).setText(provider.getName());
		screen.addItem(tx);
		// The notice line is added only when at least one request already exists; with none, the
		// list's hint has already said it.
		if (ProviderRegistry.getInstance().getProviderCount() != 0) {
			screen.addText("Когда провайдер будет подключен - система оповестит Вас об этом. ");
		}
		screen.addItem(Item.create(Actions.OK));
		((Menu) screen.menu).addCommand(Commands.BACK);
		((Menu) screen.menu).setListener(this);
		// The wrapper below replaces the listener set just above. BACK closes the form here, and
		// every other command, OK included, goes to the request listener.
		final CommandListener requestListener = new ProviderRequestListener(this, tx, provider);
		((Menu) screen.menu).setListener(new CommandListener() {
			public void onCommand(Menu menu, short eventType) {
				if (eventType == 3 && menu.getSelectedCommand() == Commands.BACK) {
					Screen.pop();
				} else {
					requestListener.onCommand(menu, eventType);
				}
			}
		});
		Screen.show(screen);
	}

	public final void showNewProviderNotice() {
		Screen screen;
		(screen = new Screen("QIWI"))
				.addText("Появилась возможность оплачивать услуги следующих провайдеров:");
		// The filler runs only when this is the first lookup; later notices show just the header
		// text and OK.
		ProviderRegistry.getInstance().runInBackground(new ProviderListFiller(this, screen));
		((Menu) screen.menu).addCommand(Actions.OK);
		((Menu) screen.menu).setListener(new ProviderClearListener(this));
		Screen.show(screen);
	}

	public final void onCommand(Menu screen, short eventType) {
		if (eventType == 3) {
			Command cmd;
			if ((cmd = screen.getSelectedCommand()) == Commands.BACK) {
				Screen.pop();
			} else if (cmd == Actions.ADD) {
				this.showProviderNameForm(new Provider());
			} else if (cmd == Actions.REMOVE || cmd == Actions.OPEN) {
				Menu item;
				// Both commands act on the focused item and do nothing unless it carries a
				// Provider.
				if ((item = screen.getScreen().getFocusedItem()) != null
						&& item.data instanceof Provider) {
					Provider p = (Provider) item.data;
					if (cmd == Actions.REMOVE) {
						ProviderRegistry.getInstance().removeProvider(p);
						// The removal is saved, and the list is then rebuilt from the registry, so
						// the removed item disappears at once.
						ProviderRegistry.getInstance().getPersistence().flush();
						this.fillRequestScreen(item.getScreen());
					} else {
						// Open reuses the form with the existing Provider, so saving renames that
						// entry instead of adding a second one.
						this.showProviderNameForm(p);
					}
				}
			}
		}
	}

	/**
	 * Package access for ProviderSaveTask to rebuild the request list after a save.
	 */
	static void redrawRequests(ProvidersScreen owner, Screen screen) {
		owner.fillRequestScreen(screen);
	}
}
