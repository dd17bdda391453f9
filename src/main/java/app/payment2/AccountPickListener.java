/*
 * Forwards a newly picked account from an option list to its PaymentForm owner.
 */
package app.payment2;

import app.dialog.CommandListener;
import app.dialog.Item;
import app.dialog.OptionPicker;

public final class AccountPickListener implements CommandListener {
	private PaymentForm owner;

	public AccountPickListener() {
	}

	AccountPickListener(PaymentForm owner) {
		this.owner = owner;
	}

	public final void onEvent(Item item, short command) {
		if (command == 1) {
			Account selectedAccount;
			// Compared by reference, so picking the account that is already the current rule does
			// nothing.
			if ((selectedAccount = (Account) ((OptionPicker) item).getSelected().data) != this.owner.order.getProvider().getCurrentRule()) {
				this.owner.onAccountSelected(selectedAccount);
			}
		}

	}
}
