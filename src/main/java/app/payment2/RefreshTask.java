/*
 * Wraps a NetworkTask as a Runnable whose run calls its execute method.
 */
package app.payment2;

final class RefreshTask implements Runnable {
	private final NetworkTask target;

	RefreshTask(NetworkTask target) {
		this.target = target;
	}

	public final void run() {
		this.target.execute();
	}
}
