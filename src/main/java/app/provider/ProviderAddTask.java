/*
 * Finishes adding or editing a provider request. It stores the typed name on the dialog's request,
 * adds that request to the registry and saves the registry. It then goes back to the previous form
 * and rebuilds the list there.
 */
package app.provider;

import app.dialog.Form2;
import app.dialog.SplashScreen;

final class ProviderAddTask implements Runnable {
    private final String providerName;
    private final AddProviderListener owner;

    ProviderAddTask(AddProviderListener owner, String providerName) {
        this.owner = owner;
        this.providerName = providerName;
    }

    public final void run() {
        AddProviderListener.getProvider(this.owner).setName(this.providerName);
        // addProvider ignores a request it already holds, so editing an entry does not create a
        // second one.
        ProviderRegistry.getInstance().addProvider(AddProviderListener.getProvider(this.owner));
        ProviderRegistry.getInstance().getDispatcher().save();
        // the progress screen stands on top of the dialog until the queue finishes: close it first
        Form2.discard(SplashScreen.getInstance());
        Form2 form = Form2.back();
        ProviderListForm.display(AddProviderListener.getListForm(this.owner), form);
    }
}
