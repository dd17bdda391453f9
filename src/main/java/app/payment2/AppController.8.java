/*
 * Builds and drives the screens of a Java ME payment app: a recipient list that prefills a
 * transfer payment, an account list with per-payment details and a payment-method picker, a
 * wallet-to-phone transfer form, and the settings, authorization and password screens. Most screen
 * methods work in two phases. Called with a null form, they build a Form2 with a numeric id,
 * attach this object as listener to its command bar and show it. Called again with the live form
 * and the pressed command, they read the selected item or the inputs and hand off to
 * PaymentBatch.defaultBatch, PaymentForm or another screen. List items carry their model object in
 * data, and the details screen keeps its Payment in form.data.
 */
package app.payment2;

import java.util.Vector;

import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.InputForm;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.OptionPicker;
import app.dialog.TextField2;
import app.provider.ProviderListForm;
import app.transfers.Recipient;
import app.transfers.RecipientList;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AppController implements CommandListener, Listener, Runnable {
    /**
     * The yes and no commands are the two choices of the reset confirmation in showAuthorization,
     * whose answer comes back to this listener.
     */
    public static final Command noCommand = new Command("Нет", Command.CANCEL, 1);
    public static final Command yesCommand = new Command("Да", Command.OK, 2);
    public static final Command okCommand;
    public static final Command addCommand;
    public static final Command okCommand2;
    public static final Command deleteCommand;
    private static Command backCommand;
    public static final Command deleteCommand2;
    private static Command detailsCommand;
    private static Command detailsCommand2;
    private static Command issueAccountCommand;
    private static Command editCommand;
    private static Command cancelCommand;
    private static Command aboutCommand;
    private static Command changeUserCommand;
    private static Command passwordCommand;
    private static Command changePasswordCommand;
    public static Image bannerImage;
    public static Image iconImage;
    private static Image accountIcon;
    private static Image alertImage;
    private static Image settingsIcon;
    private static Image interfaceIcon;
    private static Image authIcon;
    /**
     * Shown directly when showAuthorization receives okCommand.
     */
    public Form2 form;
    /**
     * Static flag, shared by every instance, that is set just before a recipient-prefilled
     * transfer payment screen opens.
     */
    public static boolean active;

    /**
     * With a null form this shows the recipient list; with a form and okCommand2 it prefills a
     * payment for the selected recipient. The n and p values go unchanged into the remitent and
     * pin fields.
     */
    private void sendTransfer(Form2 form, Command cmd, final String n, final String p) {
        if (form == null) {
            final Form2 f = new Form2(400, "Список получателей");

            // An empty vector covers both a failed load and an account with no registered
            // recipients, so the same explanatory label is shown for either case.
            final Vector recipients = RecipientList.getInstance();

            if (recipients.size() == 0) {
                f.add(MenuItem.createLabel(
                        "Не удалось загрузить список получателей: " +
                        "указан неправильный идентификатор AnelikCard или pin-код " +
                        "или отсутствует список зарегистрированных получателей.\n" +
                        "Изменить список зарегистрированных получателей вы можете на сайте https://card.anelik.ru " +
                        "или обратившись в справочную службу системы Anelik по телефону 8(800)100-19-19)."));
            } else {
                ((Item) f.commandBar).addCommand(okCommand2);
                // Each recipient becomes an item whose data is the Recipient and whose default
                // command is okCommand2, so choosing it calls back here with that command.
                for (int N = 0; N < recipients.size(); ++N) {
                    final Recipient r = (Recipient) recipients.elementAt(N);
                    final Item menuItem;
                    (menuItem = MenuItem.createImageItem(
                            r.surname + " " + r.firstName, null)).data = r;
                    menuItem.setDefaultCommand(okCommand2);
                    f.add(menuItem);
                }
            }
            ((Item) f.commandBar).addCommand(Commands.backCommand2);
            ((Item) f.commandBar).setCommandListener(this);
            Form2.show(f);
            return;
        }

        // Only okCommand2 is handled in the second phase; other commands reaching this branch do
        // nothing.
        if (cmd == okCommand2) {
            final Item item = form.getSelectedItem();
            // The cast relies on every list item having been given a Recipient as data by the loop
            // above.
            final Recipient r = (Recipient) (item.data);

            final ItemRepository ir = new ItemRepository();

            // The template provider with id 1895 is looked up fresh, and every field name below
            // must exist in it, because each find result is dereferenced without a check.
            final Provider p2 = ir.findById(1895);

            p2.getFields().find("remitent").value = n;
            p2.getFields().find("pin").value = p;
            p2.getFields().find("city").value = r.city;
            p2.getFields().find("country").value = r.country;
            p2.getFields().find("rec_code").value = r.code;
            p2.getFields().find("status").value = r.status;
            p2.getFields().find("to_addr").value = r.address;
            p2.getFields().find("to_name").value = r.firstName;
            p2.getFields().find("to_name_f").value = r.surname;
            p2.getFields().find("from_name").value = r.senderName;
            p2.getFields().find("from_name_p").value = r.senderPatronymic;
            p2.getFields().find("from_name_f").value = r.senderSurname;
            // The account goes into the provider's designated account field, not a field looked up
            // by name.
            p2.getFields().getAccountField().value = r.account;

            final Payment payment = new Payment(p2);
            payment.message = r.message;

            // The flag is raised before the payment screen opens, so it is already set while that
            // screen is built.
            active = true;
            PaymentForm.openScreen(payment);
        }
    }

    /**
     * Standalone error screen with the same recipient-loading message and only a back command.
     */
    private void showError() {
        final Form2 f = new Form2("Ошибка");
        f.add(MenuItem.createLabel("" +
                "Не удалось загрузить список получателей: " +
                "указан неправильный идентификатор AnelikCard или pin-код " +
                "или отсутствует список зарегистрированных получателей.\n" +
                "Изменить список зарегистрированных получателей вы можете на сайте https://card.anelik.ru " +
                "или обратившись в справочную службу системы Anelik по телефону 8(800)100-19-19)."));
        ((Item) f.commandBar).addCommand(Commands.backCommand2);
        ((Item) f.commandBar).setCommandListener(this);
        Form2.show(f);
    }

    /**
     * With a null form this shows the account list (id 140). Otherwise backCommand asks the batch
     * to send the account list again with this as listener, issueAccountCommand opens the transfer
     * form, and okCommand opens the details of the selected payment.
     */
    private void detailsScreen(final Form2 form, final Command cmd) {
        if (form == null) {
            final Form2 f = new Form2(140, "Счета");
            fillAccountList(f);
            Form2.show(f);
        } else {
            if (cmd == backCommand) {
                PaymentBatch.defaultBatch.sendAccountList(this);
            } else if (cmd == issueAccountCommand) {
                showTransferForm((Form2) null, null);
            } else if (cmd == Commands.okCommand) {
                // With nothing selected, null is passed, and showPaymentDetails returns without
                // showing anything.
                showPaymentDetails(null, form.getSelectedItem() == null ? null : (Payment) form.getSelectedItem().data, null);
            }
        }
    }

    /**
     * Acts only on the form with id 140, so a refresh aimed at any other screen is ignored. The
     * list is cleared and rebuilt from the current batch contents.
     */
    private void fillAccountList(final Form2 f) {
        if (f == null) {
            return;
        }
        if (f.id != 140) {
            return;
        }
        f.clear();

        final int count = PaymentBatch.defaultBatch.size();
        for (int N = 0; N < count; ++N) {
            final Payment pi = (Payment) PaymentBatch.defaultBatch.elementAt(N);
            String phone2 = pi.phone;
            try {
                // The payment's account is read as a provider id. For example, 99 is labelled as
                // the wallet, while "1004" takes the name of provider 1004 if the repository has
                // it. A non-numeric account throws NumberFormatException, which is swallowed,
                // leaving the bare phone as the label.
                final int ipro = Integer.parseInt(pi.account);
                if (ipro == 99) {
                    phone2 = "QIWI Кошелек";
                } else {
                    final Provider pr = (new ItemRepository()).findById(ipro);
                    if (pr != null) {
                        phone2 = pr.name;
                    }
                }
            } catch (Exception e) {}

            // a provider name was found: show the number below it
            if (phone2 != pi.phone) {
                // The reference comparison works because phone2 only points to a different string
                // when a name replaced it. The result is, for example, "name\nphone".
                phone2 = phone2 + "\n" + pi.phone;
            }

            final MenuItem item;
            (item = MenuItem.createImageItem(phone2, accountIcon)).trailingText = pi.paidAmount;
            item.data = pi;
            f.add(item);
        }
        final Item footer = (Item) f.commandBar;
        footer.addCommand(Commands.backCommand2);
        footer.addCommand(backCommand);
        footer.addCommand(issueAccountCommand);
        // The OK default is set only when at least one payment exists, so an empty list offers
        // nothing to open.
        f.commandBar.setDefaultCommand(count > 0 ? Commands.okCommand : null);
        footer.setCommandListener(this);
        f.refresh();
    }

    /**
     * The second phase reads inputs by position: 1 is the phone mask, 3 the amount, 5 to 7 the
     * notification radios, and 9 the comment. Changing the order of the adds below breaks those
     * indices.
     */
    private void showTransferForm(final Form2 form, final Command cmd) {
        if (form == null) {
            final Form2 f = new Form2(150, "QIWI");
            f.add(new MenuItem("Адресат:"));
            // Ten-digit phone mask shown as (ddd)ddd-dd-dd.
            f.add(new InputForm("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10));
            f.add(new MenuItem("Сумма:"));
            f.add(InputForm.createMoney());
            f.add(new MenuItem("Способ уведомления:"));
            f.add(MenuItem.createRadioItem("Без уведомления", true, 0));
            f.add(MenuItem.createRadioItemIndexed(
                    "Уведомление по SMS (стоимость 1,50 руб.)", 0));
            f.add(MenuItem.createRadioItemIndexed(
                    "Голосовое уведомление (стоимость 2 руб.)", 0));
            f.add(new MenuItem("Комментарий:"));
            f.add(new TextField2());
            f.add(MenuItem.createFromCommand(issueAccountCommand));
            ((Item) f.commandBar).addCommand(Commands.backCommand2);
            ((Item) f.commandBar).addCommand(issueAccountCommand);
            ((Item) f.commandBar).setCommandListener(this);
            Form2.show(f);
        } else {
            // Validation checks the phone first, then the amount. On the first failure focus moves
            // to that field, an alert is shown, and nothing is sent.
            if (cmd == issueAccountCommand) {
                final InputForm tfPhone;
                if (!(tfPhone = (InputForm) form.itemAt(1)).isValid()) {
                    form.focus(tfPhone);
                    Form2.alert("Ошибка", AlertType.ERROR,
                            "Номер телефона указан неверно");
                    return;
                }
                final InputForm tfAmount;
                if ((tfAmount = (InputForm) form.itemAt(3))
                        .getAmountKopecks() == 0L) {
                    form.focus(tfAmount);
                    Form2.alert("Ошибка", AlertType.ERROR, "Укажите сумму");
                    return;
                }
                final Payment pi;
                (pi = new Payment(null)).email = tfPhone.getDigits();
                pi.paidAmount = tfAmount.getAmountText();
                pi.note = ((TextField2) form.itemAt(9)).getText();
                // The notification tag is 0 when the default radio at index 5 stays checked, 1 for
                // SMS (index 6) and 2 for voice (index 7).
                int tag = 0;
                if (((MenuItem) form.itemAt(6)).isChecked()) {
                    tag = 1;
                } else if (((MenuItem) form.itemAt(7)).isChecked()) {
                    tag = 2;
                }
                PaymentBatch.defaultBatch.sendPaymentWithNotify(pi, tag, this);
            }
        }
    }

    /**
     * With a null form this opens the details screen (id 160) for p. Otherwise it dispatches on
     * the command using the Payment stored in form.data.
     */
    private void showPaymentDetails(final Form2 form, final Payment p,
            final Command cmd) {
        if (form == null) {
            if (p == null) {
                return;
            }
            final Form2 f = new Form2(160, "Счет");
            // Resetting sum to fee and rank to 1 makes the first option (tag 1, the wallet
            // account) the preselected payment method.
            p.sum = p.fee;
            p.rank = 1;
            fillPaymentDetails(f, p);
            Form2.show(f);
        } else {
            final Payment pi;
            // form.data is the Payment set by fillPaymentDetails; without it the command is
            // ignored.
            if ((pi = form.data == null ? null : (Payment) form.data)
                    == null) {
                return;
            }
            if (cmd == editCommand) {
                PaymentBatch.defaultBatch.sendBookDelete(pi, this);
            } else if (cmd == deleteCommand) {
                PaymentBatch.defaultBatch.sendBillPayment(pi, this);
            }
        }
    }

    /**
     * Rebuilds the details form from p. Its cardNumber is shown under the date label, and the note
     * and lastUpdate rows appear only when they are non-blank.
     */
    final void fillPaymentDetails(final Form2 form, final Payment p) {
        form.clear();
        MenuItem subtotal2 = null;

        form.add(MenuItem.createLabeledField("Отправитель", p.phone));
        form.add(MenuItem.createLabeledField("Сумма:", p.paidAmount + " руб."));
        form.add(MenuItem.createLabeledField("Сумма к списанию:", p.sum + " руб."));
        form.add(MenuItem.createLabeledField("Дата:", p.cardNumber));
        if (p.note != null && p.note.trim().length() > 0) {
            form.add(MenuItem.createLabeledField("Комментарий:", p.note));
        }
        if (p.lastUpdate != null && p.lastUpdate.length() != 0) {
            form.add(MenuItem.createLabeledField("Транзакция", p.lastUpdate));
        }

        form.data = p;
        final Vector choices = new Vector();

        // purse account
        final Item point = MenuItem.createImageItemWithLayout("Cчет QIWI Кошелька", null,
                1);
        // The wallet option has layout tag 1 and carries the fee as its data.
        point.data = p.fee;
        choices.addElement(point);

        // The option whose tag equals p.rank becomes the initial selection and sets p.total. For
        // the wallet, p.total is "0".
        if (point.tag == p.rank) {
            subtotal2 = (MenuItem) point;
            p.total = "0";
        }

        // operator account
        if (p.reference != null) {
            String cancelCommand = null;
            String post = null;

            if (UserAccount.getInstance().isLoggedIn()) {
                cancelCommand = "Cчет Билайн";
                post = Integer.toString(1004);
            } else if (UserAccount.getInstance().canProceed()) {
                cancelCommand = "Счет МегаФон";
                post = Integer.toString(1801);
            } else if (UserAccount.getInstance().isPending()) {
                cancelCommand = "Cчет МТС";
                post = Integer.toString(1800);
            }
            final Item checklist;
            (checklist = MenuItem.createImageItemWithLayout(cancelCommand, null,
                    2)).data = p.reference;
            choices.addElement(checklist);

            // When this option matches the rank, p.total becomes its code string, for example
            // "1004".
            if (checklist.tag == p.rank) {
                subtotal2 = (MenuItem) checklist;
                p.total = post;
            }
        }

        final OptionPicker items;
        ((Item) (items = new OptionPicker("Способ оплаты", choices)))
                .setItemListener(new PaymentMethodListener(this, p, form));
        // subtotal2 stays null when the rank matches neither option, so select is then called with
        // null.
        items.select(subtotal2);

        // A heading label is placed above the picker. The picker's listener was given this
        // controller, p and the form so it can act when the choice changes.
        form.add(new MenuItem("Способ оплаты", 0));
        form.add(items);

        final Item footer;
        (footer = ((Item) (form.commandBar)))
                .addCommand(Commands.backCommand2);
        footer.addCommand(editCommand);
        footer.addCommand(deleteCommand);
        footer.setCommandListener(this);
    }

    // SETTINGS ACTIONS

    private void showSettings(final Form2 form) {
        // The menu items have tags 1 to 4, and the second phase dispatches on the selected item's
        // tag.
        if (form == null) {
            final Form2 f = new Form2(70, "Настройки");
            f.add(MenuItem.createImageItemWithLayout("Авторизация", authIcon, 1));
            f.add(MenuItem.createImageItemWithLayout("Безопасность", alertImage, 2));
            f.add(MenuItem.createImageItemWithLayout("Интерфейс", interfaceIcon, 3));
            f.add(MenuItem.createImageItemWithLayout(
                    "Заявки на подключение", bannerImage, 4));
            ((Item) f.commandBar).setItemListener(this);
            ((Item) f.commandBar).addCommand(Commands.okCommand);
            ((Item) f.commandBar).addCommand(Commands.backCommand2);
            Form2.show(f);
        } else {
            final Item item;
            if ((item = form.getSelectedItem()) == null) {
                return;
            }
            // Tags 1 to 3 open the authorization, security and interface screens; unknown tags
            // fall through with no action.
            switch (item.tag) {
                case 1:
                    showAuthorization(null, null);
                    return;
                case 2:
                    securityCode(null, null);
                    return;
                case 3:
                    interfaceSettings(null, (short) 0);
                    return;
                case 4:
                    final ProviderListForm f;
                    (f = new ProviderListForm()).showRequests();
                    break;
            }
        }
    }

    /**
     * With a null form this shows the saved wallet number and the change-user and password actions
     * (id 80). Otherwise it acts on okCommand, passwordCommand or changeUserCommand.
     */
    private void showAuthorization(final Form2 form, final Command cmd) {
        if (form == null) {
            final Form2 f = new Form2(80, "Авторизация");
            f.add(new MenuItem("Номер киви-кошелька:"));
            // the saved wallet number is shown as plain text, formatted by the mask
            final InputForm tf = new InputForm(
                    "(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10);
            // The mask field is used only to format the saved phone; its text becomes a read-only
            // label.
            tf.fillFields(UserAccount.getInstance().getPhone());
            f.add(new MenuItem(tf.getText()));
            f.add(MenuItem.createSeparator());
            f.add(MenuItem.createFromCommand(changeUserCommand));
            ((Item) f.commandBar).addCommand(changeUserCommand);
            f.add(MenuItem.createFromCommand(passwordCommand));
            ((Item) f.commandBar).addCommand(passwordCommand);
            ((Item) f.commandBar).addCommand(Commands.backCommand2);
            ((Item) f.commandBar).setItemListener(this);
            Form2.show(f);
        } else if (cmd == okCommand) {
            Form2.showDisplayable((Displayable) this.form);
        } else if (cmd == passwordCommand) {
            reopenRestore(null, null);
        } else if (cmd == changeUserCommand) {
            // Confirmation with id 1003 and yes/no choices, because changing the user resets
            // login, password and settings.
            Form2.confirm(1003, "QIWI", AlertType.CONFIRMATION, "Логин, пароль и настройки приложения будут сброшены. Продолжить?", new Command[]{yesCommand, noCommand}, this);
        }
    }

    /**
     * Closes the screen with id 1002 before showing password management (id 89).
     * changePasswordCommand opens the change-password screen, and cancelCommand starts a new
     * session with this as listener.
     */
    private void reopenRestore(final Form2 form, final Command cmd) {
        if (form == null) {
            Form2.close(Form2.find(1002));
            final Form2 f = new Form2(89, "Управление паролем");
            f.add(MenuItem.createFromCommand(changePasswordCommand));
            f.add(MenuItem.createFromCommand(cancelCommand));
            ((Item) f.commandBar).addCommand(Commands.backCommand2);
            ((Item) f.commandBar).setItemListener(this);
            Form2.show(f);
        } else if (cmd == changePasswordCommand) {
            changePassword(null, null);
        } else if (cmd == cancelCommand) {
            SessionManager.getInstance().start(this);
        }
    }

}
