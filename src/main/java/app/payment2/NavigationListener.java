/*
 * On the yes command, removes the given payment from the favorites batch; any other command does
 * nothing.
 */
package app.payment2;

import app.dialog.CommandListener;
import app.dialog.Item;

final class NavigationListener implements CommandListener {
	NavigationListener(Payment payment) {
		this.payment = payment;
	}

	private final Payment payment;

	public final void onEvent(Item target, short result) {
		if (target.getCommand() == AppController.yesCommand) {
			PaymentBatch.getInstance().removeFavorite(payment,
					AppController.instance);
		}
	}
}
