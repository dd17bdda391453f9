/*
 * Handles OK on the new-provider notice. It goes through the found list and removes the stored
 * request behind each entry from the registry. It then unlinks that request, saves once and closes
 * the notice.
 */
package app.providers;

import app.net.Actions;
import app.net.FoundProvider;

import app.ui.CommandListener;
import app.ui.Menu;
import app.ui.Screen;

import java.util.Enumeration;

final class ProviderClearListener implements CommandListener {

	ProviderClearListener(ProvidersScreen providersScreen) {
	}

	public final void onCommand(Menu screen, short eventType) {
		// Event type 3 is the same value every listener in this package checks before reading the
		// command. Any other event or command leaves the notice open.
		if (eventType == 3 && screen.getSelectedCommand() == Actions.OK) {
			Enumeration enumeration = ProviderRegistry.getInstance().getFoundProviders().elements();
			while (enumeration.hasMoreElements()) {
				FoundProvider foundProvider;
				Provider provider = (Provider) (foundProvider = (FoundProvider) enumeration.nextElement()).provider;
				ProviderRegistry.getInstance().removeProvider(provider);
				// With the link cleared, a later pass over the same found list no longer points at
				// a request that has already been removed.
				foundProvider.provider = null;
			}
			ProviderRegistry.getInstance().getPersistence().flush();
			Screen.pop();
		}
	}
}
