/*
 * Shows a transfer recipient's name and address above the amount inputs and leaves the requisites
 * section empty. The text comes from the order's own fields in mode 1 and from the provider's
 * extra fields in every other mode.
 */
package app.ticketinfo;

import app.ExtraFieldList;
import app.PaymentScreen;
import app.Provider;

import ui.FormItem;

public final class RecipientScreen extends PaymentScreen {

    protected final void addRequisites() {
    }


    protected final void createAmountFields() {
        String address;
        // In both branches the label is appended before super.createAmountFields, so it sits above
        // the amount inputs. It holds to_name_f and to_name on one line, then to_addr, city,
        // country and the order details, one per line.
        if (this.order.mode == 1) {
            ExtraFieldList fields = this.order.getFields();
            address = fields.getField("to_name_f").value + " " + fields.getField("to_name").value + "\n"
                    + fields.getField("to_addr").value + "\n"
                    + fields.getField("city").value + "\n" + fields.getField("country").value + "\n"
                    + this.order.details;
            FormItem label = new FormItem(address, 0);
            this.form.append(label);
            super.createAmountFields();
        } else {
            Provider provider = this.order.getProvider();

            address = provider.getExtraFields().getField("to_name_f").value + " " + provider.getExtraFields().getField("to_name").value + "\n" + provider.getExtraFields().getField("to_addr").value
                    + "\n" + provider.getExtraFields().getField("city").value + "\n" + provider.getExtraFields().getField("country").value + "\n" + this.order.details;

            FormItem label = new FormItem(address, 0);
            this.form.append(label);
            super.createAmountFields();
        }
    }
}
