/*
 * Shows the PAY_TYPE parameter as a read-only labelled field, whose text comes from the extra
 * value stored by PayTypeSelector.
 */
package app.payment.ui;

import app.dialog.MenuItem;

import app.payment2.ParamRecord;
import app.payment2.PaymentScreen;

final public class PayTypeHandler extends PaymentScreen {
   protected void addParam(ParamRecord param) {
      if ("PAY_TYPE".equals(param.name)) {
         // extra must already be set, because toString is called on it.
         form.append(MenuItem.createLabeledField(param.description, param.extra.toString()));
      }
      else
         super.addParam(param);
   }
}
