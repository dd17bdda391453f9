package app;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask
{
	private HeartbeatTask(byte unused) {
	}

	public final void run() {
		if (ui.Form.getCurrent().id == 25) {
			return;
		}

		// Reset the payment form after a minute of inactivity while logged in
		long idleMillis = ui.Form.getIdleTime();
		AppSettings.getInstance().getClass();
		if (idleMillis <= 60000L || AccountSession.getInstance().login.equals("")) {
			return;
		}

		WalletScreen.resetPaymentForm(WalletScreen.instance, null, null);
	}
	
	HeartbeatTask() {
		this((byte) 0);
	}
}
