/*
 * Adds OK and search commands to a form's display, makes cancel the default, points its command
 * events at the host screen, then shows the form.
 */
package app;

import ui.CommandEvent;
import ui.Commands;
import ui.Form;

final class ScreenRefresher implements Runnable
{
	private final Form form;
	private final WalletScreen host;

	ScreenRefresher(WalletScreen host, Form form) {
		super();
		this.host = host;
		this.form = form;
	}

	public final void run() {
		((CommandEvent) form.display).addCommand(Commands.OK_COMMAND);
		form.display.setDefaultCommand(Commands.CANCEL_COMMAND);
		((CommandEvent) form.display).addCommand(WalletScreen.SEARCH_COMMAND);
		((CommandEvent) form.display).setListener(host);
		Form.show(form);
	}
}
