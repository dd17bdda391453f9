/*
 * Handles the commands of the provider-name form. On OK with a non-empty name it starts one
 * background task. Its parser searches the network for that name, and its runnable stores the name
 * in the edited provider, registers it and saves. EXIT returns to the main canvas. The static
 * getters let ProviderSaveTask reach the owning screen and the edited provider.
 */
package app.providers;

import app.net.Actions;
import app.net.BackgroundTask;
import app.net.Dispatcher;
import app.net.FoundProvider;
import app.net.Request;

import app.ui.CommandListener;
import app.ui.Commands;
import app.ui.Menu;
import app.ui.Screen;
import app.ui.TextBox;
import app.ui.Threads;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

final class ProviderRequestListener implements CommandListener {
    private final TextBox nameInput;
    /**
     * The provider being edited, either a new empty one or an existing registry entry. The save
     * task renames it in place.
     */
    private final Provider provider;
    private final ProvidersScreen owner;

   ProviderRequestListener(ProvidersScreen owner, TextBox nameInput, Provider provider) {
        this.owner = owner;
        this.nameInput = nameInput;
        this.provider = provider;
    }

   public final void onCommand(Menu menu, short eventType) {
        if (eventType == 3) {
            Command command = menu.getSelectedCommand();
            if (command == Actions.OK) {
                String providerName = this.nameInput.getText();
                // An empty name does nothing, so the form stays open for another try.
                if (providerName.length() > 0) {
                    ProviderSearchTask providerSearchTask = new ProviderSearchTask(this.owner, providerName);
                    BackgroundTask backgroundTask = new BackgroundTask(new ProviderSaveTask(this, providerName));
                    // The search parser and the save runnable share one task. Both get the name
                    // read just now, so later edits in the box do not change what is saved.
                    backgroundTask.setParser(providerSearchTask);
                    backgroundTask.start(Threads.getDefault());
                }
            } else if (command == Commands.EXIT) {
                // EXIT switches the display to the main canvas before any further handling.
                Screen.show((Displayable) Actions.MAIN.canvas);
                if (((FoundProvider) null).connected) {
                    Actions.MAIN.handle((Screen) null, (FoundProvider) null, (Command) null);
                } else {
                    Dispatcher.dispatch(new Request(null));
                }
            }
        }
    }

   static ProvidersScreen getOwner(ProviderRequestListener listener) {
        return listener.owner;
    }

    static Provider getProvider(ProviderRequestListener listener) {
        return listener.provider;
    }
}
