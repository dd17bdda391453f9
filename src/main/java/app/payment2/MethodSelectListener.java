package app.payment2;

import app.dialog.CommandListener;
import app.dialog.Item;
import app.dialog.OptionPicker;

/**
 * Listens to the payment-method picker of the payment form and applies the method picked.
 */
final class MethodSelectListener implements CommandListener {

	private final PaymentForm form;

	MethodSelectListener(PaymentForm form) {
		this.form = form;
	}

	public final void onEvent(Item item, short eventType) {
		// 1 - the picked item changed
		if (eventType == 1) {
			Account rule = (Account) ((OptionPicker) item).getSelectedValue();
			// the form rebuilds its picker with the current method picked, which comes back here
			if (rule != null && rule != form.order.getProvider().getCurrentRule()) {
				form.onAccountSelected(rule);
			}
		}
	}
}
