package app.payment2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class AppConfig implements AccountStore, Storable, PaymentCallback {
	private final RecordStoreManager listeners;
	private String token;
	public String oldValue;
	public boolean enabled;
	public String newValue;
	public boolean active;
	public boolean locked;
	public boolean dirty;
	public boolean autoSave;
	public boolean debug;
	public boolean verbose;
	public static AppConfig instance;

	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}

		return instance;
	}

	protected AppConfig() {
		this.listeners = new RecordStoreManager(this);
		this.newValue = null;
		this.enabled = true;
		this.dirty = false;
		this.autoSave = true;
		this.active = true;
		this.locked = false;
		this.token = "";
		this.debug = false;
		this.verbose = false;
	}

	public final Storable newRecord() {
		return this;
	}

	public final RecordStoreManager getListeners() {
		return this.listeners;
	}

	public final String getStoreBaseName() {
		return "config";
	}

	public final void setFailed(boolean value) {
	}

	public final void addRecord(Storable storable) {
	}

	public final Enumeration records() {
		Vector elements;
		(elements = new Vector(1)).addElement(this);
		return elements.elements();
	}

	public final void readFrom(DataInputStream stream) throws IOException {
		this.dirty = stream.readBoolean();
		this.autoSave = stream.readBoolean();
		this.debug = stream.readBoolean();
		this.verbose = stream.readBoolean();
		this.active = stream.readBoolean();
		this.token = stream.readUTF();
	}

	public final void writeTo(DataOutputStream stream) throws IOException {
		stream.writeBoolean(this.dirty);
		stream.writeBoolean(this.autoSave);
		stream.writeBoolean(this.debug);
		stream.writeBoolean(this.verbose);
		stream.writeBoolean(this.active);
		stream.writeUTF(this.token);
	}

	// true only when both values are set and differ
	public final boolean isChanged() {
		return this.newValue != null && this.newValue.length() != 0 && this.oldValue != null && this.oldValue.length() != 0 && !this.newValue.equals(this.oldValue);
	}

	/** The server host that answered last, or an empty text. */
	public final String getToken() {
		return this.token;
	}

	public final void setToken(String token) {
		if (token != null && token.length() != 0 && !token.equals(this.token)) {
			this.token = token;
			this.listeners.save();
		}

	}

	public final void onResult(ProgressDisplay progress) {
		if (progress != null) {
			progress.showMessage("Загрузка пользовательских настроек");
		}

		this.listeners.load();
	}
}
