package app;

import javax.microedition.midlet.MIDlet;

public class SupportDialer implements ui.CommandListener
{
	public void onCommand(ui.CommandEvent event, short action) {
		if (event.getCommand() != WalletScreen.yesCommand) {
			return;
		}

		try {
			((MIDlet) WalletScreen.midlet).platformRequest("tel:80000000000");
		} catch (javax.microedition.io.ConnectionNotFoundException error) {
			error.printStackTrace();
		}
		((MIDlet) WalletScreen.midlet).notifyDestroyed();
	}
	public SupportDialer() {
	}
	
	SupportDialer(WalletScreen host)
	{
		this();
	}
}
