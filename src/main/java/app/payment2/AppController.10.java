/*
 * Builds and drives the app's screens as numbered forms, and reacts to request results. Each show
 * method works in two ways: called with a null form it builds and shows its screen, and called
 * again with that form and a command it acts on the user's choice. Sending an SMS walks through
 * forms 250, 260 (only for the third sender choice) and 270, and every step writes into the
 * SmsRequest kept as the data of form 250 before the request is started. The check methods take an
 * Input with a message and choose, by the input's type and error code, an alert, a screen to open
 * or a list to refresh. Static commands and images, the main form and the pending card, phone,
 * provider and payment fields are shared across these screens.
 */
package app.payment2;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.InputForm;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.TextField2;
import app.transfers.Recipient;
import app.transfers.RecipientList;
import qiwi.QiwiMidlet;

/**
 * Forms register this object as their footer listener, so every footer command comes back to the
 * handlers here. Commands are matched by identity, so the same static Command objects must be the
 * ones added to the footers.
 */
public final class AppController implements CommandListener, PaymentValidator, Runnable {

    /**
     * Every handler compares commands with ==, so it only recognises these exact instances and not
     * equal copies.
     */
    public static final Command backCommand2;
    public static final Command reportCommand;
    public static final Command addCommand;
    public static final Command okCommand2;
    public static final Command cancelCommand3;
    public static final Command okCommand;
    private static Command detailsCommand;
    private static Command detailsCommand2;
    public static final Command cancelCommand2;
    private static Command changeCommand;
    private static final Command releaseNotesCommand;
    private static Command amountCommand;
    private static Command mainCallCommand;
    private static Command loginCommand;
    private static Command optionCommand;
    private static Command sendCommand;
    public static Image favoriteIcon;
    public static Image bannerImage;
    public static Image bannerImage2;
    public static Image iconImage;
    private static Image listIconImage;
    private static Image alertImage;
    private static Image bankIcon;
    private static Image logoImage;
    /**
     * The main form: it is brought back with setDisplay before several alerts, and checkPayment
     * restyles its items 40 and 50.
     */
    public Form2 form;
    public static AppController instance;
    /**
     * Replaced by a new CardInfo holding cardNumber in the fallback branch of result type 472.
     */
    public CardInfo currentBi;
    /**
     * Used as the account of the Mastercard providers in type 472; it stays null unless it is
     * assigned.
     */
    private String cardNumber = null;
    /**
     * Used as the account of the non-Mastercard providers in type 472.
     */
    private String lastPhone = null;
    /**
     * Read and written only through the static helpers at the end of the class.
     */
    private Provider pendingProvider = null;
    /**
     * Opened in type 472 when PaymentBatch.cardMatch is set.
     */
    private Payment pendingFragment;
    /**
     * Passed with contactEmail to sendTransfer when a type 471 result cannot reuse
     * currentFragment.
     */
    private String phoneNumber;
    private String contactEmail;
    /**
     * For type 471 it is reused only if its status is 1 and a saved recipient has the same
     * account.
     */
    private Payment currentFragment;
    /**
     * Set to true just before a payment screen is reopened from currentFragment in type 471.
     */
    public static boolean active;

    /**
     * Has three modes: a null form builds form 250; okCommand2 stores the chosen sender as
     * tariffIndex and moves on; any other call with a third argument of 1 refreshes the price
     * label. Example: if the second radio is checked when OK is pressed, b becomes 1 and the phone
     * form 270 opens, and it opens only if no form 270 exists yet.
     */
    private void showSmsPriceForm(Form2 form2, Command command, int connectivity) {
        Form2 smsForm;
        if (form2 == null) {
            smsForm = new Form2(250, "Отправить SMS");
            // Later steps fetch this request through Form2.getForm(250).data, so form 250 must
            // stay registered until the SMS is sent.
            smsForm.data = new SmsRequest();
            // The three radios share group 10 and the first is created checked, so the label
            // starts with prices[0].
            MenuItem createRadioItem = MenuItem.createRadioItem("От номера: " + Session.getInstance().getPhone(), true, 10);
            createRadioItem.setListener(this);
            smsForm.append(createRadioItem);
            MenuItem createRadioItemIndexed = MenuItem.createRadioItemIndexed("Анонимно", 10);
            createRadioItemIndexed.setListener(this);
            smsForm.append(createRadioItemIndexed);
            MenuItem createRadioItemIndexed2 = MenuItem.createRadioItemIndexed("От... :)", 10);
            createRadioItemIndexed2.setListener(this);
            smsForm.append(createRadioItemIndexed2);
            // The price label must stay item 3, because the refresh branch rewrites it by index.
            smsForm.append(new MenuItem(new StringBuffer().append("Стоимость: ").append(SmsRequest.prices[0]).append(" руб.").toString()));
            ((Item) smsForm.footer).setListener(this);
            ((Item) smsForm.footer).addCommand(Commands.back);
            ((Item) smsForm.footer).addCommand(okCommand2);
            Form2.showForm(smsForm);
        } else if (command == okCommand2) {
            // If none of the radios is checked, index 0 is kept.
            int b = 0;
            if (((MenuItem) form2.getItem(0)).isChecked()) {
                b = 0;
            } else if (((MenuItem) form2.getItem(1)).isChecked()) {
                b = 1;
            } else if (((MenuItem) form2.getItem(2)).isChecked()) {
                b = 2;
            }
            ((SmsRequest) form2.data).tariffIndex = b;
            // Only the third choice (index 2) goes through the SMS type list; the other two go
            // straight to the phone form.
            if (b == 2) {
                if (Form2.getForm(260) == null) {
                    showSmsTypeForm(null, null);
                }
            } else if (Form2.getForm(270) == null) {
                showPhoneInputForm(null, null);
            }
        } else if (connectivity == 1) {
            // The radio positions 0 to 2 map directly to SmsRequest.prices[0..2].
            if (((MenuItem) form2.getItem(0)).isChecked()) {
                form2.getItem(3).setText(new StringBuffer().append("Стоимость: ").append(SmsRequest.prices[0]).append(" руб.").toString());
            } else if (((MenuItem) form2.getItem(1)).isChecked()) {
                form2.getItem(3).setText(new StringBuffer().append("Стоимость: ").append(SmsRequest.prices[1]).append(" руб.").toString());
            } else if (((MenuItem) form2.getItem(2)).isChecked()) {
                form2.getItem(3).setText(new StringBuffer().append("Стоимость: ").append(SmsRequest.prices[2]).append(" руб.").toString());
            }
            form2.refresh();
        }
    }

    /**
     * Lists the SmsRequest nicknames with the list icon. On OK it stores the chosen text as the
     * smsType of form 250's request and goes on to the phone form.
     */
    private void showSmsTypeForm(Form2 form2, Command command) {
        if (form2 == null) {
            Form2 form22 = new Form2(260, "Отправить SMS");
            int length = SmsRequest.getNicknames().length;
            for (int i = 0; i < length; i++) {
                form22.append(MenuItem.createImageItem(SmsRequest.getNicknames()[i], listIconImage));
            }
            ((Item) form22.footer).addCommand(Commands.back);
            form22.footer.setDefaultCommand(Commands.ok);
            ((Item) form22.footer).setListener(this);
            Form2.showForm(form22);
        } else if (command == Commands.ok) {
            ((SmsRequest) Form2.getForm(250).data).smsType = form2.readText();
            showPhoneInputForm(null, null);
        }
    }

    /**
     * Builds form 270 with a masked phone input as item 1 and a text field as item 3. On
     * sendCommand it fills the shared request and starts it.
     */
    private void showPhoneInputForm(Form2 form2, Command command) {
        if (form2 == null) {
            Form2 form22 = new Form2(270, "Отправить SMS");
            form22.append(new MenuItem("Номер телефона:"));
            // The mask asks for a bracketed three-digit code followed by 3-2-2 digits, and 10 is
            // passed as the second argument.
            form22.append(new InputForm("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10));
            form22.append(new MenuItem("Введите текст SMS сообщения"));
            form22.append(new TextField2(160, 65535));
            form22.append(MenuItem.createFromCommand(sendCommand));
            ((Item) form22.footer).addCommand(Commands.back);
            ((Item) form22.footer).addCommand(sendCommand);
            ((Item) form22.footer).setListener(this);
            Form2.showForm(form22);
        } else if (command == sendCommand) {
            // An invalid number stops here with an alert, before the shared request is changed.
            if (!((InputForm) form2.getItem(1)).isValid()) {
                Form2.showAlert("Walletta", AlertType.ERROR, "Номер телефона указан неверно");
                return;
            }
            SmsRequest smsRequest = (SmsRequest) Form2.getForm(250).data;
            // The request is filled only after validation and then started with this controller
            // passed in, so a half-filled request is never started.
            smsRequest.mode = 1;
            // getDigits stores only the digits of the masked number as the recipient.
            smsRequest.recipient = ((InputForm) form2.getItem(1)).getDigits();
            smsRequest.smsText = ((TextField2) form2.getItem(3)).getText();
            smsRequest.start(this);
        }
    }

    /**
     * A null form builds the fullscreen, non-scrolling about form 500. The version line gets the
     * midlet's build suffix when one is set, and platform 4 adds an extra line. Later calls handle
     * detailsCommand2, which shows device data in form 501, and releaseNotesCommand.
     */
    private void showAboutForm(Form2 form2, Command command) {
        if (form2 == null) {
            Form2 form22;
            form22 = new Form2(500, null);
            form22.append(MenuItem.createSpacer(10));
            form22.append(MenuItem.createAlignedImage(logoImage, 1));
            form22.append(MenuItem.createSpacer(Item.highlightFont.getHeight()));
            form22.append(new MenuItem("Walletta Кошелек", 1, null, Item.highlightFont));
            String message = new StringBuffer().append("Версия ").append(AppConfig.getInstance().version).toString();
            if (QiwiMidlet.buildSuffix != null) {
                message = new StringBuffer().append(message).append(" ").append(QiwiMidlet.buildSuffix).toString();
            }
            if (Form2.platform == 4) {
                form22.append(new MenuItem("для BlackBerry", 1));
            }
            form22.append(new MenuItem(message, 1));
            form22.scrollable = false;
            form22.fullScreen = true;
            ((Item) form22.footer).addCommand(Commands.back);
            ((Item) form22.footer).setListener(this);
            ((Item) form22.footer).addCommand(detailsCommand2);
            ((Item) form22.footer).addCommand(releaseNotesCommand);
            Form2.showForm(form22);
        }
        // Building and command handling happen on separate calls, so a freshly built form returns
        // here without checking commands.
        if (form2 == null) {
            return;
        }
        if (command == detailsCommand2) {
            Form2 form23 = new Form2(501, "Детально");
            form23.append(new MenuItem("Данные телефона", 1, null, Item.highlightFont));
            String message2 = "нет данных";
            String message3 = "нет данных";
            try {
                // Two collections with short pauses run before memory is read, so the free figure
                // reflects collected garbage. If any step throws, both values keep their
                // placeholder text. Example: 2097152 bytes total / 1024 = 2048 Kb.
                System.gc();
                Thread.sleep(100);
                System.gc();
                Thread.sleep(100);
                message2 = new StringBuffer().append("").append(Runtime.getRuntime().totalMemory() / 1024).toString();
                message3 = new StringBuffer().append("").append(Runtime.getRuntime().freeMemory() / 1024).toString();
            } catch (Exception e) {
            }
            form23.append(MenuItem.createLabeledField("Размер оперативной памяти", new StringBuffer().append(message2).append(" Кб").toString()));
            form23.append(MenuItem.createLabeledField("Размер свободной памяти", new StringBuffer().append(message3).append(" Кб").toString()));
            form23.append(MenuItem.createSpacer(4));
            form23.append(MenuItem.createLabeledField("Платформа", AccountRequest.platform));
            form23.append(MenuItem.createLabeledField("Конфигурация", AccountRequest.configuration));
            form23.append(MenuItem.createLabeledField("Профиль", AccountRequest.profile));
            form23.append(MenuItem.createSeparator());
            ((Item) form23.footer).setListener(this);
            ((Item) form23.footer).addCommand(Commands.back);
            Form2.showForm(form23);
        }
        // Uses a separate if rather than else-if; the two commands are distinct objects, so at
        // most one branch runs.
        if (command == releaseNotesCommand) {
            showLogin(null, null);
        }
    }

    /**
     * Builds form 502, one line per entry of the static releaseNotes array, and registers this as
     * the footer notifier rather than the listener. backCommand2 opens the main menu when the
     * session level is 5 and form 25 is absent; otherwise it goes back.
     */
    private void showLogin(Form2 form2, Command command) {
        if (form2 == null) {
            Form2 form22 = new Form2(502, "Примечания к выпуску");
            form22.append(new MenuItem("В этой версии: ", 1));
            form22.scrollable = false;
            for (int i = 0; i < QiwiMidlet.releaseNotes.length; i++) {
                form22.append(new MenuItem(QiwiMidlet.releaseNotes[i]));
            }
            form22.append(MenuItem.createSeparator());
            ((Item) form22.footer).addCommand(backCommand2);
            ((Item) form22.footer).setNotifier(this);
            Form2.showForm(form22);
            // Runs after the form is shown: the config's verbose flag is switched on and its
            // listeners are notified.
            AppConfig.getInstance().verbose = true;
            AppConfig.getInstance().getListeners().update();
        } else if (command == backCommand2) {
            if (Session.getInstance().getLevel() == 5 && Form2.getForm(25) == null) {
                mainMenuScreen(null, null);
            } else {
                Form2.goBack();
            }
        }
    }

    /**
     * An input that is null or not type 10 gets an error alert and a true result. Anything else is
     * passed to checkService, which always returns false.
     */
    public final boolean checkAccount(Input input, String str, AccountRequest accountRequest) {
        if (input == null || input.getType() != 10) {
            Form2.showAlert("Ошибка", AlertType.ERROR, str);
            return true;
        }
        return checkService(input, str, accountRequest);
    }

    /**
     * Always returns false. For a type 10 input it shows the main form and then an alert. When the
     * server gave no answer, the alert gets id 1100, the payment reference, any details, and the
     * back and cancelCommand2 commands. Otherwise it uses id -1 with no commands.
     */
    public final boolean checkService(Input input, String str, AccountRequest accountRequest) {
        int i = -1;
        Command[] commands = null;
        String str2 = str;
        if (input == null || input.getType() != 10) {
            Form2.showAlert("Ошибка", AlertType.ERROR, str2);
            return false;
        }
        if (accountRequest.noResponse) {
            str2 = new StringBuffer().append("Ответ от сервера не получен. Состояние данного платежа можно узнать в отчете\n").append(" (").append(accountRequest.reference).append(").").toString();
            if (accountRequest.details != null) {
                str2 = new StringBuffer().append(str2).append(accountRequest.details.toString()).toString();
            }
            i = 1100;
            commands = new Command[]{Commands.back, cancelCommand2};
        }
        // The main form is restored before the alert so that the alert sits on top of it.
        Form2.setDisplay(this.form);
        Form2.showAlertWithCommands(i, "Walletta", AlertType.ERROR, str2, commands, this);
        return false;
    }

    /**
     * The input must be non-null, because its type is read at once. Codes specific to a type are
     * checked first, then the general codes. Example: type 491 with err 863 drops the session
     * level to 0 and opens the phone screen; type 471 with err 330 skips its own case and reaches
     * the wrong-password screen. Always returns false.
     */
    public final boolean checkLimit(Input input, String str, int err) {
        switch (input.getType()) {
            case 459:
                if (err == 355) {
                    Form2.showAlertWithCommands(20, "Ошибка", AlertType.ERROR, "Бесплатное восстановление пароля доступно только 1 раз в день", new Command[]{backCommand2}, new AlertListener(this));
                    return false;
                }
                break;
            case 471:
                if (err == 300) {
                    showError();
                    return false;
                }
                break;
            case 491:
                if (err == 860) {
                    Session.getInstance().setLevel(1);
                    passwordScreen(null, null);
                    return false;
                } else if (err == 863) {
                    Session.getInstance().setLevel(0);
                    phoneScreen(null, null);
                    return false;
                }
                break;
            default:
                break;
        }
        // Codes 330 and 150 both lead to the wrong-password screen, and 862 leads to the
        // expired-key screen. Every other code shows the message as an error.
        if (err != 330 && err != 150) {
            if (err == 862) {
                expiredKeyScreen(null, null);
                return false;
            }
            Form2.showAlert("Ошибка", AlertType.ERROR, str);
            return false;
        }
        wrongPasswordScreen(null, null);
        return false;
    }

    /**
     * Handles a finished request. It picks a follow-up listener, updates or opens the screen for
     * the input's type, restyles the main form, and finally shows str3 as an info alert. Branches
     * that open a screen of their own set str3 to null. Always returns true.
     */
    public final boolean checkPayment(Input input, String str, AccountRequest accountRequest, int i) {
        int i2 = -1;
        CommandListener listener = null;
        // Display mode 1 brings the main form back before any other step.
        if (accountRequest.displayMode == 1) {
            Form2.setDisplay(this.form);
        }
        String str3 = str;
        // A null input skips the follow-up choice and the switch, but the main form is still
        // restyled and the alert is still shown.
        if (input != null) {
            // A pending app update takes priority, and its alert id stays -1. Only without it does
            // a newer provider list give alert id 2000 with this controller as listener.
            if (AppConfig.getInstance().hasUpdate() && AppConfig.getInstance().enabled) {
                i2 = -1;
                listener = new UpdateNoticeListener();
            } else if (ProviderList.getInstance().hasNewerVersion() && AppConfig.getInstance().active) {
                i2 = 2000;
                listener = this;
            }
            Form2 form2;
            switch (input.getType()) {
                case 3:
                    // The message is dropped only when the config is not yet locked and is dirty.
                    // Locking it afterwards means later type 3 results keep their message.
                    if (!(AppConfig.getInstance().locked || !AppConfig.getInstance().dirty)) {
                        str3 = null;
                    }
                    AppConfig.getInstance().locked = true;
                    break;
                case 10:
                    Form2.setDisplay(this.form);
                    break;
                case 29:
                case 30:
                case 53:
                    form2 = Form2.getForm(140);
                    Form2.setDisplay(form2);
                    fillAccountList(form2);
                    break;
                case 38:
                    Form2.setDisplay(Form2.getForm(60));
                    // falls through to refresh the favorites
                case 36:
                case 37:
                    form2 = Form2.getForm(60);
                    if (form2 == null) {
                        selectFavorite(null, null);
                        break;
                    } else {
                        populateFavorites(form2);
                        break;
                    }
                case 47:
                    form2 = Form2.getForm(140);
                    if (form2 == null) {
                        detailsScreen(null, null);
                        break;
                    } else {
                        fillAccountList(form2);
                        break;
                    }
                case 49:
                case 50:
                case 51:
                    form2 = Form2.getForm(180);
                    if (form2 == null) {
                        messagesScreen(null, null);
                    } else {
                        fillMessageList(form2);
                    }
                    // Only type 49 brings form 180 to the front; types 50 and 51 refresh it where
                    // it is.
                    if (input.getType() == 49) {
                        Form2.setDisplay(form2);
                        break;
                    }
                    break;
                case 54:
                    // For type 54 the input itself is the PaymentBatch handed to the payment
                    // handler.
                    handlePaymentCommand(Form2.getForm(120), (PaymentBatch) input, null);
                    str3 = null;
                    break;
                case 452:
                    Form2.setDisplay(this.form);
                    break;
                case 459:
                    // Form 88 missing: the restore screen opens and the message is dropped. Code
                    // 354: the message is replaced and form 88 is rebuilt. Any other code: form 88
                    // is discarded and the user goes back.
                    form2 = Form2.getForm(88);
                    if (form2 == null) {
                        str3 = null;
                        restoreScreen(null, null);
                        break;
                    } else if (i == 354) {
                        str3 = "Ввёдённые символы не совпали с изображёнными на рисунке. Попробуйте ещё раз.";
                        buildRestoreForm(Form2.getForm(88));
                        break;
                    } else {
                        Form2.discard(Form2.getForm(88));
                        Form2.goBack();
                        break;
                    }
                case 463:
                    Form2.discard(Form2.getForm(350));
                    showOwnCards(null, null);
                    break;
                case 464:
                    form2 = Form2.getForm(380);
                    if (form2 == null) {
                        showStatement(null, null);
                        break;
                    } else {
                        fillStatement(form2);
                        break;
                    }
                case 465:
                    Form2.discard(Form2.getForm(360));
                    Form2.discard(Form2.getForm(370));
                    Form2.discard(Form2.getForm(350));
                    break;
                case 467:
                    str3 = new StringBuffer().append("SMS с реквизитами отправлено на номер ").append(Session.getInstance().getPhone()).toString();
                    break;
                case 471:
                    if (currentFragment == null || currentFragment.status != 1) {
                        sendTransfer(null, null, this.phoneNumber, this.contactEmail);
                        break;
                    }
                    boolean found = false;
                    Vector recipients = RecipientList.getInstance();
                    // The loop does not stop at a match, so the message of the last matching
                    // recipient is the one kept.
                    for (int i3 = 0; i3 < recipients.size(); i3++) {
                        Recipient recipient = (Recipient) recipients.elementAt(i3);
                        if (recipient.account.equals(currentFragment.getAccountValue())) {
                            currentFragment.message = recipient.message;
                            found = true;
                        }
                    }
                    if (!found) {
                        sendTransfer(null, null, this.phoneNumber, this.contactEmail);
                        break;
                    }
                    active = true;
                    PaymentForm.openScreen(currentFragment);
                    break;
                case 472:
                    // Here str3 is read as a code, not shown as text. Example: with useMastercard
                    // false and str3 "100", the second branch runs because of !useMastercard,
                    // loading provider 21012 with lastPhone as the account and "100" in
                    // rec_country.
                    if (PaymentBatch.cardMatch) {
                        PaymentForm.openScreen(this.pendingFragment);
                        PaymentBatch.cardMatch = false;
                    } else {
                        if ("643".equals(str3)) {
                            Provider provider;
                            if (PaymentBatch.useMastercard) {
                                provider = new ItemRepository().findById(1963);
                                provider.loadCatalog().setAccount(this.cardNumber);
                            } else {
                                provider = new ItemRepository().findById(21013);
                                provider.loadCatalog().setAccount(this.lastPhone);
                            }
                            provider.loadCatalog().getField("rec_country").value = str3;
                            PaymentForm.openScreen(new Payment(provider));
                        } else if ("268".equals(str3) || "398".equals(str3) || "804".equals(str3) || "860".equals(str3)
                                || "762".equals(str3) || !PaymentBatch.useMastercard) {
                            Provider provider;
                            if (PaymentBatch.useMastercard) {
                                provider = new ItemRepository().findById(1960);
                                provider.loadCatalog().setAccount(this.cardNumber);
                            } else {
                                provider = new ItemRepository().findById(21012);
                                provider.loadCatalog().setAccount(this.lastPhone);
                            }
                            provider.loadCatalog().getField("rec_country").value = str3;
                            PaymentForm.openScreen(new Payment(provider));
                        } else {
                            // This fallback is reached only with useMastercard set and a code
                            // outside the listed ones. It builds provider 20082 in code, named
                            // after the code.
                            this.currentBi = new CardInfo();
                            this.currentBi.setCardNumber(this.cardNumber);
                            Provider provider = new Provider(20082);
                            provider.name = str3;
                            provider.rateRule = "3.5";
                            provider.rounding = 1;
                            provider.timeout = 1500000L;
                            PaymentForm.openScreen(new Payment(provider));
                        }
                    }
                    // Every non-cardMatch path opens its own screen, so the message is dropped and
                    // useAmount is reset.
                    str3 = null;
                    PaymentBatch.useAmount = false;
                    break;
                case 487:
                    Form2.discard(Form2.getForm(507));
                    Form2.discard(Form2.getForm(505));
                    Form2.discard(Form2.getForm(508));
                    Form2.discard(Form2.getForm(506));
                    break;
                // Without an access token the level goes to 2 and the password screen opens when
                // no password is stored; otherwise it goes to 4 with the access-code screen. With
                // a token the session reaches level 5, the password is cleared, navigation resets
                // to the root menu, and three operator handlers get onResult(null).
                case 491:
                    if (Session.getInstance().accessToken == null || Session.getInstance().accessToken.length() <= 0) {
                        if (Session.getInstance().getPassword() == null || "".equals(Session.getInstance().getPassword())) {
                            Session.getInstance().setLevel(2);
                            passwordScreen(null, null);
                        } else {
                            Session.getInstance().setLevel(4);
                            accessCodeScreen(null, null);
                        }
                    } else {
                        Form2.showAlert("Авторизация", AlertType.CONFIRMATION, "Ключ принят");
                        Session session = Session.getInstance();
                        session.setLevel(5);
                        session.clearPassword();
                        session.getController().update();
                        Form2.resetToRoot();
                        mainMenuScreen(null, null);
                        Operators.createBeeline().onResult(null);
                        Operators.createMts().onResult(null);
                        Operators.createMegafon().onResult(null);
                    }
                    // Runs on every type 491 path, after the session level has changed.
                    Session.getInstance().getController().update();
                    break;
                default:
                    break;
            }
        }
        if (this.form != null) {
            // Each lookup has its own try, so a missing item 40 does not stop the item 50 update
            // or the alert.
            try {
                this.form.itemById(40).font = PaymentBatch.isBusy() ? Item.highlightFont : Item.normalFont;
            } catch (Exception e) {
            }
            try {
                this.form.itemById(50).font = Session.isReady() ? Item.highlightFont : Item.normalFont;
            } catch (Exception e3) {
            }
            ((Canvas) this.form).repaint();
        }
        Form2.showAlertWithCommands(i2, "Walletta", AlertType.INFO, str3, null, listener);
        return true;
    }

    // Lets other classes of this package open the screen of showNextScreen.
    static void callShowNextScreen(AppController controller) {
        controller.showNextScreen(null, null);
    }

    /**
     * Returns the provider it stores, so the call can be used inline.
     */
    static Provider setPendingProvider(AppController controller, Provider provider) {
        controller.pendingProvider = provider;
        return provider;
    }

    static Provider getPendingProvider(AppController controller) {
        return controller.pendingProvider;
    }
}
