/*
 * Watches an input form and, each time it reports result 0 with valid input, restarts one reused
 * network lookup with the entered digits and shows a loading note in a menu item.
 */
package app.payment2;

import app.dialog.CommandListener;
import app.dialog.InputForm;
import app.dialog.Item;
import app.dialog.MenuItem;

final class ProviderLoadListener implements CommandListener{
	private final MenuItem view;
	private final AppController screen;
	private final InputForm session;
	NetworkTask loader;

	ProviderLoadListener(AppController screen, MenuItem menuItem, InputForm form) {
		this.screen = screen;
		this.view = menuItem;
		this.session = form;
		// The task is built once with a refresh task bound to this listener. The static getters
		// below let other classes in the package reach the private screen and item.
		this.loader = new NetworkTask(new ScreenRefreshTask(this));
	}

	public final void onEvent(Item source, short result) {
		if (result == 0) {
			if (session.isValid()) {
				// The same task object is restarted on every change, so it is cancelled before it
				// gets new digits.
				loader.cancel();
				loader.setNumber(session.getDigits());
				loader.start();
				
				view.setText("Загрузка провайдера...");
			} else {
				// Invalid input clears the note and starts nothing.
				view.setText("");
			}
		}
	}

	static AppController getScreen(ProviderLoadListener listener) {
		return listener.screen;
	}

	static MenuItem getView(ProviderLoadListener listener) {
		return listener.view;
	}
}
