/*
 * Answers the outcome of a card request for the controller it wraps: a success shows an info alert
 * after acting on the request type, and failures show error alerts. checkAccount hands type 10 on
 * to checkService, which alone puts the controller's form back before its alert. checkLimit sends
 * codes 330 and 150 to the invalid-password screen instead of an alert.
 */
package app.payment2;

import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;

/**
 * The listener of the plastic-card requests (card list, search, details, close, transactions and
 * the paid issue): it wraps the controller and opens or closes the card screens by the request type.
 */
final class ActionHandler implements PaymentValidator
{
	private final AppController host;
	
	ActionHandler(AppController screen) {
		host = screen;
	}

	public final boolean checkPayment(ExtraSource data, String msg, AccountRequest packInfo, int code) {
		// An app update takes precedence over a provider update; with neither pending, the alert
		// gets no listener.
		CommandListener listener = null;

		if (data != null) {
			if (AppConfig.getInstance().isUpdateAvailable() && AppConfig.getInstance().offerUpdate) {
				listener = new UpdateNoticeListener();
			} else if (ProviderList.getInstance().hasNewerVersion() && AppConfig.getInstance().autoUpdateProviders) {
				listener = host;
			}

			switch (data.getType()) {
				// Types 10, 480 and 484 discard the forms of the card screens.
				case 10: case 480: case 484:
					Form2.discard(Form2.getForm(517));
					Form2.discard(Form2.getForm(510));
					Form2.discard(Form2.getForm(518));
					Form2.discard(Form2.getForm(511));
					Form2.discard(Form2.getForm(512));
					Form2.discard(Form2.getForm(516));
					Form2.discard(Form2.getForm(517));
					Form2.discard(Form2.getForm(513));
					Form2.discard(Form2.getForm(514));
					Form2.discard(Form2.getForm(515));
					break;
				case 483:
					host.showTransactions(null, null);
					break;
				case 482:
					host.showCurrencyRates();
					break;
			}
		}

		// Shown on every call, also when data is null.
		Form2.showAlert(-1, "Wallet", javax.microedition.lcdui.AlertType.INFO, msg, null, listener);
		return true;
	}

	public final boolean checkAccount(ExtraSource data, String msg, AccountRequest packInfo) {
		// This path returns true, while type 10 returns false through checkService.
		if (data == null || data.getType() != 10) {
			Form2.showAlert("Ошибка", javax.microedition.lcdui.AlertType.ERROR, msg);
			return true;
		}
		// If it's code 10, trigger the failure flow manually
		return checkService(data, msg, packInfo);
	}

	public final boolean checkService(ExtraSource data, String msg, AccountRequest packInfo) {
		if (data == null || data.getType() != 10) {
			Form2.showAlert("Ошибка", javax.microedition.lcdui.AlertType.ERROR, msg);
			return false;
		}

		int alertId = -1;
		AppController currentHost = host;
		javax.microedition.lcdui.Command[] commands = null;

		// With no server answer the given message is replaced; for example, errorCode 5 makes it
		// end in "(5)." followed by the text of lastError, if there is one.
		if (packInfo.noResponse) {
			msg = "Ответ от сервера не получен." + " Состояние данного платежа можно узнать в отчете\n (" + packInfo.errorCode + ").";
			if (packInfo.lastError != null) {
				msg = msg + packInfo.lastError.toString();
			}

			// These commands go to the alert with id 1100; otherwise the alert keeps id -1 and has
			// no commands.
			commands = new javax.microedition.lcdui.Command[] {
				Commands.ok,
				AppController.reportCommand
			};
			alertId = 1100;
		}

		// Восстанавливаем основную форму перед показом алерта
		Form2.setDisplay(host.form);
		Form2.showAlert(alertId, "Wallet", javax.microedition.lcdui.AlertType.ERROR, msg, commands, currentHost);

		return false;
	}

	public final boolean checkLimit(ExtraSource data, String msg, int errorCode) {
		if (errorCode == 330 || errorCode == 150) {
			host.invalidPasswordScreen(null, null);
		} else {
			Form2.showAlert("Ошибка", javax.microedition.lcdui.AlertType.ERROR, msg);
		}
		return false;
	}

}
