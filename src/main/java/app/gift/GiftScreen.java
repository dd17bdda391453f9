/*
 * Payment screen for a money transfer. It puts a note above the name field, turns the "uni-key"
 * parameter into a country chooser, and adds a check step before saving. saveToFavorites first
 * asks the ChallengeChecker when it is not ready. checkPayment takes responses of type 60 and,
 * once the checker is ready, calls saveToFavorites again. That call stamps a fresh pfp id and a
 * fixed pay_type into the catalog before the base save runs.
 */
package app.gift;

import app.countries.Country;
import app.dialog.Form2;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.OptionPicker;
import app.payment2.AccountRequest;
import app.payment2.ChallengeChecker;
import app.payment2.ExtraSource;
import app.payment2.ParamRecord;
import app.payment2.Payment;
import app.payment2.PaymentForm;

import app.util.Encoder;

import modules.payment.PaymentService;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

public final class GiftScreen extends PaymentForm {
    private OptionPicker addressChoice;
    private final MenuItem addressLabel = MenuItem.createLabel("");
    private ChallengeChecker authorizer;

    protected final void addNameField() {
        // The note is appended before the base adds the name field, so it appears above that
        // field.
        form.append(MenuItem.createLabel("Адрес получения перевода можно узнать в справочной службе ЮНИСТРИМ. Тел.: (495) 744-55-55 или 8 (800) 333-22-44"));
        super.addNameField();
    }

    protected final void build(Payment menu) {
        super.build(menu);
        // The checker is created after the base build, for the same payment the screen works on.
        authorizer = new ChallengeChecker(menu);
    }

    /**
     * Empty override, so this screen adds no field groups.
     */
    protected final void addFieldGroups() {
    }

    /**
     * The country field becomes a country chooser; other fields are handled by the base screen.
     */
    protected final void addField(ParamRecord ef) {
        // The chooser is built as in GiftForm. It preselects the country whose code matches the
        // stored value, or else the first one, so the country list must not be empty.
        if ("uni-key".equals(ef.name)) {
            PaymentService up = (PaymentService) order.getProvider();
            Vector items = new Vector(up.getCountries().size());
            Item selected = null;
            Country city;
            MenuItem fi;

            for (int i = 0; i < up.getCountries().size(); ++i) {
                city = (Country) up.getCountries().elementAt(i);
                (fi = MenuItem.createImageItem(city.getName(), (Image) null)).data = city;
                items.addElement(fi);

                if (ef.value != null) {
                    if (ef.value.equals(city.getCode())) {
                        selected = fi;
                    }
                }
            }

            form.addText(Encoder.encode(""));
            addressChoice = new OptionPicker("", items);
            ((Item) addressChoice).addListener(this);
            form.append(addressChoice);
            form.append(addressLabel);
            selected = (selected == null) ? (Item) items.elementAt(0) : selected;
            addressChoice.select(selected);
        } else {
            super.addField(ef);
        }
    }

    public final void onEvent(Item event, short type) {
        // The country code is stored before the base handler runs, so any base logic triggered by
        // this event sees the new value.
        if (type == 1 && event == addressChoice) {
            ParamRecord countryService;
            Country country = (Country) addressChoice.getSelectedValue();
            (countryService = order.getCatalog().findParam("uni-key")).value = country.getCode();
        }

        super.onEvent(event, type);
    }

    public final void saveToFavorites() {
        // The first call only starts the check. The save proceeds when this method is called again
        // with the checker ready.
        if (!authorizer.isReady()) {
            authorizer.check(this);
        } else {
            ParamRecord extraField;
            (extraField = order.getCatalog().findParam("pfp")).value = Payment.generateId();
            (extraField = order.getCatalog().findParam("pay_type")).value = "3005";
            super.saveToFavorites();
        }
    }

    public final boolean checkPayment(ExtraSource source, String message, AccountRequest request, int code) {
        // Responses of type 60 are consumed here and reported as handled with true. All other
        // types go to the base screen.
        if (source.getType() == 60) {
            if (authorizer.isReady()) {
                this.saveToFavorites();
            } else {
                Form2.showAlert("", AlertType.WARNING, message, this);
            }

            return true;
        } else {
            return super.checkPayment(source, message, request, code);
        }
    }

    public final void release() {
        // Releasing this screen pops it off the form stack.
        Form2.back();
    }
}
