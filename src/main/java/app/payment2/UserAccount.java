/*
 * Singleton that holds the user's phone, password, received code, access token, derived key and
 * balance. It also serves as both the body source and the reply reader for account requests. Each
 * request method sets operation and hands this object to a new AccountRequest; appendXml builds
 * the body for the current operation and parse reads a reply according to it. The same instance is
 * its own single stored record: RecordStoreManager works through records, newRecord, writeTo and
 * readFrom, and onResult triggers loading.
 */
package app.payment2;

import app.dialog.Form2;
import app.util.Encoder;
import app.util.XmlParser;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

public final class UserAccount implements AccountStore, ExtraSource, Storable,
        PaymentCallback {

    private static UserAccount account_instance;

    /**
     * Both flags are written to the record, where they tell readFrom whether the password and
     * token were stored encrypted.
     */
    private boolean passwordEncrypted = true;

    private boolean tokenEncrypted = true;

    private static boolean mainScreenReady = false;

    /**
     * Login state: -1 at start, -2 after requestLogin, 1 pending and 2 logged in, while 3 always
     * passes canProceed; other classes change it through setState.
     */
    private int state = -1;

    /**
     * Set when the class loads, replaced by the value read from the record, and written back
     * unchanged.
     */
    private static long s_Time = System.currentTimeMillis();

    private int level;

    private String message;

    public String token = "";

    private boolean confirm_phone_after_transaction = false;

    private String password = "";

    private String newPassword;

    public String code = "";

    public String verifyCode = "";

    public String accessToken = "";

    private String phoneNumber;

    /**
     * Empty until setPassword or getKey derives it or readFrom restores it.
     */
    private byte[] key = new byte[0];

    /**
     * Decides what appendXml sends and how parse reads the reply: 3 is the balance, 452 a password
     * change, 491 the code and token request, 57 a phone extra.
     */
    private int operation;

    private String oldPassword;

    private AccountRequest request;

    public String balance = null;

    private RecordStoreManager controller = null;

    public final boolean isLoggedIn() {
        if (state == 2)
            return true;
        return false;
    }

    public final boolean isPending() {
        if (state == 1)
            return true;
        return false;
    }

    /**
     * The first provider entry whose total equals state decides, giving true if its position is
     * 900. State 3 passes whether or not an entry matches, and with no match every other state
     * fails. Example: state 2 with a matching entry at position 5 gives false.
     */
    public final boolean canProceed() {
        for (int i = 0; i < ProviderList.getInstance().size(); i++) {
            if (((ItemCallback) ProviderList.getInstance().elementAt(i)).getTotal() == state) {
                if (((ItemCallback) ProviderList.getInstance().elementAt(i)).getPosition() == 900
                        || state == 3)
                    return true;
                else
                    return false;
            }
        }

        if (state == 3)
            return true;
        else
            return false;
    }

    public final int getState() {
        return state;
    }

    /**
     * The manager receives this instance, so loading and saving go through the Storable methods
     * below.
     */
    public static UserAccount getInstance() {
        if (account_instance == null) {
            account_instance = new UserAccount();
            account_instance.controller = new RecordStoreManager(account_instance);
        }
        return account_instance;
    }

    /**
     * The key is derived here so it follows the new password; on an encoding error the old key
     * stays.
     */
    public final void setPassword(String pw) {
        password = pw;
        try {
            key = deriveKey();
        } catch (UnsupportedEncodingException e) {
        }
    }

    public final void clearPassword() {
        password = null;
    }

    public final String getPassword() {
        return password;
    }

    private UserAccount() {
    }

    /**
     * Stores the phone, sets state -2 and starts a network task that a LoginCallback handles; the
     * method returns before any reply.
     */
    public final void requestLogin(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        state = -2;
        NetworkTask task;
        task = new NetworkTask(null);
        task.setNumber(phoneNumber);
        task.setCallback(new LoginCallback(this, task));
        task.start();
    }

    public final String getPhone() {
        if (phoneNumber == null)
            return "";

        return phoneNumber;
    }

    public final void setLevel(int k) {
        if (level == k)
            return;
        level = k;
    }

    public final int getLevel() {
        return level;
    }

    /**
     * Operation 3 sends an empty body, and parse then reads the bal element into balance.
     */
    public final void fetchBalance(PaymentValidator listener) {
        operation = 3;
        new AccountRequest().send(this, listener);
    }

    /**
     * If trimming throws, the raw string is kept. The banner updates only for a non-null balance
     * and only when the config asks for it.
     */
    public final void setBalance(String bal) {
        try {
            bal = Payment.trimZeros(bal);
        } catch (Exception e) {
        }
        balance = bal;
        if (balance != null && AppConfig.getInstance().balanceInTitle == true)
            Form2.setBanner(getBalanceText());
    }

    public final String getBalanceText() {
        return "" + Payment.trimZeros(balance) + " \u0440.";
    }

    /**
     * Clears the password, the token and both codes first, so the request carries only the phone
     * and the exchange starts over.
     */
    public final void sendCode(PaymentValidator listener) {
        operation = 491;
        password = null;
        accessToken = "";
        code = "";
        verifyCode = "";
        new AccountRequest().send(this, listener);
    }

    /**
     * Keeps the stored password and codes, so appendXml sends whichever of them are set.
     */
    public final void resendCode(PaymentValidator listener) {
        operation = 491;
        new AccountRequest().send(this, listener);
    }

    /**
     * Both passwords are kept until the reply comes; parse for 452 then makes the new one current
     * and saves the record.
     */
    public final void changePassword(String oldPassword, String password,
                                     PaymentValidator listener) {
        this.oldPassword = oldPassword;
        newPassword = password;
        operation = 452;
        new AccountRequest().send(this, listener);
    }

    /**
     * Any earlier session request is cancelled first, so request only ever holds the newest one.
     */
    public final void startRequest(PaymentValidator listener) {
        if (request != null) {
            request.cancel();
            request = null;
        }

        request = new AccountRequest();
        request.startSession(this, listener);
    }

    public final boolean hasPendingRequest() {
        if (request != null)
            return true;

        return false;
    }

    public final void verifyPassword(PaymentValidator listener) {
        new AccountRequest().sendSms(this, "7494", "pass", listener);
    }

    public final int getType() {
        return operation;
    }

    public final String getValue() {
        return message;
    }

    public final boolean isSupported() {
        return true;
    }

    /**
     * Adds the current operation's elements to the request body; operation 3 adds nothing. The
     * phone and passwords pass through Encoder.encode.
     */
    public final void appendXml(StringBuffer buf) {

        switch (operation) {
            case 57:

            buf.append("<extra ").append("name=\"phone\">")
                    .append(Encoder.encode(phoneNumber))
                    .append("</extra>");

                break;
            case 452:

                buf.append("<extra name=\"old_password\">").append(

                        Encoder.encode(oldPassword)).append("</extra>");

                buf.append("<extra name=\"new_password\">")
                        .append(Encoder.encode(newPassword))
                        .append("</extra>");

                break;
            case 491:

                buf.append("<phone>").append(
                        Encoder.encode(phoneNumber))
                        .append("</phone>");

                // the password is sent only while no code has been received
                if (password != null && !"".equals(password))
                    if (code == null || "".equals(code))
                        buf.append("<password>").append(
                                Encoder.encode(password)).append("</password>");

                // Example: once a code has arrived, a 491 request carries the phone and the code
                // but no password, even if one is set.
                if (verifyCode != null && !"".equals(verifyCode))
                    buf.append("<vcode>").append(verifyCode).append("</vcode>");

                if (code != null && !"".equals(code))
                    buf.append("<code>").append(code).append("</code>");

                break;
            case 3:

                break;
        }
    }

    /**
     * message is reset, so it stays null on success and otherwise holds error or status text.
     */
    public final void parse(XmlParser dataInput) {

        message = null;
        switch (operation) {
            case 57:

                while (dataInput.getEventType() != XmlParser.END_DOCUMENT) {

                    // Result codes 0 and 335 count as success here; any other code becomes the
                    // message text.
                    if ("result-code".equals(dataInput.getName()))
                        if (dataInput.getEventType() == XmlParser.START_TAG) {
                            dataInput.next();
                            switch (Integer.parseInt(dataInput.getText())) {
                                case 0:
                                case 335:
                                    break;
                                default:
                                    message = AccountRequest.errorText(
                                            Integer.parseInt(dataInput.getText()));
                                    break;
                            }
                        }

                    // The flag becomes true only when the p text is exactly "1"; any other text
                    // clears it.
                    if ("p".equals(dataInput.getName()))
                        if (dataInput.getEventType() == XmlParser.START_TAG) {
                            dataInput.next();
                            confirm_phone_after_transaction = "1".equals(dataInput
                                    .getText());
                        }
                    dataInput.next();
                }
                break;
            case 491:

                while (dataInput.getEventType() != XmlParser.END_DOCUMENT) {

                    // For this operation the accepted result codes are 0 and 860.
                    if ("result-code".equals(dataInput.getName()))
                        if (dataInput.getEventType() == XmlParser.START_TAG) {
                            dataInput.next();
                            switch (Integer.parseInt(dataInput.getText())) {
                                case 0:
                                case 860:
                                    break;
                                default:
                                    message = AccountRequest.errorText(
                                            Integer.parseInt(dataInput.getText()));
                                    break;
                            }
                        }


                    // A received code is kept for later 491 requests, which then send it in place
                    // of the password.
                    if ("code".equals(dataInput.getName()) && dataInput.getEventType() == XmlParser.START_TAG) {
                        dataInput.next();
                        code = dataInput.getText();
                    } else if ("access-token".equals(dataInput.getName()))


                        if (dataInput.getEventType() == XmlParser.START_TAG) {
                            // Receiving an access token ends the exchange, so verifyCode and
                            // password are cleared.
                            dataInput.next();
                            accessToken = dataInput.getText();
                            verifyCode = "";

                            password = "";

                        }

                    dataInput.next();
                }
                break;
            case 452:
                // No reply fields are read; reaching this point makes the new password current and
                // saves the record.
                password = newPassword;

                controller.save();

                message = "\u041f\u0430\u0440\u043e\u043b\u044c \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0438\u0437\u043c\u0435\u043d\u0435\u043d";

                break;
            case 3:

                // balance is cleared first, so a reply without a value leaves it null.
                balance = null;

                while (dataInput.getEventType() != XmlParser.END_TAG || !"bal".equals(dataInput.getName())) {
                    if ("bal".equals(dataInput.getName()))
                        if (dataInput.getEventType() == XmlParser.START_TAG)
                            setBalance(dataInput.nextText());
                    dataInput.next();
                }

                message = "\u0411\u0430\u043b\u0430\u043d\u0441: "
                        + balance + " \u0440\u0443\u0431.";
                break;
        }

    }

    public final RecordStoreManager getController() {
        return controller;
    }

    /**
     * Fields are read in the order writeTo writes them. The phone is restored through
     * requestLogin, so loading also sets state -2 and starts a login task for that number.
     */
    public final void readFrom(DataInputStream is) throws IOException {
        requestLogin(is.readUTF());
        is.readUTF(); /* unused */
        is.readInt(); /* unused */
        password = is.readUTF();
        confirm_phone_after_transaction = is.readBoolean();
        is.readBoolean(); /* unused */
        long time = is.readLong();

        ProviderList.getInstance().version = time;

        s_Time = is.readLong();

        token = is.readUTF();

        // Older records end before these fields; the read then throws, and level -1 marks the
        // record for the fallback below.
        boolean passwordEncrypted2 = false;
        boolean tokenEncrypted2 = false;
        // trying to read encrypted password flag
        try {
            passwordEncrypted2 = is.readBoolean();
            tokenEncrypted2 = is.readBoolean();
            code = is.readUTF();
            accessToken = is.readUTF();
            int length = is.readInt();
            key = new byte[length];
            is.read(key);
            level = is.readInt();
        } catch (IOException e) {
            level = -1;
        }

        // The password is decrypted with Encoder.keyFor of the phone and the token with the phone
        // itself, matching writeTo.
        if (passwordEncrypted2 == true) {
            String key = Encoder.keyFor(phoneNumber);
            // decrypt password
            password = Encoder.crypt(password, key);
        }

        if (tokenEncrypted2 == true && token.length() != 0) {
            token = Encoder.crypt(token, phoneNumber);
        }

        // set up level for old clients
        if (level == -1) {

            // Example: an old record with phone and password gets level 3, one with only an access
            // token and a key gets 5, and anything else gets 0.
            if (phoneNumber != null && !"".equals(phoneNumber) && password != null && !"".equals(password))
                this.setLevel(3);
            else if (accessToken != null && !"".equals(accessToken) && key != null && key.length != 0)
                this.setLevel(5);
            else
                this.setLevel(0);

        }

    }

    /**
     * Layout: phone, two unused fields, password, confirm flag, unused flag, provider version,
     * s_Time, token, both encryption flags, code, access token, key length and bytes, level.
     */
    public final void writeTo(DataOutputStream os) throws IOException {

        os.writeUTF(getPhone());
        os.writeUTF(""); // unused
        os.writeInt(0); // unused

        // A null password is written as an empty string; it is encrypted only when the flag is on
        // and both phone and password are set.
        String dataToWrite = password;

        if (passwordEncrypted == true && phoneNumber != null && password != null && !"".equals(password)) {
            String key = Encoder.keyFor(phoneNumber);
            dataToWrite = Encoder.crypt(password, key);
        }

        if (dataToWrite == null)
            dataToWrite = "";

        // A null token is replaced in the field itself, not only in the written copy.
        if (token == null)
            token = "";

        String tokenToWrite = token;

        if (tokenEncrypted == true && tokenToWrite.length() != 0) {
            tokenToWrite = Encoder.crypt(tokenToWrite, phoneNumber);
        }

        os.writeUTF(dataToWrite);
        os.writeBoolean(confirm_phone_after_transaction);
        os.writeBoolean(false); // unused

        os.writeLong(ProviderList.getInstance().getVersion()); // providers version

        os.writeLong(s_Time);
        os.writeUTF(tokenToWrite);

        os.writeBoolean(passwordEncrypted);
        os.writeBoolean(tokenEncrypted);

        os.writeUTF(code);
        os.writeUTF(accessToken);

        os.writeInt(key.length);
        os.write(key);

        os.writeInt(level);
    }

    public final String getStoreBaseName() {
        return "user";
    }

    /**
     * Loading reads into this same instance, so the store holds one record and addRecord has
     * nothing to collect.
     */
    public final Storable newRecord() {
        return this;
    }

    public final void addRecord(Storable item) {
    }

    public final Enumeration records() {
        Vector temp = new Vector(1);

        temp.addElement(this);

        return temp.elements();
    }

    /**
     * A full failure drops the phone through requestLogin(null) and forgets the password; that
     * call also sets state -2 and starts a network task with no number.
     */
    public final void setFailed(boolean all) {
        if (all) {
            requestLogin(null);
            password = null;
        }
    }

    /**
     * Used as a loading step: shows a status line, then loads the stored record into this
     * instance.
     */
    public final void onResult(ProgressDisplay displ) {
        if (displ != null)
            displ.showMessage("Загрузка учетной записи");

        controller.load();
    }

    /**
     * An empty key is derived on first use; on an encoding error the key returned is still empty.
     */
    public final byte[] getKey() {
        try {
            if (key == null || key.length == 0) {
                key = deriveKey();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return key;
    }

    // 24-byte key: password digest, its second half mixed with a digest of
    // phone and password digest, followed by 8 bytes of that digest
    private byte[] deriveKey() throws UnsupportedEncodingException {
        // Needs the password or, when that is null, verifyCode; with both null, key is null and
        // getBytes throws NullPointerException.
        String msisdn = getPhone();

        String encoding = Encoder.getEncoding();

        // The alternate encoding, when there is one, applies to a password, while verifyCode goes
        // back to the default encoding.
        if (Encoder.hasAlternateEncoding()) {
            encoding = Encoder.getAlternateEncoding();
        }

        String key = password;


        if (key == null && verifyCode != null) {
            key = verifyCode;
            encoding = Encoder.getEncoding();
        }

        byte[] keyBytes = null;

        byte[] passwordKey;

        passwordKey = Encoder.digest(key.getBytes(encoding));

        byte[] keyCheckBytes;


        keyCheckBytes = Encoder.digest((msisdn + Encoder
                .encodeBytes(passwordKey)).getBytes(Encoder.getEncoding()));

        // Bytes 0-7 are digest bytes 0-7, bytes 8-15 are digest bytes 8-15 XORed with check bytes
        // 0-7, and bytes 16-23 are check bytes 8-15. The digest must yield at least 16 bytes.
        keyBytes = new byte[24];

        System.arraycopy(passwordKey, 0, keyBytes, 0, 16);

        System.arraycopy(keyCheckBytes, 8, keyBytes, 16, 8);

        for (int i = 0; i < 8; i++) {
            keyBytes[i + 8] = (byte) (keyBytes[i + 8] ^ keyCheckBytes[i]);
        }

        return keyBytes;
    }

    /**
     * Static so other classes in the package can change the login state, which has no instance
     * setter.
     */
    static void setState(UserAccount account, int state) {
        account.state = state;
    }

    /**
     * Flag shared across the whole process and not saved with the record.
     */
    public static void setReady(boolean ready) {
        mainScreenReady = ready;
    }

    public static boolean isReady() {
        return mainScreenReady;
    }

}
