/*
 * Validator whose every callback sends the user back to the card menu and returns true; the limit,
 * service and account callbacks first show an info alert saying the currency rate could not be
 * loaded.
 */
package app.payment2;

import app.dialog.Form2;
import javax.microedition.lcdui.AlertType;

final class CurrencyErrorHandler implements PaymentValidator {
	private final AppController screen;

	CurrencyErrorHandler(AppController screen) {
		this.screen = screen;
	}

	public final boolean checkPayment(ExtraSource source, String s, AccountRequest request, int code) {
		// Unlike the other callbacks, this one shows no alert.
		screen.visaCardMenu(null, null);
		return true;
	}

	public final boolean checkLimit(ExtraSource source, String s, int code) {
		Form2.showAlert("Acme Wallet", AlertType.INFO,
				"Не удалось загрузить курс валюты.");

		screen.visaCardMenu(null, null);
		return true;
	}

	public final boolean checkService(ExtraSource source, String s, AccountRequest request) {
		Form2.showAlert("Acme Wallet", AlertType.INFO,
				"Не удалось загрузить курс валюты."); 

		screen.visaCardMenu(null, null);
		return true;
	}

	public final boolean checkAccount(ExtraSource source, String s, AccountRequest request) {
		Form2.showAlert("Acme Wallet", AlertType.INFO,
				"Не удалось загрузить курс валюты.");

		screen.visaCardMenu(null, null);
		return true;
	}
}
