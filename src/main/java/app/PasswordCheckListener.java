/*
 * Checks one input field against the session's secret code when that field fires event 0; on a
 * match the form is dismissed and the main menu opens.
 */
package app;

final class PasswordCheckListener implements ui.CommandListener
{
	private final WalletScreen host;
	private final ui.InputField expected;
	
	PasswordCheckListener(WalletScreen screen, ui.InputField field) {
		host = screen;
		expected = field;
	}

	public final void onCommand(ui.CommandEvent event, short what) {
		if (event == expected && what == 0) {
			if (expected.getValue().equals(AccountSession.getInstance().secretCode)) {
				ui.Form.dismiss();
				host.handleMainMenu(null, null);
			}
		}
	}
}
