package app.transfer;

import app.ExtraField;
import app.FieldStore;
import app.Menu;
import app.Dispatcher;
import app.WalletScreen;

import c.ChoiceList;
import c.CommandEvent;
import c.CommandListener;
import c.Commands;
import c.Form;
import c.FormItem;
import c.PatternField;

import d.TextEncoder;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class TransferFormScreen implements CommandListener {
    private Menu host;
    private Form senderForm = new Form("ФИО отправителя");
    private Form recipientForm = new Form("ФИО получателя");
    private Form resultForm = new Form("Получение перевода");
    private final FormItem emptyItem = FormItem.label("");
    private ChoiceList choiceList;
    private ExtraField senderFullName;
    private ExtraField senderDocument;
    private ExtraField senderAddress;
    private ExtraField recipientFullName;
    private ExtraField recipientDocument;
    private ExtraField recipientAddress;

    public TransferFormScreen(Menu applicationMenu) {
        host = applicationMenu;
        FieldStore appStore = host.getStore();

        senderFullName = appStore.getField(UnistreamProvider.remSenderSurnameKey);
        senderDocument = appStore.getField(UnistreamProvider.remSenderNameKey);
        senderAddress = appStore.getField(UnistreamProvider.remSenderPatronymicKey);
        recipientFullName = appStore.getField(UnistreamProvider.recSurnameKey);
        recipientDocument = appStore.getField(UnistreamProvider.recNameKey);
        recipientAddress = appStore.getField(UnistreamProvider.recPatronymicKey);

        addField(senderFullName, senderForm);
        addField(senderDocument, senderForm);
        addField(senderAddress, senderForm);

        senderForm.append(FormItem.button(WalletScreen.nextCommand));
        ((CommandEvent) senderForm.displayable).addCommand(WalletScreen.nextCommand);
        ((CommandEvent) senderForm.displayable).addCommand(Commands.CLOSE_COMMAND);
        ((CommandEvent) senderForm.displayable).setCommandListener(this);
        Form.show(senderForm);
        recipientForm.visible = false;
        addField(recipientFullName, recipientForm);
        addField(recipientDocument, recipientForm);
        addField(recipientAddress, recipientForm);

        recipientForm.append(FormItem.button(WalletScreen.nextCommand));
        ((CommandEvent) recipientForm.displayable).addCommand(WalletScreen.nextCommand);
        ((CommandEvent) recipientForm.displayable).addCommand(Commands.CLOSE_COMMAND);
        ((CommandEvent) recipientForm.displayable).setCommandListener(this);
        resultForm.visible = false;
        addField(host.getStore().getField(""), resultForm);
        ((CommandEvent) resultForm.displayable).addCommand(WalletScreen.nextCommand);
        ((CommandEvent) resultForm.displayable).addCommand(Commands.CLOSE_COMMAND);
        ((CommandEvent) resultForm.displayable).setCommandListener(this);
    }

    /**
     * A field with an empty key becomes a country chooser; any other field gets a pattern input.
     */
    private void addField(ExtraField field, Form owner) {
        if ("".equals(field.key)) {
            UnistreamProvider up = (UnistreamProvider) host.getProvider();
            Vector items = new Vector(up.getCountries().size());
            CommandEvent selected = null;
            Country city;
            FormItem fi;

            for (int i = 0; i < up.getCountries().size(); ++i) {
                city = (Country) up.getCountries().elementAt(i);
                (fi = FormItem.create(city.getName(), (Image) null)).country = city;
                items.addElement(fi);

                if (field.value != null) {
                    if (field.value.equals(city.getCode())) {
                        selected = fi;
                    }
                }
            }

            owner.setTitle(TextEncoder.encode(""));
            choiceList = new ChoiceList("", items);
            ((CommandEvent) choiceList).setCommandListener(this);
            owner.append(choiceList);
            owner.append(FormItem.button(WalletScreen.nextCommand));
            owner.append(emptyItem);
            selected = (selected == null) ? (CommandEvent) items.elementAt(0) : selected;
            choiceList.setSelectedItem(selected);
        } else {
            owner.setTitle(TextEncoder.encode(field.caption));
            String pattern = field.pattern;
            int len = field.length;
            String title = field.value;
            field.getText();
            PatternField patternField = PatternField.create(pattern, len, title, host.getProvider().list);
            owner.append(patternField);
            field.input = patternField;
        }
    }

    private boolean validateField(ExtraField field, Form owner) {
        PatternField patternField = (PatternField) field.input;

        if (patternField == null) {
            return true;
        }

        if (patternField.isValid()) {
            field.value = patternField.getValue(host.getProvider().list, field.getText());
            return true;
        }

        owner.setCurrentItem(patternField);
        Form.showAlert("", AlertType.ERROR, new StringBuffer().append("Неверно указан реквизит: \"").append(field.caption).append("\"").toString());
        return false;
    }

    private boolean isFormValid(Form form) {
        if (form == senderForm) {
            if (!validateField(senderFullName, senderForm)) {
                return false;
            }
            if (!validateField(senderDocument, senderForm)) {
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
            return true;
        }

        return false;
    }

    public final void commandAction(CommandEvent event, short type) {
        if (type == 1 && event == choiceList) {
            ExtraField countryService;
            ChoiceList list;
            Country country = (Country) (list = (ChoiceList) event).getSelectedItem().country;
            emptyItem.setText("");
            emptyItem.setText(country.getDescription());
            (countryService = host.getStore().getField("")).value = country.getCode();
        }

        if (type == 3) {
            Command command;
            if ((command = event.getCommand()) == Commands.CLOSE_COMMAND) {
                Form.close();
            } else if (command == WalletScreen.nextCommand) {
                if (Form.getCurrent() == senderForm && isFormValid(senderForm)) {
                    Form.show(recipientForm);
                } else if (Form.getCurrent() == recipientForm && isFormValid(recipientForm)) {
                    Form.show(resultForm);
                } else {
                    if (Form.getCurrent() == resultForm) {
                        Dispatcher.createScreen(host);
                    }
                }
            }
        }
    }
}
