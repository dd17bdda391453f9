/*
 * Handles OK on the form for adding or editing a provider request. Non-empty text starts one
 * BackgroundTask on the current profile, with a ProviderSaveTask as its runnable and a
 * ProviderSearchTask as its job. The static accessors let ProviderSaveTask reach the owning list
 * screen and the request being edited.
 */
package app.provider;

import core.BackgroundTask;
import app.Payment;
import app.PaymentScreen;
import app.WalletScreen;

import ui.CommandEvent;
import ui.CommandListener;
import ui.Commands;
import ui.Form;
import ui.InputField;
import ui.Profile;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

final class ProviderAddListener implements CommandListener {
	private final InputField info;
	private final Provider provider;
	private final ProviderListScreen owner;

	ProviderAddListener(ProviderListScreen owner, InputField ti, Provider prov) {
		this.owner = owner;
		this.info = ti;
		this.provider = prov;
	}

	public final void onCommand(CommandEvent dialog, short type) {
		if (type == 3) {
			Command subCommand = dialog.getCommand();
			
			if (subCommand == WalletScreen.okCommand) {
				String s = this.info.getText();
				// Empty input does nothing, and the form stays open.
				if (s.length() > 0) {	
					ProviderSearchTask task1 = new ProviderSearchTask(owner, s);
					// The same Provider is passed in for add and edit; ProviderSaveTask writes the
					// new name into it.
					BackgroundTask task = new BackgroundTask(new ProviderSaveTask(this, s));
					task.setJob(task1);
					task.start(Profile.current());
				}
			} else if (subCommand == Commands.HOME) {
				Form.showScreen((Displayable) WalletScreen.instance.mainForm);
				
				core.Provider selected = null;
				if (selected.unavailable) {
					WalletScreen.instance.showProviders(null, null, null);
				} else {
					PaymentScreen.startScreen(new Payment(null));
				}
			}
		}
	}

	static ProviderListScreen getOwner(ProviderAddListener listener) {
		return listener.owner;
	}

	static Provider getProvider(ProviderAddListener listener) {
		return listener.provider;
	}
}
