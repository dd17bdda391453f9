/*
 * Finds providers in the shared ProviderList and turns ProviderRef entries into Provider objects
 * on demand by reading /prv.dat at each entry's offset. Refs reached through getProviderById,
 * getSubProviders or findByName are read by loadProviders, which opens the file at most once per
 * call and reuses that stream for several entries. Loaded providers share the ref's option map but
 * are not stored back in the list, so each lookup of a ref reads the file again.
 */
package app;

import java.io.DataInputStream;
import java.util.Vector;

import ui.Searchable;
import util.CountingInputStream;
import util.TextEncoder;

public final class ProviderRegistry {
    /**
     * Type-0 sentinel that getDisplayName treats as the end of a parent chain.
     */
    public static final Provider nullProvider = new Provider();

    public ProviderRegistry() {
    }

    /**
     * Add provider externally
     */
    public static void addProvider(Provider provider) {
        ProviderList.getInstance().addElement(provider);
    }

    public final Provider getProviderById(int providerId) {
        // -1 gets null without scanning the list.
        if (providerId == -1) {
            return null;
        }
        // The first entry with a matching type wins, whether a loaded Provider or a ref; a ref is
        // read through a one-entry list.
        for (int i = 0; i < ProviderList.getInstance().size(); i++) {
            Object node = ProviderList.getInstance().elementAt(i);
            if (node instanceof Provider && ((Provider) node).type == providerId) {
                return (Provider) node;
            } else if (node instanceof ProviderRef) {
                if (((ProviderRef) node).type == providerId) {
                    ProviderList allProviders = new ProviderList();
                    allProviders.addElement(node);
                    Vector loaded = loadProviders(allProviders);
                    if (loaded.size() > 0) {
                        return (Provider) loaded.elementAt(0);
                    } else {
                        return null;
                    }
                }
            }
        }

        return null;
    }

    private Vector loadProviders(ProviderList allProviders) {
        Runtime.getRuntime().gc();

        Vector nodes = new Vector();

        CountingInputStream in = null;
        DataInputStream din = null;
        try {
            for (int i = 0; i < allProviders.size(); i++) {
                Object ref = allProviders.elementAt(i);
                if (ref instanceof Provider) {
                    nodes.addElement(ref);
                    continue;
                }
                if (ref instanceof ProviderRef) {
                    if (in == null) {
                        in = new CountingInputStream(
                                this.getClass().getResourceAsStream("/prv.dat"));
                        din = new DataInputStream(in);
                        din.readInt();
                    }

                    // The position counts the leading int read on opening, and the stream only
                    // moves forward, so refs in one call must come in ascending offset order.
                    int skip = ((ProviderRef) ref).dataOffset - in.getPosition();
                    din.skipBytes(skip);

                    Provider provider = new Provider();
                    provider.readFrom(din);
                    // type, parentId and options come from the ref, and the Provider shares the
                    // ref's Hashtable, so options put later on either are seen by both.
                    provider.type = ((ProviderRef) ref).type;
                    provider.parentId = ((ProviderRef) ref).parentId;
                    provider.options = ((ProviderRef) ref).optionMap;

                    nodes.addElement(provider);
                }
            }
        } catch (Throwable ex) {
            // A failure stops reading but keeps the providers built so far.
            System.out.println("readResources fail");
            ex.printStackTrace();
        } finally {
            TextEncoder.close(in);
        }
        return nodes;
    }

    /**
     * Collects direct children of parent, leaving out hidden ones: loaded Providers are taken as
     * they are, refs are read in one pass, then all are sorted with TextEncoder.sort.
     */
    public final Vector getSubProviders(Provider parent) {
        int parentId = parent.type;
        ProviderRegistry registry = this;
        Vector subproviders = new Vector();
        ProviderList allProviders = new ProviderList();
        for (int i = 0; i < ProviderList.getInstance().size(); i++) {
            Object node = ProviderList.getInstance().elementAt(i);
            if (node instanceof Provider
                    && ((Provider) node).parentId == parentId && !((Provider) node).hidden) {
                subproviders.addElement(node);
            } else if (node instanceof ProviderRef
                    && ((ProviderRef) node).parentId == parentId) {
                allProviders.addElement(node);
            }
        }

        Vector loaded = new Vector();
        loaded = registry.loadProviders(allProviders);
        for (int i = 0; i < loaded.size(); i++) {
            if (!((Provider) loaded.elementAt(i)).hidden) {
                subproviders.addElement(loaded.elementAt(i));
            }
        }

        TextEncoder.sort(subproviders);
        Runtime.getRuntime().gc();

        return subproviders;
    }

    public static Searchable createLoader() {
        return new ProviderSearch();
    }

    /**
     * Exact match on normalized names in list order; returns the first matching entry, reading it
     * if it is a ref, or null when none matches.
     */
    public static Provider findByName(String text) {
        text = TextEncoder.normalize(text);
        ProviderEnumeration names = new ProviderEnumeration();

        Provider provider = null;
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            name = TextEncoder.normalize(name);


            if (name.equals(text)) {
                Object node = ProviderList.getInstance().elementAt(names.currentIndex());
                if (node instanceof Provider) {
                    return (Provider) node;
                } else if (node instanceof ProviderRef) {
                    ProviderRegistry registry = new ProviderRegistry();
                    provider = registry.getProviderById(((ProviderRef) node).type);
                    return provider;
                }
            }
        }

        return provider;
    }
}
