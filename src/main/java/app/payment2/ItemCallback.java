/*
 * Callback that accepts Account items one at a time and exposes a position and a total.
 */
package app.payment2;

public interface ItemCallback {
	void accept(Account item);
	int getPosition();
	int getTotal();
}
