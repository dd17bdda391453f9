/*
 * Runnable that runs ProviderSearch.search with its query, writing into that search's own results
 * Vector.
 */
package app;

final class SearchTask implements Runnable {

    private final ProviderSearch search;

    private final String query;

    SearchTask(ProviderSearch search, String query) {
        this.search = search;

        this.query = query;
    }

    public void run() {
        search.search(query, search.results);
    }
}
