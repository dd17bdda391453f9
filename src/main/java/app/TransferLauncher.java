/*
 * On the yes command, asks the card repository to add a card from the number, expiry and CVV in
 * the host's currentMenu2; other commands are ignored.
 */
package app;

final class TransferLauncher implements ui.CommandListener
{
	private final WalletScreen host;

	TransferLauncher(WalletScreen screen) {
		host = screen;
	}

	public final void onCommand(ui.CommandEvent event, short what) {
		if (event.getCommand() != WalletScreen.yesCommand) {
			return;
		}

		CardRepository.getInstance().addCard(WalletScreen.instance, host.currentMenu2.getCardNumber(), host.currentMenu2.getExpiry(), host.currentMenu2.getCvv());
	}
}
