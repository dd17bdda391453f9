/*
 * Parser for the name form's background task: it shows a progress message, then runs a network
 * lookup for the typed name.
 */
package app.providers;

import app.net.NetLookup;
import app.net.ProgressListener;
import app.net.ResponseParser;

class ProviderSearchTask implements ResponseParser {
    private final String searchName;

    public ProviderSearchTask(ProvidersScreen providersScreen, String name) {
        this.searchName = name;
    }

    public final void parse(ProgressListener progressListener) {
        progressListener.setMessage("Поиск провайдера");
        new NetLookup();
        NetLookup.search(this.searchName);
    }
}
