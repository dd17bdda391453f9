package screens.group;

import app.countries.Country;
import app.dialog.MenuItem;
import app.payment2.ParamRecord;
import app.payment2.PaymentScreen;
import app.payment2.UserAccount;

import modules.payment.PaymentService;

public final class GroupScreen extends PaymentScreen {

	/**
	 * For "uni-key" the raw code is replaced by the country name, and an unknown code shows an
	 * empty name. The cast requires the payment's provider to be a PaymentService.
	 */
	protected final void addParam(ParamRecord extraField) {
		PaymentService provider;
		Country country;

		if (extraField.name.equals("uni-key")) {
			provider = (PaymentService) payment.getProvider();
			payment.getCatalog().setAccount(UserAccount.getInstance().getPhone());
			country = provider.findCountry(extraField.value);
			form.append(MenuItem.createLabeledField("Страна", country == null ? null : country.getName()));
			return;
		}

		super.addParam(extraField);
	}

	/**
	 * Adds the comment only when it is non-empty. super is not called.
	 */
	protected final void addExtras() {
		if (payment.note != null && payment.note.length() != 0)
			form.append(MenuItem.createLabeledField("Комментарий:", payment.note));
	}
}
