/*
 * Fills a form with one item per visible sub-provider of a given provider, reporting status, total
 * and progress to an optional listener, then records the parent provider on the form.
 */
package app;

import ui.Form;

final class ProviderLoader implements PaymentSource
{
	private final Provider providerList;
	private final Form form;

	ProviderLoader(WalletScreen screen, Provider paymentList, Form paymentForm) {
		providerList = paymentList;
		form = paymentForm;
	}

	public final void loadProviders(ProgressListener progHost) {
		ui.FormItem item = null;
		if (progHost != null) {
			progHost.setStatus("Загрузка провайдеров");
		}

		java.util.Vector v = new ProviderRegistry().getSubProviders(providerList);
		int n = v.size();
		if (progHost != null) {
			progHost.setTotal(n);
		}

		for (int i = 0; i < n; ++i) {
			Provider p = (Provider) v.elementAt(i);
			// Hidden providers still count in the total, so progress skips their index, e.g. with
			// 5 entries and index 2 hidden it reports 0, 1, 3, 4.
			if (!p.hidden) {
				// Unavailable providers get the folder icon.
				item = ui.FormItem.create(p.name, p.unavailable ? WalletScreen.folderIcon : WalletScreen.CATEGORY_IMAGE);
				item.provider = p;
				form.append(item);
				if (progHost != null) {
					progHost.setProgress(i);
				}
			}
		}

		form.provider = providerList;
	}
}
