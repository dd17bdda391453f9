/*
 * Result screen for a transfer. It adds a recipient block after the inherited status items, shows
 * the payment note when it is not empty, and shows no account items. The block has the same lines
 * as the confirmation form and comes from the payment's parameters when its status is 1, otherwise
 * from the provider's catalog.
 */
package app.transfers;

import app.dialog.MenuItem;

import app.payment2.AppController;
import app.payment2.ParamList;
import app.payment2.PaymentScreen;
import app.payment2.Provider;

public final class TransferResultScreen extends PaymentScreen {

    protected final void addStatusItems() {
        super.addStatusItems();

        // AppController.active gates the block: it is added only while the flag is true, and both
        // branches clear it afterwards. Later calls then add only the base status items until
        // other code sets the flag again.
        if (AppController.active != true) {
            return;
        }

        String toName = null;
        String toAddress = null;
        String toCode = null;
        String toCountry = null;

        // в режиме 1 данные получателя берутся из параметров платежа, иначе - из каталога провайдера
        if (payment.status == 1) {
            ParamList catalog = payment.getCatalog();
            toName = catalog.findParam("to_name_f").value + " " + catalog.findParam("to_name").value;
            toAddress = catalog.findParam("to_addr").value;
            toCode = catalog.findParam("city").value;
            toCountry = catalog.findParam("country").value;
            String toInfo = toName + "\n" + toAddress + "\n" + toCode + "\n" + toCountry + "\n"
                    + payment.message;
            MenuItem toItem = new MenuItem(toInfo, 0);
            form.append(toItem);
            AppController.active = false;
            return;
        }

        Provider p = payment.getProvider();
        toName = p.loadCatalog().findParam("to_name_f").value + " "
                + p.loadCatalog().findParam("to_name").value;
        toAddress = p.loadCatalog().findParam("to_addr").value;
        toCode = p.loadCatalog().findParam("city").value;
        toCountry = p.loadCatalog().findParam("country").value;
        String toInfo = toName + "\n" + toAddress + "\n" + toCode + "\n" + toCountry + "\n"
                + payment.message;
        MenuItem toItem = new MenuItem(toInfo, 0);
        form.append(toItem);
        AppController.active = false;
    }

    protected final void addExtras() {
        // A null or empty note adds nothing.
        if (payment.note != null && payment.note.length() != 0) {
            form.append(MenuItem.createLabeledField("Комментарий:", payment.note));
        }
    }

    protected final void addAccountItems() {
    }
}
