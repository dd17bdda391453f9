/*
 * Timer task that asks for a fresh balance and reports the result to the shared controller.
 */
package app.payment2;

import java.util.TimerTask;

final class AccountRefreshTask extends TimerTask {
	public final void run() {
		UserAccount.getInstance().fetchBalance(AppController.instance);
	}
}
