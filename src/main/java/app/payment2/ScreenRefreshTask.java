/*
 * Looks up the provider for the loader's operator code and stores it as the screen's pending
 * payment. It then shows the provider's name, or a not-determined text, and repaints.
 */
package app.payment2;

import javax.microedition.lcdui.Canvas;

import app.dialog.Form2;

final class ScreenRefreshTask implements Runnable {
	private final ProviderLoadListener screen;

	ScreenRefreshTask(ProviderLoadListener screen) {
		this.screen = screen;
	}

	public final void run() {
		AppController.setPendingPayment(ProviderLoadListener.getScreen(this.screen), new ItemRepository().findById(this.screen.loader.getOperatorCode()));
		String summary = AppController.getPendingPayment(ProviderLoadListener.getScreen(this.screen)) == null ? "Провайдер не определен" : new StringBuffer().append("Провайдер: ").append(AppController.getPendingPayment(ProviderLoadListener.getScreen(this.screen)).name).toString();
		// The repaint after this casts the current form to Canvas, so it only works when a Canvas
		// is showing.
		ProviderLoadListener.getView(this.screen).setText(summary);
		((Canvas) Form2.getCurrent()).repaint();
	}
}
