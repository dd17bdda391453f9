/*
 * Loads one service's payment methods from a gzip resource and hands them to ProviderList.
 * onResult waits for the account state to leave -2, then skips loading when the account check tied
 * to its service id fails. Otherwise it reads a count and that many Account records, keyed by id.
 */
package app.payment2;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import java.util.zip.GZIPInputStream;
import app.util.Encoder;

public final class PaymentMethodLoader implements PaymentCallback {
	private String path;
	private int serviceId;

	/**
	 * Each factory pairs a resource path with the service id that every read Account gets and that
	 * selects the account check.
	 */
	public static PaymentMethodLoader createBeeline() {
		return new PaymentMethodLoader("/services/beeline.gz", 1004);
	}

	public static PaymentMethodLoader createMts() {
		return new PaymentMethodLoader("/services/mts.gz", 1800);
	}

	public static PaymentMethodLoader createMegafon() {
		return new PaymentMethodLoader("/services/megafon.gz", 1801);
	}

	private PaymentMethodLoader(String path, int serviceId) {
		this.path = path;
		this.serviceId = serviceId;
	}

	public final void onResult(ProgressDisplay progress) {
		// wait until the account state is known
		while (UserAccount.getInstance().getState() == -2) {
			try {
				// Checks once a second with no upper bound, so onResult blocks its thread until
				// the state changes.
				Thread.sleep(1000L);
			} catch (InterruptedException interruption) {
				interruption.printStackTrace();
			}
		}

		// Service 1004 needs isLoggedIn, 1800 needs isPending and 1801 needs canProceed; a false
		// check returns before any message or reading.
		if (!UserAccount.getInstance().isLoggedIn() && this.serviceId == 1004) {
			return;
		}

		if (!UserAccount.getInstance().isPending() && this.serviceId == 1800) {
			return;
		}

		if (!UserAccount.getInstance().canProceed() && this.serviceId == 1801) {
			return;
		}

		if (progress != null) {
			progress.showMessage("Загрузка способов оплаты");
		}

		InputStream resource = null;

		try {
			resource = getClass().getResourceAsStream(this.path);
			GZIPInputStream inflater = new GZIPInputStream(resource);
			DataInputStream stream;
			int count = (stream = new DataInputStream(inflater)).readInt();
			if (progress != null) {
				progress.setMax(count);
			}

			Hashtable accounts = new Hashtable();

			for (int i = 0; i < count; ++i) {
				if (i % 10 == 0 && progress != null) {
					progress.setProgress(i);
				}

				Account account;
				(account = new Account(this.serviceId)).readFrom(stream);
				// Accounts with the same id replace one another, so the last one read wins.
				accounts.put(new Integer(account.id), account);
			}

			// Prices are applied only after the whole file is read, so an error earlier discards
			// every account read.
			ProviderList.getInstance().applyPrices(accounts);
		} catch (Exception ex) {
			return;
		} finally {
			Encoder.close(resource);
		}
	}
}
