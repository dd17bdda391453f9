package app.payment2;

import app.dialog.CommandListener;
import app.dialog.Form2;
import app.dialog.Item;
import app.dialog.OptionPicker;

/**
 * Follows the payment-method choice of the bill screen (form 160): the chosen option's tag becomes
 * the payment's rank and its data the sum to debit, and the form is filled again from the payment.
 */
final class PaymentMethodListener implements CommandListener {
	private final AppController screen;
	private final Payment payment;
	private final Form2 form;

	PaymentMethodListener(AppController screen, Payment payment, Form2 form) {
		this.screen = screen;
		this.payment = payment;
		this.form = form;
	}

	public final void onEvent(Item target, short event) {
		if (event != 1) {
			return;
		}
		Item option = ((OptionPicker) target).getSelected();
		// Filling the form selects the option of the current rank again, which changes nothing.
		if (option == null || option.id == payment.rank) {
			return;
		}
		payment.rank = option.id;
		payment.sum = (String) option.data;
		screen.fillPaymentDetails(form, payment);
	}
}
