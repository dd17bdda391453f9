/*
 * Keeps the single user account in memory and in a one-entry record store: login, password,
 * display name, confirmation flag, status code and balance text. Request methods set requestType
 * and pass the object with a callback to a PaymentTask; writeXml builds the request part and
 * readXml parses the reply, both branching on that same type. Changes to the status code and the
 * timestamp are saved at once through the attached RecordSaver. The stored record also carries
 * ProviderList.configId and, when present, Settings.smsMode. buildKey derives a 24-byte key from
 * the login and password.
 */
package app.payment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import platform.Settings;
import ui.AppDisplay;

public final class Account implements XmlSerializable, Storable, StreamSerializable {
    public String login;
    public String displayName;
    public boolean confirmed;
    public String password;
    public String balanceText;
    private RecordSaver saver;
    /**
     * Created lazily by getInstance, which also attaches the saver.
     */
    private static Account instance;
    private static boolean sessionActive;
    /**
     * Set at class load and by refreshBalance, then written into the stored record and read back
     * from it.
     */
    private static long lastTimestamp;
    /**
     * writeXml and readXml branch on this value, so it has to hold the type of the request being
     * handled.
     */
    private int requestType;
    private String statusMessage;
    private int statusCode;

    /**
     * Saves the whole account only when the code really changes, so repeating the same code writes
     * nothing.
     */
    public final void setStatusCode(int code) {
        if (this.statusCode != code) {
            this.statusCode = code;
            getSaver().startSave();
        }
    }

    public final int getStatusCode() {
        return statusCode;
    }

    /**
     * Type 3: readXml for this type refills balanceText from the reply.
     */
    public final void requestBalance(Callback callback) {
        requestType = 3;
        new PaymentTask().execute(this, callback);
    }

    /**
     * If trimming throws, the raw text is kept; the status line is shown only for a non-null
     * balance while notifications are enabled.
     */
    public final void setBalance(String val) {
        try {
            val = Payment.trimZeros(val);
        } catch (Exception e) {
        }
        balanceText = val;
        if (balanceText != null && Settings.notifyEnabled) {
            AppDisplay.showStatus(formatBalance());
        }
    }

    public final String formatBalance() {
        return new StringBuffer().append(Payment.trimZeros(balanceText)).append(" р.").toString();
    }

    /**
     * Type 76: readXml treats any reply as a finished registration.
     */
    public final void requestRegistration(Callback callback) {
        requestType = 76;
        new PaymentTask().execute(this, callback);
    }

    /**
     * Leaves requestType unchanged and goes through listenForSms instead of execute.
     */
    public final void requestStatus(Callback callback) {
        new PaymentTask().listenForSms(this, callback);
    }

    /**
     * Static: sends a fixed SMS through a new PaymentTask without touching the account fields.
     */
    public static void requestOperatorInfo(Callback callback) {
        new PaymentTask().sendSms("4443", "mp", callback);
    }

    /**
     * The saver is attached after construction because the constructor leaves it null and
     * RecordSaver needs the finished instance.
     */
    public static Account getInstance() {
        if (instance == null) {
            instance = new Account();
            instance.saver = new RecordSaver(instance);
        }
        return instance;
    }

    private Account() {
        displayName = "";
        confirmed = false;
        password = "";
        balanceText = null;
        saver = null;
        statusCode = 0;
    }

    public final int getKind() {
        return requestType;
    }

    public final String getMessage() {
        return statusMessage;
    }

    public final boolean isXmlEnabled() {
        return true;
    }

    /**
     * Type 3 sends no extra element; types 57 and 76 both send the login in an extra element named
     * phone; any other type appends nothing.
     */
    public final void writeXml(StringBuffer buffer) {
        switch (requestType) {
            case 3:
                return;
            case 57:
                buffer.append("<extra ").append("name=\"phone\">").append(login).append("</extra>");
                return;
            case 76:
                buffer.append("<extra name=\"phone\">").append(login).append("</extra>");
                return;
        }
    }

    public final void readXml(XmlReader reader) throws Throwable {
        // Cleared first, so a reply that yields no message leaves getMessage returning null.
        statusMessage = null;
        switch (requestType) {
            case 3:
                // By this reader's use, depth 2 marks an opening tag and depth 3 a closing one:
                // the loop runs to the closing bal tag, and an opening bal supplies the balance,
                // so a reply without it leaves balanceText null.
                balanceText = null;
                while (reader.getDepth() != 3 || !"bal".equals(reader.getTag())) {
                    if ("bal".equals(reader.getTag()) && reader.getDepth() == 2) {
                        setBalance(reader.getText());
                    }
                    reader.next();
                }
                statusMessage = new StringBuffer().append("Баланс: ").append(balanceText).append(" руб.").toString();
                return;
            case 57:
                // Walks to the end of the reply (depth 1). A result-code of 0 sets status 0 and
                // 335 sets status 2; any other code becomes statusMessage through
                // getResultDescription. A p element sets confirmed to true only for the text 1.
                while (reader.getDepth() != 1) {
                    if ("result-code".equals(reader.getTag()) && reader.getDepth() == 2) {
                        int code;
                        reader.next();
                        switch (code = Integer.parseInt(reader.getValue())) {
                            case 0:
                                setStatusCode(0);
                                break;
                            case 335:
                                setStatusCode(2);
                                break;
                            default:
                                statusMessage = PaymentTask.getResultDescription(code);
                                break;
                        }
                    }
                    if ("p".equals(reader.getTag()) && reader.getDepth() == 2) {
                        reader.next();
                        confirmed = "1".equals(reader.getValue());
                    }
                    reader.next();
                }
                return;
            case 76:
                // Sets status 1 and a fixed message without reading the reply.
                setStatusCode(1);
                statusMessage = "Регистрация завершена. Ваш пароль для доступа выслан по SMS";
                return;
        }
    }

    public final RecordSaver getSaver() {
        return saver;
    }

    /**
     * Field order must match writeTo: login, an ignored string, status code, password, confirmed,
     * an ignored boolean, config id, timestamp, display name. Each trailing field is guarded, so a
     * record that ends early still loads and keeps the earlier values; a missing display name
     * becomes empty.
     */
    public final void readFrom(DataInputStream dis) throws IOException {
        login = dis.readUTF();
        dis.readUTF();
        statusCode = dis.readInt();
        password = dis.readUTF();
        confirmed = dis.readBoolean();
        dis.readBoolean();
        try {
            ProviderList.configId = dis.readLong();
        } catch (Exception e) {
        }
        try {
            lastTimestamp = dis.readLong();
        } catch (Exception e2) {
        }
        try {
            displayName = dis.readUTF();
        } catch (Exception e3) {
            displayName = "";
        }
        try {
            // Taken from the record only if bytes remain after the display name.
            Settings.smsMode = dis.readBoolean();
        } catch (Exception e4) {
        }
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        dos.writeUTF(login);
        dos.writeUTF("");
        dos.writeInt(statusCode);
        dos.writeUTF(password);
        dos.writeBoolean(confirmed);
        dos.writeBoolean(false);
        // The config id is kept in this record, which is why ProviderList saves the account after
        // changing it.
        dos.writeLong(ProviderList.configId);
        dos.writeLong(lastTimestamp);
        // Set to empty here because writeUTF cannot take null.
        if (displayName == null) {
            displayName = "";
        }
        dos.writeUTF(displayName);
    }

    public final String getStoreName() {
        return "user";
    }

    /**
     * The store holds just one entry, the singleton itself: a load reads straight into this
     * object, so putEntry has nothing to add.
     */
    public final StreamSerializable createEntry() {
        return this;
    }

    public final void putEntry(StreamSerializable element) {
    }

    public final Enumeration enumerateEntries() {
        Vector entries = new Vector(1);
        entries.addElement(this);
        return entries.elements();
    }

    /**
     * Only a failed load clears the credentials and status; RecordSaver reports a save (op 1) with
     * error false.
     */
    public final void onLoaded(byte op, boolean error) {
        if (error) {
            login = null;
            password = null;
            statusCode = 0;
        }
    }

    // 24-byte key: password hash, with the hash of login + hex(password hash) folded in
    public final byte[] buildKey() throws UnsupportedEncodingException {
        // The password must be non-null, which it is not after a failed load. Bytes 0-15 take the
        // first hash, bytes 16-23 copy hash2[8..15], then bytes 8-15 are XORed with hash2[0..7],
        // so both digests need at least 16 bytes.
        byte[] hash1 = IoUtil.digest(password.getBytes(IoUtil.charset()));
        byte[] hash2 = IoUtil.digest(new StringBuffer().append(login).append(IoUtil.toHex(hash1)).toString().getBytes(IoUtil.charset()));
        byte[] data = new byte[24];
        System.arraycopy(hash1, 0, data, 0, 16);
        System.arraycopy(hash2, 8, data, 16, 8);
        for (int i = 0; i < 8; i++) {
            byte[] bArr = data;
            int i2 = i + 8;
            bArr[i2] = (byte) (bArr[i2] ^ hash2[i]);
        }
        return data;
    }

    public static void refreshBalance() {
        // Stores the current time and saves the account so the timestamp survives a restart.
        lastTimestamp = System.currentTimeMillis();
        getInstance().saver.startSave();
    }

    public static void setSessionActive(boolean val) {
        sessionActive = val;
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    static {
        // lastTimestamp starts at class load time and is replaced when a stored record is read.
        sessionActive = false;
        lastTimestamp = System.currentTimeMillis();
    }
}
