/*
 * Holds the user's settings in one lazily created shared instance that is also its own record
 * store. records() yields only itself and newRecord() returns itself. readFrom and writeTo move
 * five flags and the last host in a fixed order. Only those six values reach storage, so the
 * version fields, offerUpdate and balanceLoaded live in memory only. As a PaymentCallback,
 * onResult shows a progress message and loads the stored settings into this instance.
 */
package app.payment2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class AppConfig implements AccountStore, Storable, PaymentCallback {
	private final RecordStoreManager store;
	private String lastHost;
	/**
	 * Not persisted; isUpdateAvailable compares it with latestVersion.
	 */
	public String currentVersion;
	public boolean offerUpdate;
	public String latestVersion;
	public boolean autoUpdateProviders;
	public boolean balanceLoaded;
	public boolean balanceInTitle;
	public boolean backOnLeft;
	public boolean showShortNumbers;
	public boolean releaseNotesSeen;
	public static AppConfig instance;

	/**
	 * Created on first call without synchronization; the constructor is protected, so other code
	 * gets the settings through here.
	 */
	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}

		return instance;
	}

	protected AppConfig() {
		this.store = new RecordStoreManager(this);
		this.latestVersion = null;
		this.offerUpdate = true;
		this.balanceInTitle = false;
		this.backOnLeft = true;
		this.autoUpdateProviders = true;
		this.balanceLoaded = false;
		this.lastHost = "";
		this.showShortNumbers = false;
		this.releaseNotesSeen = false;
	}

	public final Storable newRecord() {
		return this;
	}

	public final RecordStoreManager getStore() {
		return this.store;
	}

	public final String getStoreBaseName() {
		return "config";
	}

	public final void setFailed(boolean value) {
	}

	public final void addRecord(Storable storable) {
	}

	/**
	 * A one-element enumeration, so the store sees this instance as its only record.
	 */
	public final Enumeration records() {
		Vector elements;
		(elements = new Vector(1)).addElement(this);
		return elements.elements();
	}

	/**
	 * Field order must match writeTo exactly: a stored record is five booleans followed by one UTF
	 * string.
	 */
	public final void readFrom(DataInputStream stream) throws IOException {
		this.balanceInTitle = stream.readBoolean();
		this.backOnLeft = stream.readBoolean();
		this.showShortNumbers = stream.readBoolean();
		this.releaseNotesSeen = stream.readBoolean();
		this.autoUpdateProviders = stream.readBoolean();
		this.lastHost = stream.readUTF();
	}

	public final void writeTo(DataOutputStream stream) throws IOException {
		stream.writeBoolean(this.balanceInTitle);
		stream.writeBoolean(this.backOnLeft);
		stream.writeBoolean(this.showShortNumbers);
		stream.writeBoolean(this.releaseNotesSeen);
		stream.writeBoolean(this.autoUpdateProviders);
		stream.writeUTF(this.lastHost);
	}

	// true only when both values are set and differ
	public final boolean isUpdateAvailable() {
		return this.latestVersion != null && this.latestVersion.length() != 0 && this.currentVersion != null && this.currentVersion.length() != 0 && !this.latestVersion.equals(this.currentVersion);
	}

	/** The server host that answered last, or an empty text. */
	public final String getLastHost() {
		return this.lastHost;
	}

	/**
	 * Saves only on a real change, so a null, empty or unchanged host leaves both the field and
	 * storage untouched.
	 */
	public final void setLastHost(String host) {
		if (host != null && host.length() != 0 && !host.equals(this.lastHost)) {
			this.lastHost = host;
			this.store.save();
		}

	}

	public final void onResult(ProgressDisplay progress) {
		if (progress != null) {
			progress.showMessage("Загрузка пользовательских настроек");
		}

		this.store.load();
	}
}
