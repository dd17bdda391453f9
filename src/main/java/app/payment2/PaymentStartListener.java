/*
 * On the yes command, loads details for the controller's current card from its full number, expiry
 * and id.
 */
package app.payment2;

import app.dialog.CommandListener;
import app.dialog.Item;

final class PaymentStartListener implements CommandListener {
	private final AppController screen;

	PaymentStartListener(AppController screen) {
		this.screen = screen;
	}

	public final void onEvent(Item target, short result) {
		if (target.getCommand() == AppController.yesCommand)
			CardList.getInstance().loadDetails(AppController.instance,
					screen.currentBi.getPanFull(),
					screen.currentBi.getExpiry(), screen.currentBi.getId());
	}
}
