package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class PaymentUpdateListener implements ui.CommandListener
{
	public final void onCommand(ui.CommandEvent event, short what) {
		switch (event.getScreen().id) {
		case -1:
			String latestVersion = AppSettings.getInstance().latestVersion;
			if (latestVersion != null) {
				ui.Form.showAlert(1003, "Wallet", javax.microedition.lcdui.AlertType.CONFIRMATION,
						"Доступна новая версия " + latestVersion + ". Загрузить?",
						new javax.microedition.lcdui.Command[] {
							WalletScreen.yesCommand,
							WalletScreen.noCommand
						},
						this);
			}
			return;
		case 1003:
			if (what != 3) {
				return;
			}

			Command command = event.getCommand();
			if (command == WalletScreen.yesCommand) {
				try {
					String jadUrl = NetworkRequest.jadUrl;
					if (ui.Form.platformType == 4) {
						jadUrl = "http://downloads.example/mobile/bb/app.jad";
					}
					((MIDlet) WalletScreen.midlet).platformRequest(jadUrl);
					((MIDlet) WalletScreen.midlet).notifyDestroyed();
				} catch (Throwable error) {
				}
			} else {
				ui.Form.show((Displayable) WalletScreen.instance.mainForm);
				AppSettings.getInstance().forceUpdate = false;
			}
			break;
		}
	}
}
