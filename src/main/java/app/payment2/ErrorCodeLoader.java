/*
 * Reads the bundled /errorcodes resource into the shared error table of AccountRequest. The
 * resource is a count, then that many code and message pairs. Progress is reported every tenth
 * entry.
 */
package app.payment2;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import app.util.Encoder;

final class ErrorCodeLoader implements PaymentCallback {
	private ErrorCodeLoader(byte ignored) {
	}

	public final void onResult(ProgressDisplay progress) {
		if (progress != null) {
			progress.showMessage("Загрузка справочника статусов");
		}

		InputStream resource = null;

		try {
			resource = getClass().getResourceAsStream("/errorcodes");
			DataInputStream stream;
			int count = (stream = new DataInputStream(resource)).readInt();
			if (progress != null) {
				progress.setMax(count);
			}

			// An existing table is kept and added to, so earlier codes stay unless the file
			// repeats them.
			if (AccountRequest.getTable() == null) {
				AccountRequest.setTable(new Hashtable(count));
			}

			for (int i = 0; i < count; ++i) {
				int code = stream.readInt();
				String message = stream.readUTF();
				AccountRequest.getTable().put(new Integer(code), message);
				if (i % 10 == 0 && progress != null) {
					progress.setProgress(i);
				}
			}
		} catch (Exception ex) {
			// Any read error ends loading without a message; entries read before it stay in the
			// table.
			return;
		} finally {
			Encoder.close(resource);
		}

	}

	ErrorCodeLoader() {
		this((byte) 0);
	}
}
