/*
 * On the yes command, closes the default card from the card list and passes the screen's listener;
 * other commands are ignored.
 */
package app.payment2;

import app.cards.CardList;
import app.dialog.CommandListener;
import app.dialog.Item;

final class DismissListener implements CommandListener {
	DismissListener(AppController screen) {
		this.screen = screen;
	}

	private final AppController screen;

	public final void onEvent(Item target, short result) {
		if (target.getCommand() == AppController.yesCommand)
			CardList.getInstance().getDefaultCard().close(screen.listener);
	}
}
