/*
 * Shows the fine recipient on a details form by looking up the stored ev_recipient_id value in
 * FinePaymentService's static lists; other fields go to the base form.
 */
package app.fine;

import app.ExtraField;
import app.PaymentDetailsForm;

import ui.FormItem;

/**
 * Details form that shows the fine recipient chosen by its identifier.
 */
public final class RecipientFormFiller extends PaymentDetailsForm
{
    protected final void addExtraItem(ExtraField field)
    {
        if (!"ev_recipient_id".equals(field.name)) {
            super.addExtraItem(field);
        } else {
            // A non-numeric value throws NumberFormatException here. Banks are searched before
            // departments, so a bank match wins. A department match adds an extra text row before
            // the name, and an id found in neither list adds nothing.
            int id = Integer.parseInt(field.value);
            int size = FinePaymentService.banks.size();
            for (int j = 0; j < size; ++j) {
                PaymentRequisites item;
                if ((item = (PaymentRequisites) FinePaymentService.banks.elementAt(j)).recipientId == id) {
                    form.add(FormItem.text("", item.name));
                    return;
                }
            }
            size = FinePaymentService.taxOffices.size();
            for (int j = 0; j < size; ++j) {
                PaymentRequisites item;
                if ((item = (PaymentRequisites) FinePaymentService.taxOffices.elementAt(j)).recipientId == id) {
                    form.add(FormItem.text("", ""));
                    form.add(FormItem.text("", item.name));
                    return;
                }
            }
        }
    }
}
