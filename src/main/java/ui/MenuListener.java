package ui;

/**
 * Callback for menu events; 3 is a command press and 4 a request to rebuild commands.
 */
public interface MenuListener 
{ 
    public void onMenuEvent(BaseItem source, short eventId);

}
