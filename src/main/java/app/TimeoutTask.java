/*
 * Fires 20 seconds after execute and lets the user cancel the request again.
 */
package app;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask {
	TimeoutTask(NetworkRequest owner) {
	}

	public final void run() {
		if (NetworkRequest.getProgressListener() != null)
			NetworkRequest.getProgressListener().setCancellable(true);
	}
}
