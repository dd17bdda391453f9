/*
 * Dialog items report events through this callback, and the screens' listeners implement it to
 * react to input.
 */
package app.dialog;

public interface CommandListener 
{ 
    /**
     * Most implementations act on one event id (0, 1 or 3) and return at once for any other.
     */
    public void onEvent(Item source, short eventId);

}
