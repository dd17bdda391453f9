/*
 * Drives the payment screens: each handler builds and shows its form when given a null form, and
 * acts on the command when called back with that form. Provider lists load behind a splash screen
 * through a TaskQueue, and a chosen provider is routed by its type to a card form, the phone
 * top-up form or straight to Executor as a new Payment. Forms share state through Form2.findForm
 * and each form's value: form 290 leaves a typed number there and form 60 leaves filterCommand,
 * and processPayment reads both when it creates a Payment. Card numbers and the chosen favorite
 * stay in fields across PaymentBatch requests that take this controller as listener.
 */
package app.payment2;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.InputForm;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.SplashScreen;
import app.dialog.TextField2;
import qiwi.QiwiMidlet;

/**
 * Serves as the listener for the forms it builds and is passed to PaymentBatch and UserAccount so
 * their results come back here.
 */
public final class AppController implements CommandListener, PaymentValidator, Runnable {
    /**
     * Types 3 and 4 are the MIDP Command.CANCEL and Command.OK types; the two are offered together
     * in the yes/no alerts.
     */
    public static final Command noCommand = new Command("Нет", 3, 1);
    public static final Command yesCommand = new Command("Да", 4, 2);
    public static final Command okCommand2;
    private static Command backCommand;
    public static final Command deleteCommand2;
    private static Command filterCommand;
    public static final Command reportCommand;
    private static Command aboutCommand;
    private static Command changeCommand;
    private static Command cancelCommand2;
    public static final Command okCommand4;
    private static Command exitCommand;
    public static Image balanceIcon;
    public static Image favoriteIcon;
    public static Image dotGrayIcon;
    public static Image iconImage;
    private static Image reportsIcon;
    private static Image authIcon;
    private static Image codeIcon;
    public Form2 form;
    public static QiwiMidlet midlet;
    public static AppController instance;
    /**
     * Card number last sent with sendCardRequest, typed in visaTransfer or taken from a favorite.
     */
    private String cardNumber = null;
    /**
     * Number last sent with sendMastercardRequest, typed in mastercardTransfer or taken from a
     * favorite.
     */
    private String lastPhone = null;
    /**
     * When non-null, phoneTopUp builds the Payment from this provider at once instead of first
     * loading a provider list.
     */
    private Provider pendingPayment = null;
    /**
     * Favorite payment whose account value selectFavorite last sent with a card request.
     */
    private Payment pendingFragment;

    /**
     * With a null form, shows form 385 with the terms text, a 16-digit input and an OK item; when
     * called back with okCommand2, it reads the input and sends the card request with this as
     * listener.
     */
    private void visaTransfer(final Form2 visaForm, final Command command) {
        if (visaForm == null) {
            final Form2 visaForm2 = new Form2(385, "Visa Money Transfer");
            visaForm2.append(new MenuItem("Перевод наличными на карты Visa, выданные любыми банками следующих стран: Россия, Азербайджан,Грузия, Казахстан, Киргизия, Молдова, Украина, Узбекистан, Таджикистан.\n\nОграничения на перевод на одного отправителя или получателя:Россия: сумма переводов не более 600 000 рублей в месяц и не более 150 000 рублей за текущие 4 дня.\nДругие страны: не более 5 переводов в день, сумма переводов не более 150 000 рублей за текущие 7 дней.\n\nКомиссия: Россия – 20 руб. + 2%, другие страны – 40 руб. + 2%.\n\nМаксимальная сумма платежа с учетом комиссии - 15 000 руб.\n\nСрок зачисления на карту зависит от банка получателя (от 2 минут до 2-х рабочих дней)\n\nУслуга предоставляется согласно оферте.\n", 0));
            final InputForm visaField = new InputForm("\\d{16}", 16);
            visaForm2.append(new MenuItem("Номер карты:", 0));
            visaForm2.append(visaField);
            visaForm2.append(MenuItem.createFromCommand(AppController.okCommand2));
            ((Item) visaForm2.root).addCommand(Commands.back);
            ((Item) visaForm2.root).addCommand(AppController.okCommand2);
            ((Item) visaForm2.root).setItemListener(this);
            Form2.show(visaForm2);
            return;
        }
        if (command == AppController.okCommand2) {
            // The input sits at index 2, after the terms text (0) and the label (1); inserting
            // items before it would shift this index.
            this.cardNumber = visaForm.itemAt(2).getAccountValue();
            // Shorter input is dropped silently and the form stays open; for example, 15 digits
            // after trimming sends nothing.
            if (this.cardNumber.trim().length() < 16) {
                return;
            }
            new PaymentBatch((byte) 0).sendCardRequest(this.cardNumber, this);
        }
    }

    /**
     * Follows the same flow as visaTransfer for form 386, but the number goes to
     * sendMastercardRequest and is kept in lastPhone.
     */
    private void mastercardTransfer(final Form2 mcForm, final Command command) {
        if (mcForm == null) {
            final Form2 mastercardForm = new Form2(386, "MasterCard MoneySend");
            mastercardForm.append(new MenuItem("Перевод наличными на карты MasterCard и Maestro, выпущенные любыми банками следующих стран: Россия, Албания,Армения, Болгария, Босния и Герцоговина, Венгрия, Грузия, Израиль,\n\nКазахстан, Кипр, Косово, Македония, Мальта, Молдова, Польша, Румыния,\n\nСербия, Словакия, Словения, Турция, Украина, Хорватия, Черногория, Чехия.\n\nСумма переводов не более 600 000 рублей в месяц.\n\nКомиссия: Россия – 20 руб. + 2%, другие страны – 40 руб. + 2%.\n\nМаксимальная сумма платежа с учетом комиссии - 15 000 руб.\n\nСрок зачисления на карту зависит от банка получателя (от 1 минуты до 2-5 дней)\n\nУслуга предоставляется согласно оферте.\n", 0));
            final InputForm mastercardField = new InputForm("\\d{19}", 16);
            mastercardForm.append(new MenuItem("Номер карты:", 0));
            mastercardForm.append(mastercardField);
            mastercardForm.append(MenuItem.createFromCommand(AppController.okCommand2));
            ((Item) mastercardForm.root).addCommand(Commands.back);
            ((Item) mastercardForm.root).addCommand(AppController.okCommand2);
            ((Item) mastercardForm.root).setItemListener(this);
            Form2.show(mastercardForm);
            return;
        }
        if (command == AppController.okCommand2) {
            // Index 2 is the input field, as in visaTransfer.
            this.lastPhone = mcForm.itemAt(2).getAccountValue();
            if (this.lastPhone.trim().length() < 16) {
                return;
            }
            new PaymentBatch((byte) 0).sendMastercardRequest(this.lastPhone, this);
        }
    }

    /**
     * With a null form, shows the security code screen (form 25); the code field's commands go to
     * an AccountMatchListener while the root commands return here. changeCommand only raises alert
     * 1003, whose answer comes back here as yesCommand or noCommand, and noCommand matches no
     * branch.
     */
    private void resetSession(final Form2 form2, final Command command) {
        if (form2 == null) {
            final Form2 form3 = new Form2(25, null);
            form3.append(MenuItem.createSpacer(4));
            form3.append(MenuItem.createAlignedImage(AppController.codeIcon, 1));
            form3.append(new MenuItem("Защитный код:"));
            final TextField2 codeField = new TextField2(10, 1);
            ((Item) codeField).setCommandListener(new AccountMatchListener(this, codeField));
            // Masks every typed character with '*'.
            codeField.passwordChar = '*';
            form3.append(codeField);
            ((Item) form3.root).addCommand(AppController.changeCommand);
            ((Item) form3.root).addCommand(Commands.confirm);
            ((Item) form3.root).addCommand(AppController.aboutCommand);
            ((Item) form3.root).setCommandListener(this);
            Form2.show(form3);
            return;
        }
        if (command == AppController.changeCommand) {
            Form2.showAlert(1003, "QIWI", AlertType.WARNING, "Логин, пароль и настройки приложения будут сброшены. Продолжить?", new Command[] { AppController.yesCommand, AppController.noCommand }, this);
        }
        else if (command == AppController.yesCommand) {
            // Wipe credentials, stored payments and saved settings, then start over
            UserAccount.getInstance().requestLogin("");
            UserAccount.getInstance().clearPassword();
            UserAccount.getInstance().token = "";
            UserAccount.getInstance().accessToken = "";
            UserAccount.getInstance().setLevel(0);
            PaymentBatch.getInstance().removeAllElements();
            RecordStoreManager.deleteAll();
            // Clearing the stack before phoneScreen makes the new screen the start of a fresh
            // navigation history.
            Form2.clearStack();
            this.phoneScreen(null, null);
        }
        else if (command == AppController.aboutCommand) {
            this.showAboutForm(null, null);
        }
    }

    /**
     * Loops instead of recursing: opening a provider group replaces provider, nulls form and goes
     * round again to load that group's list. With a null form it shows the splash, clears the
     * display and starts a TaskQueue that runs ProvidersLoadCallback for the provider, with
     * ProviderMenuBuilder and the splash as progress view. Commands.ok routes the selected entry,
     * okCommand4 opens the search, and any other command does nothing.
     */
    public final void processPayment(Form2 form, Provider provider, final Command command) {
        while (true) {
            if (form == null) {
                final SplashScreen splash = SplashScreen.getInstance();
                Display.showSplash(splash);
                Display.clear();
                final TaskQueue taskQueue = new TaskQueue(new ProviderMenuBuilder(this, provider));
                taskQueue.add(new ProvidersLoadCallback(provider));
                taskQueue.start3((ProgressView) splash);
                return;
            }
            if (command != Commands.ok) {
                break;
            }
            final Provider payload = (Provider) form.getSelectedItem().payload;
            // Disabled entries are opened as lists rather than paid; type 901 instead goes to the
            // phone top-up form.
            if (payload.disabled) {
                if (payload.type == 901) {
                    this.phoneTopUp(null, null);
                    return;
                }
                // Open the selected group as a new provider list
                provider = payload;
                form = null;
                continue;
            }
            // Types 21012/21013, 1960/1963 and 1895 have their own entry forms; the same routing
            // is repeated in searchProvider and selectFavorite, so a new special type must be
            // added in all three.
            if (payload.type == 21012 || payload.type == 21013) {
                this.mastercardTransfer(null, null);
                return;
            }
            if (payload.type == 1960 || payload.type == 1963) {
                this.visaTransfer(null, null);
                return;
            }
            if (payload.type == 1895) {
                this.showAnelikCard(null, null, null);
                return;
            }
            final Payment newPayment = new Payment(payload);
            final Form2 favoritesForm = Form2.findForm(60);
            // filterCommand, left in the favorites form's value by selectFavorite, gives a payment
            // started from this list status 1.
            if (favoritesForm != null && favoritesForm.value == AppController.filterCommand) {
                newPayment.status = 1;
            }
            final Form2 phoneForm = Form2.findForm(290);
            // A number that phoneTopUp left in form 290 becomes the payment's catalog value, and
            // that form is closed so the number is used only once. Example: entering 1234567890
            // and pressing OK stores those digits, loads provider 901's list, and the provider
            // picked there starts its payment with that number.
            if (phoneForm != null && phoneForm.value != null) {
                newPayment.getCatalog().setValue((String) phoneForm.value);
                Form2.closeForm(phoneForm);
            }
            Executor.execute(newPayment);
            return;
        }
        if (command == AppController.okCommand4) {
            this.searchProvider(null, null);
        }
    }

    /**
     * Looks up provider 901 on every call, both when showing and when handling. The number field
     * holds up to 10 digits, and its NumberListener is given the empty MenuItem placed below it.
     */
    private void phoneTopUp(final Form2 form, final Command command) {
        final Provider obj = new ItemRepository().findById(901);
        if (form == null) {
            final Form2 form2 = new Form2(290, obj.displayName);
            final MenuItem menuItem = new MenuItem("");
            form2.append(new MenuItem("Номер телефона:"));
            final InputForm value = new InputForm("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10);
            ((Item) value).setCommandListener(new NumberListener(this, menuItem, value));
            ((Item) value).maxLength = 10;
            form2.append(value);
            form2.append(menuItem);
            form2.append(MenuItem.createFromCommand(AppController.okCommand2));
            ((Item) form2.root).setCommandListener(this);
            ((Item) form2.root).addCommand(Commands.back);
            ((Item) form2.root).addCommand(AppController.okCommand2);
            Form2.show(form2);
            return;
        }
        if (command == AppController.okCommand2) {
            final String digits = ((InputForm) form.fieldAt(10)).getDigits();
            if (this.pendingPayment == null) {
                this.processPayment(null, obj, null);
                // The digits stay in this form's value until a provider is picked from the list,
                // where processPayment reads them.
                form.value = digits;
                return;
            }
            Form2.closeForm(form);
            final Payment payment = new Payment(this.pendingPayment);
            payment.getCatalog().setValue(digits);
            final Form2 form3 = Form2.findForm(60);
            if (form3 != null && form3.value == AppController.filterCommand) {
                payment.status = 1;
            }
            Executor.execute(payment);
        }
    }

    /**
     * Shows form 45 with a text field fed by ItemRepository.createBackend(). Picking a result with
     * selectCommand routes it as processPayment does: a disabled entry opens its list and a plain
     * provider starts a Payment, but without the favorites status or the stored phone number. The
     * search form is closed afterwards.
     */
    private void searchProvider(final Form2 form2, final Command obj) {
        if (form2 == null) {
            final Form2 form3 = new Form2(45, "Поиск провайдера");
            form3.setInfo("Укажите название провайдера:");
            Item item = new TextField2();
            ((TextField2) item).setSource(ItemRepository.createBackend());
            item.setCommandListener(this);
            form3.append(item);
            ((Item) form3.root).setCommandListener(this);
            ((Item) form3.root).addCommand(Commands.back);
            Form2.show(form3);
            return;
        }
        if (obj == MenuItem.selectCommand) {
            final Provider payload = (Provider) form2.getSelectedItem().payload;
            if (payload.disabled) {
                this.processPayment(null, payload, null);
            }
            else if (payload.type == 21012 || payload.type == 21013) {
                this.mastercardTransfer(null, null);
            }
            else if (payload.type == 1960 || payload.type == 1963) {
                this.visaTransfer(null, null);
            }
            else if (payload.type == 1895) {
                this.showAnelikCard(null, null, null);
            }
            else {
                Executor.execute(new Payment(payload));
            }
            Form2.closeForm(form2);
        }
    }

    /**
     * Handles form 60. OK runs the selected favorite, backCommand asks PaymentBatch for the book
     * list, deleteCommand2 confirms deletion through a NavigationListener, and filterCommand opens
     * the default provider list in the mode where new payments get status 1.
     */
    private void selectFavorite(final Form2 form2, final Command obj) {
        if (form2 == null) {
            final Form2 form3 = new Form2(60, "Избранные платежи");
            this.populateFavorites(form3);
            Form2.show(form3);
            return;
        }
        final Payment payment = (form2.getSelectedItem() == null) ? null : ((Payment) form2.getSelectedItem().payload);
        if (obj == Commands.ok && payment != null) {
            // The early return is taken only when the favorite has no provider, so the switch
            // below always has one.
            boolean b = payment != null;
            if (payment.getProvider() != null) {
                b = false;
            }
            if (b) {
                return;
            }
            switch (payment.getProvider().type) {
                case 1895:
                    this.showAnelikCard(null, null, payment);
                    return;
                case 1960:
                case 1963:
                    // The favorite's account value replaces the stored card number, and the
                    // provider type is sent along with it.
                    this.cardNumber = payment.getAccountValue();
                    this.pendingFragment = payment;
                    new PaymentBatch((byte) 0).sendCardRequest(this.cardNumber, payment.getProvider().type, this);
                    return;
                case 21012:
                case 21013:
                    this.lastPhone = payment.getAccountValue();
                    this.pendingFragment = payment;
                    new PaymentBatch((byte) 0).sendMastercardRequest(this.lastPhone, payment.getProvider().type, this);
                    return;
                default:
                    Executor.execute(payment);
                    break;
            }
        }
        else if (obj == AppController.backCommand) {
            PaymentBatch.getInstance().sendBookList(this);
        }
        else if (obj == AppController.deleteCommand2 && payment != null) {
            Form2.showAlert(1001, "Внимание", AlertType.CONFIRMATION, "Удалить избранный платеж?", new Command[] { AppController.yesCommand, AppController.noCommand }, new NavigationListener(payment));
        }
        else if (obj == AppController.filterCommand) {
            // Left on the form so processPayment and phoneTopUp can detect this mode through
            // Form2.findForm(60).
            form2.value = obj;
            this.processPayment(null, ItemRepository.defaultProvider, null);
        }
    }

    /**
     * Rebuilds form 60 between beginUpdate and endUpdate. Calls with null or any other form are
     * ignored, so it can be invoked whenever the favorites may have changed.
     */
    final void populateFavorites(final Form2 form2) {
        if (form2 == null) {
            return;
        }
        if (form2.formId != 60) {
            return;
        }
        form2.beginUpdate();
        final PaymentBatch batch = PaymentBatch.getInstance();
        final int size = batch.size();
        // In debug mode, each entry with a nonzero attempts count shows that count as trailing
        // text.
        final boolean b = QiwiApp.getInstance().debug;
        batch.fetchFavorites();
        for (int i = 0; i < size; ++i) {
            final Payment payment = (Payment) batch.elementAt(i);
            // Payments of online providers are not listed
            if (payment.getProvider() == null || !payment.getProvider().online) {
                final MenuItem imageItem = MenuItem.createImageItem(payment.extra, AppController.favoriteIcon);
                if (b && payment.attempts != 0) {
                    imageItem.trailingText = String.valueOf(payment.attempts);
                }
                imageItem.payload = payment;
                form2.append(imageItem);
            }
        }
        // With size 0 there is no default command and deleteCommand2 is removed, so Delete appears
        // only when the batch has entries.
        form2.root.setDefaultCommand(size == 0 ? null : Commands.ok);
        ((Item) form2.root).addCommand(Commands.back);
        ((Item) form2.root).addCommand(AppController.backCommand);
        ((Item) form2.root).addCommand(AppController.filterCommand);
        ((Item) form2.root).setItemListener(this);
        if (size > 0) {
            ((Item) form2.root).addCommand(AppController.deleteCommand2);
        }
        else {
            ((Item) form2.root).removeCommand(AppController.deleteCommand2);
        }
        form2.endUpdate();
    }

    /**
     * Shows form 100 with two entries. When called back, index 0 opens the payment report menu,
     * index 1 registers this controller as the UserAccount listener, and other indices do nothing.
     */
    private void showReportsMenu(final Form2 form2) {
        if (form2 == null) {
            final Form2 form3 = new Form2(100, "Отчеты");
            form3.append(MenuItem.createImageItem("Отчеты по платежам", AppController.reportsIcon));
            form3.append(MenuItem.createImageItem("Баланс", AppController.balanceIcon));
            ((Item) form3.root).addCommand(Commands.back);
            form3.root.setDefaultCommand(Commands.ok);
            ((Item) form3.getPrimary()).setItemListener(this);
            Form2.show(form3);
            return;
        }
        switch (form2.getSelectedIndex()) {
            case 0:
                this.showReportMenu(null, null);
                return;
            case 1:
                UserAccount.getInstance().setListener(this);
                break;
            default:
                break;
        }
    }
}
