/*
 * Confirmation listener: on the screen's yes command it asks Reports to send a remove-favorite
 * request for the stored payment.
 */
package app;

final class AccountOpener implements ui.CommandListener
{
	private final WalletScreen host;
	private final Payment target;

	AccountOpener(WalletScreen screen, Payment account) {
		host = screen;
		target = account;
	}

	public final void onCommand(ui.CommandEvent event, short what) {
		if (event.getCommand() != WalletScreen.yesCommand) {
			return;
		}

		Reports.getInstance().sendRemoveFavorite(target, WalletScreen.instance);
	}
}
