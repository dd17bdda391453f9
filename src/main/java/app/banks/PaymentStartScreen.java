/*
 * Payment screen that adds no requisites and makes the account pass a check before favourites
 * open. setupForm creates the AccountPayment checker over order after the base setup. Until the
 * check passes, openFavourites validates the amount and starts the check with this screen as
 * callback. After it passes, openFavourites fills the phone and payment-type fields and defers to
 * the base screen.
 */
package app.banks;

import app.NetworkRequest;
import app.AccountPayment;
import app.ExtraField;
import app.Payment;
import app.PaymentScreen;
import app.Callback;
import app.ListHolder;

import ui.Form;

import javax.microedition.lcdui.AlertType;

public final class PaymentStartScreen extends PaymentScreen implements Callback {
	private AccountPayment checker;
	
	protected final void setupForm(Payment payment) {
		super.setupForm(payment);
		
		checker = new AccountPayment(order);
	}
	
	protected final void addRequisites() {
		//no-op
	}
	
	public final void openFavourites() {
        if (!checker.isChecked()) {
        	// The amount is validated before the check request starts.
        	validateAmount(false);
        	
			checker.check(this);	
			return;
        } else {
        	// Both fields are dereferenced directly, so the order must define "pfp" and
        	// "pay_type".
        	ExtraField phone = order.getFields().findField("pfp");
        	phone.value = Payment.getPhone();

	        ExtraField type = order.getFields().findField("pay_type");
	        type.value = "3005";

        	super.openFavourites();
        }
	}
	
	public final boolean onActionWithIndex(ListHolder list, String payway, NetworkRequest actionCode, int action) {
		// Only list code 60 is handled here; when unchecked, a warning alert is shown with this
		// screen as the callback, and all other codes go to the base screen.
		if (list.getCode() == 60) {
			if (checker.isChecked()) {
				openFavourites();
			} else {
			    Form.alertWithCallback("Walletix", AlertType.WARNING, payway, this);	
			}
			
			return true;
		} else {
			return super.onActionWithIndex(list, payway, actionCode, action);
		}
	}	
}
