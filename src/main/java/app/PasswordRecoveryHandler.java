/*
 * Network callback for a password-recovery reply: a success message carrying the password after a
 * marker word stores it in the session and opens the main menu, otherwise password login opens.
 * Success, status-code and failure paths show the server message as an alert; every path returns
 * false.
 */
package app;

import ui.Form;

public final class PasswordRecoveryHandler implements Callback
{
	public static final PasswordRecoveryHandler INSTANCE = new PasswordRecoveryHandler();

	public final boolean handleSuccess(ListHolder data, String msg, NetworkRequest packInfo, int code) {
		boolean hasPassword = false;

		try {
			String marker = "пароль";
			// Takes the text from one character past the marker up to the first period, e.g. "Ваш
			// пароль 1234." gives begin 4+6+1=11 and end 15, so "1234"; a missing period or one
			// before the start throws and leaves hasPassword false.
			String password = msg.substring(msg.indexOf(marker) + marker.length() + 1, msg.indexOf('.'));
			hasPassword = true;
			AccountSession.getInstance().password = password;
			// hasPassword is already true here, so an exception while storing or flushing still
			// takes the main-menu path.
			AccountSession.getInstance().getStorage().flush();
		} catch (Exception error) {
		}

		Form.dismiss();
		if (hasPassword) {
			AccountSession.getInstance().setState(2);
			WalletScreen.instance.handleMainMenu(null, null);
		} else {
			WalletScreen.instance.passwordLogin((ui.Form) null, (javax.microedition.lcdui.Command) null);
		}

		// The full server message is shown whichever branch ran.
		Form.showAlert("Wallet", javax.microedition.lcdui.AlertType.INFO, msg);
		return false;
	}

	/**
	 * Errors cause no navigation and no alert.
	 */
	public final boolean handleError(ListHolder data, String msg, NetworkRequest packInfo) {
		return false;
	}

	public final boolean handleStatusCode(ListHolder data, String msg, int code) {
		WalletScreen.instance.passwordLogin((ui.Form) null, (javax.microedition.lcdui.Command) null);
		Form.showAlert("Wallet", javax.microedition.lcdui.AlertType.INFO, msg);
		return false;
	}

	public final boolean handleFailure(ListHolder data, String msg, NetworkRequest packInfo) {
		WalletScreen.instance.passwordLogin((ui.Form) null, (javax.microedition.lcdui.Command) null);
		Form.showAlert("Wallet", javax.microedition.lcdui.AlertType.INFO, msg);
		return false;
	}
}
