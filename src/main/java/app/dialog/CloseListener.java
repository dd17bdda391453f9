/*
 * Relays event code 0 from a command item to close on the TextField2 it was constructed with.
 */
package app.dialog;

final class CloseListener implements CommandListener {
	private final TextField2 parent;

	CloseListener( TextField2 parent ) {
		this.parent = parent;
	}
	public final void onEvent( Item item, short evt) {
		if( evt==0 )  parent.close();
	}
}
