package app.payment2;

import app.dialog.CommandListener;
import app.dialog.Form2;
import app.dialog.Item;

/**
 * The answer to the alert that refuses a second free password recovery on the same day: the
 * recovery screens are closed and the password screen is shown again.
 */
final class AlertListener implements CommandListener {
	private final AppController screen;

	AlertListener(AppController screen) {
		this.screen = screen;
	}

	public final void onEvent(Item target, short event) {
		if (event == 3) {
			Form2.reset();
			screen.passwordScreen(null, null);
		}
	}
}
