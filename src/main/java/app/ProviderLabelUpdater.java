/*
 * Watches a phone pattern field: on event type 0, invalid text clears the provider label, valid
 * text restarts the operator lookup for the new number and shows a loading text.
 */
package app;

final class ProviderLabelUpdater implements ui.CommandListener
{
	private final WalletScreen host;
	private final ui.FormItem label;
	private final ui.PatternField menu;
	OperatorLookup loader;

	ProviderLabelUpdater(WalletScreen screen, ui.FormItem item, ui.PatternField field) {
		super();
		host = screen;
		label = item;
		menu = field;
		// The task gets this updater so it can reach the host and label through the static
		// accessors when the lookup finishes.
		loader = new OperatorLookup(new ProviderLabelTask(this));
	}

	public final void onCommand(ui.CommandEvent sender, short eventType) {
		if (eventType != 0) {
			return;
		}

		if (!menu.isValid()) {
			label.setText("");
			return;
		}

		// The running lookup is stopped before the phone changes, then started again for the new
		// number.
		loader.stop();
		loader.setPhone(menu.getText());
		loader.start2();
		label.setText("Загрузка провайдера...");
	}

	static WalletScreen getHost(ProviderLabelUpdater updater) {
		return updater.host;
	}

	static ui.FormItem getLabel(ProviderLabelUpdater updater) {
		return updater.label;
	}
}
