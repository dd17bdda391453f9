package app.payment.ui;

import app.dialog.MenuItem;

import app.payment2.PaymentField;
import app.payment2.PaymentScreen;

final public class PayTypeHandler extends PaymentScreen {
   protected void addParam(PaymentField param) {
      if ("PAY_TYPE".equals(param.name)) {
         form.append(MenuItem.createLabeledField(param.description, param.extra.toString()));
      }
      else
         super.addParam(param);
   }
}
