/*
 * A checkout form that gates saving to favorites behind a ChallengeChecker created over the order
 * in build. Until the checker is ready, saving checks the amount and starts the check with this
 * screen as validator. Once ready, it stamps pfp with a new id and sets pay_type before
 * delegating.
 */
package app.payment;

import app.dialog.Form2;
import app.payment2.AccountRequest;
import app.payment2.ChallengeChecker;
import app.payment2.ExtraSource;
import app.payment2.Payment;
import app.payment2.PaymentForm;
import app.payment2.PaymentValidator;

import javax.microedition.lcdui.AlertType;

// PaymentFormScreen.java - Form screen extension binding a PaymentForm with checkout-specific rules
public final class PaymentFormScreen extends PaymentForm implements PaymentValidator {

  private ChallengeChecker checker;

  public PaymentFormScreen() {}

  protected final void build(Payment host) {
    super.build(host);
    this.checker = new ChallengeChecker(this.order);
  }

  public final void saveToFavorites() {
    if (!(this.checker.isReady())) {
      this.validateAmount(false);
      this.checker.check(this);
    } else {
      this.order.getCatalog().findParam("pfp").value = Payment.generateId();
      this.order.getCatalog().findParam("pay_type").value = "3005";
      super.saveToFavorites();
    }
  }

  protected final void addFieldGroups() {}

  /**
   * A type 60 source is handled here: a ready checker resumes the save, otherwise statusText shows
   * as a warning.
   */
  public final boolean checkPayment(
      ExtraSource source, String statusText, AccountRequest request, int errorCode) {
    if (source.getType() == 60) {
      if (this.checker.isReady()) {
        this.saveToFavorites();
      } else {
        Form2.showAlert("Wallet", AlertType.WARNING, statusText, this);
      }
      return true;
    } else {
      return super.checkPayment(source, statusText, request, errorCode);
    }
  }
}
