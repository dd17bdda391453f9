/*
 * Searches providers by name, reporting each change through an update callback and completion
 * through a finish callback. A query under three characters clears the result list. A longer one
 * first prunes old results that no longer match, then scans the provider name index, and finally
 * tries the query as a provider code. search is synchronized, so calls run one after another, and
 * stop ends the current scan early by clearing the flag.
 */
package app.payment2;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.dialog.Backend;
import app.util.Encoder;

final class ProviderSearch implements Backend {
	public final Vector results = new Vector();
	volatile boolean searching = false;
	private Runnable finishCallback;
	private Runnable updateCallback;

	private ProviderSearch(byte ignored) {
	}

	public final Vector getResults() {
		return this.results;
	}

	public final void stop() {
		this.searching = false;
	}

	public final boolean isSearching() {
		return this.searching;
	}

	public final synchronized void search(String queryString, Vector candidates) {
		// For short queries neither callback runs and the searching flag is left as it was.
		if (queryString.length() < 3) {
			candidates.removeAllElements();
		} else {
			this.searching = true;
			String normalizedQuery = Encoder.normalize(queryString);
			int index = 0;

			// drop earlier results that no longer match the query
			while (index < candidates.size()) {
				// Because matches are kept, a longer query such as mega after meg narrows the list
				// instead of starting over.
				if (Encoder.normalize(((Provider) candidates.elementAt(index)).name).indexOf(normalizedQuery) == -1) {
					candidates.removeElementAt(index);
				} else {
					++index;
				}
			}

			// updateCallback must be set before any query of three or more characters; it runs
			// after pruning and after each added result.
			this.updateCallback.run();
			RecordEnumeration2 indexEnumeration = new RecordEnumeration2();

			while (indexEnumeration.hasMoreElements() && this.searching) {
				String entryName;
				if ((entryName = (String) indexEnumeration.nextElement()) != null && Encoder.normalize(entryName).indexOf(normalizedQuery) != -1) {
					Object resultItem;
					// Index entries are resolved to a full Provider by resource id; results
					// already in the list are skipped.
					if ((resultItem = ProviderList.getInstance().elementAt(indexEnumeration.getLastIndex())) instanceof IndexEntry) {
						resultItem = new ItemRepository().findById(((IndexEntry) resultItem).resourceId);
					}

					if (resultItem != null && !candidates.contains(resultItem)) {
						candidates.addElement(resultItem);
						this.updateCallback.run();
					}
				}
			}

			indexEnumeration.close();
			// a numeric query may also be a provider code
			if (this.searching) {
				try {
					// A non-numeric query throws here and is simply passed over.
					int providerCode = Integer.parseInt(normalizedQuery);
					Provider provider;
					if ((provider = new ItemRepository().findById(providerCode)) != null) {
						candidates.addElement(provider);
						this.updateCallback.run();
					}
				} catch (NumberFormatException ignored) {
				}
			}

			this.searching = false;
			ProviderSearch self = this;
			if (this.finishCallback != null) {
				self.finishCallback.run();
			}
		}
	}

	public final void searchAsync(String query) {
		(new Thread(new SearchTask(this, query))).start();
	}

	public final Image getImage(Object obj) {
		return ((Provider) obj).getIcon();
	}

	public final void setUpdateCallback(Runnable callback) {
		this.updateCallback = callback;
	}

	public final void setFinishCallback(Runnable callback) {
		this.finishCallback = callback;
	}

	ProviderSearch() {
		this((byte) 0);
	}
}
