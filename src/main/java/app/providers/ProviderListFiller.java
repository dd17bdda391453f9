/*
 * Fills the notice screen it was given with one display-only item per found provider, built from
 * that provider's name and action.
 */
package app.providers;

import app.net.FoundProvider;

import app.ui.Item;
import app.ui.Screen;

import java.util.Enumeration;

final class ProviderListFiller implements Runnable {
	private final Screen screen;

	ProviderListFiller(ProvidersScreen providersScreen, Screen screen) {
		this.screen = screen;
	}

	public final void run() {
		// This reads the vector that ProviderLoadTask fills, because the registry hands this
		// runnable to the same background task as that parser.
		Enumeration enumeration = ProviderRegistry.getInstance().getFoundProviders().elements();
		while (enumeration.hasMoreElements()) {
			FoundProvider foundProvider;
			Item item = Item.create(
					(foundProvider = (FoundProvider) enumeration.nextElement()).name,
					foundProvider.getAction());
			// Selection is turned off because the items only list names, and the screen's own OK
			// command does the clearing.
			item.selectable = false;
			this.screen.addItem(item);
		}
	}
}
