/*
 * Keeps the process-wide provider list as a Vector singleton that mixes loaded Provider objects
 * with lightweight ProviderRef entries. load() reads /index.dat as a version, a count and, per
 * entry, a parent id, type and data offset. It appends a ProviderRef for each entry, then hands
 * the rest of the stream to OptionLoader. applyOptionMap later attaches options to entries by
 * type.
 */
package app;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import providers.contact.ContactPaymentProvider;
import providers.easypay.EasyPayProvider;
import providers.etcpayments.EtcPaymentsProvider;
import util.TextEncoder;

public final class ProviderList extends Vector implements PaymentSource {

	/**
	 * Set together with loadedVersion in load(), so isUpdateAvailable turns true only if
	 * indexVersion is raised after a load.
	 */
	protected long indexVersion = 0;

    private long loadedVersion = 0;

	private static ProviderList instance = new ProviderList();

	public static ProviderList getInstance() {
		return instance;
	}

    public static void warmUp() {
    }

    public static void release() {
    }

    public final void load(ProgressListener progressListener) {
		if (progressListener != null) {
			progressListener.setMessage("Загрузка провайдеров");
		}

        EasyPayProvider.ensureDefaultOption();
        EtcPaymentsProvider.ensureDefaultOption();
        ContactPaymentProvider.ensureDefaultOption();

		InputStream in = null;
		try {
			in = this.getClass().getResourceAsStream("/index.dat");

			DataInputStream din = new DataInputStream(in);

            final long version = din.readLong();
            // A version lower than the known one keeps the old version and the session cache.
            if (version >= indexVersion) {
                indexVersion = version;
                loadedVersion = indexVersion;
                Session.getInstance().getCache().clear();
            }

			int count = din.readInt();
			int loaded = 0;

			if (progressListener != null) {
				progressListener.setMax(count);
			}

			// A failure midway keeps the entries appended so far and skips the option read.
			for (int i = 0; i < count; i++) {
				ProviderRef provider = new ProviderRef();
				loaded++;
				provider.parentId = din.readInt();
				provider.type = din.readInt();
				provider.dataOffset = din.readInt();

                addElement(provider);

                if (progressListener != null) {
                    progressListener.setProgress(loaded);
                }
			}

            OptionLoader.getInstance().read(progressListener, din);
		} catch (Throwable ex) {
			System.out.println("readResources fail");
			ex.printStackTrace();
		} finally {
            TextEncoder.close(in);
		}
	}

	/**
	 * Map keys are matched against each entry's type; keys matching no entry are ignored.
	 */
	public final void applyOptionMap(Hashtable optionMap) {
		for (int i = 0; i < size(); i++) {
			if (optionMap.containsKey(new Integer(((OptionHolder) elementAt(i))
					.getType()))) {
				((OptionHolder) elementAt(i)).putOption((AccountInfo) optionMap
						.get(new Integer(
								((OptionHolder) elementAt(i)).getType())));
			}
		}
	}

    public final boolean isUpdateAvailable() {
        return indexVersion > loadedVersion
                && loadedVersion != 0;
    }

    public final long getVersion() {
        return indexVersion;
    }
}
