/*
 * Contract for an object with a display label that can be cancelled.
 */
package app.payment2;

public interface Named {
	void cancel();
	String getLabel();
}
