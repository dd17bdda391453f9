/*
 * Acts as the application's central controller: it defines the shared soft-key commands and icons,
 * starts the application and sends every user event to the handler for the screen that raised it.
 * The constructor records the midlet and this instance in static fields, shows a splash screen,
 * passes a fixed series of services to a TaskQueue and starts a repeating timer task. run()
 * loads the icon images, prepares the dialog layer and opens the first screen chosen from the
 * session state. After that, handleEvent receives each command and compares it by identity with
 * the shared Command objects, so one object stands for one action everywhere.
 */
package app.payment2;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import app.cards.Card;
import app.cards.CardList;
import app.cards.PersonalData;
import app.cards.QvcFaq;
import app.cards.Transaction;
import app.cards.TransactionList;
import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.InputForm;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.OptionPicker;
import app.dialog.SegmentedGauge;
import app.dialog.SplashScreen;
import app.dialog.TextField2;
import app.payment.Bank;
import app.fines.FinePaymentForm;
import modules.payment.PaymentService;
import app.provider.ProviderListForm;
import app.provider.ProviderRegistry;
import app.rate.CurrencyRateList;
import app.transfers.Recipient;
import app.transfers.RecipientList;
import app.util.Encoder;
import platform.Qiwi;

/**
 * Takes three roles: command listener for dialog items, PaymentValidator for other components, and
 * Runnable whose run() does the image loading and first-screen choice after construction.
 */
public final class AppController implements CommandListener, PaymentValidator, Runnable {

    /**
     * The no/yes pair is passed to the exit confirmation alert; handleEvent then checks yesCommand
     * on screen 1000 to decide whether to quit, so these objects must stay the ones given to that
     * alert.
     * Passed as the two choices of the close-card confirmation alert in showRequisites.
     * The yes/no pair is passed to Form2.confirm by showCardActions and transferToWallet; the
     * chosen command comes back to the handler given there.
     * The yes and no commands are the two choices of the reset confirmation in showAuthorization,
     * whose answer comes back to this listener.
     * MIDP command types 3 and 4 are CANCEL and OK, so the device places No and Yes as the
     * cancel and accept actions.
     */
    public static final Command noCommand = new Command("Нет", Command.CANCEL, 1);
    public static final Command yesCommand = new Command("Да", Command.OK, 2);
    /**
     * The finals declared without a value are assigned once in the static initializer below;
     * handlers tell commands apart by reference, not by label.
     * Every handler compares commands with ==, so it only recognises these exact instances and not
     * equal copies.
     */
    public static final Command okCommand;
    public static final Command cancelCommand;
    public static final Command addCommand;
    public static final Command nextCommand;
    public static final Command saveCommand;
    public static final Command payCommand;
    /**
     * A second pay command with the same label as payCommand, kept as a separate object so that a
     * handler comparing with == can tell which of the two was pressed.
     */
    public static final Command payCommand2;
    private static Command refreshCommand;
    public static final Command deleteCommand;
    public static final Command editCommand;
    private static Command newEntryCommand;
    private static Command detailsCommand;
    private static Command moreCommand;
    private static Command issueBillCommand;
    private static Command rejectCommand;
    private static Command forgotPasswordCommand;
    public static final Command reportCommand;
    private static Command aboutCommand;
    private static Command forgotCodeCommand;
    private static Command changeUserCommand;
    private static final Command releaseNotesCommand;
    private static Command writeSupportCommand;
    private static Command callSupportCommand;
    private static Command supportPhoneCommand;
    private static Command supportPhoneCommand2;
    private static Command sendCommand;
    private static Command newMessageCommand;
    private static Command replyCommand;
    /**
     * nextCommand2 and nextCommand3 carry the same label as nextCommand but are distinct objects,
     * so each can mean its own step in an equality test.
     */
    private static Command nextCommand2;
    private static Command nextCommand3;
    private static Command sendCommand2;
    private static Command selectCommand;
    private static Command passwordCommand;
    private static Command passwordShortCommand;
    private static Command changePasswordCommand;
    public static final Command searchProviderCommand;
    private static Command statisticsCommand;
    private static Command helpCommand;
    private static Command reportsCommand;
    private static Command cardManageCommand;
    private static Command reissueCardCommand;
    /** Показать реквизиты*/
    private static Command cardDetailsCommand;
    /** Закрыть карту*/
    private static Command closeCardCommand;
    private static Command buyCardCommand;
    private static Command reissueCardCommand2;

    /**
     * Icon fields start as null and are filled in run(); a failed load leaves the field null, so
     * code that draws them must handle a missing image.
     */
    public static Image balanceIcon;
    private static Image payIcon;
    public static Image favoriteIcon;
    public static Image folderIcon;
    public static Image bannerImage;
    public static Image bannerImage2;
    public static Image dotRedIcon;
    public static Image dotGrayIcon;
    public static Image iconImage;
    private static Image dotBlueIcon;
    private static Image chatIcon;
    private static Image listIconImage;
    private static Image backgroundIcon;
    private static Image smsIcon;
    private static Image chatIcon2;
    private static Image accountIcon;
    private static Image reportsIcon;
    private static Image aboutIcon;
    private static Image alertImage;
    private static Image settingsIcon;
    private static Image interfaceIcon;
    private static Image authIcon;
    private static Image remittIcon;
    private static Image bankIcon;
    private static Image visaIcon;
    private static Image deliveryIcon;
    private static Image exchangeIcon;
    private static Image cardIcon;
    private static Image transferIcon;
    /**
     * Set from the logo resource in run(); the explicit null is only its state before that point.
     */
    private static Image codeIcon = null;

    /**
     * The main form: it is brought back with setDisplay before several alerts, and checkPayment
     * restyles its items 40 and 50. mainMenu sets it.
     * Form shown again once a wallet transfer has been started, after the confirmation form is
     * dismissed.
     * Shown directly when showAuthorization receives okCommand.
     */
    public Form2 form;
    /**
     * Set in the constructor before any other work, so static code elsewhere can reach the running
     * midlet, for example to call notifyDestroyed on exit.
     */
    public static Qiwi midlet;
    /**
     * The last AppController built; the constructor assigns it first, so it is valid from the
     * moment construction starts.
     */
    public static AppController instance;
    /**
     * Passed straight to the handlers for screens 360 and 370, so those screens share whatever
     * card is stored here.
     * Set by showCardActions and read later by the statement, top-up and transfer actions, so
     * those actions always refer to the card picked last.
     * Replaced by a new CardInfo holding cardNumber in the fallback branch of result type 472.
     */
    public CardInfo currentBi;

    /**
     * Holds the trimmed transfer sum between the continue step and the confirming yes step of
     * transferToWallet.
     */
    private String amount;
    /**
     * Card number last sent with sendCardRequest, typed in visaTransfer or taken from a favorite.
     * Used as the account of the Mastercard providers in type 472; it stays null unless it is
     * assigned.
     */
    private String cardNumber = null;
    /**
     * Number last sent with sendMastercardRequest, typed in mastercardTransfer or taken from a
     * favorite.
     * Used as the account of the non-Mastercard providers in type 472.
     */
    private String lastPhone = null;
    /**
     * When non-null, phoneTopUp builds the Payment from this provider at once instead of first
     * loading a provider list.
     * Written only through the static helpers at the end of the class.
     */
    private Provider pendingPayment = null;
    /**
     * Favorite payment whose account value selectFavorite last sent with a card request.
     * Opened in type 472 when PaymentBatch.cardMatch is set.
     */
    private Payment pendingFragment;
    /**
     * phoneNumber and contactEmail are handed to sendTransfer whenever screen 400 raises an event.
     * Set by showAnelikCard from the text of that screen's item 1, together with contactEmail from
     * item 3, just before RecipientList is loaded.
     * Passed with contactEmail to sendTransfer when a type 471 result cannot reuse
     * currentFragment.
     */
    private String phoneNumber;
    private String contactEmail;
    /**
     * Holds the payment passed to the login screen only when its status is 1; any other opening
     * clears it.
     * For type 471 it is reused only if its status is 1 and a saved recipient has the same
     * account.
     */
    private Payment currentFragment;
    /**
     * Static flag, shared by every instance, that is set just before a recipient-prefilled
     * transfer payment screen opens.
     * Set to true just before a payment screen is reopened from currentFragment in type 471.
     * It starts false.
     */
    public static boolean active = false;
    /**
     * A second listener built around this controller, created once per instance, so it holds a
     * reference to the same controller state.
     * The main menu's card-list load reports to it rather than to the controller directly.
     * Passed to CardList.search and PaymentBatch.sendAuth so that their asynchronous results reach
     * this controller through it.
     * Слушатель, передаваемый в запросы по карте.
     */
    public final PaymentValidator listener = new ActionHandler(this);

    static {
        new Command("Да", Command.EXIT, 2);
        new Command("OK", Command.EXIT, 2);
        // In MIDP a lower priority number is preferred when commands share a menu, so
        // cancelCommand (9) ranks just above okCommand and the other screen commands (10).
        okCommand = new Command("OK", Command.OK, 10);
        cancelCommand = new Command("Отмена", Command.CANCEL, 9);
        addCommand = new Command("Добавить", Command.SCREEN, 10);
        nextCommand = new Command("Далее", Command.SCREEN, 10);
        saveCommand = new Command("Сохранить", Command.SCREEN, 10);
        payCommand = new Command("Оплатить", Command.SCREEN, 10);
        payCommand2 = new Command("Оплатить", Command.SCREEN, 10);
        refreshCommand = new Command("Обновить", Command.SCREEN, 10);
        // deleteCommand uses priority 12, which places it after the other item commands at 10 when
        // the device orders them.
        deleteCommand = new Command("Удалить", Command.ITEM, 12);
        editCommand = new Command("Править", Command.ITEM, 10);
        newEntryCommand = new Command("Новая запись", Command.SCREEN, 10);
        detailsCommand = new Command("Детально", Command.ITEM, 10);
        moreCommand = new Command("Дополнительно", Command.ITEM, 10);
        issueBillCommand = new Command("Выставить счет", Command.SCREEN, 10);
        rejectCommand = new Command("Отклонить", Command.SCREEN, 10);
        forgotPasswordCommand = new Command("Забыли пароль?", Command.SCREEN, 10);
        reportCommand = new Command("Отчет", Command.SCREEN, 10);
        aboutCommand = new Command("О программе", Command.SCREEN, 10);
        new Command("Дополнительно", Command.SCREEN, 11);
        forgotCodeCommand = new Command("Забыли защитный код?", Command.SCREEN, 10);
        changeUserCommand = new Command("Сменить пользователя", Command.SCREEN, 10);
        releaseNotesCommand = new Command("Примечания к выпуску", Command.ITEM, 10);
        writeSupportCommand = new Command("Написать в поддержку", Command.ITEM, 10);
        callSupportCommand = new Command("Позвонить в поддержку", Command.ITEM, 10);
        supportPhoneCommand = new Command("8 (800) 555-00-01", Command.ITEM, 10);
        supportPhoneCommand2 = new Command("8 (495) 555-00-02", Command.ITEM, 10);
        sendCommand = new Command("Отправить", Command.SCREEN, 10);
        newMessageCommand = new Command("Новое сообщение", Command.SCREEN, 10);
        replyCommand = new Command("Ответить", Command.SCREEN, 10);
        new Command("Получить", Command.SCREEN, 10);
        new Command("Выбрать", Command.SCREEN, 10);
        new Command("Перейти", Command.SCREEN, 10);
        new Command("Назад", Command.EXIT, 10);
        // Declared as separate instances from nextCommand and sendCommand, even with the same
        // labels, so each one is a distinct key in the == checks.
        nextCommand2 = new Command("Далее", Command.SCREEN, 10);
        nextCommand3 = new Command("Далее", Command.SCREEN, 10);
        sendCommand2 = new Command("Отправить", Command.SCREEN, 10);
        new Command("Получить", Command.SCREEN, 10);
        selectCommand = new Command("Выбрать", Command.ITEM, 10);
        passwordCommand = new Command("Управление паролем", Command.SCREEN, 10);
        passwordShortCommand = new Command("Упр. паролем", Command.SCREEN, 10);
        changePasswordCommand = new Command("Изменить пароль", Command.SCREEN, 10);
        searchProviderCommand = new Command("Поиск провайдера", Command.ITEM, 10);
        statisticsCommand = new Command("Статистика", Command.SCREEN, 10);
        helpCommand = new Command("Помощь", Command.SCREEN, 10);
        reportsCommand = new Command("Отчеты", Command.SCREEN, 10);
        cardManageCommand = new Command("Управление картой", Command.SCREEN, 10);
        reissueCardCommand = new Command("Перевыпустить карту", Command.SCREEN, 10);
        cardDetailsCommand = new Command("Получить реквизиты карты", Command.SCREEN, 10);
        closeCardCommand = new Command("Закрыть карту", Command.SCREEN, 10);
        buyCardCommand = new Command("Купить карту", Command.SCREEN, 10);
        reissueCardCommand2 = new Command("Перевыпустить карту", Command.SCREEN, 10);
    }

    // Event type 3 carries a command; event type 1 is handled only by screens 86 and 250.
    // Other events are dispatched by the id of the screen they came from.
    public final void onEvent(Item item, short eventType) {
        // Command events go through three checks in a fixed order: back, then exit, then the
        // screen id. Back and exit are therefore handled the same way on every screen, before any
        // screen handler sees them.
        Command command;
        Form2 screen;
        if (eventType == 3) {
            // The command is read once here and reused by the exit test and the screen switch
            // below.
            if ((command = item.getCommand()) == Commands.back || command == Commands.cancel) {
                Form2.back();
                // After every form is closed, it asks the VM to collect the released screens.
                Runtime.getRuntime().gc();
            } else if (command == Commands.exitCommand) {
                // The confirmation alert gets id 1000, so its yes/no answer returns here as a
                // command event and reaches case 1000 below. For example, pressing yes calls
                // notifyDestroyed, while no falls through to break and leaves the app running.
                Form2.showAlert(1000, "Zeta", AlertType.CONFIRMATION,
                        "Выйти из программы?", new Command[] { yesCommand,
                                noCommand }, this);
            } else
                switch ((screen = item.getForm()).screenId) {
                case 10:
                    phoneScreen(screen, command);
                    break;

                case 20:
                    passwordScreen(screen, command);
                    break;

                // Screens 25 and 1003 share securityCodeScreen, so the handler must accept events from
                // both ids.
                case 25:
                    securityCodeScreen(screen, command);
                    break;

                case 30:
                    mainMenu(screen, command);
                    break;

                // The null Provider fills the handler's provider argument; when the event comes
                // from screen 40, only the screen and command supply input.
                case 40:
                    processPayment(screen, (Provider) null, command);
                    break;

                case 45:
                    searchProvider(screen, command);
                    break;

                case 60:
                    selectFavorite(screen, command);
                    break;

                case 70:
                    showSettings(screen);
                    break;

                case 80:
                    showAuthorization(screen, command);
                    break;

                case 85:
                    securityCode(screen, command);
                    break;

                // Screen 86 is sent by both branches; the handler receives the raw event type, 3
                // here or 1 from the second branch, and can tell the two apart with it.
                case 86:
                    interfaceSettings(screen, eventType);
                    break;

                case 87:
                    changePassword(screen, command);
                    break;

                case 88:
                    restoreScreen(screen, command);
                    break;

                case 89:
                    reopenRestore(screen, command);
                    break;

                case 100:
                    showReportsMenu(screen);
                    break;

                case 105:
                    showStatistics(screen, (PaymentBatch) null);
                    break;

                case 110:
                    showReportMenu(screen, command);
                    break;

                case 120:
                    handlePaymentCommand(screen, (PaymentBatch) null, command);
                    break;

                case 140:
                    accountsScreen(screen, command);
                    break;

                case 150:
                    showTransferForm(screen, command);
                    break;

                case 160:
                    showPaymentDetails(screen, (Payment) null, command);
                    break;

                case 170:
                    messagesMenu(screen);
                    break;

                case 180:
                    messagesScreen(screen, command);
                    break;

                case 190:
                    showTransferDetail(screen, command, (SmsRequest) null);
                    break;

                case 200:
                    newMessage(screen, command, (SmsRequest) null);
                    break;

                case 220:
                    prankMenu(screen, command);
                    break;

                case 230:
                    prankPhone(screen, command);
                    break;

                case 240:
                    prankConfirm(screen, command, null);
                    break;

                // The -1 marks the command path; the eventType branch below passes 1 with a null
                // command instead.
                case 250:
                    showSmsPriceForm(screen, command, -1);
                    break;

                case 260:
                    showSmsTypeForm(screen, command);
                    break;

                case 270:
                    showPhoneInputForm(screen, command);
                    break;

                // Screens 280 and 2000 accept command events but do nothing with them.
                case 280:
                    break;

                case 290:
                    phoneTopUp(screen, command);
                    break;

                case 350:
                    showOwnCards(screen, command);
                    break;

                case 355:
                    showCardMenu(screen, command);
                    break;

                case 360:
                    transferToWallet(screen, command, currentBi);
                    break;

                case 370:
                    showCardActions(screen, command, currentBi);
                    break;

                case 380:
                    showStatement(screen, command);
                    break;

                case 385:
                    visaTransfer(screen, command);
                    break;

                case 386:
                    mastercardTransfer(screen, command);
                    break;

                case 390:
                    showAnelikCard(screen, command, (Payment) null);
                    break;

                // The stored phoneNumber and contactEmail are passed in with each event from
                // screen 400.
                case 400:
                    sendTransfer(screen, command, phoneNumber, contactEmail);
                    break;

                case 410:
                    showError();
                    break;

                case 500:
                    showAboutForm(screen, command);
                    break;

                case 502:
                    showReleaseNotes(screen, command);
                    break;

                case 503:
                    withdrawalMenu(screen, command);
                    break;

                case 504:
                    showTransfers(screen, command);
                    break;

                // Four screen ids share one handler, which must work out from the screen itself
                // which of the four raised the event.
                case 505:
                case 506:
                case 507:
                case 508:
                    openSupportChat(screen, command);
                    break;

                case 509:
                    callSupport(screen, command);
                    break;

                case 510:
                    visaCardMenu(screen, command);
                    break;

                case 511:
                    showFaq(screen, command);
                    break;

                case 513:
                    showCards(screen, command);
                    break;

                case 514:
                    requestReport(screen, command);
                    break;

                case 515:
                    showTransactions(screen, command);
                    break;

                case 516:
                    showRequisites(screen, command);
                    break;

                case 518:
                    issueCard(screen, command);
                    break;

                // Only a yes from the exit alert ends the midlet; any other command on this screen
                // is ignored.
                case 1000:
                    if (command == yesCommand) {
                        midlet.notifyDestroyed();
                    }
                    break;

                case 1002:
                    invalidPasswordScreen(screen, command);
                    break;

                // Screens 1003 and 1005 reuse the handlers of screens 25 and 80.
                case 1003:
                    securityCodeScreen(screen, command);
                    break;

                case 1005:
                    showAuthorization(screen, command);
                    break;

                case 1006:
                    expiredKeyScreen(screen, command);
                    break;

                // Each event from screen 1100 builds a new PaymentBatch with byte 0 and requests
                // period 0 with this controller as the listener, instead of using the shared
                // instance loaded in the constructor.
                case 1100:
                    new PaymentBatch((byte) 0).sendPeriod(0, this);
                    break;

                case 1500:
                    accessCodeScreen(screen, command);
                    break;

                case 1510:
                    showAccessCodeDialog(screen, command);
                    break;

                case 2000:
                    break;

                // Unknown screen ids are ignored, so a new screen needs its own case here before
                // its commands have any effect.
                default:
                    break;
                }

        } else if (eventType == 1) {
            // Event type 1 carries no command; only screens 86 and 250 react to it, and every
            // other type or screen is dropped.
            switch ((screen = item.getForm()).screenId) {
            case 86:
                interfaceSettings(screen, eventType);
                break;

            // A null command with eventType 1 is what marks this call as the non-command path.
            case 250:
                showSmsPriceForm(screen, null, eventType);
                break;

            default:
                break;
            }
        }

    }

    /**
     * Works in two modes: with a null screen it builds and shows form 1510, and with a screen it
     * reacts to the command pressed there. Since the form has id 1510 and this controller as its
     * listener, its events come back through handleEvent to this method, which closes the loop.
     */
    private void showAccessCodeDialog(Form2 screen, Command command) {
        // run() uses this null form to open the dialog when the session state is 3.
        if (screen == null) {
            Form2 screen2;
            (screen2 = new Form2(1510, "Код доступа"))
                    .append(new MenuItem("В целях безопасности вам необходимо разрешить доступ к вашему Zeta Кошельку с данного устройства.\nДля этого получите код активации, который выслан вам в SMS сообщении на номер +7"
                            + UserAccount.getInstance().getPhone()
                            + " и введите его на следующем экране."));

            // nextCommand appears twice, once as a menu entry and once as a soft-key command, so
            // either one raises the same command object.
            screen2.append(MenuItem.createFromCommand(nextCommand));
            screen2.current.addCommand(nextCommand);
            screen2.current.addCommand(Commands.back);
            screen2.current.setListener(this);
            // The back command added above never reaches this method, because handleEvent closes
            // all forms for back before it looks at the screen id.
            Form2.show(screen2);
        } else if (command == nextCommand) {
            // On next, the session drops its pending screen and context and makes this controller
            // its listener, so the session's next result is delivered here.
            UserAccount.getInstance().verifyCode = null;
            UserAccount.getInstance().accessToken = null;
            UserAccount.getInstance().resendCode(this);
        }
    }

    /**
     * The order matters: the static fields are set first, the dialog layer is initialised with the
     * midlet before the splash is shown, and only then are services loaded.
     */
    public AppController(Qiwi midlet) {
        AppController.midlet = midlet;
        AppController.instance = this;
        // Form2 is given the midlet before any screen is shown or created.
        Form2.init(midlet);
        SplashScreen splash;
        // The splash is kept in a local variable because it may be loaded again below when loading
        // did not finish.
        AccountRequest.show(splash = SplashScreen.getInstance());
        AccountRequest.init();

        // The loader receives this controller and then each component in the order listed:
        // session, item factory, connectivity, payment service, provider registry, display,
        // favorites, the two default rules, then settings, rates and banks.
        TaskQueue loader = new TaskQueue(this);
        loader.add(UserAccount.getInstance());
        loader.add(AppConfig.getInstance());
        loader.add(ProviderList.getInstance());
        loader.add(PaymentService.init());
        loader.add(ProviderRegistry.getInstance());
        loader.add(AccountRequest.getDisplay());
        loader.add(PaymentBatch.getInstance());
        loader.add(FinePaymentForm.ensureDefaultRule());
        loader.add(Bank.ensureDefaultRule());
        loader.add(PaymentMethodLoader.createBeeline());
        loader.add(PaymentMethodLoader.createMts());
        loader.add(PaymentMethodLoader.createMegafon());

        // If the loader's loaded flag is still false after the series, the splash itself is passed
        // to the loader as a Screen.
        if (!loader.running) {
            loader.start(splash);
        }

        // The refresh task first runs 30 000 ms (30 seconds) after construction and then every 30
        // seconds on the timer's own thread.
        new Timer().schedule(new ReminderTask(), 30000L, 30000L);
    }

    /**
     * Each image loads in its own try block, so one missing or broken resource does not stop the
     * others or the screen choice below.
     */
    public final void run() {
        try {
            // Image.createImage throws when the resource is missing; the empty catch leaves the
            // field unchanged.
            payIcon = Image.createImage("/iStar.png");
        } catch (Exception e) {
        }

        try {
            balanceIcon = Image.createImage("/iBalans.png");
        } catch (Exception e) {
        }

        try {
            favoriteIcon = Image.createImage("/iFavorite.png");
        } catch (Exception e) {
        }

        try {
            folderIcon = Image.createImage("/iFolder.png");
        } catch (Exception e) {
        }

        try {
            bannerImage = Image.createImage("/iProv.png");
        } catch (Exception e) {
        }

        try {
            dotRedIcon = Image.createImage("/iDotRed.png");
        } catch (Exception e) {
        }

        try {
            bannerImage2 = Image.createImage("/iDotGreen.png");
        } catch (Exception e) {
        }

        try {
            dotGrayIcon = Image.createImage("/iDotGray.png");
        } catch (Exception e) {
        }

        try {
            iconImage = Image.createImage("/iDotGreenPay.png");
        } catch (Exception e) {
        }

        try {
            dotBlueIcon = Image.createImage("/iDotBlue.png");
        } catch (Exception e) {
        }

        try {
            chatIcon = Image.createImage("/iChat.png");
        } catch (Exception e) {
        }

        try {
            listIconImage = Image.createImage("/iSmile.png");
        } catch (Exception e) {
        }

        try {
            backgroundIcon = Image.createImage("/iFon.png");
        } catch (Exception e) {
        }

        try {
            smsIcon = Image.createImage("/iSMS.png");
        } catch (Exception e) {
        }

        try {
            chatIcon2 = Image.createImage("/iMessage.png");
        } catch (Exception e) {
        }

        try {
            accountIcon = Image.createImage("/iBill.png");
        } catch (Exception e) {
        }

        try {
            reportsIcon = Image.createImage("/iReport.png");
        } catch (Exception e) {
        }

        try {
            aboutIcon = Image.createImage("/iDevel.png");
        } catch (Exception e) {
        }

        try {
            codeIcon = Image.createImage("/logo.png");
        } catch (Exception e) {
        }

        try {
            settingsIcon = Image.createImage("/iSet.png");
        } catch (Exception e) {
        }

        try {
            interfaceIcon = Image.createImage("/iUI.png");
        } catch (Exception e) {
        }

        try {
            authIcon = Image.createImage("/iUser.png");
        } catch (Exception e) {
        }

        try {
            alertImage = Image.createImage("/iLock.png");
        } catch (Exception e) {
        }

        try {
            bankIcon = Image.createImage("/bank.png");
        } catch (Exception e) {
        }

        try {
            visaIcon = Image.createImage("/visa.png");
        } catch (Exception e) {
        }

        try {
            deliveryIcon = Image.createImage("/delivery.png");
        } catch (Exception e) {
        }

        try {
            exchangeIcon = Image.createImage("/exchange.png");
        } catch (Exception e) {
        }

        // The Visa and Mastercard images are created but not stored in any field.
        try {
            Image.createImage("/iVisa.png");
        } catch (Exception e) {
        }

        try {
            Image.createImage("/iMastercard.png");
        } catch (Exception e) {
        }

        try {
            cardIcon = Image.createImage("/iCard.png");
        } catch (Exception e) {
        }

        try {
            transferIcon = Image.createImage("/iTransfer.png");
        } catch (Exception e) {
        }

        try {
            remittIcon = Image.createImage("/remitt.png");
        } catch (Exception e) {
        }

        // The dialog layer, the back/exit commands and the menu images are prepared only after the
        // icons load and before the first screen opens.
        Form2.prepare();
        Commands.init();
        MenuItem.loadImages();

        // Chooses the first screen from the session state; any value outside 0 to 5 opens no
        // screen.
        switch (UserAccount.getInstance().getLevel()) {
        case 0:
            phoneScreen((Form2) null, (Command) null);
            break;

        // States 1 and 2 both open the password screen.
        case 1:
        case 2:
            passwordScreen((Form2) null, (Command) null);
            break;

        // State 3 opens the access-code dialog in its build mode, and state 4 opens the
        // access-code screen.
        case 3:
            showAccessCodeDialog((Form2) null, (Command) null);
            break;

        case 4:
            accessCodeScreen((Form2) null, (Command) null);
            break;

        // State 5 depends on the stored token: any non-empty token sends the user to securityCodeScreen,
        // and only an empty one opens the main menu.
        case 5:
            // equals is called on token itself, so a null token would throw here; this code
            // expects UserAccount to hold at least an empty string.
            if (!UserAccount.getInstance().token.equals("")) {
                securityCodeScreen((Form2) null, (Command) null);
            } else {
                mainMenu((Form2) null, (Command) null);
            }
            break;

        default:
            break;
        }

    }

    /*
     * Drives the login flow and main menu of the payment client through screen methods that each work
     * in two modes. Called with a null form, a method builds a Form2, attaches commands and shows it;
     * called with a form and a command, it reacts to that command. Login runs from the phone screen
     * through the activation-code or password screen, with branches to the restore, invalid-password
     * and expired-key screens. Each step calls the UserAccount or SessionManager singleton and passes
     * this controller as the callback. All screens share the static commands and icons, and the static
     * midlet supplies descriptor properties.
     *
     * Forms get this object as their command listener, and account, session and batch requests get it
     * as their result listener, so results arrive through these interfaces rather than as return
     * values.
     */

    /**
     * This is the phone entry screen, the first login step. On nextCommand it validates the number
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
                if ((appProperty = midlet.getAppProperty("Phone")) != null && appProperty.length() != 0) {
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
            newForm.append(MenuItem.createFromCommand(nextCommand));
            newForm.append(MenuItem.createFromCommand(writeSupportCommand));
            newForm.append(MenuItem.createFromCommand(callSupportCommand));
            newForm.current.addCommand(nextCommand);
            newForm.current.addCommand(Commands.exitCommand);
            newForm.current.addCommand(aboutCommand);
            newForm.current.setListener(this);

            Form2.show(newForm);
            return;
        }
        if (command == nextCommand) {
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
                UserAccount.getInstance().startRequest(SmsPasswordHandler.INSTANCE);
            }
            UserAccount account;
            (account = UserAccount.getInstance()).requestLogin(inputForm.getDigits());
            // The account's controller is reset before sendCode, which receives this controller as
            // its callback.
            account.getController().save();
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
            newForm.append(MenuItem.createFromCommand(nextCommand));
            newForm.current.addCommand(nextCommand);
            newForm.current.addCommand(Commands.cancel);
            newForm.current.setListener(this);
            Form2.show(newForm);
            return;
        }
        if (command == nextCommand) {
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
                textField2.setText(UserAccount.getInstance().getPassword());
            }
            newForm.append(textField2);
            newForm.append(MenuItem.createFromCommand(nextCommand));

            MenuItem menuItem2 = MenuItem.createSubmenu("Помощь");
            MenuItem menuItem3 = MenuItem.createLabel("Пароль вводится с учетом регистра. ");
            MenuItem menuItem4 = MenuItem.createLabel("Например, floWER и FloWer - это разные пароли. ");
            MenuItem menuItem5 = MenuItem.createLabel("Не путайте пароль c PIN-кодом. Пароль используется в этом приложении и на сайте, а PIN-код - в терминалах QIWI.");
            menuItem2.setExpanded(true);
            menuItem2.children.addElement(menuItem3);
            menuItem2.children.addElement(menuItem4);
            menuItem2.children.addElement(menuItem5);
            menuItem2.setExpanded(false);

            newForm.append(menuItem2);

            newForm.append(MenuItem.createFromCommand(writeSupportCommand));
            newForm.append(MenuItem.createFromCommand(callSupportCommand));
            newForm.append(MenuItem.createFromCommand(forgotPasswordCommand));

            newForm.current.addCommand(nextCommand);
            newForm.current.addCommand(Commands.cancel);
            newForm.current.setListener(this);
            Form2.show(newForm);
            return;
        }
        TextField2 textField;
        if (command == nextCommand) {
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
        if (command == sendCommand2) {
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
        form.append(MenuItem.createFromCommand(sendCommand2));
        form.current.addCommand(sendCommand2);
        form.current.addCommand(Commands.cancel);
        form.current.setListener(this);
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
            newForm.current.addCommand(Commands.ok);
            newForm.current.addCommand(Commands.cancel);
            newForm.current.setListener(this);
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
     * reopenRestore.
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
            if (Form2.getCurrent().screenId != 20) newForm.append(MenuItem.createFromCommand(passwordShortCommand));

            newForm.current.addCommand(Commands.cancel);
            newForm.current.setListener(this);
            Form2.show(newForm);
            return;
        }
        if (command == passwordShortCommand)
            reopenRestore(null, null);
    }

    final void mainMenu(Form2 form, Command command) {
        if (form == null) {
            // Forms are reset before the menu is built, so the menu is shown fresh.
            Form2.reset();

            // Until the release notes were seen, the menu is skipped and the release notes (showReleaseNotes) are
            // shown instead.
            if (!AppConfig.getInstance().releaseNotesSeen) {
                showReleaseNotes(null, null);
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

            this.form.current.setListener(this);
            this.form.current.addCommand(Commands.exitCommand);

            this.form.current.setDefaultCommand(Commands.select);
            Form2.show(this.form);
            // A background account refresh runs 200 ms later on a new Timer, only when the config
            // has no balance loaded yet and the balance shows in the title.
            if (!AppConfig.getInstance().balanceLoaded && AppConfig.getInstance().balanceInTitle) {
                (new Timer()).schedule(new AccountRefreshTask(), 200L);
                return;
            }
        } else if (command == Commands.select) {
            // menu items are identified by the ids given above
            switch (form.getSelectedItem().id) {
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
                    showReportsMenu(null);
                    break;
                case 40:
                    // While the batch is busy, the account list is requested from the default
                    // batch instead of opening the details screen.
                    if (PaymentBatch.isBusy()) {
                        PaymentBatch.defaultBatch.sendAccountList(this);
                        break;
                    }

                    accountsScreen(null, null);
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
                    withdrawalMenu(null, null);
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
     * When both the USD and the EUR rate are already present, visaCardMenu(null, null) runs
     * directly. Otherwise both currencies are requested, with a CurrencyErrorHandler built around
     * this controller as the callback.
     */
    public final void showCurrencyRates() {
        CurrencyRateList rates;
        if ((rates = CurrencyRateList.getInstance()).findRate("USD") != null && rates.findRate("EUR") != null) {
            visaCardMenu(null, null);
        } else {
            rates.updateCurrencies(new String[] { "USD", "EUR" },
                    new CurrencyErrorHandler(this));
        }
    }

	/*
	 * Builds the screens of a card section in a phone UI and reacts to their commands: a main menu, a
	 * card list, a requisites screen, a report-period picker, a transaction list and a transaction
	 * detail view. Each screen method takes a null form to build and show its screen, and a non-null
	 * form with a command to act on a choice made there. Screens are chained: choosing a card sets
	 * CardList's filterIndex, the period form then loads that card's transactions, and the transaction
	 * screens read the same index back. Requests sent for a card receive the shared listener field, so
	 * their results come back through it.
	 *
	 * Every screen built here registers this object as its command listener, so one instance receives
	 * the commands from all of them.
	 */

	/** Список транзакций*/
	private static final int TRANSACTIONS = 515;
	/** Реквизиты*/
	private static final int CARD_REQUISITES = 516;
	/**
	 * Numeric ids given to Form2 identify each screen; the values in this class run from 510 to
	 * 517 and are all distinct.
	 */
	private static final int REPORT_PERIOD = 514;
	private static final int TRANSACTION_DETAILS = 517;
	private static final int MAIN_MENU = 510;
	private static final int CARD_SELECTOR = 513;

	/**
	 * Обработка команд. Окна нет, запускаем главную форму
	 *
	 * @param form ссылка на форму, пришедшую из соответствующего обработчика команды для текущей формы
	 * @param cmd команда
	 */
	public final void visaCardMenu(final Form2 form, final Command cmd) {

		// A null form means the main menu is built; its content depends on which of three card
		// states holds.
		if (form == null) { // показать главное меню
			Form2 f = new Form2(MAIN_MENU, "QIWI Visa Card");

			
			// First state: a default card exists, so its details, the issuing bank's names, any
			// known conversion rates and the management commands are listed.
			if (CardList.getInstance().getDefaultCard() != null) {
				f.append(new MenuItem("Информация о карте", Font.STYLE_BOLD));
				f.append(MenuItem.createLabeledField("Номер карты:", CardList.getInstance().getDefaultCard().pan));
				f.append(MenuItem.createLabeledField("Срок действия:", CardList.getInstance().getDefaultCard().expiry));
				// The security code row is added only when the card has a non-empty value.
				if (CardList.getInstance().getDefaultCard().cvv != null && CardList.getInstance().getDefaultCard().cvv.length() > 0) {
					f.append(MenuItem.createLabeledField("Код безопасности:", CardList.getInstance().getDefaultCard().cvv));
				}
				f.append(MenuItem.createLabeledField("Имя:", CardList.getInstance().getDefaultCard().name));
				f.append(MenuItem.createLabeledField("Серия, номер паспорта:", CardList.getInstance().getDefaultCard().documentNumber));
				f.append(MenuItem.createLabeledField("Адрес:", CardList.getInstance().getDefaultCard().address));
				f.append(MenuItem.createSeparator());
				f.append(new MenuItem("Наименование банка, выпустившего карту", Font.STYLE_BOLD));
				// The value is written with Unicode escapes and displayed unchanged.
				f.append(MenuItem.createLabeledField("На русском языке:", "\u041A\u0418\u0412\u0418 \u0411\u0430\u043D\u043A (\u0417\u0410\u041E)"));
				f.append(MenuItem.createLabeledField("На английском языке:", "QIWI Bank (CJSC)"));
				// The rate header appears when at least one of the two rates is known, and each
				// rate row is then added on its own, so a list with only EUR still gets the header
				// and one row.
				if ((CurrencyRateList.getInstance().findRate("USD") != null) || (CurrencyRateList.getInstance().findRate("EUR") != null)) {
					f.append(MenuItem.createSeparator());
					f.append(new MenuItem("Курс конвертации банка", Font.STYLE_BOLD));
				}
				if (CurrencyRateList.getInstance().findRate("USD") != null) {
					f.append(MenuItem.createLabeledField("Доллар США:", CurrencyRateList.getInstance().findRate("USD")));
				}
				if (CurrencyRateList.getInstance().findRate("EUR") != null) {
					f.append(MenuItem.createLabeledField("Евро:", CurrencyRateList.getInstance().findRate("EUR")));
				}
				f.append(MenuItem.createSeparator());
				// The same commands are added both as visible menu rows and to the form's current
				// element.
				f.append(MenuItem.createFromCommand(cardManageCommand));
				f.append(MenuItem.createFromCommand(reportsCommand));
				f.append(MenuItem.createFromCommand(helpCommand));
				f.current.addCommand(cardManageCommand);
				f.current.addCommand(reportsCommand);
				f.current.addCommand(helpCommand);
			} else if ((CardList.getInstance().getDefaultCard() == null) && (CardList.getInstance().size() != 0)) {
				// Second state: cards exist but none is the default, so buying a card and viewing
				// the card list are offered.
				f.append(new MenuItem("У вас отсутствует активная карта QIWI Visa Card", Font.STYLE_BOLD));
				f.append(MenuItem.createSeparator());
				f.append(MenuItem.createFromCommand(buyCardCommand));
				f.append(MenuItem.createFromCommand(reportsCommand));
				f.append(MenuItem.createFromCommand(helpCommand));
				f.current.addCommand(buyCardCommand);
				f.current.addCommand(reportsCommand);
				f.current.addCommand(helpCommand);				
			} else {
				// Third state: no cards at all, so only buying a card and help remain; the card
				// list entry is left out because the list would be empty.
				f.append(new MenuItem("У вас отсутствует активная карта QIWI Visa Card", Font.STYLE_BOLD));
				f.append(MenuItem.createSeparator());
				f.append(MenuItem.createFromCommand(buyCardCommand));
				f.append(MenuItem.createFromCommand(helpCommand));
				f.current.addCommand(buyCardCommand);
				f.current.addCommand(helpCommand);
			}
			f.current.setListener(this);
			f.current.addCommand(Commands.back);
			f.relayout();
			Form2.show(f);
			return;
		}

		// For a non-null form, each menu command opens its screen by calling that screen's method
		// with a null form; any other command is ignored here.
		if (cmd == cardManageCommand) {
			showRequisites(null, null);
			return;
		}

		if (cmd == reportsCommand) {
			showCards(null, null);
			return;
		}
		
		if (cmd == helpCommand) {
			showFaq(null, null);
			return;
		}

		if (cmd == buyCardCommand) {
			issueCard(null, null);
			return;
		}
		
	}

	
	/**
	 * Lists every card in CardList order, one row per card, so a row's index equals the card's
	 * index.
	 */
	private void showCards(Form2 form, Command cmd) {
		if (form == null) {
			Form2 f = new Form2(CARD_SELECTOR, "QIWI Visa Card");
			MenuItem m;
			for (int i = 0; i < CardList.getInstance().size(); i++) {
				// Status 0 marks the active card, shown with its expiry on a distinct background
				// color; any other status shows the card's error message and closing date instead.
				if (((Card) CardList.getInstance().elementAt(i)).status == 0) {
					m = MenuItem.createImageItem(
							((Card) CardList.getInstance().elementAt(i)).pan + "\n" +
							"Ваша активная карта\n" +
							"Истекает: " + ((Card) CardList.getInstance().elementAt(i)).expiry
							, (Image) null);
					m.backgroundColor = 0xAAFFAA;
					f.append(m);
				} else {
					f.append(MenuItem.createImageItem(
							((Card) CardList.getInstance().elementAt(i)).pan + "\n" +
							((Card) CardList.getInstance().elementAt(i)).errorMessage + "\n" +
							"Закрыта: " + ((Card) CardList.getInstance().elementAt(i)).deletedDate
							, (Image) null));					
				}
			}
			f.current.setListener(this);
			f.current.addCommand(Commands.ok);
			f.current.addCommand(Commands.back);
			Form2.show(f);
		} else {
			if (cmd == Commands.ok) {
				// The selected row is bounds-checked against the card count before use; with 3
				// cards, an index of 3 or -1 does nothing.
				int i = form.getSelectedIndex();
				if ((i >= 0) && (i < CardList.getInstance().size())) {
					// Storing the chosen card in filterIndex is what lets requestReport and
					// showTransactions find it later, so it is set before the period form opens.
					CardList.getInstance().filterIndex = i;
					requestReport(null, null);
				}
			}
		}
	}
	
	/**
	 * Each action row on this screen is followed by a label explaining it.
	 */
	private void showRequisites(Form2 form, Command cmd) {
		if (form == null) {
			Form2 f = new Form2(CARD_REQUISITES, "QIWI Visa Card");
			f.append(MenuItem.createFromCommand(cardDetailsCommand));
			f.append(MenuItem.createLabel("Получить реквизиты вашей карты через SMS (не более 1 раза в день). Услуга бесплатна."));
				
			f.append(MenuItem.createFromCommand(reissueCardCommand));
			f.append(MenuItem.createLabel("Вы можете перевыпустить вашу QIWI Visa Card в любой момент. При этом старая карта будет удалена из QIWI Кошелька, а новая - открыта."));

			f.append(MenuItem.createFromCommand(closeCardCommand));
			f.append(MenuItem.createLabel("Если вы хотите отказаться от использования QIWI Visa Card, вы можете закрыть её в любой момент. После этого дальнейшее использование счета QIWI Кошелька по реквизитам этой карты будет невозможно."));
				
			f.current.setListener(this);
			f.current.setDefaultCommand(cardDetailsCommand);
			f.current.addCommand(Commands.back);
			Form2.show(f);
		} else if (cmd == cardDetailsCommand) {
			if (CardList.getInstance().getDefaultCard() != null) {
				// Details are sent only for the default card; with no default card the command
				// does nothing.
				CardList.getInstance().getDefaultCard().sendDetails(listener);
			}
		} else if (cmd == closeCardCommand) {
			if (CardList.getInstance().getDefaultCard() != null) {
				// Closing asks for confirmation first; the no/yes answer goes to a DismissListener
				// built on this controller rather than to this method.
				Form2.showAlert(CARD_REQUISITES, "QIWI Visa Card", AlertType.CONFIRMATION, "Вы действительно хотите закрыть карту?", new Command[]{noCommand, yesCommand}, new DismissListener(this));
			}
		} else if (cmd == reissueCardCommand) {
			// The reissue entry, bound to reissueCardCommand, leads to the same issueCard flow as buying
			// a card.
			issueCard(null, null);
		} 	
	}

	/**
	 * Показать транзакции карты
	 */
	public final void showTransactions(Form2 form, Command cmd) {
		// Shows the transactions of the card chosen in showCards, found through CardList's
		// filterIndex.
		if (form == null) {
			Form2 f = new Form2(TRANSACTIONS, "QIWI Visa Card");
			TransactionList transactions = ((Card) CardList.getInstance().elementAt(CardList.getInstance().filterIndex)).transactions;
			// A missing or empty list shows one message row and gets no OK command.
			if (transactions == null || transactions.size() == 0) {
				f.append(new MenuItem("Нет отчетов за выбранный период времени", Font.STYLE_BOLD));
			} else {
				f.current.addCommand(Commands.ok);
				Item m;
				for (int i = 0; i < transactions.size(); i++) {
					// One row per transaction in list order, labelled with its account and amount,
					// so the selected index maps straight back to the transaction.
					m = MenuItem.createWithData(((Transaction) transactions.elementAt(i)).account, ((Transaction) transactions.elementAt(i)).amount);
					m.image = ((Transaction) transactions.elementAt(i)).getIcon();
					m.selectable = true;
					f.append(m);
				}
				f.current.setDefaultCommand(Commands.ok);
				f.current.addCommand(Commands.ok);
			}
			f.current.setListener(this);
			f.current.addCommand(Commands.back);
			Form2.show(f);
		} else {
			// OK opens the detail screen for the selected row; the index is used directly on the
			// same card's transaction list.
			if (cmd == Commands.ok) {
				int i = form.getSelectedIndex();
				Transaction transaction = (Transaction) ((Card) CardList.getInstance().elementAt(CardList.getInstance().filterIndex)).transactions.elementAt(i);

				if (transaction != null) {
					Form2 f = new Form2(TRANSACTION_DETAILS, "QIWI Visa Card");
					String status;
					// Categories map to status texts; 1 and any other unlisted value fall to the
					// default, so category 1 shows the not-processed text.
					switch (transaction.getStatusCategory()) {
						case 0: status = "Платеж ожидает подтверждения"; break;
						case 2: status = "В обработке"; break;
						case 3: status = "Проведен"; break;
						case 4: status = "Не проведен"; break;
						default: status = "Не обработан";
					}
					
					
					
					
					MenuItem m = MenuItem.createLabeledField("Статус:", status);
					m.setImage(transaction.getIcon());
					f.append(m);
					// A zero error code adds no error row; otherwise AccountRequest supplies the
					// text, and when it has none the raw code is shown, so code 42 becomes "Код
					// ошибки: 42".
					if (transaction.errorCode != 0) {
						String errorText = AccountRequest.errorText(transaction.errorCode);
						if (errorText == null) {
							errorText = "Код ошибки: " + transaction.errorCode;
						}

						f.append(MenuItem.createLabeledField("Ошибка", errorText));
					}
					// Direction 0 labels the amount as to be credited; every other direction
					// labels it as to be debited, both in roubles.
					if (transaction.direction == 0) {
						f.append(MenuItem.createLabeledField("Сумма к зачислению:", transaction.amount + " руб."));
					} else {
						f.append(MenuItem.createLabeledField("Сумма к списанию:", transaction.amount + " руб."));
					}
					// The original-currency amount, authorization code and comment are added only
					// when non-empty; the terminal id is checked only for null, so an empty one
					// still gets a row.
					if ((transaction.originalAmount != null) && (transaction.originalAmount.length() > 0)) {
						f.append(MenuItem.createLabeledField("Сумма в валюте платежа:", transaction.originalAmount));
					}
					
					if ((transaction.authCode != null) && (transaction.authCode.length() > 0)) {
						f.append(MenuItem.createLabeledField("Код авторизации:", transaction.authCode));
					}

					f.append(MenuItem.createLabeledField("Номер счета:", transaction.account));
					f.append(MenuItem.createLabeledField("Дата:", transaction.date));
					if ((transaction.comment != null) && (transaction.comment.length() != 0)) {
						f.append(MenuItem.createLabeledField("Комментарий:", transaction.comment));
					}

					if (transaction.terminalId != null) {
						f.append(MenuItem.createLabeledField("Транзакция", transaction.terminalId));
					}

					f.current.setListener(this);
					f.current.addCommand(Commands.back);
					Form2.show(f);
				}
			}
		}
		
	}

	/**
	 * Получение отчета за выбранный период.
	 *
	 * @param form null - показать форму выбора периода, иначе форма с введёнными датами
	 * @param cmd команда
	 */
	private void requestReport(Form2 form, Command cmd) {
		// A null form builds the period picker with four items in a fixed order: label, start
		// date, label, end date; the OK branch reads the dates back by those positions.
		if (form == null) { // выбор периода, создаём форму
			Form2 f = new Form2(REPORT_PERIOD, "QIWI Visa Card");
			f.append(new MenuItem("c:"));
			// The start defaults to seven days back: 1000*60*1440*7 is 604,800,000 ms, which still
			// fits in an int; the end defaults to one day ahead, 86,400,000 ms.
			f.append(InputForm.createDate(new java.util.Date(System.currentTimeMillis() - 1000 * 60 * 1440 * 7)));
			f.append(new MenuItem("по:"));
			f.append(InputForm.createDate(new java.util.Date(System.currentTimeMillis() + 1000 * 60 * 1440)));
			f.current.addCommand(Commands.back);
			// nextCommand is the form's default command, and the branch below reacts only to it.
			f.current.setDefaultCommand(nextCommand);
			f.current.setListener(this);
			Form2.show(f);
		} else if (cmd == nextCommand) { // проверка введённых дат и загрузка отчёта
			// Indices 1 and 3 are the two date inputs appended above; reordering the items would
			// break these casts.
			InputForm idFrom = (InputForm) form.getItem(1);
			InputForm idTill = (InputForm) form.getItem(3);

			long result;

			result = idFrom.getDate2().getTime();

			// The period passes when the end is not before the start: equal dates give 0 and pass,
			// while an end one day earlier gives -86,400,000 and shows an error.
			result = idTill.getDate2().getTime() - result;
			if (result < 0) {
				Form2.showAlert("QIWI", AlertType.ERROR, "Период указан неверно");
				return;
			}

			// The dates go on in dashed text form, together with the card number.
			String from = idFrom.getDateDashed();
			String till = idTill.getDateDashed();
			Card card = ((Card) CardList.getInstance().elementAt(CardList.getInstance().filterIndex));			
			// A fresh list replaces the card's old transactions before loading, so results from an
			// earlier period are not mixed in; the outcome is reported to the shared listener.
			card.transactions = new TransactionList();
			card.transactions.load(from, till, card.pan, listener);
		}

	}



	/*
	 * Runs the card screens of the payment module: passport entry for issuing a QIWI Visa Card, the
	 * FAQ, the virtual card menu, the list of own cards, per-card actions, transfer to the wallet and
	 * the statement. Each screen method works in two phases. With a null form it builds a Form2 with a
	 * numeric screen id, hooks this controller to the menu and shows it. Called again with that form
	 * and a command, it validates input and starts a server request or a payment. The screens share
	 * state: currentBi is set when a card is chosen and read by later actions, and amount is kept
	 * between the two steps of a transfer.
	 */

	/**
	 * Экран оформления карты QIWI Visa Card.
	 * При первом вызове строится форма ввода паспортных данных. По команде оформления или покупки
	 * проверяется заполнение всех полей, после чего данные отправляются на сервер.
	 * @param form - форма с введёнными данными или null для построения экрана
	 * @param command - производимая команда
	 */
	private void issueCard(Form2 form, Command command) {

		if ( null == form ) {

			// Item order matters: 0 and 1 are notes, then label/field pairs, so the fields end up
			// at indices 3, 5, 7 and 9, which the validation below reads directly.
			final Form2 mf = new Form2( 518, "QIWI Visa Card" );
			mf.append( new MenuItem( "Введите ваши действительные паспортные данные. Передача этих данных строго конфиденциальна и защищена. Данные вводятся латинскими буквами." ) );
			mf.append( new MenuItem( "Стоимость выпуска: 10 рублей.\nПлатежи по карте: 1,5% от суммы платежа." ) );
			PersonalData personal = CardList.getInstance().getPersonalData();
			mf.append( new MenuItem( "Фамилия:" ) );
			// The data tag set on each field below is reused as the parameter name when the paid
			// issue request is built.
			TextField2 tf = new TextField2( 65535 );
			((Item) tf).data = "from_name_f";
			// The saved full name is split at its first space: "Ivan Petrov" gives surname
			// "Petrov" here and first name "Ivan" below. If there is no space, or the space is at
			// index 0, both fields stay empty.
			if ( personal != null && personal.fio.indexOf( " " ) > 0 )
				tf.setText( personal.fio.substring( personal.fio.indexOf( " " ) + 1 ).trim() );
			mf.append( tf );
			mf.append( new MenuItem( "Имя:" ) );
			tf = new TextField2( 65535 );
			((Item) tf).data = "from_name";
			if ( personal != null && personal.fio.indexOf( " " ) > 0 )
				tf.setText( personal.fio.substring( 0, personal.fio.indexOf( " " ) ).trim() );
			mf.append( tf );
			mf.append( new MenuItem( "Паспорт:" ) );
			tf = new TextField2( 65535 );
			((Item) tf).data = "document_number";
			if ( personal != null  )
				tf.setText(  personal.documentNumber );
			mf.append( tf );
			mf.append( new MenuItem( "Адрес:" ) );
			tf = new TextField2( 65535 );
			((Item) tf).data = "from_address";
			if ( personal != null )
				tf.setText( personal.address );
			mf.append( tf );


			// Without saved personal data the button starts a paid issue (buyCardCommand); with
			// saved data it starts a search (reissueCardCommand2).
			if(personal == null)
				mf.append( MenuItem.createFromCommand(buyCardCommand) );
			else
				mf.append( MenuItem.createFromCommand(reissueCardCommand2) );
			mf.current.setListener( this );
			mf.current.addCommand( Commands.back );
			Form2.show( mf );

		} else if ( command == reissueCardCommand2 || command == buyCardCommand  ) {

			boolean validation = true;
			// Fields are checked in screen order and only the first empty one is reported, so the
			// user fixes them one at a time.
			if ( ( form.getItem( 3 ).getText() == null || form.getItem( 3 ).getText().trim().length() == 0 ) ) {
				validation = false;
				Form2.showAlert( "QIWI Visa Card", AlertType.WARNING, "Не заполнено поле \"фамилия\"!" );
			}
			else
			if ( ( form.getItem( 5 ).getText() == null || form.getItem( 5 ).getText().trim().length() == 0 ) ) {
				validation = false;
				Form2.showAlert( "QIWI Visa Card", AlertType.WARNING, "Не заполнено поле \"имя\"!" );
			}
			else
			if ( ( form.getItem( 7 ).getText() == null || form.getItem( 7 ).getText().trim().length() == 0 ) ) {
				validation = false;
				Form2.showAlert( "QIWI Visa Card", AlertType.WARNING, "Не заполнено поле \"паспорт\"!" );
			}
			else
			if ( ( form.getItem( 9 ).getText() == null || form.getItem( 9 ).getText().trim().length() == 0 ) ) {
				validation = false;
				Form2.showAlert( "QIWI Visa Card", AlertType.WARNING, "Не заполнено поле \"адрес\"!" );
			}
			if ( validation ) {
				if(command == reissueCardCommand2){
					// The search receives trimmed values, and its answer arrives through listener.
					CardList.getInstance().search(
							form.getItem( 3 ).getText().trim(),
							form.getItem( 5 ).getText().trim(),
							form.getItem( 7 ).getText().trim(),
							form.getItem( 9 ).getText().trim(), listener );
				}
				else if(command == buyCardCommand){
						ParamRecord value;
						// Paid issue goes to provider 20244 for "10.00", which matches the issue
						// price stated on the screen.
						Payment paywl = new Payment(new Provider(20244));
						paywl.paidAmount = "10.00";
						paywl.catalog = new ParamList();
						// Each parameter is named by the field's data tag. The values are sent
						// untrimmed, unlike the search path.
						value = new ParamRecord((String)form.getItem(3).data);
						value.value = form.getItem(3).getText();
						paywl.catalog.addElement(value);
						value = new ParamRecord((String)form.getItem(5).data);
						value.value = form.getItem(5).getText();
						paywl.catalog.addElement(value);
						value = new ParamRecord((String)form.getItem(7).data);
						value.value = form.getItem(7).getText();
						paywl.catalog.addElement(value);
						value = new ParamRecord((String)form.getItem(9).data);
						value.value = form.getItem(9).getText();
						paywl.catalog.addElement(value);

						// A batch holding this single payment is authorised, and the result goes
						// to listener.
						PaymentBatch batch = new PaymentBatch((byte) 0);
						batch.addElement(paywl);
						batch.sendAuth(this.listener);

				}
			}
		}
	}

	/**
	 * Экран помощи по виртуальным картам.
	 * При выборе вопроса из списка отображается экран 512 с ответом на него.
	 *
	 * @param form - форма со списком вопросов или null для построения экрана
	 * @param command - производимая команда
	 */
	private void showFaq(Form2 form, Command command) {
		if ( null == form ) {

			final Form2 mf = new Form2( 511, "Помощь" );
			mf.fillRemaining = true;

			// One list row per question, so the selected index lines up with QvcFaq.answers.
			for ( int i = 0; i < QvcFaq.questions.length; i++ )
				mf.append( MenuItem.createImageItem( QvcFaq.questions[ i ], (Image) null ) );

			mf.current.setListener( this );
			mf.current.addCommand( Commands.select );
			mf.current.addCommand( Commands.back );
			Form2.show( mf );

		} else if ( command == Commands.select ) {

			int k = form.getSelectedIndex();
			// An index outside answers, or a null answer, shows nothing and leaves the list on
			// screen.
			if ( k < QvcFaq.answers.length && k >= 0 && QvcFaq.answers[ k ] != null ) {

				final Form2 mf = new Form2( 512, "Помощь" );
				mf.fillRemaining = false;

				mf.append( new MenuItem( QvcFaq.questions[ k ], Item.headingFont ) );
				mf.append( new MenuItem( QvcFaq.answers[ k ] ) );
				mf.current.setListener( this );
				mf.current.addCommand( Commands.back );
				Form2.show( mf );
			}
		}
	}

	/**
	* Главное меню виртуальных Visa карт.
	* Отображается меню с двумя пунктами: первый запускает покупку новой карты,
	* второй загружает перечень карт на текущем аккаунте.
	*
	* @param f - форма меню или null для построения экрана
	* @param c - производимая команда
	*/
	private void showCardMenu(Form2 f, Command c) {
		if (f == null) {
			Form2 mf = new Form2(355, "QIWI Visa Virtual");

			// Each item carries its own command, so picking a row reports selectCommand or
			// Commands.select to showCardMenu.
			MenuItem i = MenuItem.createImageItem("Купить новую карту", cardIcon);
			i.setDefaultCommand(selectCommand);
			mf.append(i);

			i = MenuItem.createImageItem("Управлять картами", cardIcon);
			i.setDefaultCommand(Commands.select);
			mf.append(i);

			mf.current.addCommand( Commands.back );
			mf.current.setListener(this);
			Form2.show(mf);

		} else if (c == Commands.select) {
			// Cards load asynchronously with this as the callback, and the list screen is built
			// after they arrive.
			app.payment2.CardList.getInstance().loadCards(this);

		}else if (c == selectCommand) {
			// A new card is bought as an ordinary payment to provider 944, run by PaymentForm.openScreen.
			Provider p = new ItemRepository().findById(944);
			Payment pa = new Payment(p);
			PaymentForm.openScreen(pa);
		}
	}
	/**
	 * Инициализирует экран управления виртуальными Visa картами
	 * Пользователь может осуществлять управление картами и их финансовыми операциями.
	 *
	 * @param f - форма с отображением перечня карт
	 * @param c - производимая команда
	 */
	private void showOwnCards(Form2 f, Command c) {
		if (f == null) {
			Form2 mf = new Form2(350, "Ваши карты");
			if (mf.screenId == 350) {
				mf.clear();
				Vector cards = app.payment2.CardList.getInstance();
				int size = cards.size();

				if (size == 0) {
					MenuItem mi = new MenuItem("У вас отсутствуют купленные\n QIWI Visa Virtual ", 1);
					mf.append(mi);
				} else {
					for (int i = 0; i < size; i ++) {
						CardInfo ci = (CardInfo)cards.elementAt(i);
						// Each row has three lines: the card number, the expiry and the balance in
						// roubles.
						Item mi = MenuItem.createImageItem( ci.getPan() + "\n" + ci.getExpiryFormatted() + "\n" + ci.getBalance() + " руб.", cardIcon);
						// The card object is stored on the row so that a later selection can get
						// it back.
						mi.data = ci;
						mi.setDefaultCommand(Commands.select);
						mf.append(mi);
					}
				}

				// Select is offered only when there are cards; with none, only the notice and the
				// back commands remain.
				if (size > 0)
					mf.current.addCommand(Commands.select);
				else
					mf.current.removeCommand(Commands.select);

				mf.current.addCommand( Commands.back );
				mf.current.addCommand(refreshCommand);
				mf.current.setListener(this);
				mf.refresh();
			}
			Form2.show(mf);

		} else {
			// With no row selected, ci is null.
			CardInfo ci = (f.getSelectedItem() == null)? null : (CardInfo)f.getSelectedItem().data;

			if ( c == Commands.select )
				showCardActions(null, null, ci);
			else
			if ( c == refreshCommand )
				app.payment2.CardList.getInstance().loadCards(this);
		}
	}

	/**
	 * Инициализация экрана списка возможностей
	 * По выбору пользователем пункта из перечня возможностей происходит соответствующий запуск процесса
	 * @param f - форма с отображением перечня карт
	 * @param c - производимая команда
	 * @param ci - карта
	 */
	private void showCardActions(Form2 f, Command c, CardInfo ci) {
		if (f == null) {
			// Stored because the later select call passes no card; the switch below works on this
			// field.
			this.currentBi = ci;
			String sum = ci.getBalance();
			Form2 mf = new Form2(370, "Ваши возможности");
			MenuItem mi = new MenuItem("баланс: " + sum + " руб.");

			mf.append(mi);
			// These ids come back as the item tag and choose the branch of the switch below.
			mi = MenuItem.createImageItemWithLayout("Получить реквизиты карты", null, 130);
			mf.append(mi);
			mi = MenuItem.createImageItemWithLayout("Выписка по счету", null, 100);
			mf.append(mi);

			mi = MenuItem.createImageItemWithLayout("Пополнить карту", null, 110);
			mf.append(mi);
			// The transfer item is hidden only for the exact strings "0" and "0.00"; a zero
			// written any other way still shows it.
			if ( !sum.equals( "0" ) && !sum.equals( "0.00") ) {
				mi = MenuItem.createImageItemWithLayout("Перевести в QIWI Кошелек", null, 120);
				mf.append(mi);
			}

			mf.current.setListener( this );
			mf.current.addCommand( Commands.back );
			mf.current.setDefaultCommand( Commands.select );
			Form2.show( mf );

		} else if ( c == Commands.select ) {
			switch (f.getSelectedItem().id) {
				case 100:
					CardOperations hcops = CardOperations.forCard(this.currentBi);
					hcops.load(this);
					break;
				case 110:
					// Top-up is a payment to provider 20082 named by the card number, with rate
					// rule "3.5", rounding 1 and a timeout of 25 * 60000 = 1,500,000 ms, which is
					// 25 minutes.
					Provider i = new Provider(20082);
					i.name = this.currentBi.getPan();
					i.rateRule = "3.5";
					i.rounding = 1;
					i.timeout = 25 * 60000;
					PaymentForm.openScreen(new Payment(i));
					break;
				case 120:
					transferToWallet(null, null, this.currentBi);
					break;
				case 130:
					// The SMS confirmation is handled by a PaymentStartListener, not by this
					// controller.
					Form2.showAlert(370, "SMS", AlertType.CONFIRMATION, "Хотите получить SMS с реквизитами карты?", new Command[] {yesCommand, noCommand }, new PaymentStartListener(this) );
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Перевод средств с карты на счёт QIWI Кошелька
	 * @param f - форма с отображением баланса
	 * @param c - производимая команда
	 * @param ci - карта
	 */
	private void transferToWallet(Form2 f, Command c, CardInfo ci) {
		if (f == null) {

			Form2 mf = new Form2(360, "Списание");
			MenuItem mi = new MenuItem("баланс: " + ci.getBalance() + " руб.");

			mf.append(mi);
			mi = new MenuItem( "Укажите сумму, которую Вы хотите перевести с карты " + ci.getPan() + " на счет Вашего QIWI Кошелька", 1 );

			mf.append(mi);
			// The input accepts up to ten digits and is filled in with the whole balance.
			InputForm ff = new InputForm( "\\d{10}", 10 );
			ff.setText(ci.getBalance());
			mf.append(ff);
			mf.current.addCommand( Commands.back );
			mf.current.addCommand( nextCommand2 );
			mi = MenuItem.createFromCommand(nextCommand2);
			mf.append(mi);
			mf.current.setListener( this );
			Form2.show( mf );
		} else 	if ( c == nextCommand2 ) {
				// Item 2 is the input field (0 is the balance line and 1 the prompt); its trimmed
				// text is kept in amount for the yes step.
				amount = f.getItem( 2 ).getText().trim();
				// An empty sum or exactly "0" returns without any message; a value such as "00"
				// still goes on to confirmation.
				if (amount.length() == 0 || amount.equals("0") ) {
					return;
				}
				// This controller is the confirm handler, so yesCommand comes back here and
				// reaches the branch below.
				Form2.showAlert( 360, "Подтверждение", AlertType.CONFIRMATION, "Вы действительно хотите перевести указанную сумму на счёт вашего QIWI Кошелька?\n ВНИМАНИЕ! Выполнение операции займет несколько минут.", new Command[] { yesCommand, noCommand }, this );
		} else if (c == yesCommand) {

				// The transfer uses the amount saved at the continue step and the card passed in
				// by the caller.
				app.payment2.CardList.getInstance().loadPayment(this, amount, ci);
				Form2.show(this.form);
				Form2.discard(f);
		}
	}

	/**
	 * Инициализация списка детальной выписки по карте
	 * @param f - форма с отображением выписки
	 * @param c - производимая команда
	 */
	private void showStatement(Form2 f, Command c) {
		if (f == null) {
			Form2 mf = new Form2(380, "Выписка по счету");

			// Filling is a separate method so that the same form can be cleared and filled again
			// when the operations reload.
			fillStatement(mf);

			Form2.show( mf );

		} else if (c == refreshCommand) {
			// Back reloads the operations of the current card, which fills the statement again.
			CardOperations hcops = CardOperations.forCard(currentBi);
			hcops.load(this);
		}  else if (c == detailsCommand) {
			// The selected row holds the PaymentDetails set by fillStatement.
			PaymentDetails pd = (PaymentDetails)f.getSelectedItem().data;

			Form2 mf = new Form2("Транзакция");

			MenuItem mi = MenuItem.createLabeledField("Дата создания платежа", pd.getTimestamp());
			mf.append(mi);

			mi = MenuItem.createLabeledField("Дата проведения платежа", pd.getProcessedDate());
			mf.append(mi);

			mi = MenuItem.createLabeledField("Получатель", pd.getDescription());
			mf.append(mi);

			mi = MenuItem.createLabeledField("Комментарий", pd.getComment());
			mf.append(mi);

			mi = MenuItem.createLabeledField("Сумма платежа в рублях", pd.getAmount());
			mf.append(mi);

			mi = MenuItem.createLabeledField("Сумма платежа в валюте платежа", pd.getAmountInCurrency());
			mf.append(mi);

			mi = MenuItem.createLabeledField("Валюта платежа", pd.getCurrency());
			mf.append(mi);

			mi = MenuItem.createLabeledField("Валюта карты", pd.getCardCurrency());
			mf.append(mi);

			mf.current.setListener(this);
			mf.current.addCommand( Commands.back );

			Form2.show(mf);

		}
	}
	/**
	 * Прорисовка списка детальной выписки платежных операций по карте
	 * @param mf - форма выписки
	 */
	private void fillStatement(Form2 mf) {

		// Only a statement form with id 380 is filled, and it is cleared first so that a reload
		// does not duplicate rows.
		if (mf != null && mf.screenId == 380) {
			mf.clear();
			Vector at = CardOperations.getOperations();
			int size = at.size();

			// An empty list is shown as a load failure, not as a statement with no operations.
			if (size == 0) {
				MenuItem mi = new MenuItem("Не удалось загрузить список операций по карте. Попробуйте повторить позднее.", 1);
				mf.append(mi);
			} else {
				for (int i = 0; i < size; i++) {


						PaymentDetails pd = (PaymentDetails)at.elementAt(i);
						// Every operation row is followed by a separator, so operation i sits at
						// item 2i.
						Item mi = MenuItem.createImageItem(pd.getSummary(), (Image) null);
						mi.data = pd;
						mi.setDefaultCommand(detailsCommand);
					mf.append(mi);
					mi = MenuItem.createSeparator();
					mf.append(mi);
			}
				}

			mf.current.setListener(this);
			mf.current.addCommand( Commands.back );
			// The details command is added only when there are operations to open.
			if (size > 0)
				mf.current.addCommand(detailsCommand);
			else
				mf.current.removeCommand(detailsCommand);
			mf.current.addCommand( refreshCommand );

			mf.refresh();
		}
	}


    /*
     * Drives the payment screens: each handler builds and shows its form when given a null form, and
     * acts on the command when called back with that form. Provider lists load behind a splash screen
     * through a TaskQueue, and a chosen provider is routed by its type to a card form, the phone
     * top-up form or straight to PaymentForm.openScreen as a new Payment. Forms share state through Form2.getForm
     * and each form's data: form 290 leaves a typed number there and form 60 leaves newEntryCommand,
     * and processPayment reads both when it creates a Payment. Card numbers and the chosen favorite
     * stay in fields across PaymentBatch requests that take this controller as listener.
     *
     * Serves as the listener for the forms it builds and is passed to PaymentBatch and UserAccount so
     * their results come back here.
     */

    /**
     * With a null form, shows form 385 with the terms text, a 16-digit input and an OK item; when
     * called back with nextCommand, it reads the input and sends the card request with this as
     * listener.
     */
    private void visaTransfer(final Form2 visaForm, final Command command) {
        if (visaForm == null) {
            final Form2 visaForm2 = new Form2(385, "Visa Money Transfer");
            visaForm2.append(new MenuItem("Перевод наличными на карты Visa, выданные любыми банками следующих стран: Россия, Азербайджан,Грузия, Казахстан, Киргизия, Молдова, Украина, Узбекистан, Таджикистан.\n\nОграничения на перевод на одного отправителя или получателя:Россия: сумма переводов не более 600 000 рублей в месяц и не более 150 000 рублей за текущие 4 дня.\nДругие страны: не более 5 переводов в день, сумма переводов не более 150 000 рублей за текущие 7 дней.\n\nКомиссия: Россия – 20 руб. + 2%, другие страны – 40 руб. + 2%.\n\nМаксимальная сумма платежа с учетом комиссии - 15 000 руб.\n\nСрок зачисления на карту зависит от банка получателя (от 2 минут до 2-х рабочих дней)\n\nУслуга предоставляется согласно оферте.\n", 0));
            final InputForm visaField = new InputForm("\\d{16}", 16);
            visaForm2.append(new MenuItem("Номер карты:", 0));
            visaForm2.append(visaField);
            visaForm2.append(MenuItem.createFromCommand(AppController.nextCommand));
            visaForm2.current.addCommand(Commands.back);
            visaForm2.current.addCommand(AppController.nextCommand);
            visaForm2.current.setListener(this);
            Form2.show(visaForm2);
            return;
        }
        if (command == AppController.nextCommand) {
            // The input sits at index 2, after the terms text (0) and the label (1); inserting
            // items before it would shift this index.
            this.cardNumber = visaForm.getItem(2).getText();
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
            final InputForm mastercardField = new InputForm("\\d{19}", 19);
            mastercardForm.append(new MenuItem("Номер карты:", 0));
            mastercardForm.append(mastercardField);
            mastercardForm.append(MenuItem.createFromCommand(AppController.nextCommand));
            mastercardForm.current.addCommand(Commands.back);
            mastercardForm.current.addCommand(AppController.nextCommand);
            mastercardForm.current.setListener(this);
            Form2.show(mastercardForm);
            return;
        }
        if (command == AppController.nextCommand) {
            // Index 2 is the input field, as in visaTransfer.
            this.lastPhone = mcForm.getItem(2).getText().trim();
            if (this.lastPhone.trim().length() < 16) {
                return;
            }
            new PaymentBatch((byte) 0).sendMastercardRequest(this.lastPhone, this);
        }
    }

    /**
     * With a null form, shows the security code screen (form 25); the code field's commands go to
     * an AccountMatchListener while the root commands return here. forgotCodeCommand only raises alert
     * 1003, whose answer comes back here as yesCommand or noCommand, and noCommand matches no
     * branch.
     */
    private void securityCodeScreen(final Form2 form2, final Command command) {
        if (form2 == null) {
            final Form2 form3 = new Form2(25, null);
            form3.append(MenuItem.createSpacer(4));
            form3.append(MenuItem.createAlignedImage(AppController.codeIcon, 1));
            form3.append(new MenuItem("Защитный код:"));
            final TextField2 codeField = new TextField2(10, 1);
            ((Item) codeField).setListener(new AccountMatchListener(this, codeField));
            // Masks every typed character with '*'.
            codeField.passwordChar = '*';
            form3.append(codeField);
            form3.current.addCommand(AppController.forgotCodeCommand);
            form3.current.addCommand(Commands.ok);
            form3.current.addCommand(AppController.aboutCommand);
            form3.current.setListener(this);
            Form2.show(form3);
            return;
        }
        if (command == AppController.forgotCodeCommand) {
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
            Form2.reset();
            this.phoneScreen(null, null);
        }
        else if (command == AppController.aboutCommand) {
            this.showAboutForm(null, null);
        }
    }

    /**
     * Loops instead of recursing: opening a provider group replaces provider, nulls form and goes
     * round again to load that group's list. With a null form it shows the splash and
     * starts a TaskQueue that runs ProvidersLoadCallback for the provider, with
     * ProviderMenuBuilder and the splash as progress view. Commands.select routes the selected entry,
     * searchProviderCommand opens the search, and any other command does nothing.
     */
    public final void processPayment(Form2 form, Provider provider, final Command command) {
        while (true) {
            if (form == null) {
                final SplashScreen splash = SplashScreen.getInstance();
                AccountRequest.show(splash);
                final TaskQueue taskQueue = new TaskQueue(new ProviderMenuBuilder(this, provider));
                taskQueue.add(new ProvidersLoadCallback(provider));
                taskQueue.start((ProgressDisplay) splash);
                return;
            }
            if (command != Commands.select) {
                break;
            }
            final Provider payload = (Provider) form.getSelectedItem().data;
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
            final Form2 favoritesForm = Form2.getForm(60);
            // newEntryCommand, left in the favorites form's data by selectFavorite, gives a payment
            // started from this list status 1.
            if (favoritesForm != null && favoritesForm.data == AppController.newEntryCommand) {
                newPayment.status = 1;
            }
            final Form2 phoneForm = Form2.getForm(290);
            // A number that phoneTopUp left in form 290 becomes the payment's catalog value, and
            // that form is closed so the number is used only once. Example: entering 1234567890
            // and pressing OK stores those digits, loads provider 901's list, and the provider
            // picked there starts its payment with that number.
            if (phoneForm != null && phoneForm.data != null) {
                newPayment.getCatalog().setAccount((String) phoneForm.data);
                Form2.discard(phoneForm);
            }
            PaymentForm.openScreen(newPayment);
            return;
        }
        if (command == AppController.searchProviderCommand) {
            this.searchProvider(null, null);
        }
    }

    /**
     * Looks up provider 901 on every call, both when showing and when handling. The number field
     * holds up to 10 digits, and its ProviderLoadListener is given the empty MenuItem placed below it.
     */
    private void phoneTopUp(final Form2 form, final Command command) {
        final Provider obj = new ItemRepository().findById(901);
        if (form == null) {
            final Form2 form2 = new Form2(290, obj.name);
            final MenuItem menuItem = new MenuItem("");
            form2.append(new MenuItem("Номер телефона:"));
            final InputForm value = new InputForm("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10);
            ((Item) value).setListener(new ProviderLoadListener(this, menuItem, value));
            ((Item) value).id = 10;
            form2.append(value);
            form2.append(menuItem);
            form2.append(MenuItem.createFromCommand(AppController.nextCommand));
            form2.current.setListener(this);
            form2.current.addCommand(Commands.back);
            form2.current.addCommand(AppController.nextCommand);
            Form2.show(form2);
            return;
        }
        if (command == AppController.nextCommand) {
            final String digits = ((InputForm) form.findItem(10)).getDigits();
            if (this.pendingPayment == null) {
                this.processPayment(null, obj, null);
                // The digits stay in this form's value until a provider is picked from the list,
                // where processPayment reads them.
                form.data = digits;
                return;
            }
            Form2.discard(form);
            final Payment payment = new Payment(this.pendingPayment);
            payment.getCatalog().setAccount(digits);
            final Form2 form3 = Form2.getForm(60);
            if (form3 != null && form3.data == AppController.newEntryCommand) {
                payment.status = 1;
            }
            PaymentForm.openScreen(payment);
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
            form3.addText("Укажите название провайдера:");
            Item item = new TextField2();
            ((TextField2) item).setSource(ItemRepository.createBackend());
            item.setListener(this);
            form3.append(item);
            form3.current.setListener(this);
            form3.current.addCommand(Commands.back);
            Form2.show(form3);
            return;
        }
        if (obj == MenuItem.selectCommand) {
            final Provider payload = (Provider) form2.getSelectedItem().data;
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
                PaymentForm.openScreen(new Payment(payload));
            }
            Form2.discard(form2);
        }
    }

    /**
     * Handles form 60. OK runs the selected favorite, refreshCommand asks PaymentBatch for the book
     * list, deleteCommand confirms deletion through a NavigationListener, and newEntryCommand opens
     * the default provider list in the mode where new payments get status 1.
     */
    private void selectFavorite(final Form2 form2, final Command obj) {
        if (form2 == null) {
            final Form2 form3 = new Form2(60, "Избранные платежи");
            this.populateFavorites(form3);
            Form2.show(form3);
            return;
        }
        final Payment payment = (form2.getSelectedItem() == null) ? null : ((Payment) form2.getSelectedItem().data);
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
                    new PaymentBatch((byte) 0).sendCardRequestWithCode(this.cardNumber, payment.getProvider().type, this);
                    return;
                case 21012:
                case 21013:
                    this.lastPhone = payment.getAccountValue();
                    this.pendingFragment = payment;
                    new PaymentBatch((byte) 0).sendMastercardRequestWithCode(this.lastPhone, payment.getProvider().type, this);
                    return;
                default:
                    PaymentForm.openScreen(payment);
                    break;
            }
        }
        else if (obj == AppController.refreshCommand) {
            PaymentBatch.getInstance().sendBookList(this);
        }
        else if (obj == AppController.deleteCommand && payment != null) {
            Form2.showAlert(1001, "Внимание", AlertType.CONFIRMATION, "Удалить избранный платеж?", new Command[] { AppController.yesCommand, AppController.noCommand }, new NavigationListener(payment));
        }
        else if (obj == AppController.newEntryCommand) {
            // Left on the form so processPayment and phoneTopUp can detect this mode through
            // Form2.findForm(60).
            form2.data = obj;
            this.processPayment(null, ItemRepository.placeholder, null);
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
        if (form2.screenId != 60) {
            return;
        }
        form2.clear();
        final PaymentBatch batch = PaymentBatch.getInstance();
        final int size = batch.size();
        // With short numbers shown, each entry with a nonzero attempts count shows that count as trailing
        // text.
        final boolean b = AppConfig.getInstance().showShortNumbers;
        batch.fetchFavorites();
        for (int i = 0; i < size; ++i) {
            final Payment payment = (Payment) batch.elementAt(i);
            // Payments of online providers are not listed
            if (payment.getProvider() == null || !payment.getProvider().online) {
                final MenuItem imageItem = MenuItem.createImageItem(payment.extra, AppController.favoriteIcon);
                if (b && payment.attempts != 0) {
                    imageItem.trailingText = String.valueOf(payment.attempts);
                }
                imageItem.data = payment;
                form2.append(imageItem);
            }
        }
        // With size 0 there is no default command and deleteCommand is removed, so Delete appears
        // only when the batch has entries.
        form2.current.setDefaultCommand(size == 0 ? null : Commands.ok);
        form2.current.addCommand(Commands.back);
        form2.current.addCommand(AppController.refreshCommand);
        form2.current.addCommand(AppController.newEntryCommand);
        form2.current.setListener(this);
        if (size > 0) {
            form2.current.addCommand(AppController.deleteCommand);
        }
        else {
            form2.current.removeCommand(AppController.deleteCommand);
        }
        form2.relayout();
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
            form3.current.addCommand(Commands.back);
            form3.current.setDefaultCommand(Commands.ok);
            form3.current.setListener(this);
            Form2.show(form3);
            return;
        }
        switch (form2.getSelectedIndex()) {
            case 0:
                this.showReportMenu(null, null);
                return;
            case 1:
                UserAccount.getInstance().fetchBalance(this);
                break;
            default:
                break;
        }
    }

	/*
	 * Drives the payment report screens: a period picker, a list of payments for the chosen period, a
	 * statistics summary and a support-call page. Each handler is first called with a null screen to
	 * build and show its form, with this controller as the command listener. Later it is called with
	 * that form and the pressed command so it can react. The period picker starts a PaymentBatch
	 * request with this controller as callback. The list form keeps the returned batch in its payments
	 * field so the resend and statistics commands can reach it, and form ids tell the handlers which
	 * form a call belongs to.
	 */

	/**
	 * Builds the period picker when screen is null; otherwise it reacts only to the OK command,
	 * and every other command is ignored here.
	 */
	private void showReportMenu(Form2 screen, Command command) {
		if (screen == null) {
			screen = new Form2(110, "Отчет");
			screen.append(MenuItem.createWithData("За сегодня", Commands.select));
			screen.append(MenuItem.createWithData("За вчера", Commands.select));
			screen.append(MenuItem.createWithData("За неделю", Commands.select));
			screen.append(MenuItem.createSeparator());
			screen.append(MenuItem.createWithData("За период", Commands.select));
			screen.append(new MenuItem("c:"));
			// The range defaults to seven days ago (604800000 ms) through one day ahead (86400000
			// ms).
			screen.append(InputForm.createDate(new Date(System.currentTimeMillis() - 604800000L)));
			screen.append(new MenuItem("по:"));
			screen.append(InputForm.createDate(new Date(System.currentTimeMillis() + 86400000L)));

			screen.current.addCommand(Commands.back);
			screen.current.setDefaultCommand(Commands.ok);
			screen.current.setListener(this);

			Form2.show(screen);
			return;
		}

		if (command == Commands.ok) {
			int itemCount = screen.getSelectedIndex();
			// Values above 2 select the custom period with its two date fields
			if (itemCount > 2) {
				// These indices follow the append order above: 0 to 2 are the presets, 3 the
				// separator, 4 the custom entry, 5 the "c:" label, 6 the from-date, 7 the "по:"
				// label and 8 the to-date, so reordering the appends breaks these casts.
				InputForm fromField = (InputForm) screen.getItem(6);
				InputForm toField = (InputForm) screen.getItem(8);
				long fromTime = fromField.getDate2().getTime();
				long diff = toField.getDate2().getTime() - fromTime;

				// Only a to-date earlier than the from-date is rejected; equal dates give a diff
				// of 0 and pass, and the alert leaves the picker open for correction.
				if (diff < 0L) {
					Form2.showAlert("PayApp", AlertType.ERROR, "Период указан неверно");
					return;
				}

				String fromDate = fromField.getDateDotted();
				String toDate = toField.getDateDotted();
				new PaymentBatch((byte) 0).sendCustomPeriod(fromDate, toDate, this);
				return;
			}

			// For two or fewer, itemCount itself is passed as the period selector.
			new PaymentBatch((byte) 0).sendPeriod(itemCount, this);
		}
	}

	/**
	 * Routes list events: a null screen builds form 120 from batch, a null command refills the
	 * existing form with a new batch, and the named commands resend, open details or show
	 * statistics for the batch stored on the form.
	 */
	private void handlePaymentCommand(Form2 screen, PaymentBatch batch, Command command) {
		if (screen == null) {
			screen = new Form2(120, "Отчет");
			fillPaymentList(screen, batch);
			Form2.show(screen);
			return;
		}

		if (command == refreshCommand) {
			((PaymentBatch) screen.data).resend(this);
			return;
		}

		if (command == detailsCommand) {
			// Rows added by fillPaymentList carry their Payment as payload, which the cast relies
			// on; with nothing selected the command does nothing.
			Item selected = screen.getSelectedItem();
			if (selected != null) {
				Payment payment = (Payment) selected.data;
				PaymentScreen accountsScreen = PaymentScreen.create(payment);
				accountsScreen.showForm();
			}
			return;
		}

		if (command == null) {
			fillPaymentList(screen, batch);
			return;
		}

		if (command == statisticsCommand) {
			showStatistics(null, (PaymentBatch) screen.data);
		}
	}

	/**
	 * Returns without change for any form other than the list form 120 or for a null batch, so
	 * stray callbacks leave the screen as it was.
	 */
	private void fillPaymentList(Form2 screen, PaymentBatch batch) {
		if (screen == null) {
			return;
		}

		if (screen.screenId != 120 || batch == null) {
			return;
		}

		// Clearing first lets a refill replace the rows instead of appending duplicates.
		screen.clear();
		int count = batch.size();
		// Stored on the form so the resend and statistics commands can reach the batch later.
		screen.data = batch;
		// More than two payments are grouped by operator
		boolean groupByOperator = count > 2;
		Hashtable groups = null;
		if (groupByOperator) {
			groups = new Hashtable(1);
		}

		for (int i = 0; i < count; i++) {
			Payment payment = (Payment) batch.elementAt(i);
			Image icon = payment.getIcon();
			MenuItem row = MenuItem.createImageItem(payment.getProviderName(), icon);
			row.trailingText = payment.paidAmount;
			row.data = payment;

			if (groupByOperator) {
				String operatorName = payment.getOperatorName();
				if (groups.containsKey(operatorName)) {
					Vector children = (Vector) groups.get(operatorName);
					children.addElement(row);
				} else {
					Vector children = new Vector(2);
					children.addElement(row);
					groups.put(operatorName, children);
				}
				// Grouped rows are appended later under their operator header, not here.
				continue;
			}

			screen.append(row);
		}

		if (groupByOperator) {
			// Hashtable key order is unspecified, so groups need not appear in batch order, though
			// rows inside a group keep it.
			for (Enumeration e = groups.keys(); e.hasMoreElements();) {
				String operatorName = (String) e.nextElement();
				MenuItem operatorItem = MenuItem.createExpandableGroup(operatorName);
				screen.append(operatorItem);
				long paidSum = 0L;
				Vector children = (Vector) groups.get(operatorName);
				int childCount = children.size();

				for (int i = 0; i < childCount; i++) {
					MenuItem child = (MenuItem) children.elementAt(i);
					screen.append(child);
					Payment payment = (Payment) child.data;
					// Only payments in progress bucket 3 add to the group total: three rows of
					// which one is in bucket 2 total just the other two.
					if (payment.getProgressBucket() == 3) {
						paidSum += Payment.parseAmount(payment.paidAmount);
					}
					operatorItem.children.addElement(child);
				}

				operatorItem.trailingText = Payment.formatAmount(paidSum);
			}
		}

		// The statistics command is offered only when there are rows to summarize; an empty period
		// instead gets a spacer of 30 followed by a notice.
		if (count > 0) {
			screen.current.addCommand(statisticsCommand);
		} else {
			MenuItem emptyText = MenuItem.createLabel("Нет платежей в указанный период");
			emptyText.alignment = 1;
			screen.append(MenuItem.createSpacer(30));
			screen.append(emptyText);
		}

		screen.current.addCommand(Commands.back);
		screen.current.addCommand(refreshCommand);
		// With no rows there is nothing to open, so no default command is set.
		screen.current.setDefaultCommand(count > 0 ? detailsCommand : null);
		screen.current.setListener(this);
		screen.relayout();
	}

	/**
	 * Builds form 105 only when called with a null screen and a non-null batch; an existing screen
	 * is never rebuilt.
	 */
	private void showStatistics(Form2 screen, PaymentBatch batch) {
		if (screen != null) {
			return;
		}

		if (batch == null) {
			return;
		}

		screen = new Form2(105, "Статистика");
		int topupCount = 0;
		long topupAmount = 0L;
		int successCount = 0;
		long successAmount = 0L;
		int failedCount = 0;
		int processingCount = 0;
		int count = batch.size();

		for (int i = 0; i < count; i++) {
			Payment payment = (Payment) batch.elementAt(i);
			// imageKind 0 counts as a balance top-up and is kept out of the success, processing
			// and failed tallies.
			if (payment.imageKind == 0) {
				topupCount++;
				topupAmount += Payment.parseAmount(payment.paidAmount);
				continue;
			}

			if (payment.getProgressBucket() == 3) {
				successCount++;
				successAmount += Payment.parseAmount(payment.paidAmount);
				Payment.parseAmount(payment.amount);
				continue;
			}

			// Payments in buckets other than 2, 3 and 4 are counted in no tally.
			if (payment.getProgressBucket() == 2) {
				processingCount++;
			} else if (payment.getProgressBucket() == 4) {
				failedCount++;
			}
		}

		// Only period 3 shows its from and to dates.
		if (batch.period == 3) {
			String periodText = new StringBuffer().append("Период c ")
					.append(batch.fromDate).append(" по ")
					.append(batch.toDate).toString();
			screen.append(new MenuItem(periodText, 1, null, Item.headingFont));
		}

		String successText = new StringBuffer().append("Успешно проведено ")
				.append(successCount).append(" платежей на сумму ")
				.append(Payment.formatAmount(successAmount)).append(" руб. ")
				.toString();
		screen.append(new MenuItem(successText));

		if (processingCount > 0) {
			String processingText = new StringBuffer().append("В обработке ")
					.append(processingCount).append(" платежей.").toString();
			screen.append(new MenuItem(processingText));
		}

		if (failedCount > 0) {
			String failedText = new StringBuffer().append("Не проведено ")
					.append(failedCount).append(" платежей.").toString();
			screen.append(new MenuItem(failedText));
		}

		if (topupCount > 0) {
			String topupText = new StringBuffer()
					.append("Баланс пополнялся ").append(topupCount)
					.append(" раз(a) на сумму ")
					.append(Payment.formatAmount(topupAmount))
					.append(" руб.").toString();
			screen.append(new MenuItem(topupText));
		}

		screen.disposeOnPop = false;
		screen.current.addCommand(Commands.back);
		screen.current.setListener(this);
		Form2.show(screen);
	}

	/**
	 * Support page: a null screen builds form 509; later calls answer its three call commands.
	 */
	private void callSupport(Form2 screen, Command command) {
		if (screen == null) {
			screen = new Form2(509, "Позвонить в поддержку");
			screen.append(new MenuItem("Обращаем ваше внимание, что для максимально качественного и оперативного решения любых вопросов, связанных с работой сервиса, наиболее предпочтительным является письменное обращение в службу поддержки через форму обратной связи."));
			screen.append(MenuItem.createSeparator());
			screen.append(MenuItem.createFromCommand(writeSupportCommand));
			screen.append(MenuItem.createFromCommand(supportPhoneCommand));
			screen.append(MenuItem.createLabel("Звонок по России бесплатный"));
			screen.append(MenuItem.createFromCommand(supportPhoneCommand2));
			screen.append(MenuItem.createLabel("Для Москвы и Московской области"));

			screen.current.setListener(this);
			screen.current.addCommand(writeSupportCommand);
			screen.current.addCommand(supportPhoneCommand);
			screen.current.addCommand(supportPhoneCommand2);
			screen.current.addCommand(Commands.back);
			screen.prepare();
			Form2.show(screen);
			return;
		}

		// This and supportPhoneCommand2 ask for confirmation with the same text in dialog 550 but hand it
		// different listeners, which decide what happens on Yes.
		if (command == supportPhoneCommand) {
			Form2.showAlert(550, "Звонок", AlertType.CONFIRMATION,
					"Завершить работу приложения и позвонить?",
					new Command[]{yesCommand, noCommand},
					new HotlineConfirmListener());
			return;
		}

		if (command == supportPhoneCommand2) {
			Form2.showAlert(550, "Звонок", AlertType.CONFIRMATION,
					"Завершить работу приложения и позвонить?",
					new Command[]{yesCommand, noCommand},
					new DialConfirmListener());
			return;
		}

		// Closes the support form before calling openSupportChat with no screen or command, the
		// call that builds it.
		if (command == writeSupportCommand) {
			Form2.discard(screen);
			openSupportChat(null, null);
		}
	}

	/*
	 * Drives several menu flows of a payment client as screen-by-screen dialogs: a four-step support
	 * request, a withdrawal menu, a money-transfer list and a card-number and PIN login. Each handler
	 * is first called with a null form to build and show its screen, then called again with the
	 * current form and the chosen command to check input and move on. Screens are told apart by
	 * numeric form ids, and later steps reread earlier screens through Form2.find, so those screens
	 * must still be findable. The static commands and images are shared by every handler, while
	 * currentFragment, phoneNumber and contactEmail carry state between calls of the login flow.
	 */

	/**
	 * Экран поддержки.
	 */
	private void openSupportChat(Form2 currentForm, Command selectedCommand) {
		// Первый вариант экрана. Ввод номера телефона и E-mail.
		if (currentForm == null) {
			// Step one, form 505: item 1 is the wallet field and item 3 the e-mail field, and
			// later steps read exactly these indices.
			Form2 screen = new Form2(505, "Поддержка");
			screen.append(new MenuItem("Номер вашего кошелька:"));
			TextField2 inputForm = new TextField2(10, 1);
			// A stored phone is prefilled only when it has exactly 10 characters, and at level 5
			// the prefilled field is also locked against editing.
			if ((UserAccount.getInstance().getPhone() != null)
					&& (UserAccount.getInstance().getPhone().length() == 10)) {
				inputForm.setText(UserAccount.getInstance().getPhone());
				if (UserAccount.getInstance().getLevel() == 5) {
					((Item) inputForm).editable = false;
				}
			}
			screen.append(inputForm);
			screen.append(new MenuItem("Контактный E-mail:"));
			inputForm = new TextField2(1567);
			screen.append(inputForm);
			screen.current.setListener(this);
			screen.current.addCommand(nextCommand);
			screen.current.addCommand(Commands.back);
			Form2.show(screen);
		} else if ((selectedCommand == nextCommand) && (currentForm.screenId == 505)) {
			// Indices 1 and 3 skip the label items at 0 and 2.
			String phone = ((TextField2) currentForm.getItem(1)).getText();
			String email = ((TextField2) currentForm.getItem(3)).getText();
			// The wallet number must be exactly 10 characters, so 9 digits raise a warning and the
			// user stays on this screen.
			if ((phone == null) || (phone.length() != 10)) {
				Form2.showAlert("Ошибка", AlertType.WARNING,
						"Введите номер вашего QIWI Кошелька");
			} else if ((email == null) || (email.length() == 0)) {
				Form2.showAlert("Ошибка", AlertType.WARNING,
						"Введите адрес вашей электронной почты");
			} else {
				// Второй вариант экрана. Причина обращения.
				Form2 screen = new Form2(506, "Причина обращения");
				// All eight radio items are built with the same argument 20, and their positions 0
				// to 7 become reason codes 1 to 8 later, so reordering them changes the code that
				// is sent.
				MenuItem item = MenuItem
						.createRadioItemIndexed("Восстановить пароль", 20);
				item.setListener(this);
				screen.append(item);
				item = MenuItem.createRadioItemIndexed(
						"Восстановить PIN код", 20);
				item.setListener(this);
				screen.append(item);
				item = MenuItem.createRadioItemIndexed("Оплата услуг", 20);
				item.setListener(this);
				screen.append(item);
				item = MenuItem.createRadioItemIndexed(
						"Перевод на другой кошелек", 20);
				item.setListener(this);
				screen.append(item);
				item = MenuItem.createRadioItemIndexed("Вывод", 20);
				item.setListener(this);
				screen.append(item);
				item = MenuItem.createRadioItemIndexed("Пополнение", 20);
				item.setListener(this);
				screen.append(item);
				item = MenuItem.createRadioItemIndexed("Мошенничество", 20);
				item.setListener(this);
				screen.append(item);
				item = MenuItem.createRadioItemIndexed("Другая тема", 20);
				item.setListener(this);
				screen.append(item);
				screen.current.setListener(this);
				screen.current.addCommand(nextCommand);
				screen.current.addCommand(Commands.back);
				Form2.show(screen);
			}
		} else if ((selectedCommand == nextCommand) && (currentForm.screenId == 506) && (Form2.getForm(507) == null)) {
			// Третий вариант экрана. Ввод произвольного текста.
			int reason = 0;
			String text = null;
			// The first checked item wins and position n gives reason n+1; for example, the fourth
			// item (index 3) gives 4. If nothing is checked, reason stays 0 and only an alert is
			// shown.
			if (((MenuItem) currentForm.getItem(0)).isChecked()) {
				reason = 1;
			} else if (((MenuItem) currentForm.getItem(1)).isChecked()) {
				reason = 2;
			} else if (((MenuItem) currentForm.getItem(2)).isChecked()) {
				reason = 3;
			} else if (((MenuItem) currentForm.getItem(3)).isChecked()) {
				reason = 4;
			} else if (((MenuItem) currentForm.getItem(4)).isChecked()) {
				reason = 5;
			} else if (((MenuItem) currentForm.getItem(5)).isChecked()) {
				reason = 6;
			} else if (((MenuItem) currentForm.getItem(6)).isChecked()) {
				reason = 7;
			} else if (((MenuItem) currentForm.getItem(7)).isChecked()) {
				reason = 8;
			}
			if (reason == 0) {
				// Далее comes twice (from the bar and from the focused reason): one alert.
				if (Form2.getCurrent() == currentForm)
					Form2.showAlert("Написать в поддержку", AlertType.WARNING,
							"Выберите причину обращения");
			} else {
				// Reasons 1, 2 and 7 share one generic prompt, while the other reasons ask for the
				// details that fit their kind of operation.
				switch (reason) {
				case 1:
				case 2:
				case 7:
					text = "Введите причину обращения или комментарий";
					break;
				case 3:
					text = "Введите дату совершения платежа, сумму платежа, название провайдера и причину обращения";
					break;
				case 4:
					text = "Введите дату перевода, сумму, номер кошелька на который осуществлялся перевод и причину обращения";
					break;
				case 5:
					text = "Введите дату операции, сумму, название провайдера и причину обращения";
					break;
				case 6:
					text = "Введите дату пополнения, сумму, через какую систему производили пополнение и причину обращения";
					break;
				case 8:
					text = "Введите причину обращения";
					break;
				}
				// Form 507 holds the prompt at item 0 and the free text at item 1, which both the
				// summary step and the send step read.
				Form2 screen = new Form2(507, "Поддержка");
				screen.append(new MenuItem(text));
				TextField2 inputForm = new TextField2(65535);
				screen.append(inputForm);
				screen.current.setListener(this);
				screen.current.addCommand(nextCommand);
				screen.current.addCommand(Commands.back);
				Form2.show(screen);
			}
		} else if ((selectedCommand == nextCommand) && (currentForm.screenId == 507)) {
			// Четвёртый вариант экрана.
			if ((((TextField2) currentForm.getItem(1)).getText() == null)
					|| (((TextField2) currentForm.getItem(1)).getText()
							.length() == 0)) {
				// A null or empty text raises a warning and stays on form 507.
				Form2.showAlert("Написать в поддержку", AlertType.WARNING,
						"Введите причину обращения");
			} else {
				Form2 screen = new Form2(508, "Поддержка");
				// Wallet and e-mail are reread from form 505, so that screen must still exist when
				// this step runs.
				String phone = ((TextField2) Form2.getForm(505).getItem(1))
						.getText();
				String email = ((TextField2) Form2.getForm(505).getItem(3))
						.getText();
				TextField2 inputForm = new TextField2(65535);
				((Item) inputForm).editable = false;
				inputForm.setText(phone);
				screen.append(new MenuItem("Номер вашего кошелька:"));
				screen.append(inputForm);
				inputForm = new TextField2(1567);
				((Item) inputForm).editable = false;
				inputForm.setText(email);
				screen.append(new MenuItem("Контактный E-mail:"));
				screen.append(inputForm);
				// Reason defaults to 1 and item 0 is not tested; this still means item 0, because
				// step three refuses to go on when nothing is checked.
				int reason = 1;
				if (((MenuItem) Form2.getForm(506).getItem(1)).isChecked()) {
					reason = 2;
				} else if (((MenuItem) Form2.getForm(506).getItem(2)).isChecked()) {
					reason = 3;
				} else if (((MenuItem) Form2.getForm(506).getItem(3)).isChecked()) {
					reason = 4;
				} else if (((MenuItem) Form2.getForm(506).getItem(4)).isChecked()) {
					reason = 5;
				} else if (((MenuItem) Form2.getForm(506).getItem(5)).isChecked()) {
					reason = 6;
				} else if (((MenuItem) Form2.getForm(506).getItem(6)).isChecked()) {
					reason = 7;
				} else if (((MenuItem) Form2.getForm(506).getItem(7)).isChecked()) {
					reason = 8;
				}
				inputForm = new TextField2(65535);
				((Item) inputForm).editable = false;
				// Subtracting 1 turns the code back into the radio index, so reason 3 shows the
				// label of the third item as the stored reason.
				inputForm.setText(((MenuItem) Form2.getForm(506).getItem(
						reason - 1)).getText());
				screen.append(new MenuItem("Причина обращения:"));
				screen.append(inputForm);
				screen.append(MenuItem.createSeparator());
				// The user's free text is shown read-only as a plain item under the separator.
				screen.append(new MenuItem(((TextField2) Form2.getForm(507).getItem(1))
								.getText()));
				screen.current.setListener(this);
				screen.current.addCommand(sendCommand);
				screen.current.addCommand(Commands.back);
				Form2.show(screen);
			}
		} else if (selectedCommand == sendCommand) {
			// Отправка обращения.
			int reason;
			// The reason is derived again from form 506 rather than from the summary screen, so
			// the selection made there must still be in place when sending.
			if (((MenuItem) Form2.getForm(506).getItem(1)).isChecked()) {
				reason = 2;
			} else if (((MenuItem) Form2.getForm(506).getItem(2)).isChecked()) {
				reason = 3;
			} else if (((MenuItem) Form2.getForm(506).getItem(3)).isChecked()) {
				reason = 4;
			} else if (((MenuItem) Form2.getForm(506).getItem(4)).isChecked()) {
				reason = 5;
			} else if (((MenuItem) Form2.getForm(506).getItem(5)).isChecked()) {
				reason = 6;
			} else if (((MenuItem) Form2.getForm(506).getItem(6)).isChecked()) {
				reason = 7;
			} else if (((MenuItem) Form2.getForm(506).getItem(7)).isChecked()) {
				reason = 8;
			} else {
				reason = 1;
			}
			String phone = ((TextField2) Form2.getForm(505).getItem(1)).getText();
			String email = ((TextField2) Form2.getForm(505).getItem(3)).getText();
			String text = ((TextField2) Form2.getForm(507).getItem(1)).getText();
			// Wallet, e-mail and text pass through Encoder.encode while the reason goes as a plain
			// int, and this controller is handed over to receive the result.
			new TransferRequest().send(Encoder.encode(phone), Encoder.encode(email), Encoder.encode(text), reason, this);
		}

	}

	/**
	 * Меню 'Вывод денег'.
	 */
    private void withdrawalMenu(Form2 currentForm, Command selectedCommand) {
		if (currentForm == null) {
			// The third argument of each entry sets the option from 1 to 5, which the okCommand
			// branch reads back through getCurrent().option.
			Form2 screen = new Form2(503, "Вывод денег");
			screen.append(MenuItem
					.createImageItemWithLayout("Денежные переводы",
							exchangeIcon, 1));
			screen.append(MenuItem.createImageItemWithLayout("Банки", bankIcon, 2));
			screen.append(MenuItem.createImageItemWithLayout("QIWI Visa Virtual",
							visaIcon, 3));
			screen.append(MenuItem.createImageItemWithLayout("Visa Money Transfer",
							transferIcon, 4));
			screen.append(MenuItem.createImageItemWithLayout("MasterCard MoneySend",
							transferIcon, 5));
			screen.current.setListener(this);
			screen.current.addCommand(Commands.ok);
			screen.current.addCommand(Commands.back);
			Form2.show(screen);
		} else if (selectedCommand == Commands.ok) {
			// Options 1, 4 and 5 open their own handlers with a null form, while options 2 and 3
			// first load a provider by a fixed id.
			switch (currentForm.getSelectedItem().id) {
			case 1:
				showTransfers(null, null);
				break;
			case 2: {
				Provider banks = new ItemRepository().findById(929);
				processPayment(null, banks, null);
			}
				break;
			case 3: {
                Provider qiwiCard = new ItemRepository().findById(944);
                PaymentForm.openScreen(new Payment(qiwiCard));
			}
				break;
			case 4:
				visaTransfer(null, null);
				break;
			case 5:
				mastercardTransfer(null, null);
				break;
			}
		}
	}

	/**
	 * Форма с основным содержимым меню 'Денежные переводы'.
	 */
	private void showTransfers(Form2 currentForm, Command selectedCommand) {
		if (currentForm == null) {
			Form2 screen = new Form2(504, "Денежные переводы");
			MenuItem item;
			// Each entry keeps its Provider in payload, so the OK branch can act on the
			// highlighted entry without a second lookup.
			Provider anelikCard = new ItemRepository().findById(22481);
			item = MenuItem.createImageItemWithLayout(anelikCard.name,
					bannerImage, anelikCard.type);
			item.data = anelikCard;
			screen.append(item);
			Provider excellentCard = new ItemRepository().findById(1472);
			item = MenuItem.createImageItemWithLayout(excellentCard.name,
					bannerImage, excellentCard.type);
			item.data = excellentCard;
			screen.append(item);
			Provider anelikTransfers = new ItemRepository().findById(1895);
			item = MenuItem.createImageItemWithLayout(anelikTransfers.name,
					bannerImage, excellentCard.type);
			item.data = anelikTransfers;
			screen.append(item);
			screen.current.addCommand(Commands.ok);
			screen.current.addCommand(Commands.back);
			screen.current.setListener(this);
			Form2.show(screen);
		} else if (selectedCommand == Commands.ok) {
			// A source whose type equals 1895 opens the login screen with no payment; every other
			// source opens the payment form directly.
			Provider source = (Provider) currentForm.getSelectedItem().data;
			if (source.type == 1895) {
				showAnelikCard(null, null, null);
			} else {
				PaymentForm.openScreen(new Payment(source));
			}
		}
	}

	/**
	 * Вход по номеру AnelikCard и pin-коду.
	 */
	private void showAnelikCard(Form2 currentForm, Command selectedCommand,
			Payment source) {
		// Form 390 layout: label at 0, card number at 1, label at 2, PIN at 3, then the info text
		// and an OK item; the OK branch relies on indices 1 and 3.
		if (currentForm == null) {
			Form2 screen = new Form2(390, "Анелик");
			MenuItem item = new MenuItem("Ваш номер AnelikCard:", 0);
			screen.append(item);
			TextField2 inputForm = new TextField2(1);
			// Prefilling from the catalog entries "remitent" and "pin" happens only for a non-null
			// source with status 1.
			if ((source == null) || (source.status != 1)) {
				currentFragment = null;
			} else {
				currentFragment = source;
			}
			if ((source != null) && (source.status == 1)) {
				inputForm.setText(source.getCatalog().findParam("remitent").value);
			}
			screen.append(inputForm);
			item = new MenuItem("Ваш pin-код:", 0);
			screen.append(item);
			inputForm = new TextField2(1);
			// The PIN field shows '*' for each character typed.
			inputForm.passwordChar = '*';
			if ((source != null) && (source.status == 1)) {
				inputForm.setText(source.getCatalog().findParam("pin").value);
			}
			screen.append(inputForm);
			screen.append(MenuItem.createLabel("В случае, если у Вас нет идентификационного номера AnelikCard, его можно получить по телефону 8(800)100-19-19 или самостоятельно зарегистрироваться на сайте https://card.anelik.ru"));
			// OK is added both as a selectable item and as a command, so either one reaches the
			// nextCommand branch.
			screen.append(MenuItem.createFromCommand(nextCommand));
			screen.current.addCommand(nextCommand);
			screen.current.addCommand(Commands.back);
			screen.current.setListener(this);
			Form2.show(screen);
		} else if (selectedCommand == nextCommand) {
			// If either text is empty, the method returns with no alert, and nothing is loaded.
			phoneNumber = currentForm.getItem(1).getText();
			contactEmail = currentForm.getItem(3).getText();
			if ((phoneNumber.length() == 0) || (contactEmail.length() == 0)) {
				return;
			}
            // The list is loaded with this controller as listener, using the two texts just stored
            // in the fields.
            RecipientList.getInstance().load(this, phoneNumber,
                    contactEmail);
		}
	}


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

    /**
     * With a null form this shows the recipient list; with a form and nextCommand it prefills a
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
                f.append(MenuItem.createLabel(
                        "Не удалось загрузить список получателей: " +
                        "указан неправильный идентификатор AnelikCard или pin-код " +
                        "или отсутствует список зарегистрированных получателей.\n" +
                        "Изменить список зарегистрированных получателей вы можете на сайте https://card.anelik.ru " +
                        "или обратившись в справочную службу системы Anelik по телефону 8(800)100-19-19)."));
            } else {
                f.current.addCommand(nextCommand);
                // Each recipient becomes an item whose data is the Recipient and whose default
                // command is nextCommand, so choosing it calls back here with that command.
                for (int N = 0; N < recipients.size(); ++N) {
                    final Recipient r = (Recipient) recipients.elementAt(N);
                    final Item menuItem;
                    (menuItem = MenuItem.createImageItem(
                            r.toNameFirst + " " + r.toName, null)).data = r;
                    menuItem.setDefaultCommand(nextCommand);
                    f.append(menuItem);
                }
            }
            f.current.addCommand(Commands.back);
            f.current.setListener(this);
            Form2.show(f);
            return;
        }

        // Only nextCommand is handled in the second phase; other commands reaching this branch do
        // nothing.
        if (cmd == nextCommand) {
            final Item item = form.getSelectedItem();
            // The cast relies on every list item having been given a Recipient as data by the loop
            // above.
            final Recipient r = (Recipient) (item.data);

            final ItemRepository ir = new ItemRepository();

            // The template provider with id 1895 is looked up fresh, and every field name below
            // must exist in it, because each find result is dereferenced without a check.
            final Provider p2 = ir.findById(1895);

            p2.loadCatalog().findParam("remitent").value = n;
            p2.loadCatalog().findParam("pin").value = p;
            p2.loadCatalog().findParam("city").value = r.city;
            p2.loadCatalog().findParam("country").value = r.country;
            p2.loadCatalog().findParam("rec_code").value = r.recCode;
            p2.loadCatalog().findParam("status").value = r.status;
            p2.loadCatalog().findParam("to_addr").value = r.toAddress;
            p2.loadCatalog().findParam("to_name").value = r.toName;
            p2.loadCatalog().findParam("to_name_f").value = r.toNameFirst;
            p2.loadCatalog().findParam("from_name").value = r.senderSurname;
            p2.loadCatalog().findParam("from_name_p").value = r.senderPatronymic;
            p2.loadCatalog().findParam("from_name_f").value = r.senderFirstName;
            // The account goes into the provider's designated account field, not a field looked up
            // by name.
            p2.loadCatalog().findAccount().value = r.account;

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
        f.append(MenuItem.createLabel("" +
                "Не удалось загрузить список получателей: " +
                "указан неправильный идентификатор AnelikCard или pin-код " +
                "или отсутствует список зарегистрированных получателей.\n" +
                "Изменить список зарегистрированных получателей вы можете на сайте https://card.anelik.ru " +
                "или обратившись в справочную службу системы Anelik по телефону 8(800)100-19-19)."));
        f.current.addCommand(Commands.back);
        f.current.setListener(this);
        Form2.show(f);
    }

    /**
     * With a null form this shows the account list (id 140). Otherwise refreshCommand asks the batch
     * to send the account list again with this as listener, issueBillCommand opens the transfer
     * form, and okCommand opens the details of the selected payment.
     */
    private void accountsScreen(final Form2 form, final Command cmd) {
        if (form == null) {
            final Form2 f = new Form2(140, "Счета");
            fillAccountList(f);
            Form2.show(f);
        } else {
            if (cmd == refreshCommand) {
                PaymentBatch.defaultBatch.sendAccountList(this);
            } else if (cmd == issueBillCommand) {
                showTransferForm((Form2) null, null);
            } else if (cmd == Commands.ok) {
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
        if (f.screenId != 140) {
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
            f.append(item);
        }
        final Item footer = (Item) f.current;
        footer.addCommand(Commands.back);
        footer.addCommand(refreshCommand);
        footer.addCommand(issueBillCommand);
        // The OK default is set only when at least one payment exists, so an empty list offers
        // nothing to open.
        f.current.setDefaultCommand(count > 0 ? Commands.ok : null);
        footer.setListener(this);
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
            f.append(new MenuItem("Адресат:"));
            // Ten-digit phone mask shown as (ddd)ddd-dd-dd.
            f.append(new InputForm("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10));
            f.append(new MenuItem("Сумма:"));
            f.append(InputForm.createMoney());
            f.append(new MenuItem("Способ уведомления:"));
            f.append(MenuItem.createRadioItem("Без уведомления", true, 0));
            f.append(MenuItem.createRadioItemIndexed(
                    "Уведомление по SMS (стоимость 1,50 руб.)", 0));
            f.append(MenuItem.createRadioItemIndexed(
                    "Голосовое уведомление (стоимость 2 руб.)", 0));
            f.append(new MenuItem("Комментарий:"));
            f.append(new TextField2());
            f.append(MenuItem.createFromCommand(issueBillCommand));
            f.current.addCommand(Commands.back);
            f.current.addCommand(issueBillCommand);
            f.current.setListener(this);
            Form2.show(f);
        } else {
            // Validation checks the phone first, then the amount. On the first failure focus moves
            // to that field, an alert is shown, and nothing is sent.
            if (cmd == issueBillCommand) {
                final InputForm tfPhone;
                if (!(tfPhone = (InputForm) form.getItem(1)).isValid()) {
                    form.focus(tfPhone);
                    Form2.showAlert("Ошибка", AlertType.ERROR,
                            "Номер телефона указан неверно");
                    return;
                }
                final InputForm tfAmount;
                if ((tfAmount = (InputForm) form.getItem(3))
                        .getAmountKopecks() == 0L) {
                    form.focus(tfAmount);
                    Form2.showAlert("Ошибка", AlertType.ERROR, "Укажите сумму");
                    return;
                }
                final Payment pi;
                (pi = new Payment(null)).email = tfPhone.getDigits();
                pi.paidAmount = tfAmount.getAmountText();
                pi.note = ((TextField2) form.getItem(9)).getText();
                // The notification tag is 0 when the default radio at index 5 stays checked, 1 for
                // SMS (index 6) and 2 for voice (index 7).
                int tag = 0;
                if (((MenuItem) form.getItem(6)).isChecked()) {
                    tag = 1;
                } else if (((MenuItem) form.getItem(7)).isChecked()) {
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
            if (cmd == rejectCommand) {
                PaymentBatch.defaultBatch.sendBookDelete(pi, this);
            } else if (cmd == payCommand) {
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

        form.append(MenuItem.createLabeledField("Отправитель", p.phone));
        form.append(MenuItem.createLabeledField("Сумма:", p.paidAmount + " руб."));
        form.append(MenuItem.createLabeledField("Сумма к списанию:", p.sum + " руб."));
        form.append(MenuItem.createLabeledField("Дата:", p.cardNumber));
        if (p.note != null && p.note.trim().length() > 0) {
            form.append(MenuItem.createLabeledField("Комментарий:", p.note));
        }
        if (p.lastUpdate != null && p.lastUpdate.length() != 0) {
            form.append(MenuItem.createLabeledField("Транзакция", p.lastUpdate));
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
        if (point.id == p.rank) {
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
            if (checklist.id == p.rank) {
                subtotal2 = (MenuItem) checklist;
                p.total = post;
            }
        }

        final OptionPicker items;
        ((Item) (items = new OptionPicker("Способ оплаты", choices)))
                .addListener(new PaymentMethodListener(this, p, form));
        // subtotal2 stays null when the rank matches neither option, so select is then called with
        // null.
        items.select(subtotal2);

        // A heading label is placed above the picker. The picker's listener was given this
        // controller, p and the form so it can act when the choice changes.
        form.append(new MenuItem("Способ оплаты", 0));
        form.append(items);

        final Item footer;
        (footer = ((Item) (form.current)))
                .addCommand(Commands.back);
        footer.addCommand(rejectCommand);
        footer.addCommand(payCommand);
        footer.setListener(this);
    }

    // SETTINGS ACTIONS

    private void showSettings(final Form2 form) {
        // The menu items have tags 1 to 4, and the second phase dispatches on the selected item's
        // tag.
        if (form == null) {
            final Form2 f = new Form2(70, "Настройки");
            f.append(MenuItem.createImageItemWithLayout("Авторизация", authIcon, 1));
            f.append(MenuItem.createImageItemWithLayout("Безопасность", alertImage, 2));
            f.append(MenuItem.createImageItemWithLayout("Интерфейс", interfaceIcon, 3));
            f.append(MenuItem.createImageItemWithLayout(
                    "Заявки на подключение", bannerImage, 4));
            f.current.setListener(this);
            f.current.addCommand(Commands.ok);
            f.current.addCommand(Commands.back);
            Form2.show(f);
        } else {
            final Item item;
            if ((item = form.getSelectedItem()) == null) {
                return;
            }
            // Tags 1 to 3 open the authorization, security and interface screens; unknown tags
            // fall through with no action.
            switch (item.id) {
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
            f.append(new MenuItem("Номер киви-кошелька:"));
            // the saved wallet number is shown as plain text, formatted by the mask
            final InputForm tf = new InputForm(
                    "(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10);
            // The mask field is used only to format the saved phone; its text becomes a read-only
            // label.
            tf.fillFields(UserAccount.getInstance().getPhone());
            f.append(new MenuItem(tf.getText()));
            f.append(MenuItem.createSeparator());
            f.append(MenuItem.createFromCommand(changeUserCommand));
            f.current.addCommand(changeUserCommand);
            f.append(MenuItem.createFromCommand(passwordCommand));
            f.current.addCommand(passwordCommand);
            f.current.addCommand(Commands.back);
            f.current.setListener(this);
            Form2.show(f);
        } else if (cmd == okCommand) {
            Form2.setDisplay(this.form);
        } else if (cmd == passwordCommand) {
            reopenRestore(null, null);
        } else if (cmd == changeUserCommand) {
            // Confirmation with id 1003 and yes/no choices, because changing the user resets
            // login, password and settings.
            Form2.showAlert(1003, "QIWI", AlertType.CONFIRMATION, "Логин, пароль и настройки приложения будут сброшены. Продолжить?", new Command[]{yesCommand, noCommand}, this);
        }
    }

    /**
     * Closes the screen with id 1002 before showing password management (id 89).
     * changePasswordCommand opens the change-password screen, and forgotPasswordCommand starts a new
     * session with this as listener.
     */
    private void reopenRestore(final Form2 form, final Command cmd) {
        if (form == null) {
            Form2.discard(Form2.getForm(1002));
            final Form2 f = new Form2(89, "Управление паролем");
            f.append(MenuItem.createFromCommand(changePasswordCommand));
            f.append(MenuItem.createFromCommand(forgotPasswordCommand));
            f.current.addCommand(Commands.back);
            f.current.setListener(this);
            Form2.show(f);
        } else if (cmd == changePasswordCommand) {
            changePassword(null, null);
        } else if (cmd == forgotPasswordCommand) {
            SessionManager.getInstance().start(this);
        }
    }


	/*
	 * Builds and handles the settings and messaging screens of a payment app: password change,
	 * security code, interface options, the messages menu and list, message view and reply, new
	 * message, and a three-step prank flow. Each screen method has two modes: called with a null
	 * form it builds the screen, registers this controller as listener and shows it; called with an
	 * existing form it handles the command or selection. Later screens reach earlier ones through
	 * fixed form ids via Form2.findById, so those earlier forms must still exist when a step reads
	 * them. Results are written into the UserAccount and AppConfig singletons, and network work is
	 * handed to UserAccount or SmsRequest with this controller as the callback.
	 */

	// A null form builds and shows the screen; otherwise the command is handled.
	private void changePassword(Form2 form, Command command) {
		if(form == null) { 
			form = new Form2(87, "Изменить пароль");
			// The length limit given to the password fields is lowered when Encoder.hasAlternateEncoding() is
			// false.
			int maxSize = 65535;
			if (!Encoder.hasAlternateEncoding()) {
				maxSize = 63999;
			}
			// Ids 10, 20 and 30 are how the command branch below finds these fields again through
			// findItem.
			TextField2 oldPassword = new TextField2(maxSize); ((Item) oldPassword).id = 10;
			TextField2 newPassword = new TextField2(maxSize); ((Item) newPassword).id = 20;
			SegmentedGauge gauge = new SegmentedGauge(70); gauge.setSegmentColors(SegmentedGauge.colors);
			MenuItem gaugeLabel = new MenuItem("Сложность пароля");
			((Item) newPassword).addListener(new PasswordWatcher(newPassword, gauge, gaugeLabel));
			newPassword.setText("");

			TextField2 confirmPassword = new TextField2(maxSize); ((Item) confirmPassword).id = 30;

			confirmPassword.passwordChar = '*';
			newPassword.passwordChar = '*';
			oldPassword.passwordChar = '*';

			form.addText("Здесь Вы можете поменять текущий пароль " +
				"на Ваш собственный.\nВведите текущий пароль:");
			form.append(oldPassword);

			form.addText("Введите новый пароль:");
			form.append(newPassword);
			if(!Encoder.hasAlternateEncoding()) form.append(MenuItem.createLabel("Пароль не может содержать символы кириллицы"));

			form.append(gaugeLabel);
			form.append(gauge);

			form.addText("Повторите новый пароль:");
			form.append(confirmPassword);
			form.append(MenuItem.createFromCommand(changePasswordCommand));

			form.current.addCommand(Commands.back);
			form.current.addCommand(changePasswordCommand);
			form.current.setListener(this);
			Form2.show(form);
			return;
		}


		if(command == changePasswordCommand) { 

			TextField2 oldPassword = (TextField2) form.findItem(10);
			TextField2 newPassword = (TextField2) form.findItem(20);
			TextField2 confirmPassword = (TextField2) form.findItem(30);

			// Checks run in this order and stop at the first failure: strength below 70, mismatch
			// with the confirmation, empty, same as the old password; only when all pass does the
			// request go out.
			if(Encoder.strength(newPassword.getText()) < 70) { 
				form.focus(newPassword);
				Form2.showAlert("QIWI", AlertType.ERROR, "Пароль простой.\n" +
					"Надежный пароль должен содержать цифры, символы в верхнем и нижнем регистрах");
				return;
			}

			if(!newPassword.getText().equals(confirmPassword.getText())) { 
				// Only a mismatch clears the fields, so the user types both copies again.
				newPassword.setText("");
				confirmPassword.setText("");
				form.focus(newPassword);
				Form2.showAlert("QIWI", AlertType.ERROR, "Пароли не совпадают");
				return;
			}

			if(newPassword.getText().length() == 0) { 
				form.focus(newPassword);
				Form2.showAlert("QIWI", AlertType.ERROR, "Пароль не может быть пустым");
				return;
			}

			if(oldPassword.getText().equals(newPassword.getText())) { 
				form.focus(newPassword);
				Form2.showAlert("QIWI", AlertType.ERROR, "Старый и новый пароль совпадают");
				return;
			}

			// This controller is passed as the listener, so the outcome of the change comes back
			// to it.
			UserAccount.getInstance().changePassword(oldPassword.getText(), newPassword.getText(), this);
		}
	}

	private void securityCode(Form2 form, Command command) { 

		if(form == null) { 
			form = new Form2(85, "Безопасность");

			// An empty stored token means no code is in use, and this sets the check box's initial
			// state.
			boolean useToken = !UserAccount.getInstance().token.equals("");
			MenuItem tokenCheckBox = MenuItem.createCheckBox("Использовать защитный код", useToken);
			form.append(tokenCheckBox);

			TextField2 simpleToken = new TextField2(10, 1);
			simpleToken.passwordChar = '*';
			MenuItem confirmTokenLabel = new MenuItem("Подтверждение:");
			TextField2 confirmToken = new TextField2(10, 1);
			confirmToken.passwordChar = '*';

			// Shows or hides the code fields when the check box changes
			tokenCheckBox.setListener(new SecurityCodeWatcher(tokenCheckBox, simpleToken, confirmTokenLabel, confirmToken));

			// The code fields are added only when a code already exists; otherwise the watcher
			// adds them when the box is ticked.
			if(useToken) { 
				form.append(simpleToken);
				form.append(confirmTokenLabel);
				form.append(confirmToken);
				simpleToken.setText(UserAccount.getInstance().token);
				confirmToken.setText(UserAccount.getInstance().token);
			}

			form.append(MenuItem.createLabel("Защитный код необходимо вводить при каждом запуске этого приложения"));
			form.append(MenuItem.createFromCommand(saveCommand));
			form.current.addCommand(saveCommand);
			form.current.addCommand(Commands.back);
			form.current.setListener(this);
			Form2.show(form);
			return;
		}

		if(command == saveCommand) { 

			// Items are read by position, so when the box is checked the code field must be at
			// index 1 and the confirmation at index 3, after the check box and the label.
			if(((MenuItem)form.getItem(0)).isChecked()) { 
				TextField2 simpleToken = (TextField2) form.getItem(1);
				TextField2 confirmToken = (TextField2) form.getItem(3);

				String enteredToken = simpleToken.getText();
				boolean valid = enteredToken.equals(confirmToken.getText());
				// Equal but empty codes are rejected; for example two blank fields match but still
				// show the empty-code alert.
				if(valid) { 
					if(enteredToken.equals("")) { 
						Form2.showAlert("QIWI", AlertType.INFO, "Защитный код не может быть пустым");
						return;
					}
					// The controller's own form is shown before the alert and before the token is
					// stored.
					Form2.setDisplay(this.form);
					Form2.showAlert("QIWI", AlertType.INFO, "Защитный код установлен");
					UserAccount.getInstance().token = enteredToken;
					UserAccount.getInstance().getController().save();
				} else { 
					simpleToken.setText("");
					confirmToken.setText("");
					form.focus(simpleToken);
					Form2.showAlert("QIWI", AlertType.INFO, "Защитные коды не совпадают");
					return;
				}
			} else { 
				Form2.setDisplay(this.form);
				Form2.showAlert("QIWI", AlertType.INFO, "Защитный код не используется");
				UserAccount.getInstance().token = "";
				UserAccount.getInstance().getController().save();
				return;
			}
		}
	}

	private void interfaceSettings(Form2 form, int selectedIndex) { 
		if(form == null) { 
			form = new Form2(86, "Интерфейс");

			if(!Form2.compact) { 
				Item leftButton = MenuItem.createRadioItem(
					"Кнопка \"Назад\" слева", AppConfig.getInstance().backOnLeft, 1);
				// Ids 0 to 3 are what the save branch uses with findItem; the two radio items
				// share group 1.
				leftButton.id = 0;
				leftButton.setListener(this);
				form.append(leftButton);

				Item rightButton = MenuItem.createRadioItem(
					"Кнопка \"Назад\" справа", !AppConfig.getInstance().backOnLeft, 1);
				rightButton.id = 1;
				rightButton.setListener(this);
				form.append(rightButton);
			}

			Item autoUpdateFailScreen = MenuItem.createCheckBox(
				"Отображать баланс в заголовке", AppConfig.getInstance().balanceInTitle);
			autoUpdateFailScreen.id = 2;
			autoUpdateFailScreen.setListener(this);
			form.append(autoUpdateFailScreen);

			Item checkboxUpdate = MenuItem.createCheckBox(
				"Автоматически обновлять список провайдеров", AppConfig.getInstance().autoUpdateProviders);
			checkboxUpdate.id = 3;
			checkboxUpdate.setListener(this);
			form.append(checkboxUpdate);

			form.current.addCommand(Commands.back);
			form.current.setListener( this );
			Form2.show(form);
			return;
		}

		// Index 1 is the point at which the current control states are copied into AppConfig.
		if(selectedIndex == 1) { 

			UserAccount user = UserAccount.getInstance();

			MenuItem l = null;
			// In compact mode the radio items are never added, so findItem(0) is null and backOnLeft
			// keeps its value.
			if((l = (MenuItem) form.findItem(0)) != null) { 
				AppConfig.getInstance().backOnLeft = l.isChecked();
			}

			AppConfig.getInstance().balanceInTitle = ((MenuItem)form.findItem(2)).isChecked();

			// The banner changes only when a balance is known; with a null or empty balance it is
			// left as it is.
			if(user.balance != null && user.balance.length() != 0) { 
				Form2.setBanner(AppConfig.getInstance().balanceInTitle ? user.getBalanceText() : null);
			}

			AppConfig.getInstance().autoUpdateProviders = ((MenuItem)form.findItem(3)).isChecked();

			form.refresh();
			// After the values are stored, the registered AppConfig listeners are fired so other
			// parts can react.
			AppConfig.instance.getStore().save();
		}
	}

	private void messagesMenu(Form2 menu) { 
		if(menu == null) { 
			menu = new Form2(170, "Общение");
			Item item = MenuItem.createImageItem("Мои сообщения", chatIcon);
			// The first entry gets the default layout only when UserAccount.isReady() is true.
			if(UserAccount.isReady()) item.alignment = Item.LAYOUT_DEFAULT;
			menu.append(item);
			menu.append(MenuItem.createImageItem("Розыгрыш", listIconImage));
			menu.append(MenuItem.createImageItem("Отправить SMS", smsIcon));
			menu.current.addCommand(Commands.back);
			menu.current.setDefaultCommand(Commands.ok);
			menu.current.setListener(this);
			Form2.show(menu);
			return;
		}

		switch(menu.getSelectedIndex()) { 
		case 0: 
			// When the account is not ready and a list is already cached, the cached list is shown
			// instead of loading again.
			if(!UserAccount.isReady() && SmsRequest.messages != null) {
				messagesScreen(null, null);
				break;
			}
			SmsRequest.INSTANCE.loadMessages(this);
			break;
		case 1: 
			prankMenu(null, null);
			break;
		case 2: 
			showSmsPriceForm((Form2) null, (Command) null, -1);
			break;
		}
	}

	private void messagesScreen(Form2 form, Command command) {
		if(form == null) { 
			form = new Form2(180, "Мои сообщения");
			fillMessageList(form);
			form.current.addCommand(Commands.back);
			form.current.addCommand(refreshCommand);
			form.current.addCommand(newMessageCommand);
			form.current.setListener(this);
			Form2.show(form);
			return;
		}

		Item currentItem = form.getSelectedItem();

		// Inside the list this command reloads the messages from the server rather than going
		// back.
		if(command == refreshCommand) {
			SmsRequest.INSTANCE.loadMessages(this);
		} else if(command == Commands.ok) { 
			if(currentItem != null) showTransferDetail(null, null, (SmsRequest) currentItem.data);
		} else if(command == deleteCommand) { 
			if(currentItem != null) { 
				((SmsRequest) currentItem.data).deleteMessage(this);
			}
		} else if(command == newMessageCommand) { 
			newMessage((Form2) null, (Command) null, (SmsRequest) null);
		}
	}

	/**
	 * Rebuilds the list from SmsRequest.messages, which must be non-null; each item keeps its
	 * SmsRequest in data, and new messages get the blue dot icon.
	 */
	private static void fillMessageList(Form2 form) { 
		if(form == null) return;
		form.clear();

		int n = SmsRequest.messages.size();
		for(int i = 0; i < n; ++i) { 
			SmsRequest sms = (SmsRequest) SmsRequest.messages.elementAt(i);
			Item item = MenuItem.createImageItem(sms.sender, (sms.isNew ? dotBlueIcon : chatIcon));
			form.append(item);
			item.data = sms;
		}

		// For example 3 messages make OK the default and add Delete; with 0 there is no default
		// command and Delete is removed, so neither can act on an empty list.
		if(n != 0) { 
			form.current.setDefaultCommand(Commands.ok);
			form.current.addCommand(deleteCommand);
		} else { 
			form.current.setDefaultCommand((Command) null);
			form.current.removeCommand(deleteCommand);
		}
		form.refresh();
	}

	private void showTransferDetail(Form2 form, Command command, SmsRequest sms) {
		if(form == null) { 
			form = new Form2(190, sms.sender);
			form.scrollable = false;
			form.append(new MenuItem(sms.body));
			form.current.addCommand(Commands.back);

			// Messages whose sender is the fixed service name get no Reply command.
			if(!"QIWI".equals(sms.sender)) {
				form.current.addCommand(replyCommand);
			}
			form.current.setListener(this);
			Form2.show(form);
			return;
		}
		if(command == replyCommand) {
			// The reply target is taken from the current item of the messages list (id 180), so
			// that list must still be open.
			newMessage(null, null, (SmsRequest) Form2.getForm(180).getSelectedItem().data);
		}
	}

	private void newMessage(Form2 form, Command command, SmsRequest sms) { 
		if(form == null) { 
			form = new Form2(200, "Новое сообщение");

			form.append(new MenuItem("Номер телефона:"));
			// The mask takes 10 digits; a reply tries to fill it from the sender, and any failure
			// is ignored so the field stays empty.
			InputForm phone = new InputForm("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10);
			if(sms != null && sms.sender != null && sms.sender.length() != 0) { 
				try {
					phone.fillFields(sms.sender);
				} catch(Exception e) { 
				}
			}
			form.append(phone);

			form.append(new MenuItem("Текст сообщения"));
			TextField2 messageText = new TextField2(300, 65535);
			form.append(messageText);

			form.append(MenuItem.createFromCommand(sendCommand));
			if(sms != null && sms.sender != null && sms.sender.length() != 0) form.focus(messageText);

			form.current.addCommand(Commands.back);
			form.current.addCommand(sendCommand);
			form.current.setListener(this);

			Form2.show(form);
			return;
		}

		if(command == sendCommand) { 
			// Positions follow the append order: label 0, phone 1, label 2, text 3.
			InputForm phone = (InputForm) form.getItem(1);
			if(!phone.isValid()) { 
				Form2.showAlert("Ошибка", AlertType.ERROR, "Номер телефона указан неверно");
				return;
			}

			TextField2 text = (TextField2) form.getItem(3);
			// An empty or blank text returns without any alert.
			if(text.getText().trim().length() == 0) return;

			// A new request is built from the phone digits and the trimmed text and sent with this
			// controller as the callback.
			sms = new SmsRequest();
			String digits = phone.getDigits();
			sms.phone2 = digits;
			sms.body = text.getText().trim();

			sms.send(this);
		}
	}

	private void prankMenu(Form2 form, Command command) { 
		if(form == null) { 
			form = new Form2(220, "Розыгрыш");
			for(String text : SmsRequest.getMessageTexts()) {
				form.append(MenuItem.createImageItem(text, listIconImage));
			}
			form.current.addCommand(Commands.back);
			form.current.setDefaultCommand(Commands.ok);
			form.current.setListener(this);
			Form2.show(form);
			return;
		}

		if(command == Commands.ok) { 
			prankPhone(null, null);
		}
	}

	private void prankPhone(Form2 form, Command command) {
		if(form == null) { 
			form = new Form2(230, "Розыгрыш");
			form.append(new MenuItem("Введите телефон человека, которого Вы хотите разыграть:"));
			form.append(new InputForm("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10));
			form.append(new MenuItem("Стоимость розыгрыша: 10 руб."));
			form.append(MenuItem.createFromCommand(sendCommand));
			form.current.addCommand(Commands.back);
			form.current.addCommand(sendCommand);
			form.current.setListener(this);
			Form2.show(form);
			return;
		}

		if(command == sendCommand) { 
			InputForm phone = (InputForm) form.getItem(1);
			if(!phone.isValid()) { 
				Form2.showAlert("Ошибка", AlertType.ERROR, "Номер телефона указан неверно");
				return;
			}
			// The chosen prank entry is read from the menu with id 220, so its selected index
			// becomes the tariff index of the request.
			Form2 prankMenu = Form2.getForm(220);
			int index = prankMenu.getSelectedIndex();

			SmsRequest request = SmsRequest.create(phone.getDigits(), index);
			prankConfirm(null, null, request);
		}
	}

	private void prankConfirm(Form2 form, Command command, SmsRequest sms) {
		if(form == null) { 
			form = new Form2(240, "Розыгрыш");
			// The request is kept in the form's context so that the Send branch below can start
			// the same request.
			form.data = sms;
			form.append(new MenuItem("Вы выбрали розыгрыш:"));
			// tariffIndex indexes the same text array the prank menu was built from.
			form.append(new MenuItem(SmsRequest.getMessageTexts()[sms.tariffIndex], Item.LAYOUT_DEFAULT));
			form.append(new MenuItem("Розыгрыш будет отправлен на номер:"));
			form.append(new MenuItem(sms.recipient, Item.LAYOUT_DEFAULT) );
			form.append(new MenuItem("Стоимость: " + sms.getPrice() + " руб."));
			form.append(MenuItem.createSeparator());
			form.current.setListener(this);
			form.current.addCommand(Commands.back);
			form.current.addCommand(sendCommand);
			Form2.show(form);
			return;
		}

		if(command == sendCommand) {
			SmsRequest request = (SmsRequest) form.data;
			request.start(this);
		}
	}


    /*
     * Builds and drives the app's screens as numbered forms, and reacts to request results. Each show
     * method works in two ways: called with a null form it builds and shows its screen, and called
     * again with that form and a command it acts on the user's choice. Sending an SMS walks through
     * forms 250, 260 (only for the third sender choice) and 270, and every step writes into the
     * SmsRequest kept as the data of form 250 before the request is started. The check methods take an
     * ExtraSource with a message and choose, by the input's type and error code, an alert, a screen to open
     * or a list to refresh. Static commands and images, the main form and the pending card, phone,
     * provider and payment fields are shared across these screens.
     *
     * Forms register this object as their footer listener, so every footer command comes back to the
     * handlers here. Commands are matched by identity, so the same static Command objects must be the
     * ones added to the footers.
     */

    /**
     * Has three modes: a null form builds form 250; nextCommand stores the chosen sender as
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
            MenuItem createRadioItem = MenuItem.createRadioItem("От номера: " + UserAccount.getInstance().getPhone(), true, 10);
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
            smsForm.current.setListener(this);
            smsForm.current.addCommand(Commands.back);
            smsForm.current.addCommand(nextCommand);
            Form2.show(smsForm);
        } else if (command == nextCommand) {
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
            form22.current.addCommand(Commands.back);
            form22.current.setDefaultCommand(Commands.ok);
            form22.current.setListener(this);
            Form2.show(form22);
        } else if (command == Commands.ok) {
            ((SmsRequest) Form2.getForm(250).data).smsType = form2.getSelectedIndex();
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
            form22.current.addCommand(Commands.back);
            form22.current.addCommand(sendCommand);
            form22.current.setListener(this);
            Form2.show(form22);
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
     * moreCommand, which shows device data in form 501, and releaseNotesCommand.
     */
    private void showAboutForm(Form2 form2, Command command) {
        if (form2 == null) {
            Form2 form22;
            form22 = new Form2(500, null);
            form22.append(MenuItem.createSpacer(10));
            form22.append(MenuItem.createAlignedImage(codeIcon, 1));
            form22.append(MenuItem.createSpacer(Item.headingFont.getHeight()));
            form22.append(new MenuItem("Walletta Кошелек", 1, null, Item.headingFont));
            String message = new StringBuffer().append("Версия ").append(AppConfig.getInstance().currentVersion).toString();
            if (Qiwi.buildSuffix != null) {
                message = new StringBuffer().append(message).append(" ").append(Qiwi.buildSuffix).toString();
            }
            if (Form2.platform == 4) {
                form22.append(new MenuItem("для BlackBerry", 1));
            }
            form22.append(new MenuItem(message, 1));
            form22.scrollable = false;
            form22.setFullScreenMode(true);
            form22.current.addCommand(Commands.back);
            form22.current.setListener(this);
            form22.current.addCommand(moreCommand);
            form22.current.addCommand(releaseNotesCommand);
            Form2.show(form22);
        }
        // Building and command handling happen on separate calls, so a freshly built form returns
        // here without checking commands.
        if (form2 == null) {
            return;
        }
        if (command == moreCommand) {
            Form2 form23 = new Form2(501, "Детально");
            form23.append(new MenuItem("Данные телефона", 1, null, Item.headingFont));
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
            form23.current.setListener(this);
            form23.current.addCommand(Commands.back);
            Form2.show(form23);
        }
        // Uses a separate if rather than else-if; the two commands are distinct objects, so at
        // most one branch runs.
        if (command == releaseNotesCommand) {
            showReleaseNotes(null, null);
        }
    }

    /**
     * Builds form 502, one line per entry of the static releaseNotes array, and registers this as
     * the footer notifier rather than the listener. okCommand opens the main menu when the
     * session level is 5 and form 25 is absent; otherwise it goes back.
     */
    private void showReleaseNotes(Form2 form2, Command command) {
        if (form2 == null) {
            Form2 form22 = new Form2(502, "Примечания к выпуску");
            form22.append(new MenuItem("В этой версии: ", 1));
            form22.scrollable = false;
            for (int i = 0; i < Qiwi.releaseNotes.length; i++) {
                form22.append(new MenuItem(Qiwi.releaseNotes[i]));
            }
            form22.append(MenuItem.createSeparator());
            form22.current.addCommand(okCommand);
            form22.current.setListener(this);
            Form2.show(form22);
            // Runs after the form is shown: the config's releaseNotesSeen flag is switched on and its
            // listeners are notified.
            AppConfig.getInstance().releaseNotesSeen = true;
            AppConfig.getInstance().getStore().save();
        } else if (command == okCommand) {
            if (UserAccount.getInstance().getLevel() == 5 && Form2.getForm(25) == null) {
                mainMenu(null, null);
            } else {
                Form2.back();
            }
        }
    }

    /**
     * An input that is null or not type 10 gets an error alert and a true result. Anything else is
     * passed to checkService, which always returns false.
     */
    public final boolean checkAccount(ExtraSource input, String str, AccountRequest accountRequest) {
        if (input == null || input.getType() != 10) {
            Form2.showAlert("Ошибка", AlertType.ERROR, str);
            return true;
        }
        return checkService(input, str, accountRequest);
    }

    /**
     * Always returns false. For a type 10 input it shows the main form and then an alert. When the
     * server gave no answer, the alert gets id 1100, the last error code, any exception, and the
     * back and reportCommand commands. Otherwise it uses id -1 with no commands.
     */
    public final boolean checkService(ExtraSource input, String str, AccountRequest accountRequest) {
        int i = -1;
        Command[] commands = null;
        String str2 = str;
        if (input == null || input.getType() != 10) {
            Form2.showAlert("Ошибка", AlertType.ERROR, str2);
            return false;
        }
        if (accountRequest.noResponse) {
            str2 = new StringBuffer().append("Ответ от сервера не получен. Состояние данного платежа можно узнать в отчете\n").append(" (").append(accountRequest.errorCode).append(").").toString();
            if (accountRequest.lastError != null) {
                str2 = new StringBuffer().append(str2).append(accountRequest.lastError.toString()).toString();
            }
            i = 1100;
            commands = new Command[]{Commands.back, reportCommand};
        }
        // The main form is restored before the alert so that the alert sits on top of it.
        Form2.setDisplay(this.form);
        Form2.showAlert(i, "Walletta", AlertType.ERROR, str2, commands, this);
        return false;
    }

    /**
     * The input must be non-null, because its type is read at once. Codes specific to a type are
     * checked first, then the general codes. Example: type 491 with err 863 drops the session
     * level to 0 and opens the phone screen; type 471 with err 330 skips its own case and reaches
     * the wrong-password screen. Always returns false.
     */
    public final boolean checkLimit(ExtraSource input, String str, int err) {
        switch (input.getType()) {
            case 459:
                if (err == 355) {
                    Form2.showAlert(20, "Ошибка", AlertType.ERROR, "Бесплатное восстановление пароля доступно только 1 раз в день", new Command[]{okCommand}, new AlertListener(this));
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
                    UserAccount.getInstance().setLevel(1);
                    passwordScreen(null, null);
                    return false;
                } else if (err == 863) {
                    UserAccount.getInstance().setLevel(0);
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
        invalidPasswordScreen(null, null);
        return false;
    }

    /**
     * Handles a finished request. It picks a follow-up listener, updates or opens the screen for
     * the input's type, restyles the main form, and finally shows str3 as an info alert. Branches
     * that open a screen of their own set str3 to null. Always returns true.
     */
    public final boolean checkPayment(ExtraSource input, String str, AccountRequest accountRequest, int i) {
        int i2 = -1;
        CommandListener listener = null;
        // Mode 1 (an SMS was sent) brings the main form back before any other step.
        if (accountRequest.mode == 1) {
            Form2.setDisplay(this.form);
        }
        String str3 = str;
        // A null input skips the follow-up choice and the switch, but the main form is still
        // restyled and the alert is still shown.
        if (input != null) {
            // A pending app update takes priority, and its alert id stays -1. Only without it does
            // a newer provider list give alert id 2000 with this controller as listener.
            if (AppConfig.getInstance().isUpdateAvailable() && AppConfig.getInstance().offerUpdate) {
                i2 = -1;
                listener = new UpdateNoticeListener();
            } else if (ProviderList.getInstance().hasNewerVersion() && AppConfig.getInstance().autoUpdateProviders) {
                i2 = 2000;
                listener = this;
            }
            Form2 form2;
            switch (input.getType()) {
                case 3:
                    // The message is dropped only when no balance was loaded yet and the balance
                    // shows in the title. Marking it loaded means later type 3 results keep their
                    // message.
                    if (!(AppConfig.getInstance().balanceLoaded || !AppConfig.getInstance().balanceInTitle)) {
                        str3 = null;
                    }
                    AppConfig.getInstance().balanceLoaded = true;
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
                        accountsScreen(null, null);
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
                    str3 = new StringBuffer().append("SMS с реквизитами отправлено на номер ").append(UserAccount.getInstance().getPhone()).toString();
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
                            provider.loadCatalog().findParam("rec_country").value = str3;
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
                            provider.loadCatalog().findParam("rec_country").value = str3;
                            PaymentForm.openScreen(new Payment(provider));
                        } else {
                            // This fallback is reached only with useMastercard set and a code
                            // outside the listed ones. It builds provider 20082 in code, named
                            // after the code.
                            this.currentBi = new CardInfo();
                            this.currentBi.setPan(this.cardNumber);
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
                    if (UserAccount.getInstance().accessToken == null || UserAccount.getInstance().accessToken.length() <= 0) {
                        if (UserAccount.getInstance().getPassword() == null || "".equals(UserAccount.getInstance().getPassword())) {
                            UserAccount.getInstance().setLevel(2);
                            passwordScreen(null, null);
                        } else {
                            UserAccount.getInstance().setLevel(4);
                            accessCodeScreen(null, null);
                        }
                    } else {
                        Form2.showAlert("Авторизация", AlertType.CONFIRMATION, "Ключ принят");
                        UserAccount session = UserAccount.getInstance();
                        session.setLevel(5);
                        session.clearPassword();
                        session.getController().save();
                        Form2.reset();
                        mainMenu(null, null);
                        PaymentMethodLoader.createBeeline().onResult(null);
                        PaymentMethodLoader.createMts().onResult(null);
                        PaymentMethodLoader.createMegafon().onResult(null);
                    }
                    // Runs on every type 491 path, after the session level has changed.
                    UserAccount.getInstance().getController().save();
                    break;
                default:
                    break;
            }
        }
        if (this.form != null) {
            // Each lookup has its own try, so a missing item 40 does not stop the item 50 update
            // or the alert.
            try {
                this.form.findItem(40).font = PaymentBatch.isBusy() ? Item.headingFont : Item.plainFont;
            } catch (Exception e) {
            }
            try {
                this.form.findItem(50).font = UserAccount.isReady() ? Item.headingFont : Item.plainFont;
            } catch (Exception e3) {
            }
            this.form.repaint();
        }
        Form2.showAlert(i2, "Walletta", AlertType.INFO, str3, null, listener);
        return true;
    }

    // Lets other classes of this package open the screen of securityCodeScreen.
    static void showHomeScreen(AppController controller) {
        controller.securityCodeScreen(null, null);
    }

    /**
     * Returns the provider it stores, so the call can be used inline.
     */
    static Provider setPendingPayment(AppController controller, Provider provider) {
        controller.pendingPayment = provider;
        return provider;
    }

    static Provider getPendingPayment(AppController controller) {
        return controller.pendingPayment;
    }
}
