/*
 * Timer task that tells the current account request, if there is one, that it timed out.
 */
package app.payment2;

import java.util.TimerTask;

final class LogoutTask extends TimerTask {
	public final void run() {
		if (AccountRequest.getCurrent() != null)
			AccountRequest.getCurrent().onTimeout(true);
	}
}
