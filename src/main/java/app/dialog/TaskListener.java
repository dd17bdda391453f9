package app.dialog;

import app.payment2.ItemRepository;

/**
 * Runs when the operator look-up of a phone field ends: the operator's provider (null when none
 * was found) becomes the field's pending result and the field is repainted.
 */
final class TaskListener implements Runnable {
	private final StepListener step;

	TaskListener(StepListener step) {
		this.step = step;
	}

	public final void run() {
		InputForm owner = StepListener.getOwner(step);
		((Item) owner).pending = new ItemRepository().findById(step.wizard.getOperatorCode());
		((Item) owner).dirty = true;
	}
}
