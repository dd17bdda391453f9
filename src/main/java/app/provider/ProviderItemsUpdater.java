/*
 * Runnable passed to ProviderRegistry.refresh; it appends one non-focusable icon item per found
 * provider to the given form.
 */
package app.provider;

import ui.Form;
import ui.FormItem;

import java.util.Enumeration;

final class ProviderItemsUpdater implements Runnable {
	private final Form form;

	ProviderItemsUpdater(ProviderListScreen screen, Form form) {
		this.form = form;	
	}

	public final void run() {
		Enumeration e = ProviderRegistry.getInstance().getFoundProviders().elements();
		while (e.hasMoreElements()) {
			// формировать FormItem по Provider
			core.Provider prov = (core.Provider) e.nextElement();
			FormItem item = FormItem.createIconItem(prov.name, prov.getIcon());
			item.focusable = false;
			form.append(item);
		}
	}
}
