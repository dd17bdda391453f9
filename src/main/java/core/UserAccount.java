/*
 * Holds the user's phone, token, PIN, status and pending-confirmation flag, and sends account
 * requests: balance, registration, PIN change, sign-up and password change. Each request method
 * stores a request type before sending, and appendXml and parseResponse both switch on that type,
 * so the latest request decides how a reply is read. Replies that change the account are written
 * back through storage, and readState and writeState fix the stored field order.
 */
package core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import lcdui.QiwiMidlet;

public final class UserAccount implements XmlCommand, Section, Persistable {

  public String phone = "";
  public String token = "";
  public String pin = "";
  public String balance = null;
  /**
   * Set from the p element of a registration reply, and set to true when a password change is
   * accepted.
   */
  public boolean confirmationPending = false; 
  private int status = 0;
  public void setStatus(int s) {
    this.status = s;
  }
  public int getStatus() {
    return status;
  }

  /**
   * Set by each request method and returned as the action: 3 balance, 57 registration, 58 PIN
   * change, 41 sign-up, 71 password change.
   */
  private int requestType;

  private String newPin = null;
  private String newPassword = null;

  public final void requestBalance(Callback callback) {
    this.requestType = 3;
    QiwiMidlet.controller.sendRequest(this, callback);
  }
  /**
   * Requests registration of the stored phone number.
   * Resets PIN to "666".
   */
  public final void requestRegistration(Callback callback) {
    // The PIN is overwritten before sending, whatever the outcome of the registration.
    this.requestType = 57;
    this.pin = "666";
    QiwiMidlet.controller.sendRequestWithFlag(this, false, callback);
  }
  public final void requestPinChange(String pin, Callback callback) {
    this.requestType = 58;
    // The new PIN waits here and is copied into pin only when the reply is parsed, so pin keeps
    // its old value until then.
    this.newPin = pin;
    QiwiMidlet.controller.sendRequest(this, callback);
  }
  public final void requestSignUp(Callback callback) {
    this.requestType = 41;
    this.pin = "0000";
    QiwiMidlet.controller.sendRequest(this, callback);
  }
  public static void requestLink(String token, Callback callback) {
    QiwiMidlet.controller.sendCommand("LK " + token, callback);
  }
  public static void requestMp(Callback callback) {
    QiwiMidlet.controller.sendCommand("mp", callback);
  }
  public final void requestPasswordChange(String pin, Callback callback) {
    this.requestType = 71;
    this.newPassword = pin;
    QiwiMidlet.controller.sendRequest(this, callback);
  }
  public final int getAction() {
    return requestType;
  }
  public final void appendXml(StringBuffer sb) {
    switch (requestType) {
      case 57: {
        sb.append("<extra ").append("name=\"phone\">").append(phone).append("</extra>");
        break;
      }
      case 71: {
        sb.append("<password>").append(RequestSender.escapeXml(newPassword)).append("</password>");
        // txn-id is the current time in whole seconds minus a fixed offset, so it changes every
        // second.
        sb.append("<txn-id>").append((System.currentTimeMillis() / 1000L) - 946080000L).append( "</txn-id>");
        break;
      }
      case 41: {
        sb.append("<extra ").append("name=\"phone\">").append(phone).append("</extra>");
        sb.append("<txn-id>").append((System.currentTimeMillis() / 1000L) - 946080000L).append( "</txn-id>");
        break;
      }
      case 3:
        break;
      case 58: {
        sb.append("<pin>").append(RequestSender.escapeXml(newPin)).append("</pin>");
        break;
      }
    }
  }
  public final int parseResponse(int code, kxml.a parser) throws Throwable {
    kxml.c tag = parser.a();
    String text;
    switch (this.requestType) {
      case 3: {
        while (tag != null) {
          // Takes the text of the extra named BALANCE as the balance; a reply without it leaves
          // balance unchanged and still returns -1.
          if ("extra".equals(tag.b()) && tag.d() == 64
              && "BALANCE".equals((text = tag.a("name").a()))) {
            this.balance = parser.c();
            QiwiMidlet.logger.log("getBalance=" + balance);
            parser.i = true;
            QiwiMidlet.controller.showMessage("Баланс: " + balance + " руб.");
            return -1;
          }
          tag = parser.a();
        }
        break;
      }
      case 41: {
        // Status becomes 1 and the account is saved without reading any more of the reply.
        QiwiMidlet.controller.showMessage("Ваша регистрация успешно завершена!");
        parser.i = true;
        this.setStatus(1);
        QiwiMidlet.storage.save(this);
        break;
      }
      case 57: {
        while (tag != null) {
          if ("result-code".equals(tag.b()) && tag.d() == 64) {
            int result = Integer.parseInt(parser.c());
            // Result 335 sets status 2 and 0 sets status 0, and the loop goes on; any other result
            // returns the response code at once and skips the save.
            switch (result) {
              case 335: {
                this.setStatus(2);
                break;
              }
              case 0: {
                this.setStatus(0);
                break;
              }
              default:
                return code;
            }
          }
          // A p value of "1" sets confirmationPending and any other value clears it; the loop then
          // stops.
          if ("p".equals(tag.b()) && tag.d() == 64) {
            this.confirmationPending = "1".equals(parser.c());
            parser.i = true;
            break;
          }
          if ("response".equals(tag.b()) && tag.d() == 16) {
            parser.i = true;
            break;
          }
          tag = parser.a();
        }
        QiwiMidlet.storage.save(this);
        break;
      }
      case 58: {
        QiwiMidlet.controller.showMessage("PIN-код изменен");
        this.pin = newPin;
        parser.i = true;
        QiwiMidlet.storage.save(this);
        break;
      }
      case 71: {
        boolean OK = false;
        int result;
        while (tag != null) {
          if ("result-code".equals(tag.b()) && tag.d() == 64) {
            // Result 0 marks confirmation pending, saves and returns 0; any other result is
            // returned unchanged, and 302 also shows a too-simple-password message. A closing
            // response tag before any result-code returns 300.
            result = Integer.parseInt(parser.c());
            parser.i = true;
            OK = result == 0;
            if (OK) {
              QiwiMidlet.controller.showMessage("Сейчас Вам поступит звонок с просьбой подтвердить пароль");
              this.confirmationPending = true;
              QiwiMidlet.storage.save(this);
              return result;
            } else {
              if (result == 302) {
                QiwiMidlet.controller.showMessage("Слишком простой пароль");
              }
              return result;
            }
          }
          if ("response".equals(tag.b()) && tag.d() == 16) {
            parser.i = true;
            return 300;
          }
          tag = parser.a();
        }
        break;
      }
    }
    return -1;
  }
  /**
   * Must read fields in the exact order writeState writes them, or loaded state is misread.
   */
  public final void readState(DataInputStream dis) throws IOException {
    phone = dis.readUTF();
    pin = dis.readUTF();
    status = dis.readInt();
    token = dis.readUTF();
    confirmationPending = dis.readBoolean();
  }
  public final void writeState(DataOutputStream dos) throws IOException {
    dos.writeUTF(phone);
    dos.writeUTF(pin);
    dos.writeInt(status);
    dos.writeUTF(token);
    dos.writeBoolean(confirmationPending);
  }
  public final String getSectionName() {
    return "user";
  }
  public final void populate(int count) {
  }
  /**
   * Wraps this single account as a one-element enumeration to fit the section contract.
   */
  public final Enumeration enumerate() {
    Vector v = new Vector(1);
    v.addElement(this);
    return v.elements();
  }
  public final void finish() {
  }
}
