/*
 * Walks a money-transfer payer through three forms, then opens the payment form for the host
 * payment. The constructor reads six name parameters and the "uni-key" country parameter from the
 * payment's catalog, builds an input row for each, and shows the sender form at once. onEvent
 * drives the sequence. Next validates the current form's three fields and moves from the sender
 * form to the recipient form, then to the result form, and from the result form opens PaymentForm.
 * Back pops the form stack. The country chooser writes the chosen country code straight into the
 * catalog's "uni-key" parameter.
 */
package app.gift;

import app.countries.Country;
import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.InputForm;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.OptionPicker;
import app.payment2.AppController;
import app.payment2.ParamList;
import app.payment2.ParamRecord;
import app.payment2.Payment;
import app.payment2.PaymentForm;

import app.util.Encoder;

import modules.payment.PaymentService;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class GiftForm implements CommandListener {
    private Payment host;
    private Form2 senderForm = new Form2("ФИО отправителя");
    private Form2 recipientForm = new Form2("ФИО получателя");
    private Form2 resultForm = new Form2("Получение перевода");
    /**
     * Label placed under the country chooser. onEvent rewrites its text with the selected
     * country's description on each selection.
     */
    private final MenuItem emptyItem = MenuItem.createLabel("");
    /**
     * Set only when addField meets the "uni-key" field. onEvent matches events to it by identity.
     */
    private OptionPicker choiceList;
    private ParamRecord senderFullName;
    private ParamRecord senderDocument;
    private ParamRecord senderAddress;
    private ParamRecord recipientFullName;
    private ParamRecord recipientDocument;
    private ParamRecord recipientAddress;

    /**
     * Every key looked up here must exist in the catalog. A missing one yields null, and addField
     * then fails on field.name.
     */
    public GiftForm(Payment applicationMenu) {
        host = applicationMenu;
        ParamList appStore = host.getCatalog();

        senderFullName = appStore.findParam(PaymentService.remSenderSurnameKey);
        senderDocument = appStore.findParam(PaymentService.remSenderNameKey);
        senderAddress = appStore.findParam(PaymentService.remSenderPatronymicKey);
        recipientFullName = appStore.findParam(PaymentService.recSurnameKey);
        recipientDocument = appStore.findParam(PaymentService.recNameKey);
        recipientAddress = appStore.findParam(PaymentService.recPatronymicKey);

        addField(senderFullName, senderForm);
        addField(senderDocument, senderForm);
        addField(senderAddress, senderForm);

        // Next is offered twice: as a row inside the form and as a soft command on its screen.
        // Both reach onEvent with type 3.
        senderForm.append(MenuItem.createFromCommand(AppController.nextCommand));
        senderForm.current.addCommand(AppController.nextCommand);
        senderForm.current.addCommand(Commands.back);
        senderForm.current.setListener(this);
        // The sender form is shown before the other two forms are filled. They only appear later
        // through the next command.
        Form2.show(senderForm);
        recipientForm.disposeOnPop = false;
        addField(recipientFullName, recipientForm);
        addField(recipientDocument, recipientForm);
        addField(recipientAddress, recipientForm);

        recipientForm.append(MenuItem.createFromCommand(AppController.nextCommand));
        recipientForm.current.addCommand(AppController.nextCommand);
        recipientForm.current.addCommand(Commands.back);
        recipientForm.current.setListener(this);
        resultForm.disposeOnPop = false;
        // The result form holds only the country chooser, a next row and the description label
        // that addField appends for "uni-key".
        addField(host.getCatalog().findParam("uni-key"), resultForm);
        resultForm.current.addCommand(AppController.nextCommand);
        resultForm.current.addCommand(Commands.back);
        resultForm.current.setListener(this);
    }

    /**
     * The country field becomes a country chooser; any other field gets a pattern input.
     */
    private void addField(ParamRecord field, Form2 owner) {
        // Builds one image-less menu item per country from the provider's list. Each item's data
        // holds its Country.
        if ("uni-key".equals(field.name)) {
            PaymentService up = (PaymentService) host.getProvider();
            Vector items = new Vector(up.getCountries().size());
            Item selected = null;
            Country city;
            MenuItem fi;

            for (int i = 0; i < up.getCountries().size(); ++i) {
                city = (Country) up.getCountries().elementAt(i);
                (fi = MenuItem.createImageItem(city.getName(), (Image) null)).data = city;
                items.addElement(fi);

                // Preselects the country whose code equals the stored value. For example, a stored
                // value matching the third country's code selects the third item.
                if (field.value != null) {
                    if (field.value.equals(city.getCode())) {
                        selected = fi;
                    }
                }
            }

            owner.addText(Encoder.encode(""));
            choiceList = new OptionPicker("", items);
            ((Item) choiceList).addListener(this);
            owner.append(choiceList);
            owner.append(MenuItem.createFromCommand(AppController.nextCommand));
            owner.append(emptyItem);
            // Falls back to the first country when none matches, so the provider's country list
            // must hold at least one entry.
            selected = (selected == null) ? (Item) items.elementAt(0) : selected;
            choiceList.select(selected);
        } else {
            owner.addText(Encoder.encode(field.description));
            String pattern = field.title;
            int len = field.type;
            String title = field.value;
            field.isAccount();
            // The input uses the field's title as its pattern and its type as the length limit,
            // and is prefilled with the current value. It is kept in field.extra so validateField
            // can read it back later.
            InputForm patternField = InputForm.create(pattern, len, title, host.getProvider().hidden);
            owner.append(patternField);
            field.extra = patternField;
        }
    }

    private boolean validateField(ParamRecord field, Form2 owner) {
        // A field with no input attached in extra, such as the country field, passes without a
        // check.
        InputForm patternField = (InputForm) field.extra;

        if (patternField == null) {
            return true;
        }

        if (patternField.isValid()) {
            // Copies the entered text back into the catalog parameter only when the input is
            // valid.
            field.value = patternField.getValue(host.getProvider().hidden, field.isAccount());
            return true;
        }

        // On failure the bad input gets focus, and an error alert quotes the field's description.
        owner.focus(patternField);
        Form2.showAlert("", AlertType.ERROR, new StringBuffer().append("Неверно указан реквизит: \"").append(field.description).append("\"").toString());
        return false;
    }

    private boolean isFormValid(Form2 form) {
        // The checks stop at the first invalid field, so only one alert is shown per press of
        // next. Any form other than these two counts as invalid.
        if (form == senderForm) {
            if (!validateField(senderFullName, senderForm)) {
                return false;
            }
            if (!validateField(senderDocument, senderForm)) {
                return false;
            }
            if (!validateField(senderAddress, senderForm)) {
                return false;
            }
            return true;
        }

        if (form == recipientForm) {
            if (!validateField(recipientFullName, recipientForm)) {
                return false;
            }
            if (!validateField(recipientDocument, recipientForm)) {
                return false;
            }
            if (!validateField(recipientAddress, recipientForm)) {
                return false;
            }
            return true;
        }

        return false;
    }

    public final void onEvent(Item event, short type) {
        // Type 1 from the chooser means a new selection. The country's description goes to the
        // label, and its code becomes the "uni-key" value.
        if (type == 1 && event == choiceList) {
            ParamRecord countryService;
            OptionPicker list;
            Country country = (Country) (list = (OptionPicker) event).getSelectedValue();
            emptyItem.setText("");
            emptyItem.setText(country.getDescription());
            (countryService = host.getCatalog().findParam("uni-key")).value = country.getCode();
        }

        // Type 3 carries a command from a row or a soft key.
        if (type == 3) {
            Command command;
            if ((command = event.getCommand()) == Commands.back) {
                Form2.back();
            } else if (command == AppController.nextCommand) {
                // When the sender form is current but invalid, control falls to the last branch.
                // It matches nothing there, so the screen stays put.
                if (Form2.getCurrent() == senderForm && isFormValid(senderForm)) {
                    Form2.show(recipientForm);
                } else if (Form2.getCurrent() == recipientForm && isFormValid(recipientForm)) {
                    Form2.show(resultForm);
                } else {
                    // The result form is not validated. Its country value is already stored by the
                    // chooser.
                    if (Form2.getCurrent() == resultForm) {
                        PaymentForm.show(host);
                    }
                }
            }
        }
    }
}
