package app.legacy;

import app.payment2.Payment;
import app.payment2.PaymentForm;

/**
 * Start of a payment to provider 1715: the payment opens in the payment form.
 */
public final class LegacyScreen {

	public final void open(Payment payment) {
		PaymentForm.show(payment);
	}
}
