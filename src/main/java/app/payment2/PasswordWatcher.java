package app.payment2;

import app.dialog.CommandListener;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.SegmentedGauge;
import app.dialog.TextField2;
import app.util.Encoder;

/**
 * Shows the strength of the new password while it is typed: the gauge is filled up to the strength
 * (70, a strong password, fills it) and the label says whether the password is simple or strong.
 */
final class PasswordWatcher implements CommandListener {
	private final TextField2 password;
	private final SegmentedGauge gauge;
	private final MenuItem label;

	PasswordWatcher(TextField2 password, SegmentedGauge gauge, MenuItem label) {
		this.password = password;
		this.gauge = gauge;
		this.label = label;
	}

	public final void onEvent(Item target, short event) {
		if (event != 0) {
			return;
		}
		int strength = Encoder.strength(password.getText());
		gauge.setValue(strength);
		label.trailingText = strength < 70 ? "простой" : "надежный";
		label.repaint();
	}
}
