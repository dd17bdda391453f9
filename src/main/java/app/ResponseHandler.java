package app;

import javax.microedition.lcdui.Displayable;

final class ResponseHandler implements Callback
{
	private final WalletScreen host;
	
	ResponseHandler(WalletScreen screen) {
		host = screen;
	}

	public final boolean handleSuccess(ListHolder data, String msg, NetworkRequest packInfo, int code) {
		ui.CommandListener listener = null;

		if (data != null) {
			if (AppSettings.getInstance().isUpdateRequired() && AppSettings.getInstance().forceUpdate) {
				listener = new PaymentUpdateListener();
			} else if (ProviderList.getInstance().isUpdateAvailable() && AppSettings.getInstance().updateRequired) {
				listener = host;
			}

			switch (data.getCode()) {
				case 10: case 480: case 484:
					ui.Form.remove(ui.Form.getItem(517));
					ui.Form.remove(ui.Form.getItem(510));
					ui.Form.remove(ui.Form.getItem(518));
					ui.Form.remove(ui.Form.getItem(511));
					ui.Form.remove(ui.Form.getItem(512));
					ui.Form.remove(ui.Form.getItem(516));
					ui.Form.remove(ui.Form.getItem(517));
					ui.Form.remove(ui.Form.getItem(513));
					ui.Form.remove(ui.Form.getItem(514));
					ui.Form.remove(ui.Form.getItem(515));
					break;
				case 483:
					host.showTransactions(null, null);
					break;
				case 482:
					host.checkRates();
					break;
			}
		}

		ui.Form.showAlert(-1, "Wallet", javax.microedition.lcdui.AlertType.INFO, msg, null, listener);
		return true;
	}

	public final boolean handleError(ListHolder data, String msg, NetworkRequest packInfo) {
		if (data == null || data.getCode() != 10) {
			ui.Form.showAlert("Ошибка", javax.microedition.lcdui.AlertType.ERROR, msg);
			return true;
		}
		// If it's code 10, trigger the failure flow manually
		return handleFailure(data, msg, packInfo);
	}

	public final boolean handleFailure(ListHolder data, String msg, NetworkRequest packInfo) {
		if (data == null || data.getCode() != 10) {
			ui.Form.showAlert("Ошибка", javax.microedition.lcdui.AlertType.ERROR, msg);
			return false;
		}

		int alertId = -1;
		WalletScreen currentHost = host;
		javax.microedition.lcdui.Command[] commands = null;

		if (packInfo.requestSent) {
			msg = "Ответ от сервера не получен." + " Состояние данного платежа можно узнать в отчете\n (" + packInfo.errorCode + ").";
			if (packInfo.lastError != null) {
				msg = msg + packInfo.lastError.toString();
			}

			commands = new javax.microedition.lcdui.Command[] {
				ui.Commands.OK_COMMAND,
				WalletScreen.cancelCommand3
			};
			alertId = 1100;
		}

		// Восстанавливаем основную форму перед показом алерта
		ui.Form.show((Displayable) host.mainForm);
		ui.Form.showAlert(alertId, "Wallet", javax.microedition.lcdui.AlertType.ERROR, msg, commands, currentHost);

		return false;
	}

	public final boolean handleStatusCode(ListHolder data, String msg, int errorCode) {
		if (errorCode == 330 || errorCode == 150) {
			host.handleInvalidPassword(null, null);
		} else {
			ui.Form.showAlert("Ошибка", javax.microedition.lcdui.AlertType.ERROR, msg);
		}
		return false;
	}

}
