/*
 * Runs after the name search. It writes the typed name into the edited provider and adds that
 * provider to the registry, which changes nothing for an entry already there. It then saves,
 * closes the form and rebuilds the request list with the screen that pop returns.
 */
package app.providers;

import app.ui.Screen;

final class ProviderSaveTask implements Runnable {
	private final ProviderRequestListener listener;
	private final String providerName;

	ProviderSaveTask(ProviderRequestListener providerRequestListener, String name) {
		this.listener = providerRequestListener;
		this.providerName = name;
	}

	public final void run() {
	    ProviderRequestListener.getOwner(this.listener);
	    ProviderRequestListener.getProvider(this.listener).setName(this.providerName);
	    ProviderRegistry.getInstance().addProvider(ProviderRequestListener.getProvider(this.listener));
	    ProviderRegistry.getInstance().getPersistence().flush();
	    Screen current = Screen.pop();
	    // fillRequestScreen returns at once if the screen it gets is null, so nothing is rebuilt
	    // in that case.
	    ProvidersScreen.redrawRequests(ProviderRequestListener.getOwner(this.listener), current);
	}
}
