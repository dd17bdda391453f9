/*
 * Callback for a currency-rate request that opens the card info screen on every outcome; the
 * status-code, failure and error outcomes first show the same could-not-load-rate alert. Each
 * handler returns true.
 */
package app;

final class VisaRateHandler implements Callback
{
	private final WalletScreen host;

	VisaRateHandler(WalletScreen screen) {
		host = screen;
	}

	@Override
	public boolean handleSuccess(ListHolder data, String msg, NetworkRequest packInfo, int code) {
		// The reply is not read here; cardInfo gets nulls just as in the other outcomes.
		host.cardInfo(null, null);
		return true;
	}

	@Override
	public boolean handleStatusCode(ListHolder data, String msg, int code) {
		// The alert comes before cardInfo, so the card screen still opens without a rate.
		ui.Form.showAlert("Wallet Visa Card", javax.microedition.lcdui.AlertType.INFO, "Не удалось загрузить курс валюты.");
		host.cardInfo(null, null);
		return true;
	}

	@Override
	public boolean handleFailure(ListHolder data, String msg, NetworkRequest packInfo) {
		ui.Form.showAlert("Wallet Visa Card", javax.microedition.lcdui.AlertType.INFO, "Не удалось загрузить курс валюты.");
		host.cardInfo(null, null);
		return true;
	}

	@Override
	public boolean handleError(ListHolder data, String msg, NetworkRequest packInfo) {
		ui.Form.showAlert("Wallet Visa Card", javax.microedition.lcdui.AlertType.INFO, "Не удалось загрузить курс валюты.");
		host.cardInfo(null, null);
		return true;
	}
}
