/*
 * Loads one operator's payment options from a gzip resource and hands them to the shared
 * ProviderList. Each factory method fixes a resource path and an operator id. load() first blocks
 * while the session registration state is -2. It then returns early if the session reports that
 * operator disabled. Otherwise it reads a count and that many AccountInfo records into a map keyed
 * by record id, and passes the map to ProviderList.applyOptionMap.
 */
package app;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import util.GzipInputStream;
import util.TextEncoder;

public final class PaymentServices implements PaymentSource {

	private String resourcePath;

	/**
	 * Given to each AccountInfo read here, and chooses which session enabled-flag can stop load().
	 */
	private int operatorId;

	public static PaymentServices createBeeline() {
		return new PaymentServices("/services/beeline.gz", 1004);
	}

	public static PaymentServices createMts() {
		return new PaymentServices("/services/mts.gz", 1800);
	}

	public static PaymentServices createMegafon() {
		return new PaymentServices("/services/megafon.gz", 1801);
	}

    private PaymentServices(String resourcePath, int operator) {
		this.resourcePath = resourcePath;
		this.operatorId = operator;
	}

    public final void load(ProgressListener progressListener) {
        // Wait until the registration state is known
        while (Session.getInstance().getRegistrationState() == -2) {
            try {
                // Polls once per second; an interrupt is only logged, so the wait goes on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.out.println("BEELINE" + Session.getInstance().isMtsEnabled());
        if (!Session.getInstance().isBeelineEnabled() && (operatorId == 1004)) {
            return;
        }
        System.out.println("MTS" + Session.getInstance().isMtsEnabled());
        if (!Session.getInstance().isMtsEnabled() && (operatorId == 1800)) {
            return;
        }
        System.out.println("MEGAFON" + Session.getInstance().isMegafonEnabled());
        if (!Session.getInstance().isMegafonEnabled() && (operatorId == 1801)) {
                return;
            }

        if (progressListener != null) {
			progressListener.setMessage("Загрузка способов оплаты");
		}

		InputStream in = null;
		try {
			in = new Object().getClass().getResourceAsStream(resourcePath);
			GzipInputStream gzipIn = new GzipInputStream(in);
			DataInputStream din = new DataInputStream(gzipIn);

			int count = din.readInt();
			if (progressListener != null) {
				progressListener.setMax(count);
			}

			int i = 0;
			Hashtable optionMap = new Hashtable();
			while (i < count) {
				// Reports every tenth record, so for 25 records the listener sees 0, 10 and 20.
				if (i % 10 == 0 && progressListener != null) {
					progressListener.setProgress(i);
				}

				AccountInfo services2 = new AccountInfo(operatorId);
				services2.readFrom(din);
				// A later record with the same id replaces the earlier one in the map.
				optionMap.put(new Integer(services2.id), services2);
				i++;
			}

			// Options are applied only after the whole file has been read. Any read failure drops
			// all of them and is logged.
			ProviderList.getInstance().applyOptionMap(optionMap);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			TextEncoder.close(in);
		}
	}
}
