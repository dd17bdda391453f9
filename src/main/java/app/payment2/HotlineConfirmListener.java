package app.payment2;


import app.dialog.CommandListener;
import app.dialog.Item;

/**
 * The answer to the call confirmation of the support page: on Yes it dials the free hotline
 * (8 800 555-00-01) and closes the program.
 */
public class HotlineConfirmListener implements CommandListener
{
	private final String number;

	public void onEvent(Item event, short action) {
		if (event.getCommand() != AppController.yesCommand) {
			return;
		}

		try {
			AppController.midlet.platformRequest(number);
		} catch (javax.microedition.io.ConnectionNotFoundException error) {
			error.printStackTrace();
		}
		AppController.midlet.notifyDestroyed();
	}
	public HotlineConfirmListener() {
		this("tel:88005550001");
	}
	
	HotlineConfirmListener(String number)
	{
		this.number = number;
	}
}
