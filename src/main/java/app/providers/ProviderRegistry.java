/*
 * Singleton store of the provider names the user is waiting for, plus a list of those a later
 * lookup has found. It is the source its Persistence is built with. createProvider makes empty
 * Provider records, addStored appends them, and the enumerators expose the list. As a parser it
 * saves the list, and runInBackground starts the one-time lookup that fills the found list. Static
 * accessors give the package's tasks direct access to both vectors.
 */
package app.providers;

import app.net.BackgroundTask;
import app.net.Persistence;
import app.net.ProgressListener;
import app.net.ProviderSource;
import app.net.ResponseParser;
import app.net.Storable;

import app.ui.Screen;
import app.ui.Threads;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class ProviderRegistry implements ProviderSource, ResponseParser {
	private final Vector providers;
	private final Persistence saver;
	/**
	 * This stays null until the first load. runInBackground takes null to mean that no lookup has
	 * started yet.
	 */
	private Vector foundProviders;
	private static final ProviderRegistry INSTANCE = new ProviderRegistry();

	public ProviderRegistry() {
		this.providers = new Vector();
		this.saver = new Persistence(this);
	}

	public static ProviderRegistry getInstance() {
		return INSTANCE;
	}

	public final void addProvider(Provider provider) {
		// Vector.contains uses equals, and Provider does not override it, so only the same object
		// counts as a duplicate. Two requests with the same name are both kept.
		if (!this.providers.contains(provider)) {
			this.providers.addElement(provider);
		}
	}

	public final void removeProvider(Provider provider) {
		this.providers.removeElement(provider);
	}

	public final boolean isBusy() {
		return false;
	}

	public final int getProviderCount() {
		return this.providers.size();
	}

	public final Storable createProvider() {
		return new Provider();
	}

	public final void setDirty(boolean dirty) {
	}

	public final String getLabel() {
		return "expected";
	}

	/**
	 * Unlike addProvider, this appends without a duplicate check.
	 */
	public final void addStored(Storable stored) {
		this.providers.addElement(stored);
	}

	public final Enumeration enumerateProviders() {
		return this.providers.elements();
	}

	public final Persistence getPersistence() {
		return this.saver;
	}

	public final Enumeration enumerateAll() {
		return this.providers.elements();
	}

	public final Vector getFoundProviders() {
		return this.foundProviders;
	}

	public final void runInBackground(Runnable runnable) {
	    // Only the first call starts a lookup. Once ProviderLoadTask sets the found list, later
	    // calls do nothing, and the runnable they pass is not run.
	    if (this.foundProviders == null) {
	        BackgroundTask backgroundTask = new BackgroundTask(runnable);
	        backgroundTask.setParser(new ProviderLoadTask(this));
	        backgroundTask.start(Threads.getDefault());
	        ((Canvas) Screen.current()).repaint();
	    }
	}

	public final void parse(ProgressListener progressListener) {
		// A null listener is accepted here, whereas the other parsers in this package call
		// setMessage directly.
		if (progressListener != null) {
			progressListener.setMessage("Загрузка ожидаемых провайдеров");
		}
		this.saver.save();
	}

	/**
	 * These package-level accessors let ProviderLoadTask swap in and fill the found list.
	 * setFoundProviders returns the vector it stored.
	 */
	static Vector setFoundProviders(ProviderRegistry registry, Vector found) {
		registry.foundProviders = found;
		return found;
	}

	static Vector providersOf(ProviderRegistry registry) {
		return registry.providers;
	}

	static Vector foundOf(ProviderRegistry registry) {
		return registry.foundProviders;
	}
}
