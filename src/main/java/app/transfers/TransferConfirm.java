/*
 * Confirmation form for a transfer that shows a single recipient block ahead of the inherited
 * amount fields and leaves out the base field groups. The block holds the recipient's first name
 * and surname, address, city and country on separate lines, followed by the order message.
 */
package app.transfers;

import app.dialog.MenuItem;

import app.payment2.ParamList;
import app.payment2.Provider;
import app.payment2.PaymentForm;

public final class TransferConfirm extends PaymentForm {

    protected final void addFieldGroups() {
    }

    protected final void addAmountFields() {
        String toName = null;
        String toAddress = null;
        String toCode = null;
        String toCountry = null;

        // в режиме 1 данные получателя берутся из параметров платежа, иначе - из каталога провайдера
        if (order.status == 1) {
            ParamList catalog = order.getCatalog();
            toName = catalog.findParam("to_name_f").value + " " + catalog.findParam("to_name").value;
            toAddress = catalog.findParam("to_addr").value;
            toCode = catalog.findParam("city").value;
            toCountry = catalog.findParam("country").value;
            String toInfo = toName + "\n" + toAddress + "\n" + toCode + "\n" + toCountry + "\n"
                    + order.message;
            MenuItem toItem = new MenuItem(toInfo, 0);
            form.append(toItem);

            super.addAmountFields();
            return;
        }

        Provider p = order.getProvider();
        toName = p.loadCatalog().findParam("to_name_f").value + " "
                + p.loadCatalog().findParam("to_name").value;
        toAddress = p.loadCatalog().findParam("to_addr").value;
        toCode = p.loadCatalog().findParam("city").value;
        toCountry = p.loadCatalog().findParam("country").value;
        String toInfo = toName + "\n" + toAddress + "\n" + toCode + "\n" + toCountry + "\n"
                + order.message;
        MenuItem toItem = new MenuItem(toInfo, 0);
        form.append(toItem);
        super.addAmountFields();
    }
}
