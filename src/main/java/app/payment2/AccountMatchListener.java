/*
 * Reacts to event 0 from one text field: when its text equals the stored account token, the form
 * closes and the flow continues.
 */
package app.payment2;

import app.dialog.CommandListener;
import app.dialog.Form2;
import app.dialog.Item;
import app.dialog.TextField2;

final class AccountMatchListener implements CommandListener {
	AccountMatchListener(AppController screen, TextField2 textField2) {
		this.screen = screen;
		this.form = textField2;
	}

	private final TextField2 form;

	private final AppController screen;

	public final void onEvent(Item target, short event) {
		if (target == form && event == 0) {
			if (form.getText().equals(UserAccount.getInstance().token)) {
				Form2.back();
				// With no access token yet, a code is requested again; otherwise the main menu
				// opens. A mismatch does nothing.
				if (UserAccount.getInstance().accessToken == null || "".equals(UserAccount.getInstance().accessToken))
					UserAccount.getInstance().resendCode(screen);
				else
					screen.mainMenu(null, null);
			}
		}
	}
}
