/*
 * Payment screen opened after the fines wizard, built on the generic payment form; it adds no
 * field groups of its own, and a reply of type 60 saves the payment to favorites in place of the
 * usual handling.
 */
package app.fines;

import app.payment2.AccountRequest;
import app.payment2.ExtraSource;
import app.payment2.PaymentValidator;
import app.payment2.Payment;

public final class PaymentMenu extends app.payment2.PaymentForm implements PaymentValidator {

	protected final void build(Payment controller) {
		super.build(controller);
		new PaymentRequest();
	}

	protected final void addFieldGroups() {
	}
	
	public final void saveToFavorites() {
		super.saveToFavorites();
	}

	public final boolean checkPayment(ExtraSource details, String alias, AccountRequest acc, int validStatus) {
		int type = details.getType();
		if (type == 60) {
			super.saveToFavorites();
			return true;
		}
		return super.checkPayment(details, alias, acc, validStatus);
	}
}
