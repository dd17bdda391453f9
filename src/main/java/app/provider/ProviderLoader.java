/*
 * Resets the registry's found list, then looks up each request's name in a new
 * core.ProviderRegistry and keeps every match. Names that return null are skipped, so the found
 * list can be shorter than the request list.
 */
package app.provider;

import app.ProgressListener;
import app.PaymentSource;

import java.util.Vector;

class ProviderLoader implements PaymentSource {
	private final ProviderRegistry registry;

	ProviderLoader(ProviderRegistry registry) {
		this.registry = registry;
	}

	public void load(ProgressListener wd) {
		wd.setMessage("Поиск провайдера");
		registry.setFound(new Vector());
		
		int count = registry.getProviders().size();
		for (int i = 0; i < count; ++i) {
			Provider prov = (Provider) registry.getProviders().elementAt(i);
			core.Provider foundProvider = new core.ProviderRegistry().find(prov.getName());
			
			if (foundProvider != null) {
				registry.getFoundProviders().addElement(foundProvider);
				// link the found provider to the request
				foundProvider.icon = prov;
			}
		}
	}
}
