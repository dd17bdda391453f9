/*
 * Acts as the application's central controller: it defines the shared soft-key commands and icons,
 * starts the application and sends every user event to the handler for the screen that raised it.
 * The constructor records the midlet and this instance in static fields, shows a splash screen,
 * passes a fixed series of services to a ScreenLoader and starts a repeating timer task. run()
 * loads the icon images, prepares the dialog layer and opens the first screen chosen from the
 * session state. After that, handleEvent receives each command and compares it by identity with
 * the shared Command objects, so one object stands for one action everywhere.
 */
package app.payment2;

import java.util.Timer;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.SplashScreen;
import app.payment.Bank;
import app.fines.FinePaymentForm;
import modules.payment.PaymentService;
import app.provider.ProviderRegistry;
import qiwi.QiwiMidlet;

/**
 * Takes three roles: command listener for dialog items, Listener for other components, and
 * Runnable whose run() does the image loading and first-screen choice after construction.
 */
public final class AppController implements CommandListener, Listener, Runnable {

    /**
     * The no/yes pair is passed to the exit confirmation alert; handleEvent then checks yesCommand
     * on screen 1000 to decide whether to quit, so these objects must stay the ones given to that
     * alert.
     */
    public static final Command noCommand = new Command("Нет", Command.CANCEL, 1);
    public static final Command yesCommand = new Command("Да", Command.OK, 2);
    /**
     * The finals declared without a value are assigned once in the static initializer below;
     * handlers tell commands apart by reference, not by label.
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
    private static Command cardDetailsCommand;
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
     * The form this controller works with; it is not assigned in this class's shown methods.
     */
    public Form2 form;
    /**
     * Set in the constructor before any other work, so static code elsewhere can reach the running
     * midlet, for example to call notifyDestroyed on exit.
     */
    public static QiwiMidlet midlet;
    /**
     * The last AppController built; the constructor assigns it first, so it is valid from the
     * moment construction starts.
     */
    public static AppController instance;
    /**
     * Passed straight to the handlers for screens 360 and 370, so those screens share whatever
     * transfer is stored here.
     */
    public Transfer currentTransfer;

    private String amount;
    private String cardNumber = null;
    private String lastPhone = null;
    private Payment2 pendingPayment = null;
    private Payment pendingFragment;
    /**
     * phoneNumber and contactEmail are handed to sendTransfer whenever screen 400 raises an event.
     */
    private String phoneNumber;
    private String contactEmail;
    private Payment currentFragment;
    /**
     * Static flag that starts false; nothing in this class changes it.
     */
    public static boolean active = false;
    /**
     * A second listener built around this controller, created once per instance, so it holds a
     * reference to the same controller state.
     */
    public final Listener listener2 = new ActionHandler(this);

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
    public final void handleEvent(Item item, short eventType) {
        // Command events go through three checks in a fixed order: back, then exit, then the
        // screen id. Back and exit are therefore handled the same way on every screen, before any
        // screen handler sees them.
        Command command;
        Form2 screen;
        if (eventType == 3) {
            // The command is read once here and reused by the exit test and the screen switch
            // below.
            if ((command = item.getCommand()) == Commands.backCommand) {
                Form2.closeAll();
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
                switch ((screen = item.getScreen()).screenId) {
                case 10:
                    phoneScreen(screen, command);
                    break;

                case 20:
                    passwordScreen(screen, command);
                    break;

                // Screens 25 and 1003 share resetSession, so the handler must accept events from
                // both ids.
                case 25:
                    resetSession(screen, command);
                    break;

                case 30:
                    mainMenuScreen(screen, command);
                    break;

                // The null Payment2 fills the handler's payment argument; when the event comes
                // from screen 40, only the screen and command supply input.
                case 40:
                    processPayment(screen, (Payment2) null, command);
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
                    reportsMenu(screen);
                    break;

                case 105:
                    showStatistics(screen, (FavoritesStore) null);
                    break;

                case 110:
                    showReportMenu(screen, command);
                    break;

                case 120:
                    handlePaymentCommand(screen, (FavoritesStore) null, command);
                    break;

                case 140:
                    detailsScreen(screen, command);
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
                    showLogin(screen, command);
                    break;

                case 190:
                    showMessage(screen, command, (Message) null);
                    break;

                case 200:
                    newMessage(screen, command, (Message) null);
                    break;

                case 220:
                    lotteryMenu(screen, command);
                    break;

                case 230:
                    lotteryPhone(screen, command);
                    break;

                case 240:
                    replyToMessage(screen, command, null);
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
                    showTransfer(screen, command, currentTransfer);
                    break;

                case 370:
                    showCardInfo(screen, command, currentTransfer);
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
                    showCardPayment(screen, command, (Payment) null);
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
                    showRequisites(screen, command);
                    break;

                case 502:
                    requestReport(screen, command);
                    break;

                case 503:
                    cardOptionsScreen(screen, command);
                    break;

                case 504:
                    reissueCardScreen(screen, command);
                    break;

                // Four screen ids share one handler, which must work out from the screen itself
                // which of the four raised the event.
                case 505:
                case 506:
                case 507:
                case 508:
                    cardOperationScreen(screen, command);
                    break;

                case 509:
                    closeCardScreen(screen, command);
                    break;

                case 510:
                    cardDetailsScreen(screen, command);
                    break;

                case 511:
                    cardStatusScreen(screen, command);
                    break;

                case 513:
                    cardPinScreen(screen, command);
                    break;

                case 514:
                    cardLimitsScreen(screen, command);
                    break;

                case 515:
                    cardPaymentScreen(screen, command);
                    break;

                case 516:
                    cardHistoryScreen(screen, command);
                    break;

                case 518:
                    cardConfirmScreen(screen, command);
                    break;

                // Only a yes from the exit alert ends the midlet; any other command on this screen
                // is ignored.
                case 1000:
                    if (command == yesCommand) {
                        ((MIDlet) midlet).notifyDestroyed();
                    }
                    break;

                case 1002:
                    wrongPasswordScreen(screen, command);
                    break;

                // Screens 1003 and 1005 reuse the handlers of screens 25 and 80.
                case 1003:
                    resetSession(screen, command);
                    break;

                case 1005:
                    showAuthorization(screen, command);
                    break;

                case 1006:
                    expiredKeyScreen(screen, command);
                    break;

                // Each event from screen 1100 builds a new FavoritesStore with byte 0 and opens it
                // at 0 with this controller as the listener, instead of using the shared instance
                // loaded in the constructor.
                case 1100:
                    new FavoritesStore((byte) 0).open(0, this);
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
            switch ((screen = item.getScreen()).screenId) {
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
                    .add(new MenuItem("В целях безопасности вам необходимо разрешить доступ к вашему Zeta Кошельку с данного устройства.\nДля этого получите код активации, который выслан вам в SMS сообщении на номер +7"
                            + Session.getInstance().getPhone()
                            + " и введите его на следующем экране."));

            // nextCommand appears twice, once as a menu entry and once as a soft-key command, so
            // either one raises the same command object.
            screen2.add(MenuItem.createFromCommand(nextCommand));
            ((Item) screen2.items).addCommand(nextCommand);
            ((Item) screen2.items).addCommand(Commands.backCommand);
            ((Item) screen2.items).setListener(this);
            // The back command added above never reaches this method, because handleEvent closes
            // all forms for back before it looks at the screen id.
            Form2.show(screen2);
        } else if (command == nextCommand) {
            // On next, the session drops its pending screen and context and makes this controller
            // its listener, so the session's next result is delivered here.
            Session.getInstance().pendingScreen = null;
            Session.getInstance().context = null;
            Session.getInstance().setListener(this);
        }
    }

    /**
     * The order matters: the static fields are set first, the dialog layer is initialised with the
     * midlet before the splash is shown, and only then are services loaded.
     */
    public AppController(QiwiMidlet midlet) {
        AppController.midlet = midlet;
        AppController.instance = this;
        // Form2 is given the midlet before any screen is shown or created.
        Form2.init(midlet);
        SplashScreen splash;
        // The splash is kept in a local variable because it may be loaded again below when loading
        // did not finish.
        Display.show(splash = SplashScreen.getInstance());
        Display.init();

        // The loader receives this controller and then each component in the order listed:
        // session, item factory, connectivity, payment service, provider registry, display,
        // favorites, the two default rules, then settings, rates and banks.
        ScreenLoader loader = new ScreenLoader(this);
        loader.load(Session.getInstance());
        loader.load(ItemFactory.init());
        loader.load(Connectivity.init());
        loader.load(PaymentService.init());
        loader.load(ProviderRegistry.getInstance());
        loader.load(Display.getDisplay());
        loader.load(FavoritesStore.getInstance());
        loader.load(FinePaymentForm.ensureDefaultRule());
        loader.load(Bank.ensureDefaultRule());
        loader.load(Startup.createSettings());
        loader.load(Startup.createRates());
        loader.load(Startup.createBanks());

        // If the loader's loaded flag is still false after the series, the splash itself is passed
        // to the loader as a Screen.
        if (!loader.loaded) {
            loader.load((Screen) splash);
        }

        // The refresh task first runs 30 000 ms (30 seconds) after construction and then every 30
        // seconds on the timer's own thread.
        new Timer().schedule(new RefreshTask2(), 30000L, 30000L);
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
        switch (Session.getInstance().getState()) {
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

        // State 5 depends on the stored token: any non-empty token sends the user to resetSession,
        // and only an empty one opens the main menu.
        case 5:
            // equals is called on token itself, so a null token would throw here; this code
            // expects Session to hold at least an empty string.
            if (!Session.getInstance().token.equals("")) {
                resetSession((Form2) null, (Command) null);
            } else {
                mainMenuScreen((Form2) null, (Command) null);
            }
            break;

        default:
            break;
        }

    }

}
