/*
 * Turns any object into an int score that implementations define.
 */
package app.payment;

public interface Scorer {
	public int score(Object object);
}
