package app.payment2;

import app.dialog.CommandListener;
import app.dialog.Form2;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.TextField2;

/**
 * Shows the security-code fields right under the check box while it is ticked (code at index 1,
 * its label at 2, the confirmation at 3, where saving reads them) and takes them away when it is
 * cleared.
 */
final class SecurityCodeWatcher implements CommandListener {
	private final MenuItem checkBox;
	private final TextField2 code;
	private final MenuItem confirmLabel;
	private final TextField2 confirmation;

	SecurityCodeWatcher(MenuItem checkBox, TextField2 code, MenuItem confirmLabel, TextField2 confirmation) {
		this.checkBox = checkBox;
		this.code = code;
		this.confirmLabel = confirmLabel;
		this.confirmation = confirmation;
	}

	public final void onEvent(Item target, short event) {
		if (event != 1) {
			return;
		}
		Form2 form = checkBox.getForm();
		form.remove(code);
		form.remove(confirmLabel);
		form.remove(confirmation);
		if (checkBox.isChecked()) {
			form.add(code, 1);
			form.add(confirmLabel, 2);
			form.add(confirmation, 3);
		}
		form.refresh();
	}
}
