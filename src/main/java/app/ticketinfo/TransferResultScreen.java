/*
 * Shows the result of a transfer without account items. A comment line appears only when a comment
 * exists. After the standard status items, the recipient's name and address block can be added.
 */
package app.ticketinfo;

import app.ExtraFieldList;
import app.PaymentDetailsForm;
import app.Provider;
import app.WalletScreen;

import ui.FormItem;

public final class TransferResultScreen extends PaymentDetailsForm {

    protected final void addAccountItems() {
    }


    protected final void addDetailItems() {
        // Null and empty comments are both skipped.
        if (this.payment.comment != null && this.payment.comment.length() != 0) {
            this.form.append(FormItem.createLabeled("Комментарий:", this.payment.comment));
        }
    }


    protected final void addStatusItems() {
        super.addStatusItems();
        String address;
        // The static WalletScreen.online flag gates the address block and is cleared after the
        // block is appended, so later calls add nothing until the flag is set true again.
        if (WalletScreen.online) {
            // Mode 1 reads the address from the payment's own fields. Any other mode reads the
            // provider's extra fields, in the same line order as RecipientScreen.
            if (this.payment.mode == 1) {
                ExtraFieldList fields = this.payment.getFields();
                address = fields.getField("to_name_f").value + " " + fields.getField("to_name").value + "\n"
                        + fields.getField("to_addr").value + "\n"
                        + fields.getField("city").value + "\n" + fields.getField("country").value + "\n"
                        + this.payment.details;

                FormItem label = new FormItem(address, 0);

                this.form.append(label);
                WalletScreen.online = false;
            } else {
                Provider provider = this.payment.getProvider();

                address = provider.getExtraFields().getField("to_name_f").value + " " + provider.getExtraFields().getField("to_name").value + "\n" + provider.getExtraFields().getField("to_addr").value
                        + "\n" + provider.getExtraFields().getField("city").value + "\n" + provider.getExtraFields().getField("country").value + "\n" + this.payment.details;

                FormItem label = new FormItem(address, 0);

                this.form.append(label);
                WalletScreen.online = false;
            }
        }

    }
}
