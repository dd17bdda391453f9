/*
 * On the screen's yes command, registers the screen's listener with the card registry's inner
 * registry; other commands are ignored.
 */
package app;

final class BalanceRefresher implements ui.CommandListener
{
	private final WalletScreen host;

	BalanceRefresher(WalletScreen screen) {
		host = screen;
	}

	public final void onCommand(ui.CommandEvent event, short action) {
		if (event.getCommand() != WalletScreen.yesCommand) {
			return;
		}

		app.faq.CardRegistry.getInstance().getRegistry().addListener(host.listener);
	}
}
