/*
 * Extends the base payment form's build step by appending four fixed parameters to the order's
 * catalog after the inherited ones; the last is a fresh id from Payment.generateId.
 */
package app.payments;

import app.payment2.ParamRecord;
import app.payment2.Payment;
import app.payment2.PaymentForm;

public final class PaymentRequest extends PaymentForm {

    protected final void build(Payment order) {
        super.build(order);

        order.getCatalog().addElement(ParamRecord.ofValue("account_type", "1"));
        order.getCatalog().addElement(ParamRecord.ofValue("pay_type", "3005"));
        order.getCatalog().addElement(ParamRecord.ofValue("oper_type", "1"));
        order.getCatalog().addElement(ParamRecord.ofValue("pfp", Payment.generateId()));
    }

}
