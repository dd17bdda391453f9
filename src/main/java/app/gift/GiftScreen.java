package app.transfer;

import app.AccountPayment;
import app.Context;
import app.Dispatcher;
import app.ExtraField;
import app.ListHolder;
import app.Menu;

import c.ChoiceList;
import c.CommandEvent;
import c.Form;
import c.FormItem;

import d.TextEncoder;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

public final class TransferPaymentScreen extends Dispatcher {
    private ChoiceList addressChoice;
    private final FormItem addressLabel = FormItem.label("");
    private AccountPayment authorizer;

    protected final void createTitleField() {
        form.append(FormItem.label("Адрес получения перевода можно узнать в справочной службе ЮНИСТРИМ. Тел.: (495) 744-55-55 или 8 (800) 333-22-44"));
        super.createTitleField();
    }

    protected final void setupForm(Menu menu) {
        super.setupForm(menu);
        authorizer = new AccountPayment(menu);
    }

    protected final void addRequisites() {
    }

    /**
     * A field with an empty key becomes a country chooser; other fields are handled by the base screen.
     */
    public final void addField(ExtraField ef) {
        if ("".equals(ef.key)) {
            UnistreamProvider up = (UnistreamProvider) order.getProvider();
            Vector items = new Vector(up.getCountries().size());
            CommandEvent selected = null;
            Country city;
            FormItem fi;

            for (int i = 0; i < up.getCountries().size(); ++i) {
                city = (Country) up.getCountries().elementAt(i);
                (fi = FormItem.create(city.getName(), (Image) null)).country = city;
                items.addElement(fi);

                if (ef.value != null) {
                    if (ef.value.equals(city.getCode())) {
                        selected = fi;
                    }
                }
            }

            form.setTitle(TextEncoder.encode(""));
            addressChoice = new ChoiceList("", items);
            ((CommandEvent) addressChoice).addListener(this);
            form.append(addressChoice);
            form.append(addressLabel);
            selected = (selected == null) ? (CommandEvent) items.elementAt(0) : selected;
            addressChoice.setSelectedItem(selected);
        } else {
            super.addField(ef);
        }
    }

    public final void commandAction(CommandEvent event, short type) {
        if (type == 1 && event == addressChoice) {
            ExtraField countryService;
            Country country = (Country) addressChoice.getSelectedItem().country;
            (countryService = order.getStore().getField("")).value = country.getCode();
        }

        super.commandAction(event, type);
    }

    public final void openFavourites() {
        if (!authorizer.isConfirmed()) {
            authorizer.pay(this);
        } else {
            ExtraField extraField;
            (extraField = order.getStore().getField("")).value = Menu.getUserId();
            (extraField = order.getStore().getField("pay_type")).value = "3005";
            super.openFavourites();
        }
    }

    public final boolean onActionWithIndex(ListHolder listItem, String message, Context context, int cursorPos) {
        if (listItem.getCode() == 60) {
            if (authorizer.isConfirmed()) {
                this.openFavourites();
            } else {
                Form.showAlert("", AlertType.WARNING, message, this);
            }

            return true;
        } else {
            return super.onActionWithIndex(listItem, message, context, cursorPos);
        }
    }

    public final void dispose() {
        Form.close();
    }
}
