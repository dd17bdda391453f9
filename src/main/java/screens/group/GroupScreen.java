package app.transfer;

import app.AccountSession;
import app.ExtraField;
import app.PaymentDetailsForm;

import ui.FormItem;

public final class ProviderFormHandler extends PaymentDetailsForm {

	/**
	 * For "uni-key" the raw code is replaced by the country name, and an unknown code shows an
	 * empty name. The cast requires the payment's provider to be a UnistreamProvider.
	 */
	protected final void addExtraItem(ExtraField extraField) {
		UnistreamProvider provider;
		Country country;

		if (extraField.name.equals("uni-key")) {
			provider = (UnistreamProvider) payment.getProvider();
			payment.getAccountField().setValue(AccountSession.getInstance().getAccount());
			country = provider.findCountry(extraField.value);
			form.addItem(FormItem.create("Страна", country == null ? null : country.getName()));
			return;
		}

		super.addExtraItem(extraField);
	}

	/**
	 * Adds the comment only when it is non-empty. super is not called.
	 */
	protected final void addDetailItems() {
		if (payment.comment != null && payment.comment.length() != 0)
			form.addItem(FormItem.create("Комментарий:", payment.comment));
	}
}
