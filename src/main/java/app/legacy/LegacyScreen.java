package app.legacy;

import app.payment2.Payment;
import app.payment2.PaymentForm;

/**
 * Start of a payment to provider 1715. No version holds a screen of its own for this provider
 * (the WS start names a LoanScreen that is missing too), so the payment opens in the payment form.
 */
public final class LegacyScreen {

	public final void open(Payment payment) {
		PaymentForm.show(payment);
	}
}
