/*
 * Shared callback that, on success, cuts a password out of the reply text, saves it on the
 * account, shows the text and sets the account status to 2; cancel and progress replies are shown
 * as alerts, and every method returns false.
 */
package platform;

import app.payment.Account;
import app.payment.Callback;
import app.payment.PaymentTask;
import app.payment.XmlSerializable;

import javax.microedition.lcdui.AlertType;

import ui.AppDisplay;

public final class PaymentResponseListener
  implements Callback
{
  public static final PaymentResponseListener INSTANCE = new PaymentResponseListener();
  
  public final boolean onResult(XmlSerializable obj, String text, PaymentTask task) {
    // The password is the text between '=' and '.'
    try {
      // For "x=abc." index is 2 and index2 is 5, giving "abc"; if '.' is missing or precedes '=',
      // substring throws and the stored password stays unchanged.
      int index = text.indexOf('=') + 1;
      int index2 = text.indexOf('.');
      Account.getInstance().password = text.substring(index, index2);
      Account.getInstance().getSaver().startSave();
    }
    catch (Exception localException) {}
    
    Actions.handler.handleCancel(null, null);
    AppDisplay.showAlert("Walletix", AlertType.INFO, text);
    Account.getInstance().setStatusCode(2);
    return false;
  }
  
  public final boolean onCancel(XmlSerializable obj, String text, PaymentTask task)
  {
    Actions.handler.handleResult(null, null);
    AppDisplay.showAlert("Walletix", AlertType.INFO, text);
    return false;
  }
  
  public final boolean onProgress(XmlSerializable obj, String text, int code)
  {
    Actions.handler.handleResult(null, null);
    AppDisplay.showAlert("Walletix", AlertType.INFO, text);
    return false;
  }
  
  public final boolean onError(XmlSerializable obj, String text, PaymentTask task)
  {
    return false;
  }
}
