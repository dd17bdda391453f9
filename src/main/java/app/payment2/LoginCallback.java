package app.payment2;

/**
 * Runs when the operator look-up for the account's phone ends: the operator it found (-1 for none)
 * becomes the account's state, which ends the wait of the operator service loaders.
 */
final class LoginCallback implements Runnable {
	private final UserAccount account;
	private final NetworkTask task;

	LoginCallback(UserAccount account, NetworkTask task) {
		this.account = account;
		this.task = task;
	}

	public final void run() {
		UserAccount.setState(account, task.getOperatorCode());
	}
}
