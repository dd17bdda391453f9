/*
 * Runnable that writes the entered name into the request, adds it to the registry, saves, goes
 * back and refills the form returned by Form.back with the request list.
 */
package app.provider;

import ui.Form;

final class ProviderSaveTask implements Runnable {
	private final String providerName;
	private final ProviderAddListener parent;

	ProviderSaveTask(ProviderAddListener parent, String s) {
		this.parent = parent;
		this.providerName = s;
	}

	public final void run() {
		ProviderAddListener.getProvider(parent).setName(providerName);
		
		ProviderRegistry.getInstance().addProvider(ProviderAddListener.getProvider(parent));

		ProviderRegistry.getInstance().getLoader().save();

		Form frm = Form.back();
		ProviderListScreen.fillRequestsFor(ProviderAddListener.getOwner(parent), frm);
	}
}
