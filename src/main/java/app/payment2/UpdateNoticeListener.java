/*
 * Offers a newer version and acts on the answer. An event from screen -1 raises a yes/no alert
 * with id 1003 and this object as its listener, so the answer comes back to the same onEvent under
 * case 1003.
 */
package app.payment2;

import javax.microedition.lcdui.Command;

import app.dialog.CommandListener;
import app.dialog.Form2;
import app.dialog.Item;

public final class UpdateNoticeListener implements CommandListener
{
	public final void onEvent(Item event, short what) {
		switch (event.getForm().screenId) {
		case -1:
			String latestVersion = AppConfig.getInstance().latestVersion;
			if (latestVersion != null) {
				Form2.showAlert(1003, "Wallet", javax.microedition.lcdui.AlertType.CONFIRMATION,
						"Доступна новая версия " + latestVersion + ". Загрузить?",
						new javax.microedition.lcdui.Command[] {
							AppController.yesCommand,
							AppController.noCommand
						},
						this);
			}
			return;
		case 1003:
			// Other event codes on the alert are ignored, and the alert stays up.
			if (what != 3) {
				return;
			}

			Command command = event.getCommand();
			if (command == AppController.yesCommand) {
				try {
					String jadUrl = AccountRequest.jadUrl;
					if (Form2.platform == 4) {
						jadUrl = "http://downloads.example/mobile/bb/app.jad";
					}
					AppController.midlet.platformRequest(jadUrl);
					AppController.midlet.notifyDestroyed();
				} catch (Throwable error) {
					Form2.setDisplay(AppController.instance.form);
				}
			} else {
				Form2.setDisplay(AppController.instance.form);
				AppConfig.getInstance().offerUpdate = false;
			}
			break;
		}
	}
}
