/*
 * Searches provider names for a normalized substring, adding matches to a results Vector and
 * running the callback after each hit and once when the search ends. setCallback must come before
 * search, as the callback is run without a null check. searchAsync runs search on a new thread
 * through SearchTask, and cancel clears the flag that the name loop checks before each entry.
 * Unless cancelled, a numeric query is then also tried as a provider type id.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import ui.Searchable;
import util.TextEncoder;

final class ProviderSearch implements Searchable {

    public final Vector results = new Vector();

    private volatile boolean searching = false;

    private Runnable callback;

    public final Vector getResults() {
        return results;
    }

    public final void cancel() {
        searching = false;
    }

    public final synchronized void search(String name, Vector results) {
        // Queries under three characters return at once, leaving results untouched and the
        // callback not run.
        if (name.length() < 3) {
            return;
        }
        searching = true;

        name = TextEncoder.normalize(name);

        results.removeAllElements();

        ProviderEnumeration names = new ProviderEnumeration();

        while (names.hasMoreElements() && this.searching) {
            String n = (String) names.nextElement();

            if (n == null) {
                continue;
            }
            n = TextEncoder.normalize(n);

            if (n.indexOf(name) != -1) {
                Object node = ProviderList.getInstance().elementAt(names.currentIndex());
                if (node instanceof Provider) {
                    results.addElement(node);
                    callback.run();
                } else if (node instanceof ProviderRef) {
                    ProviderRegistry registry = new ProviderRegistry();

                    Provider provider = registry.getProviderById(((ProviderRef) node).type);

                    if (provider != null) {
                        results.addElement(provider);
                        callback.run();
                    }
                }
            }
        }
        names.close();
        if (searching) {
            try {
                // For example, the query 901 also adds provider type 901 if the registry finds it.
                int typeId = Integer.parseInt(name);
                Provider provider = new ProviderRegistry().getProviderById(typeId);
                if (provider != null) {
                    results.addElement(provider);
                    callback.run();
                }
            } catch (NumberFormatException ignored) {
            }
        }
        searching = false;
        callback.run();
    }

    public final void searchAsync(String query) {
        // Clearing the flag stops a running search at its next entry; the new search then waits on
        // the synchronized search method.
        searching = false;
        new Thread(new SearchTask(this, query)).start();
    }

    public final Image getImage(Object obj) {
        Image img = WalletScreen.CATEGORY_IMAGE;
        Provider provider = (Provider) obj;
        img = provider.getIcon();
        return img;
    }

    public final void setCallback(Runnable callback) {
        this.callback = callback;
    }
}
