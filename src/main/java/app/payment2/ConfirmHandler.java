package app.payment2;

/**
 * Listens to the saving of the favourite checked on the payment form. Once it is saved, the form
 * sends the payment; errors go on to the form.
 */
final class ConfirmHandler implements PaymentValidator {

	private final PaymentForm form;

	ConfirmHandler(PaymentForm form) {
		this.form = form;
	}

	public final boolean checkPayment(ExtraSource source, String text, AccountRequest request, int status) {
		form.saveToFavorites();
		return true;
	}

	public final boolean checkAccount(ExtraSource source, String text, AccountRequest request) {
		return form.checkAccount(source, text, request);
	}

	public final boolean checkService(ExtraSource source, String text, AccountRequest request) {
		return form.checkService(source, text, request);
	}

	public final boolean checkLimit(ExtraSource source, String text, int code) {
		return form.checkLimit(source, text, code);
	}
}
