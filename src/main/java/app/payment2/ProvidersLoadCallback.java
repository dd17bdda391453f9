/*
 * Loading step that reports a progress message and then looks up the children of one provider,
 * ignoring the returned list.
 */
package app.payment2;

final class ProvidersLoadCallback implements PaymentCallback {
	ProvidersLoadCallback(Provider provider) {
		this.provider = provider;
	}

	private final Provider provider;

	public final void onResult(ProgressDisplay progress) {
		if (progress != null)
			progress.showMessage("Загрузка провайдеров");

		new ItemRepository().findChildren(provider);
	}
}
