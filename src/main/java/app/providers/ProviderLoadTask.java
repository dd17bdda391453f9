/*
 * Background parser that checks every stored provider request against a network lookup. It
 * replaces the registry's found list with a new vector. Then it looks up each stored provider by
 * name, and for each lookup that returns a result it appends that result and links it back to the
 * request it came from.
 */
package app.providers;

import app.net.FoundProvider;
import app.net.NetLookup;
import app.net.ProgressListener;
import app.net.ResponseParser;

import java.util.Vector;

final class ProviderLoadTask implements ResponseParser {
    private final ProviderRegistry registry;

    ProviderLoadTask(ProviderRegistry registry) {
        this.registry = registry;
    }

    public final void parse(ProgressListener progressListener) {
        progressListener.setMessage("Поиск провайдера");
        // The found list is set before the loop, so from here on it is non-null and
        // runInBackground will not start a second load.
        ProviderRegistry.setFoundProviders(this.registry, new Vector());
        // The count is read once, so providers added while the loop runs are not searched.
        int providerCount = ProviderRegistry.providersOf(this.registry).size();
        int i = 0;
        while (i < providerCount) {
            FoundProvider foundProvider;
            Provider provider = (Provider) ProviderRegistry.providersOf(this.registry).elementAt(i);
            new NetLookup();
            if ((foundProvider = NetLookup.search(provider.getName())) != null) {
                ProviderRegistry.foundOf(this.registry).addElement(foundProvider);
                // This back link lets ProviderClearListener remove the matching request once the
                // user has seen the notice.
                foundProvider.provider = provider;
            }
            ++i;
        }
    }
}
