/*
 * Runs once the operator lookup finishes: it stores the provider matching the found operator code
 * as the screen's current payment, writes it into the label and repaints the current form.
 */
package app;

final class ProviderLabelTask implements Runnable
{
	private final ProviderLabelUpdater owner;
	
	ProviderLabelTask(ProviderLabelUpdater x) {
		super();
		owner = x;
	}

	public final void run() {
		WalletScreen.setCurrentPayment(ProviderLabelUpdater.getHost(owner), new ProviderRegistry().findByName(owner.loader.getOperatorCode()));

		String labelText;
		// A null from findByName is shown as the not-determined text.
		if (WalletScreen.getCurrentPayment(ProviderLabelUpdater.getHost(owner)) == null) {
			labelText = "Провайдер не определен";
		} else {
			labelText = "Провайдер: " + WalletScreen.getCurrentPayment(ProviderLabelUpdater.getHost(owner)).name;
		}

		ProviderLabelUpdater.getLabel(owner).setText(labelText);
		((javax.microedition.lcdui.Canvas) ui.Form.getCurrent()).repaint();
	}
}
