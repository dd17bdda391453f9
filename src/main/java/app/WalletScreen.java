/*
 * Drives a mobile wallet's user interface on the MIDP platform. The constructor records the MIDlet
 * and this screen in static fields, registers the app's modules with a ModuleLoader and starts a
 * 30-second repeating timer. run() then loads the image resources, initializes the Form, Commands
 * and FormItem layers, and opens the first form chosen by the session state. After that, onCommand
 * is the single entry for user actions: it splits events by their elementId, handles the
 * clear-cache and exit commands itself, and otherwise dispatches on the current form's numeric id
 * to one handler per screen, passing along dialog state kept in instance fields between callbacks.
 */
package app;

import ui.CommandEvent;
import ui.CommandListener;
import ui.Commands;
import ui.Form;
import ui.FormItem;
import ui.Profile;
import app.banks.CardPaymentType;
import app.fine.FinePaymentService;
import app.provider.ProviderRegistry;
import app.transfer.UnistreamProvider;
import java.util.Timer;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import qiwi.QiwiMidlet;

/**
 * Runnable supplies run() as the startup entry, and CommandListener supplies onCommand. Because
 * the exit confirmation passes this screen as the alert's listener, replies from that alert come
 * back through onCommand as well.
 */
public final class WalletScreen
        implements ScreenListener, CommandListener, Runnable {

    // ── State & registry ──────────────────────────────────────────────────────

    public final ScreenListener listener;
    private boolean busy;
    public Form mainForm;
    private static boolean active = false;

    // ── Commands ──────────────────────────────────────────────────────────────

    public static final Command noCommand = new Command("Нет", Command.CANCEL, 1);
    /**
     * The router compares commands by reference, not by label, so only this exact yesCommand
     * instance can end the app in the id-1000 branch. In MIDP a lower priority number ranks
     * higher, so noCommand (priority 1) is offered ahead of yesCommand (priority 2).
     */
    public static final Command yesCommand = new Command("Да", Command.OK, 2);

    static {
        new Command("Да", Command.EXIT, 2);
        new Command("OK", Command.EXIT, 2);
        new Command("Ввести пароль", Command.SCREEN, 10);
        new Command("Дополнительно", Command.SCREEN, 11);
        new Command("Получить", Command.SCREEN, 10);
        new Command("Выбрать", Command.SCREEN, 10);
        new Command("Перейти", Command.SCREEN, 10);
        new Command("Назад", Command.EXIT, 10);
        new Command("Получить", Command.SCREEN, 10);
    }

    /**
     * These public constants are shared with other classes through WalletScreen. Handlers tell
     * them apart by object identity, so each field is a distinct command even when labels repeat,
     * and a field's label can differ from what its name suggests.
     */
    public static final Command okCommand = new Command("OK", Command.OK, 10);
    public static final Command backCommand2 = new Command("Отмена", Command.CANCEL, 9);
    public static final Command addCommand2 = new Command("Добавить", Command.SCREEN, 10);
    public static final Command nextCommand = new Command("Далее", Command.SCREEN, 10);
    public static final Command BACK_COMMAND = new Command("Сохранить", Command.SCREEN, 10);
    /**
     * cancelPaymentCommand and payConfirmCommand carry the same label, type and priority, but they
     * are separate objects, and an == comparison distinguishes them.
     */
    public static final Command cancelPaymentCommand = new Command("Оплатить", Command.SCREEN, 10);
    public static final Command payConfirmCommand = new Command("Оплатить", Command.SCREEN, 10);
    private static Command backCommand = new Command("Обновить", Command.SCREEN, 10);
    /**
     * ITEM commands are tied to a focused item rather than to the whole screen. Priority 12 places
     * this command after the priority-10 entries in the device menu.
     */
    public static final Command DELETE_COMMAND = new Command("Удалить", Command.ITEM, 12);
    public static final Command editCommand = new Command("Править", Command.ITEM, 10);
    public static final Command SEARCH_COMMAND = new Command("Поиск провайдера", Command.ITEM, 10);
    private static Command SELECT_COMMAND = new Command("Новая запись", Command.SCREEN, 10);
    private static Command DETAILS_COMMAND = new Command("Детально", Command.ITEM, 10);
    private static Command detailsCommand = new Command("Дополнительно", Command.ITEM, 10);
    private static Command CLOSE_COMMAND = new Command("Выставить счет", Command.SCREEN, 10);
    private static Command SUBMIT_COMMAND = new Command("Отклонить", Command.SCREEN, 10);
    private static Command changePasswordCommand = new Command("Забыли пароль?", Command.SCREEN, 10);
    public static final Command cancelCommand3 = new Command("Отчет", Command.SCREEN, 10);
    private static Command aboutCommand = new Command("О программе", Command.SCREEN, 10);
    private static Command STATS_COMMAND = new Command("Статистика", Command.SCREEN, 10);
    private static Command cancelCommand = new Command("Забыли защитный код?", Command.SCREEN, 10);
    private static Command resetCommand = new Command("Сменить пользователя", Command.SCREEN, 10);
    private static Command cardListCommand = new Command("Изменить пароль", Command.SCREEN, 10);
    private static Command loginCommand = new Command("Управление паролем", Command.SCREEN, 10);
    private static Command passwordMenuCommand = new Command("Упр. паролем", Command.SCREEN, 10);
    private static Command writeSupportCommand = new Command("Написать в поддержку", Command.ITEM, 10);
    private static Command callSupportCommand = new Command("Позвонить в поддержку", Command.ITEM, 10);
    private static Command CALL_FREE_RUSSIA_COMMAND = new Command("8 (800) 555-00-00", Command.ITEM, 10);
    private static Command CALL_MOSCOW_COMMAND = new Command("8 (495) 555-00-00", Command.ITEM, 10);
    private static Command replyCommand = new Command("Ответить", Command.SCREEN, 10);
    private static Command newMessageCommand = new Command("Новое сообщение", Command.SCREEN, 10);
    private static Command sendCommand = new Command("Отправить", Command.SCREEN, 10);
    private static Command helpCommand = new Command("Как позвонить?", Command.ITEM, 10);
    private static Command callCommand = new Command("Позвонить", Command.SCREEN, 10);
    private static Command addCommand = new Command("Новый пароль", Command.SCREEN, 10);
    private static Command savePasswordCommand = new Command("Сохранить", Command.SCREEN, 10);
    private static Command selectCommand = new Command("Выбрать", Command.ITEM, 10);
    private static Command cardManagementCommand = new Command("Управление картой", Command.SCREEN, 10);
    private static Command EXIT_COMMAND = new Command("Перевыпустить карту", Command.SCREEN, 10);
    private static Command cardDetailsCommand = new Command("Получить реквизиты карты", Command.SCREEN, 10);
    private static Command closeCardCommand = new Command("Закрыть карту", Command.SCREEN, 10);
    private static Command activateCommand = new Command("Купить карту", Command.SCREEN, 10);
    private static Command reissueCardAltCommand = new Command("Перевыпустить карту", Command.SCREEN, 10);
    private static final Command cancelCommand2 = new Command("Примечания к выпуску", Command.ITEM, 10);
    private static Command buyCardCommand = new Command("Далее", Command.SCREEN, 10);
    private static Command amountOkCommand = new Command("Далее", Command.SCREEN, 10);
    private static Command confirmCommand = new Command("Отправить", Command.SCREEN, 10);
    private static Command NEXT_COMMAND = new Command("Помощь", Command.SCREEN, 10);
    private static Command reportsCommand = new Command("Отчеты", Command.SCREEN, 10);

    // ── Images ────────────────────────────────────────────────────────────────

    private static Image servicesIcon = null;
    /**
     * Every image field stays null until run() loads it. A field also stays null for good if its
     * resource fails to load, because each failure is swallowed, so any code reading these public
     * images can get null.
     */
    public static Image BALANCE_IMAGE = null;
    public static Image PAYMENT_IMAGE = null;
    public static Image folderIcon = null;
    public static Image CATEGORY_IMAGE = null;
    public static Image PROVIDER_IMAGE = null;
    public static Image WALLET_IMAGE = null;
    public static Image HISTORY_IMAGE = null;
    public static Image INFO_IMAGE = null;
    private static Image dotBlueIcon = null;
    private static Image chatIcon = null;
    private static Image itemIcon = null;
    private static Image backgroundIcon = null;
    private static Image smsIcon = null;
    private static Image REPORT_IMAGE = null;

    private static Image chatIcon2 = null;
    private static Image aboutIcon = null;
    private static Image logoImage = null;
    private static Image settingsIcon = null;
    private static Image interfaceIcon = null;
    private static Image authIcon = null;
    private static Image remittIcon = null;
    private static Image bankIcon = null;
    private static Image visaIcon = null;
    private static Image deliveryIcon = null;
    private static Image cashIcon = null;
    private static Image accountIcon = null;
    private static Image cardIcon = null;
    private static Image transferIcon = null;
    private static Image lockIcon = null;
    private static boolean ready = false;
    /**
     * The constructor assigns this field, and the exit branch of onCommand reads it to call
     * notifyDestroyed. Because it is static, the most recently constructed screen decides which
     * MIDlet is destroyed.
     */
    public static QiwiMidlet midlet = null;
    /**
     * The constructor overwrites this with itself, so it always refers to the latest WalletScreen
     * built.
     */
    public static WalletScreen instance = null;

    // ── Dialog state ──────────────────────────────────────────────────────────

    public static boolean paused = false;
    /**
     * Keeps the card context across separate command events. The router passes it unchanged to the
     * handlers for forms 360 and 370, because onCommand itself receives only the form and the
     * command.
     */
    public Card currentMenu2;
    /**
     * The constructor clears this field, so a newly built screen never starts with a card number
     * left over from earlier.
     */
    private String cardNumber;
    private Account currentForm;
    private Menu currentMenu;
    private String amountText;
    /**
     * email and pendingTitle are the only data that form 400's handler receives besides the form
     * and command, so whatever sets them must do so before that form raises a command.
     */
    private String email;
    private String pendingTitle;
    /**
     * Dialog context held here outlives a single callback, so it must be read by later onCommand
     * calls rather than passed on the stack.
     */
    private Menu anelikTransfer;

    // ── Construction ──────────────────────────────────────────────────────────

    public WalletScreen(QiwiMidlet midlet) {
        cardNumber = null;
        currentForm = null;
        busy = false;
        // listener is final, so each screen builds exactly one ResponseHandler. That handler is
        // bound to this screen from the moment of construction.
        listener = new ResponseHandler(this);
        // The static midlet field is set before Form.setMidlet reads it on the next line. Form is
        // therefore bound to the same MIDlet that the exit command later destroys.
        WalletScreen.midlet = midlet;
        instance = this;

        Form.setMidlet(WalletScreen.midlet);

        // One Profile singleton serves two roles: it is handed to Context now, and it may be
        // registered as a module further down.
        Profile midletProfile = Profile.getInstance();

        Context.setProfile(midletProfile);

        Context.initEnvironment();

        // Modules are added one by one in this fixed order, and the loader's loaded flag is only
        // checked once every add has been made. Any new module must go before that check to take
        // part in it.
        ModuleLoader settings = new ModuleLoader(this);
        settings.add(Session.getInstance());
        settings.add(AppSettings.getInstance());
        settings.add(Tariffs.getInstance());
        // The ensureDefaultOption calls here and below return the object to register, and that
        // object is passed straight to the loader.
        settings.add(UnistreamProvider.ensureDefaultOption());
        settings.add(FinePaymentService.ensureDefaultOption());
        settings.add(ProviderRegistry.getInstance());
        settings.add(Context.newFactory());
        settings.add(Reports.getInstance());
        settings.add(CardPaymentType.ensureDefaultOption());

        // A new service object is created for each of these three operators every time a screen is
        // constructed.
        settings.add(PaymentServices.createBeeline());
        settings.add(PaymentServices.createMts());
        settings.add(PaymentServices.createMegafon());

        // The profile is registered as one more module only when the loader does not report
        // loaded. The cast throws ClassCastException at run time if the profile object does not
        // implement Module.
        if (!settings.loaded) {
            settings.add((Module) midletProfile);
        }

        // Timer.schedule runs with a fixed delay: HeartbeatTask first runs 30 000 ms after
        // construction, then 30 000 ms after each previous run, all on the timer's own background
        // thread. The Timer reference is not kept, so nothing in this class can cancel it.
        Timer ticker = new Timer();
        ticker.schedule(new HeartbeatTask(), 30000L, 30000L);
    }

    // ── Startup ───────────────────────────────────────────────────────────────

    public final void run() {
        // Each resource gets its own try block, so a missing or unreadable image leaves only its
        // own field null and loading moves on to the next one. For example, if /iStar.png is
        // absent, servicesIcon stays null while BALANCE_IMAGE is still loaded.
        try {
            servicesIcon = Image.createImage("/iStar.png");
        }
        catch (Exception exception) {
        }

        try {
            BALANCE_IMAGE = Image.createImage("/iBalans.png");
        }
        catch (Exception exception) {
        }

        try {
            PAYMENT_IMAGE = Image.createImage("/iFavorite.png");
        }
        catch (Exception exception) {
        }

        try {
            folderIcon = Image.createImage("/iFolder.png");
        }
        catch (Exception exception) {
        }

        try {
            CATEGORY_IMAGE = Image.createImage("/iProv.png");
        }
        catch (Exception exception) {
        }

        try {
            WALLET_IMAGE = Image.createImage("/iDotRed.png");
        }
        catch (Exception exception) {
        }

        try {
            PROVIDER_IMAGE = Image.createImage("/iDotGreen.png");
        }
        catch (Exception exception) {
        }

        try {
            HISTORY_IMAGE = Image.createImage("/iDotGray.png");
        }
        catch (Exception exception) {
        }

        try {
            INFO_IMAGE = Image.createImage("/iDotGreenPay.png");
        }
        catch (Exception exception) {
        }

        try {
            dotBlueIcon = Image.createImage("/iDotBlue.png");
        }
        catch (Exception exception) {
        }

        try {
            chatIcon = Image.createImage("/iChat.png");
        }
        catch (Exception exception) {
        }

        try {
            itemIcon = Image.createImage("/iSmile.png");
        }
        catch (Exception exception) {
        }

        try {
            backgroundIcon = Image.createImage("/iFon.png");
        }
        catch (Exception exception) {
        }

        try {
            smsIcon = Image.createImage("/iSMS.png");
        }
        catch (Exception exception) {
        }

        try {
            chatIcon2 = Image.createImage("/iMessage.png");
        }
        catch (Exception exception) {
        }

        try {
            accountIcon = Image.createImage("/iBill.png");
        }
        catch (Exception exception) {
        }

        try {
            REPORT_IMAGE = Image.createImage("/iReport.png");
        }
        catch (Exception exception) {
        }

        try {
            aboutIcon = Image.createImage("/iDevel.png");
        }
        catch (Exception exception) {
        }

        try {
            logoImage = Image.createImage("/logo.png");
        }
        catch (Exception exception) {
        }

        try {
            settingsIcon = Image.createImage("/iSet.png");
        }
        catch (Exception exception) {
        }

        try {
            interfaceIcon = Image.createImage("/iUI.png");
        }
        catch (Exception exception) {
        }

        try {
            authIcon = Image.createImage("/iUser.png");
        }
        catch (Exception exception) {
        }

        try {
            lockIcon = Image.createImage("/iLock.png");
        }
        catch (Exception exception) {
        }


        try {
            bankIcon = Image.createImage("/bank.png");
        }
        catch (Exception exception) {
        }

        try {
            visaIcon = Image.createImage("/visa.png");
        }
        catch (Exception exception) {
        }

        try {
            deliveryIcon = Image.createImage("/delivery.png");
        }
        catch (Exception exception) {
        }

        try {
            cashIcon = Image.createImage("/exchange.png");
        }
        catch (Exception exception) {
        }

        try {
            Image.createImage("/iVisa.png");
        }
        catch (Exception exception) {
        }

        try {
            Image.createImage("/iMastercard.png");
        }
        catch (Exception exception) {
        }


        try {
            cardIcon = Image.createImage("/iCard.png");
        }
        catch (Exception exception) {
        }

        try {
            transferIcon = Image.createImage("/iTransfer.png");
        }
        catch (Exception exception) {
        }

        try {
            remittIcon = Image.createImage("/remitt.png");
        }
        catch (Exception exception) {
        }

        // Form, Commands and FormItem are initialized in this order, after all the images are
        // loaded and before any form handler below is entered.
        Form.initialize();

        Commands.initialize();

        FormItem.initialize();
        // The session state picks the first screen. States 0 and 1 open form 10. State 2 opens
        // form 30 when pinCode equals the empty string and form 25 otherwise; for example, state 2
        // with a non-empty pinCode goes to showResetForm. Any other state shows nothing. A null
        // pinCode in state 2 would throw NullPointerException from equals.
        switch (Session.getInstance().getState()) {
            case 0:
            case 1:
                // At startup the handlers get a null form and a null command, unlike calls from
                // onCommand, which pass the current form and the triggered command.
                phoneLogin(null, null); // case 10
                break;

            case 2:
                if (Session.getInstance().pinCode.equals("")) {
                    handleMainMenu(null, null); // case 30
                    break;
                }
                showResetForm(null, null); // case 25
                break;
        }
    }

    // ── Command router ────────────────────────────────────────────────────────

    public final void onCommand(CommandEvent event, short elementId) {
        // elementId separates two kinds of event. Kind 3 carries a command and goes through the
        // full routing below. Kind 1 is routed only for forms 250 and 86. Every other value is
        // ignored.
        switch (elementId) {
            case 3: {
                Command cmd = event.getCommand();

                // The two global commands are checked by identity before any form routing, so
                // clearing the cache and the exit prompt work from every form without a per-form
                // case.
                if (cmd == Commands.CLEAR_CACHE) { // free memory
                    Form.clearCache();
                    // The garbage collector is requested only after the form cache has been
                    // dropped, so the memory those cached forms held can be reclaimed.
                    Runtime.getRuntime().gc();
                } else if (cmd == Commands.EXIT) { // ask before quitting
                    // The confirmation alert gets id 1000, which is the id the router's case 1000
                    // handles. Its listener is this screen, so the yes or no reply returns through
                    // onCommand.
                    Form.showAlert(1000, "Walleto", AlertType.CONFIRMATION,
                            "Выйти из программы?", new Command[]{yesCommand, noCommand}, this);
                } else {
                    // Route to the handler matching the current form ID
                    Form form = event.getForm();
                    // Each numeric form id maps to one handler. An id with no case, and case 280,
                    // does nothing, so a new form needs a case added here before its commands have
                    // any effect.
                    switch (form.id) {
                        case 10:
                            phoneLogin(form, cmd);
                            break;
                        case 20:
                            passwordLogin(form, cmd);
                            break;
                        case 25:
                            showResetForm(form, cmd);
                            break;
                        case 30:
                            handleMainMenu(form, cmd);
                            break;
                        case 40:
                            // Handlers that also take a context object get null from the router.
                            // Context that has to survive between events is passed from instance
                            // fields instead, as for forms 360, 370 and 400.
                            showProviders(form, (Account) null, cmd);
                            break;
                        case 45:
                            showProviderSearch(form, cmd);
                            break;
                        case 60:
                            showFavorites(form, cmd);
                            break;
                        case 70:
                            handleSettings(form);
                            break;
                        case 80:
                            handleAuthorization(form, cmd);
                            break;
                        case 85:
                            securityForm(form, cmd);
                            break;
                        case 86:
                            // On this path elementId is always 3, while the kind-1 branch below
                            // calls the same method with 1. That argument is therefore what lets
                            // interfaceForm tell the two kinds of event apart.
                            interfaceForm(form, elementId);
                            break;
                        case 87:
                            changePasswordForm(form, cmd);
                            break;
                        case 88:
                            confirmRestore(form, cmd);
                            break;
                        case 89:
                            handlePasswordMenu(form, cmd);
                            break;
                        case 95:
                            newPasswordForm(form, cmd);
                            break;
                        case 100:
                            showReportsMenu(form);
                            break;
                        case 105:
                            showReportForm(form, (Reports) null);
                            break;
                        case 110:
                            showReport(form, cmd);
                            break;
                        case 120:
                            handleReportCommand(form, (Reports) null, cmd);
                            break;
                        case 140:
                            handleAccounts(form, cmd);
                            break;
                        case 150:
                            handleWalletForm(form, cmd);
                            break;
                        case 160:
                            handleAccountAction(form, (Menu) null, cmd);
                            break;
                        case 170:
                            messagesMenu(form);
                            break;
                        case 180:
                            messagesForm(form, cmd);
                            break;
                        case 190:
                            showMessageDetail(form, cmd, (CardAction) null);
                            break;
                        case 200:
                            newMessageForm(form, cmd, (CardAction) null);
                            break;
                        case 210:
                            handleCall(form, cmd);
                            break;
                        case 215:
                            showCallHelp();
                            break;
                        case 220:
                            handleGame(form, cmd);
                            break;
                        case 230:
                            handleGamePhone(form, cmd);
                            break;
                        case 240:
                            showGameConfirm(form, cmd, null);
                            break;
                        case 250:
                            // The third argument is -1 for a command on form 250, whereas the
                            // kind-1 branch passes elementId (1) with a null command.
                            // handleSmsForm can use these values to tell the two origins apart.
                            handleSmsForm(form, cmd, -1);
                            break;
                        case 260:
                            handleSmsSend(form, cmd);
                            break;
                        case 270:
                            showSmsForm(form, cmd);
                            break;
                        case 280:
                            break;
                        case 290:
                            showPhoneInput(form, cmd);
                            break;
                        case 350:
                            System.out.println("Walleto Visa Card menu called");
                            showCardList2(form, cmd);
                            break;
                        case 355:
                            showMainMenu(form, cmd);
                            break;
                        case 360:
                            // currentMenu2 is passed as it stands when the command arrives, so
                            // whatever selected the card must have set it beforehand.
                            showTransferForm(form, cmd, currentMenu2);
                            break;
                        case 370:
                            showCardOptions(form, cmd, currentMenu2);
                            break;
                        case 380:
                            showTransactionDetails(form, cmd);
                            break;
                        case 385:
                            showVisaTransfer(form, cmd);
                            break;
                        case 390:
                            handleAnelikCard(form, cmd, (Menu) null);
                            break;
                        case 400:
                            // The recipient handler relies entirely on pendingTitle and email
                            // having been stored earlier; they are not rebuilt here.
                            selectRecipient(form, cmd, pendingTitle, email);
                            break;
                        case 410:
                            showError();
                            break;
                        case 500:
                            showAbout(form, cmd);
                            break;
                        case 502:
                            showReleaseNotes(form, cmd);
                            break;
                        case 503:
                            handleWithdrawMenu(form, cmd);
                            break;
                        case 504:
                            handleTransferMenu(form, cmd);
                            break;
                        // Forms 505 to 508 share one handler, which has to tell them apart by the
                        // form it receives.
                        case 505:
                        case 506:
                        case 507:
                        case 508:
                            handleSupport(form, cmd);
                            break;
                        case 509:
                            showSupport(form, cmd);
                            break;
                        case 510:
                            cardInfo(form, cmd);
                            break;
                        case 511:
                            showHelp(form, cmd);
                            break;
                        case 513:
                            showCardList(form, cmd);
                            break;
                        case 514:
                            showPeriodForm(form, cmd);
                            break;
                        case 515:
                            showTransactions(form, cmd);
                            break;
                        case 516:
                            showCardMenu(form, cmd);
                            break;
                        case 518:
                            showPassportForm(form, cmd);
                            break;
                        case 1000:
                            // Only the yesCommand instance ends the application. Any other command
                            // on form 1000, including noCommand, just leaves the switch.
                            if (cmd == yesCommand) {
                                ((MIDlet) WalletScreen.midlet).notifyDestroyed();
                            }
                            break;
                        case 1002:
                            handleInvalidPassword(form, cmd);
                            break;
                        case 1003:
                            showResetForm(form, cmd);
                            break;
                        case 1005:
                            handleAuthorization(form, cmd);
                            break;
                        case 1100:
                            // Each time this runs it builds a new Reports object rather than using
                            // Reports.getInstance(), and passes period 0 with this screen as the
                            // callback.
                            new Reports().sendPeriodReport(0, this);
                            break;
                        case 2000:
                            Tariffs.getInstance();
                            Tariffs.warmUp();
                            break;
                    }
                }
                break;
            }

            // Kind-1 events carry no command to inspect, so this branch routes by form id alone
            // and passes the event kind on to the handler.
            case 1: {
                Form form = event.getForm();
                switch (form.id) {
                    case 250:
                        // The command is null here, and elementId (1) takes the place of the index
                        // slot that receives -1 on the command path.
                        handleSmsForm(form, (Command) null, elementId);
                        break;
                    case 86:
                        interfaceForm(form, elementId);
                        break;
                }
                break;
            }
        }
    }
}
