/*
 * Validates the owning InputForm on command event 0; when valid, it cancels any running
 * NetworkTask and restarts it with the form's digits, otherwise it clears the form's pending
 * value. In both cases it marks the form dirty.
 */
package app.dialog;

import app.payment2.NetworkTask;

final class StepListener implements CommandListener {
	private final InputForm owner;
	NetworkTask wizard;

	StepListener( InputForm owner ) {
		this.owner = owner;
		wizard = new NetworkTask( new TaskListener(this));
	}

	public final void onEvent(Item item, short evt) {
		if( evt == 0 ) {
			if( owner.isValid() ) {
				wizard.cancel();
				wizard.start( owner.getDigits() );
				wizard.execute();
			}
			else
				((Item) owner).pending = null;
			((Item) owner).dirty = true;
		}
	}

	static InputForm getOwner(StepListener listener) {
		return listener.owner;
	}
}
