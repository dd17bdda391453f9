/*
 * Runs one search for searchAsync. Clearing the flag first makes a running scan stop, so this
 * query gets the lock sooner.
 */
package app.payment2;

final class SearchTask implements Runnable {
	private final String query;
	private final ProviderSearch owner;

	SearchTask(ProviderSearch owner, String query) {
		this.owner = owner;
		this.query = query;
	}

	public final void run() {
		try {
			this.owner.searching = false;
			this.owner.search(this.query, this.owner.results);
		} catch (Exception ex) {
		}
	}
}
