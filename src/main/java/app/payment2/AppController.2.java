/*
 * Drives the login flow and main menu of the payment client through screen methods that each work
 * in two modes. Called with a null form, a method builds a Form2, attaches commands and shows it;
 * called with a form and a command, it reacts to that command. Login runs from the phone screen
 * through the activation-code or password screen, with branches to the restore, invalid-password
 * and expired-key screens. Each step calls the UserAccount or SessionManager singleton and passes
 * this controller as the callback. All screens share the static commands and icons, and the static
 * midlet supplies descriptor properties.
 */
package app.payment2;

import java.util.Timer;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import qiwi.QiwiMidlet;
import app.cards.CardList;
import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.InputForm;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.TextField2;
import app.rate.CurrencyRateList;

/**
 * Forms get this object as their command listener, and account, session and batch requests get it
 * as their result listener, so results arrive through these interfaces rather than as return
 * values.
 */
public final class AppController implements CommandListener, Listener, Runnable {
    /**
     * Command type 4 is Command.OK in MIDP, with priority 2. Screens compare incoming commands by
     * identity with these shared static instances, so the same object must be used both when
     * adding a command and when testing for it.
     */
    public static final Command yesCommand = new Command("Да", 4, 2);
    public static final Command okCommand2;
    public static final Command cancelCommand3;
    private static Command backCommand;
    public static final Command deleteCommand2;
    private static Command detailsCommand;
    private static Command editCommand;
    private static Command forgotPasswordCommand;
    private static Command aboutCommand;
    private static Command writeSupportCommand;
    private static Command callSupportCommand;
    private static Command cancelCommand2;
    private static Command loginCommand;
    private static Command restoreCodeCommand;
    private static Command passwordShortCommand;
    private static Image payIcon;
    public static Image favoriteIcon;
    public static Image bannerImage;
    public static Image iconImage;
    private static Image backgroundIcon;
    private static Image smsIcon;
    private static Image chatIcon2;
    private static Image accountIcon;
    private static Image reportsIcon;
    private static Image aboutIcon;
    private static Image settingsIcon;
    private static Image remittIcon;
    private static Image deliveryIcon;
    private static Image cardIcon;
    public Form2 form;
    public static QiwiMidlet midlet;
    public static AppController instance;
    public static boolean active;
    /**
     * This is built during construction with a reference to this controller. The main menu's
     * card-list load reports to it rather than to the controller directly.
     */
    public final Listener listener = new ActionHandler(this);

    /**
     * This is the phone entry screen, the first login step. On okCommand2 it validates the number
     * and starts a login. The about, write-support and call-support commands open their own
     * screens and then return.
     */
    private void phoneScreen(Form2 form, Command command) {
        if (form == null) {
            Form2 newForm = new Form2(10, "QIWI");
            UserAccount account = UserAccount.getInstance();
            MenuItem item1 = new MenuItem("Введите Ваш номер телефона:");
            newForm.append(item1);
            // The mask holds 3+3+2+2 = 10 digits, which matches the length argument of 10.
            InputForm inputForm = new InputForm("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10);
            newForm.append(inputForm);
            String appProperty;
            try {
                // the phone number may be preset in the application descriptor
                if ((appProperty = ((MIDlet) midlet).getAppProperty("Phone")) != null && appProperty.length() != 0) {
                    // Only the last ten characters are kept, so a value of +7 followed by ten
                    // digits becomes just the ten digits. A value shorter than ten makes substring
                    // throw, and the empty catch swallows that so the screen still opens.
                    account.requestLogin(appProperty.substring(appProperty.length() - 10));
                }
            } catch (Throwable throwable) {
            }
            // The field is prefilled from the phone number the account currently holds.
            inputForm.fillFields(UserAccount.getInstance().getPhone());
            newForm.append(MenuItem.createLabel("Номер телефона вводится без \"8\""));
            newForm.append(MenuItem.createFromCommand(okCommand2));
            newForm.append(MenuItem.createFromCommand(writeSupportCommand));
            newForm.append(MenuItem.createFromCommand(callSupportCommand));
            ((Item) newForm.item).addCommand(okCommand2);
            ((Item) newForm.item).addCommand(Commands.back);
            ((Item) newForm.item).addCommand(aboutCommand);
            ((Item) newForm.item).setListener(this);

            Form2.show(newForm);
            return;
        }
        if (command == okCommand2) {
            // Token, verification code and password are emptied first, so the login for the
            // entered number starts with none of the values left from an earlier attempt.
            UserAccount.getInstance().accessToken = "";
            UserAccount.getInstance().verifyCode = "";
            UserAccount.getInstance().clearPassword();

            InputForm inputForm;

            // Item 1 is the InputForm because the prompt label was appended first. An invalid
            // number shows a warning and leaves the screen open.
            if (!(inputForm = (InputForm) form.getItem(1)).isValid()) {
                Form2.showAlert("QIWI", AlertType.WARNING, "Номер телефона указан неверно");
                return;
            }
            // A LOGIN request starts only when none is pending, so a second OK does not open
            // another one. The login request and the code sending below run in either case.
            if (inputForm.isValid() && !UserAccount.getInstance().hasPendingRequest()) {
                UserAccount.getInstance().startRequest(Action.LOGIN);
            }
            UserAccount account;
            (account = UserAccount.getInstance()).requestLogin(inputForm.getDigits());
            // The account's controller is reset before sendCode, which receives this controller as
            // its callback.
            account.getController().reset();
            account.sendCode(this);
            return;
        }
        if (command == aboutCommand) {
            showAboutForm(null, null);
            return;
        }
        if (command == writeSupportCommand) {
            openSupportChat(null, null);
            return;
        }
        if (command == callSupportCommand) {
            callSupport(null, null);
        }
    }

    /**
     * This is the activation-code screen. OK stores the entered text as verifyCode and calls
     * resendCode with this controller as the callback. An empty field is ignored and the screen
     * stays open.
     */
    private void accessCodeScreen(Form2 form, Command command) {
        Form2 newForm;
        TextField2 textField;
        if (form == null) {
            (newForm = new Form2(1500, "Код доступа")).append(new MenuItem("Введите код активации."));
            newForm.append(new TextField2(1));
            newForm.append(MenuItem.createFromCommand(okCommand2));
            ((Item) newForm.item).addCommand(okCommand2);
            ((Item) newForm.item).addCommand(Commands.cancel);
            ((Item) newForm.item).setListener(this);
            Form2.show(newForm);
            return;
        }
        if (command == okCommand2) {
            if ((textField = (TextField2) form.getItem(1)).getText().length() == 0)
                return;
            UserAccount.getInstance().verifyCode = textField.getText();
            UserAccount.getInstance().resendCode(this);
        }
    }

    /**
     * This is the password screen, with form id 20, which is the id invalidPasswordScreen checks.
     * At account level 2 the field holds a password sent by SMS and is submitted as a verification
     * code. At any other level it is stored as the password, the level becomes 3 and the
     * access-code dialog opens.
     */
    final void passwordScreen(Form2 form, Command command) {
        if (form == null) {
            Form2 newForm = new Form2(20, "QIWI");

            String text = UserAccount.getInstance().getLevel() == 2 ? "Введите пароль, полученный в SMS сообщении." : "Ваш пароль:";
            MenuItem menuItem = new MenuItem(text);
            newForm.append(menuItem);

            TextField2 textField2 = new TextField2();
            // A stored password is prefilled only when it is non-null and non-empty.
            if (UserAccount.getInstance().getPassword() != null && UserAccount.getInstance().getPassword().length() != 0) {
                textField2.setValue(UserAccount.getInstance().getPassword());
            }
            newForm.append(textField2);
            newForm.append(MenuItem.createFromCommand(okCommand2));

            MenuItem menuItem2 = MenuItem.createSubmenu("Помощь");
            MenuItem menuItem3 = MenuItem.createLabel("Пароль вводится с учетом регистра. ");
            MenuItem menuItem4 = MenuItem.createLabel("Например, floWER и FloWer - это разные пароли. ");
            MenuItem menuItem5 = MenuItem.createLabel("Не путайте пароль c PIN-кодом. Пароль используется в этом приложении и на сайте, а PIN-код - в терминалах QIWI.");
            menuItem2.expanded = true;
            menuItem2.children.addElement(menuItem3);
            menuItem2.children.addElement(menuItem4);
            menuItem2.children.addElement(menuItem5);
            menuItem2.setExpanded(false);

            newForm.append(menuItem2);

            newForm.append(MenuItem.createFromCommand(writeSupportCommand));
            newForm.append(MenuItem.createFromCommand(callSupportCommand));
            newForm.append(MenuItem.createFromCommand(forgotPasswordCommand));

            ((Item) newForm.item).addCommand(okCommand2);
            ((Item) newForm.item).addCommand(Commands.cancel);
            ((Item) newForm.item).setListener(this);
            Form2.show(newForm);
            return;
        }
        TextField2 textField;
        if (command == okCommand2) {
            // Item 1 is the text field, since the prompt label is item 0.
            if ((textField = (TextField2) form.getItem(1)).getText().length() == 0) {
                return;
            }
            UserAccount account;

            if ((account = UserAccount.getInstance()).getLevel() == 2) {
                account.verifyCode = textField.getText();
                account.resendCode(this);
                return;
            }

            account.setPassword(textField.getText());
            // The code is emptied and the level set to 3 before the access-code dialog is shown,
            // so the dialog starts with no earlier code.
            account.code = "";
            account.setLevel(3);
            showAccessCodeDialog(null, null);
            return;
        }
        if (command == forgotPasswordCommand) {
            // Forgot-password starts a SessionManager run with this controller as the callback.
            // That run also drives the restore path below.
            SessionManager.getInstance().start(this);
            return;
        }
        if (command == yesCommand) {
            // The account checks the password and reports the result back to this controller.
            UserAccount.getInstance().verifyPassword(this);
            return;
        }
        if (command == writeSupportCommand) {
            openSupportChat(null, null);
            return;
        }
        if (command == callSupportCommand) callSupport(null, null);
    }

    /**
     * This is the restore screen, with form id 88, whose content comes from buildRestoreForm. The
     * entered text is submitted only when it is not blank after trimming.
     */
    private void restoreScreen(Form2 form, Command command) {
        String text;

        if (form == null) {
            Form2 newForm = new Form2(88, "Восстановление пароля");
            buildRestoreForm(newForm);
            Form2.show(newForm);
            return;
        }
        if (command == restoreCodeCommand) {
            // Item 2 is the six-character input, after the explanation text (item 0) and the
            // captcha image (item 1).
            if ((text = form.getItem(2).getText()).trim().length() == 0) {
                return;
            }
            // The restoring flag and the code are set before start is called, so the session run
            // sees both.
            SessionManager.restoring = true;
            SessionManager.getInstance().setCode(text);
            SessionManager.getInstance().start(this);
        }
    }

    private void buildRestoreForm(Form2 form) {
        // The form is cleared first, so calling this again on the same form replaces its items
        // with the current phone number and captcha image instead of duplicating them.
        form.clear();
        form.append(new MenuItem(new StringBuffer().append("Если вы забыли пароль, введите в текстовое поле символы, изображённые на рисунке и нажмите \"Отправить\". На номер +7").append(UserAccount.getInstance().getPhone()).append(" будет выслано бесплатное SMS с новым паролем.").toString()));
        form.append(MenuItem.createAlignedImage(SessionManager.getInstance().captchaImage, 0));
        // Six word characters are required, matching the length argument of 6.
        form.append(new InputForm("\\w{6}", 6));
        form.append(MenuItem.createFromCommand(restoreCodeCommand));
        ((Item) form.item).addCommand(restoreCodeCommand);
        ((Item) form.item).addCommand(Commands.cancel);
        ((Item) form.item).setListener(this);
        form.refresh();
    }

    /**
     * This is the expired-key notice, with form id 1006. Only Commands.ok is handled: it resets
     * forms and sends the user back to the phone screen to log in again.
     */
    private void expiredKeyScreen(Form2 form, Command command) {
        Form2 newForm;
        if (form == null) {
            newForm = new Form2(1006, "QIWI");
            MenuItem item1 = new MenuItem("Устаревший ключ", 1);

            MenuItem item2 = new MenuItem("Вам необходимо заново пройти авторизацию.", 1);

            newForm.append(MenuItem.createSpacer(6));
            newForm.append(MenuItem.createAlignedImage(Form2.warningIcon, 1));
            newForm.append(MenuItem.createSpacer(6));
            newForm.append(item1);
            newForm.append(item2);

            newForm.append(MenuItem.createSpacer(10));
            ((Item) newForm.item).addCommand(Commands.ok);
            ((Item) newForm.item).addCommand(Commands.cancel);
            ((Item) newForm.item).setCommandListener(this);
            Form2.show(newForm);
            return;
        }
        if (command == Commands.ok) {
            // Form2.reset runs before the phone screen is built, and that screen then starts the
            // login over.
            Form2.reset();

            phoneScreen(null, null);
        }
    }

    /**
     * This is the invalid-password notice, with form id 1002, showing hints about letter case and
     * the PIN. passwordShortCommand is the only command it handles, and it leads to
     * wrongPasswordScreen.
     */
    final void invalidPasswordScreen(Form2 form, Command command) {
        Form2 newForm;

        if (form == null) {
            newForm = new Form2(1002, "QIWI");
            MenuItem item1 = new MenuItem("Неверный пароль", 1);
            MenuItem item2 = new MenuItem("Пароль вводится с учетом регистра. Например, floWER и FloWer - это разные пароли. ", 1);

            MenuItem item3 = new MenuItem("Не путайте пароль c PIN-кодом. Пароль используется в этом приложении и на сайте, а PIN-код - в терминалах QIWI.", 1);

            newForm.append(MenuItem.createSpacer(6));
            newForm.append(MenuItem.createAlignedImage(Form2.warningIcon, 1));
            newForm.append(MenuItem.createSpacer(6));
            newForm.append(item1);
            newForm.append(item2);
            newForm.append(item3);
            newForm.append(MenuItem.createSpacer(10));
            // not offered when the password screen itself is showing
            if (Form2.current().formId != 20) newForm.append(MenuItem.createFromCommand(passwordShortCommand));

            ((Item) newForm.item).addCommand(Commands.cancel);
            ((Item) newForm.item).setCommandListener(this);
            Form2.show(newForm);
            return;
        }
        if (command == passwordShortCommand)
            wrongPasswordScreen(null, null);
    }

    final void mainMenu(Form2 form, Command command) {
        if (form == null) {
            // Forms are reset before the menu is built, so the menu is shown fresh.
            Form2.reset();

            // When verbose is off, the menu is skipped and the login screen is shown instead.
            if (!AppConfig.getInstance().verbose) {
                showLogin(null, null);
                return;
            }
            this.form = new Form2(30, "Главное меню");
            // The third argument is the item id that the select switch below dispatches on, not a
            // display position. For example, the first item, favorites, has id 20 and the second,
            // pay for services, has id 10.
            this.form.append(MenuItem.createImageItemWithLayout("Избранные платежи", favoriteIcon, 20));

            this.form.append(MenuItem.createImageItemWithLayout("Оплатить услуги", payIcon, 10));
            this.form.append(MenuItem.createImageItemWithLayout("QIWI Visa Card", cardIcon, 110));
            this.form.append(
                    MenuItem.createImageItemWithLayout("QIWI Visa Virtual", cardIcon, 14));
            this.form.append(
                    MenuItem.createImageItemWithLayout("Отчеты", reportsIcon, 30));
            this.form.append(
                    MenuItem.createImageItemWithLayout("Cчета", accountIcon, 40));
            this.form.append(
                    MenuItem.createImageItemWithLayout("Перевод", remittIcon, 90));
            this.form.append(
                    MenuItem.createImageItemWithLayout("Вывод денег", deliveryIcon, 80));
            this.form.append(
                    MenuItem.createImageItemWithLayout("Общение", chatIcon2, 50));
            this.form.append(
                    MenuItem.createImageItemWithLayout("Настройки", settingsIcon, 70));
            this.form.append(
                    MenuItem.createImageItemWithLayout("О программе", aboutIcon, 60));
            this.form.append(
                    MenuItem.createImageItemWithLayout("Написать в поддержку", smsIcon, 100));

            this.form.append(
                    MenuItem.createImageItemWithLayout("Позвонить в поддержку", backgroundIcon, 101));

            ((Item) this.form.item).setCommandListener(this);
            ((Item) this.form.item).addCommand(Commands.back);

            this.form.item.setDefaultCommand(Commands.select);
            Form2.show(this.form);
            // A background account refresh runs 200 ms later on a new Timer, only when the config
            // is not locked and is marked dirty.
            if (!AppConfig.getInstance().locked && AppConfig.getInstance().dirty) {
                (new Timer()).schedule(new AccountRefreshTask(), 200L);
                return;
            }
        } else if (command == Commands.select) {
            // menu items are identified by the ids given above
            switch (form.getSelected().id) {
                case 10:
                    processPayment(null, ItemRepository.placeholder, null);
                    break;
                case 14:
                    showCardMenu(null, null);
                    break;
                case 20:
                    // Favorites open at once when the batch holds entries and is not waiting.
                    // Otherwise the book list is requested with this controller as the callback.
                    if (PaymentBatch.getInstance().size() != 0 && !PaymentBatch.getInstance().waiting) {
                        selectFavorite(null, null);
                        break;
                    }
                    PaymentBatch.getInstance().sendBookList(this);
                    break;
                case 30:
                    reportsMenu(null);
                    break;
                case 40:
                    // While the batch is busy, the account list is requested from the default
                    // batch instead of opening the details screen.
                    if (PaymentBatch.isBusy()) {
                        PaymentBatch.defaultBatch.sendAccountList(this);
                        break;
                    }

                    detailsScreen(null, null);
                    break;
                case 50:
                    messagesMenu(null);
                    break;
                case 60:
                    showAboutForm(null, null);
                    break;
                case 70:
                    showSettings(null);
                    break;
                case 80:
                    refreshScreen(null, null);
                    break;
                case 90:
                    // A transfer opens a payment form for the repository item with id 99.
                    PaymentForm.openScreen(new Payment(new ItemRepository().findById(99)));
                    break;
                case 100:
                    openSupportChat(null, null);
                    break;
                case 101:
                    callSupport(null, null);
                    break;
                case 110:
                    // The card list reports to the listener field rather than to this controller.
                    CardList.getInstance().loadAll(listener);
                    break;
            }
        }
    }

    /**
     * When both the USD and the EUR rate are already present, handleCommand(null, null) runs
     * directly. Otherwise both currencies are requested, with a CurrencyErrorHandler built around
     * this controller as the callback.
     */
    public final void showCurrencyRates() {
        CurrencyRateList rates;
        if ((rates = CurrencyRateList.getInstance()).findRate("USD") != null && rates.findRate("EUR") != null) {
            handleCommand(null, null);
        } else {
            rates.updateCurrencies(new String[] { "USD", "EUR" },
                    new CurrencyErrorHandler(this));
        }
    }
}
