/*
 * On OK, removes every request that was matched to a found provider, clears each link, saves the
 * registry once and returns to the previous form.
 */
package app.provider;

import app.WalletScreen;

import ui.CommandEvent;
import ui.CommandListener;
import ui.Form;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;

final class ProviderDeleteListener implements CommandListener {
	ProviderDeleteListener(ProviderListScreen screen) {
	}

	public final void onCommand(CommandEvent dialog, short type) {
		if (type == 3) {
			Command command = dialog.getCommand();
			if (command == WalletScreen.okCommand) {
				Enumeration e = ProviderRegistry.getInstance().getFoundProviders().elements();
				while (e.hasMoreElements()) {
					core.Provider p = (core.Provider) e.nextElement();
					//восстановить провайдера
					Provider prov = (Provider) p.icon;
					ProviderRegistry.getInstance().removeProvider(prov);
					p.icon = null;
				}
				
				ProviderRegistry.getInstance().getLoader().save();
				Form.back();
			}
		}
	}
}
