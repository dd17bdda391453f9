package app.payment2;

/**
 * A progress display that shows the steps of a TaskQueue.
 */
public interface Screen {

	/** Moves on to the next step. */
	void advance();

	/** Sets the number of steps. */
	void setStepCount(int count);
}
