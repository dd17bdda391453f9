/*
 * Drives the wallet's screens: phone login, password login, password restore through a captcha,
 * the wrong-password notice, the main menu and the payment-card page. Each screen method takes a
 * form and a command. With a null form it builds its screen, sets this object as the form's
 * listener and shows it. Called again with that shown form and a command, the same method handles
 * the command by opening another screen or starting a session, payment or registry request.
 * Commands and icons are static fields shared by every screen and are matched by identity. The
 * AccountSession, SmsCaptchaPayment, CardRegistry and ExchangeRateRequest singletons carry state
 * from one screen to the next.
 */
package app;

import java.util.Timer;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import qiwi.QiwiMidlet;
import app.exchange.ExchangeRateRequest;
import app.faq.CardRegistry;
import service.provider.ProviderCatalog;
import app.provider.ProviderListScreen;
import ui.CommandEvent;
import ui.Commands;
import ui.Form;
import ui.FormItem;
import ui.InputField;
import ui.PatternField;

/**
 * Acts as the command listener for every form it builds, so each screen's handler branch must test
 * the incoming command by reference against the shared static commands.
 */
public final class WalletScreen
    implements ScreenListener, ui.CommandListener, Runnable {

    /**
     * OK-type command with priority 2; in passwordLogin it starts the password change on the
     * account session.
     */
    public static final Command yesCommand =
        new Command("\u0414\u0430", Command.OK, 2);
    public static final Command nextCommand;
    public static final Command BACK_COMMAND;
    private static Command backCommand;
    public static final Command DELETE_COMMAND;
    public static final Command editCommand;
    private static Command changePasswordCommand;
    private static Command aboutCommand;
    private static final Command cancelCommand2;
    private static Command writeSupportCommand;
    private static Command callSupportCommand;

    private static Command confirmCommand;
    private static Command passwordMenuCommand;
    private static Command CONFIRM_COMMAND;
    private static Command NEXT_COMMAND;
    private static Command cardManagementCommand;
    private static Command activateCommand;

    private static Image servicesIcon;
    public static Image PAYMENT_IMAGE;
    public static Image PROVIDER_IMAGE;
    public static Image WALLET_IMAGE;
    public static Image HISTORY_IMAGE;
    private static Image backgroundIcon;
    private static Image smsIcon;
    private static Image chatIcon2;
    private static Image accountIcon;
    private static Image REPORT_IMAGE;
    private static Image aboutIcon;
    private static Image settingsIcon;
    private static Image remittIcon;
    private static Image deliveryIcon;

    private static Image cardIcon;

    /**
     * Holds the main menu form built by handleMainMenu; it is replaced with a new form each time
     * the menu is rebuilt.
     */
    public Form mainForm;

    /**
     * Static midlet handle, read by phoneLogin to get the Phone application property.
     */
    public static QiwiMidlet midlet;

    public static WalletScreen instance;
    /**
     * Set to true by passwordLogin just before authorization starts; nothing in the code shown
     * clears it.
     */
    private static boolean passwordPending;
    public static boolean online;

    /**
     * ResponseHandler bound to this screen; the main menu registers it with CardRegistry when the
     * card entry is chosen.
     */
    public final ScreenListener listener = new ResponseHandler(this);

    /**
     * Builds the phone-entry form when form is null, otherwise handles next, about and the two
     * support commands. The phone field is the second item appended, so the handler reads it with
     * get(1).
     */
    private void phoneLogin(ui.Form form, Command suppressWarnings) {
        if (form == null) {
            ui.Form form2 = new ui.Form(10, "QIWI");
            AccountSession accountSession = AccountSession.getInstance();
            form2.append(new ui.FormItem("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0412\u0430\u0448 \u043d\u043e\u043c\u0435\u0440 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430:"));
            // The mask takes 10 digits, the number without its leading country digit, which
            // matches the 10 digits kept from the Phone property below.
            PatternField phoneField = new PatternField("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10);
            form2.append(phoneField);
            // Pre-fill the phone from the "Phone" application property (last 10 digits)
            try {
                // Keeps only the last 10 characters, so "+71234567890" becomes "1234567890". A
                // value shorter than 10 characters makes substring throw; the empty catch swallows
                // that, as it does any failure to read the property, and the session phone stays
                // unchanged.
                String str = midlet.getAppProperty("Phone");
                if (str != null && str.length() != 0) {
                    accountSession.setPhone(str.substring(str.length() - 10));
                }
            } catch (Throwable throwable) {
            }
            // Reads the phone back from the session, so the field shows either the property value
            // or whatever phone the session already held.
            phoneField.setValue(AccountSession.getInstance().getPhone());
            form2.append(FormItem.infoItem("\u041d\u043e\u043c\u0435\u0440 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u0432\u0432\u043e\u0434\u0438\u0442\u0441\u044f \u0431\u0435\u0437 \"8\""));
            form2.append(FormItem.commandItem(nextCommand));
            form2.append(FormItem.commandItem(writeSupportCommand));
            form2.append(FormItem.commandItem(callSupportCommand));
            ((CommandEvent) form2.displayable).addCommand(nextCommand);
            ((CommandEvent) form2.displayable).addCommand(Commands.BACK);
            ((CommandEvent) form2.displayable).addCommand(aboutCommand);
            ((CommandEvent) form2.displayable).setListener(this);
            ui.Form.show(form2);
            return;
        }
        if (suppressWarnings == nextCommand) {
            PatternField phoneField = (PatternField) form.get(1);
            // Only a value that matches the mask goes on to the session; anything else falls
            // through to the warning alert below.
            if (phoneField.isValid()) {
                if (phoneField.isValid() && !AccountSession.getInstance().isLoggedIn()) {
                    // The recovery handler is installed only when the session is not logged in,
                    // and before the request runs, so the code-request flow that follows uses it.
                    AccountSession.getInstance().setHandler(PasswordRecoveryHandler.INSTANCE);
                }
                AccountSession accountSession = AccountSession.getInstance();
                // The phone must be stored before execute and requestCode, because both run
                // against the session's current state.
                accountSession.setPhone(phoneField.getValue());
                accountSession.getRequest().execute();
                accountSession.requestCode(this);
                return;
            }
            ui.Form.showAlert("QIWI", AlertType.WARNING, "\u041d\u043e\u043c\u0435\u0440 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u0443\u043a\u0430\u0437\u0430\u043d \u043d\u0435\u0432\u0435\u0440\u043d\u043e");
        } else if (suppressWarnings == aboutCommand) {
            showAbout(null, null);
        } else if (suppressWarnings == writeSupportCommand){
            handleSupport(null, null);
        } else if (suppressWarnings == callSupportCommand){
            showSupport(null, null);
        }
    }

    /**
     * Builds the password form when form is null, otherwise handles submit, password change,
     * confirmation and support. Item 0 is the prompt and item 1 the password field, which is why
     * the handler reads get(1).
     */
    final void passwordLogin(ui.Form form, Command suppressWarnings) {
        if (form == null) {
            ui.Form form2 = new ui.Form(20, "QIWI");
            // Auth mode 1 selects the prompt for a password delivered by SMS; any other mode uses
            // the plain password prompt.
            String str = AccountSession.getInstance().getAuthMode() == 1 ? "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c, \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043d\u044b\u0439 \u0432 SMS \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0438." : "\u0412\u0430\u0448 \u043f\u0430\u0440\u043e\u043b\u044c:";
            form2.append(new ui.FormItem(str));
            InputField passwordField = new InputField();
            // Pre-fills the field only with a non-null, non-empty stored password, so a first
            // login starts blank.
            if (AccountSession.getInstance().password != null && AccountSession.getInstance().password.length() != 0) {
                passwordField.setValue(AccountSession.getInstance().password);
            }
            form2.append(passwordField);
            form2.append(FormItem.commandItem(nextCommand));
            FormItem collapsibleItem = FormItem.collapsibleItem("\u041f\u043e\u043c\u043e\u0449\u044c");
            FormItem infoItem6 = FormItem.infoItem("\u041f\u0430\u0440\u043e\u043b\u044c \u0432\u0432\u043e\u0434\u0438\u0442\u0441\u044f \u0441 \u0443\u0447\u0435\u0442\u043e\u043c \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430. ");
            FormItem infoItem1 = FormItem.infoItem("\u041d\u0430\u043f\u0440\u0438\u043c\u0435\u0440, floWER \u0438 FloWer - \u044d\u0442\u043e \u0440\u0430\u0437\u043d\u044b\u0435 \u043f\u0430\u0440\u043e\u043b\u0438. ");
            FormItem infoItem2 = FormItem.infoItem("\u041d\u0435 \u043f\u0443\u0442\u0430\u0439\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c c PIN-\u043a\u043e\u0434\u043e\u043c. \u041f\u0430\u0440\u043e\u043b\u044c \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f \u0432 \u044d\u0442\u043e\u043c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438 \u0438 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435, \u0430 PIN-\u043a\u043e\u0434 - \u0432 \u0442\u0435\u0440\u043c\u0438\u043d\u0430\u043b\u0430\u0445 QIWI.");
            collapsibleItem.collapsible = true;
            collapsibleItem.details.addElement(infoItem6);
            collapsibleItem.details.addElement(infoItem1);
            collapsibleItem.details.addElement(infoItem2);
            // The help block is appended already expanded, so its three hints are visible without
            // pressing anything.
            collapsibleItem.setCollapsed(false);
            form2.append(collapsibleItem);
            form2.append(FormItem.commandItem(writeSupportCommand));
            form2.append(FormItem.commandItem(callSupportCommand));
            form2.append(FormItem.commandItem(changePasswordCommand));
            ((CommandEvent) form2.displayable).addCommand(nextCommand);
            ((CommandEvent) form2.displayable).addCommand(Commands.OK);
            ((CommandEvent) form2.displayable).setListener(this);
            ui.Form.show(form2);
            return;
        }
        if (suppressWarnings == nextCommand) {
            InputField passwordField = (InputField) form.get(1);
            // An empty password is ignored silently: no alert, no request, and the form stays on
            // screen.
            if (passwordField.getValue().length() == 0) {
                return;
            }
            AccountSession accountSession = AccountSession.getInstance();
            accountSession.password = passwordField.getValue();
            // The flag is set before authorize is called, so it is already true while that call
            // runs.
            passwordPending = true;
            AccountSession.getInstance().authorize(this);
        } else if (suppressWarnings == changePasswordCommand) {
            // Choosing change-password starts an SMS captcha payment instead of changing the
            // password straight away; the change itself runs on yesCommand.
            SmsCaptchaPayment.getInstance().pay(this);
        } else if (suppressWarnings == yesCommand) {
            AccountSession.getInstance().changePassword(this);
        } else if (suppressWarnings == writeSupportCommand){
            handleSupport(null, null);
        } else if (suppressWarnings == callSupportCommand){
            showSupport(null, null);
        }
    }

    /**
     * Creates the restore form with type 88 and shows it, or submits the code typed into that
     * form.
     */
    private void confirmRestore(ui.Form form, Command suppressWarnings) {
        if (form == null) {
            ui.Form form2 = new ui.Form(88, "\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u0430\u0440\u043e\u043b\u044f");
            buildRestoreForm(form2);
            ui.Form.show(form2);
            return;
        }
        if (suppressWarnings == confirmCommand) {
            // Index 2 is the captcha field: buildRestoreForm appends the info text, then the
            // captcha image, then this field. A blank or whitespace-only entry is ignored.
            String code = form.get(2).getValue();
            if (code.trim().length() == 0) {
                return;
            }
            // Marks the payment as needing a captcha and stores the typed value before pay runs,
            // so that pay sends it.
            SmsCaptchaPayment.captchaRequired = true;
            SmsCaptchaPayment.getInstance().setCaptchaValue(code);
            SmsCaptchaPayment.getInstance().pay(this);
        }
    }

    /**
     * Fills a given form with the restore content. It clears the form first, so it can be called
     * again on the same form without repeating its items.
     */
    private void buildRestoreForm(ui.Form form) {
        form.clear();
        // The message includes the session phone after a "+7" prefix, so it must run after the
        // phone has been set in phoneLogin.
        FormItem infoItem2 = new FormItem(new StringBuffer().append("\u0415\u0441\u043b\u0438 \u0432\u044b \u0437\u0430\u0431\u044b\u043b\u0438 \u043f\u0430\u0440\u043e\u043b\u044c, \u0432\u0432\u0435\u0434\u0438\u0442\u0435 \u0432 \u0442\u0435\u043a\u0441\u0442\u043e\u0432\u043e\u0435 \u043f\u043e\u043b\u0435 \u0441\u0438\u043c\u0432\u043e\u043b\u044b, \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0451\u043d\u043d\u044b\u0435 \u043d\u0430 \u0440\u0438\u0441\u0443\u043d\u043a\u0435 \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \"\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c\". \u041d\u0430 \u043d\u043e\u043c\u0435\u0440 +7").append(AccountSession.getInstance().getPhone()).append(" \u0431\u0443\u0434\u0435\u0442 \u0432\u044b\u0441\u043b\u0430\u043d\u043e \u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e\u0435 SMS \u0441 \u043d\u043e\u0432\u044b\u043c \u043f\u0430\u0440\u043e\u043b\u0435\u043c.").toString());
        form.append(infoItem2);
        // Shows whatever captcha image SmsCaptchaPayment holds at the moment, so the image must be
        // loaded before this form is built.
        form.append(FormItem.imageItem(SmsCaptchaPayment.getInstance().captchaImage, 0));
        // Accepts exactly six word characters, the length of the captcha code.
        form.append(new PatternField("\\w{6}", 6));
        form.append(FormItem.commandItem(confirmCommand));
        ((CommandEvent) form.displayable).addCommand(confirmCommand);
        ((CommandEvent) form.displayable).addCommand(Commands.OK);
        ((CommandEvent) form.displayable).setListener(this);
        System.out.println("\u0444\u043e\u0440\u043c\u0430 \u043e\u0442\u0440\u0438\u0441\u043e\u0432\u044b\u0432\u0430\u0435\u0442\u0441\u044f");
        // Refresh redraws the form after its items were replaced.
        form.refresh();
    }

    /**
     * Shows a standalone notice (form type 1002) with the logo, an error heading and two hints;
     * only passwordMenuCommand is handled when a form is passed in.
     */
    final void handleInvalidPassword(ui.Form form, Command suppressWarnings) {
        if (form == null) {
            Form form2 = new Form(1002, "QIWI");
            FormItem errorItem = new FormItem("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c", 1);
            FormItem infoItem = new FormItem("\u041f\u0430\u0440\u043e\u043b\u044c \u0432\u0432\u043e\u0434\u0438\u0442\u0441\u044f \u0441 \u0443\u0447\u0435\u0442\u043e\u043c \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430. \u041d\u0430\u043f\u0440\u0438\u043c\u0435\u0440, floWER \u0438 FloWer - \u044d\u0442\u043e \u0440\u0430\u0437\u043d\u044b\u0435 \u043f\u0430\u0440\u043e\u043b\u0438. ", 1);
            FormItem infoItem2 = new FormItem("\u041d\u0435 \u043f\u0443\u0442\u0430\u0439\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c c PIN-\u043a\u043e\u0434\u043e\u043c. \u041f\u0430\u0440\u043e\u043b\u044c \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f \u0432 \u044d\u0442\u043e\u043c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438 \u0438 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435, \u0430 PIN-\u043a\u043e\u0434 - \u0432 \u0442\u0435\u0440\u043c\u0438\u043d\u0430\u043b\u0430\u0445 QIWI.", 1);
            form2.append(FormItem.spacer(6));
            form2.append(FormItem.imageItem(Form.logo, 1));
            form2.append(FormItem.spacer(6));
            form2.append(errorItem);
            form2.append(infoItem);
            form2.append(infoItem2);
            form2.append(FormItem.spacer(10));
            // The link to the password menu is left out when the current form has type 95 or 20,
            // and 20 is the type passwordLogin gives its form. Form.current() is read before
            // Form.show, so it is the screen the user came from.
            if (Form.current().type != 95 && Form.current().type != 20) {
                form2.append(FormItem.commandItem(passwordMenuCommand));
            }
            ((CommandEvent) form2.displayable).addCommand(Commands.OK);
            ((CommandEvent) form2.displayable).addListener(this);
            Form.show(form2);
            return;
        }
        if (suppressWarnings == passwordMenuCommand) {
            handlePasswordMenu(null, null);
        }
    }

    /**
     * Builds the main menu when form is null; on SELECT it branches on the id of the focused item,
     * and each id is set as the third argument of the imageItem calls below.
     */
    final void handleMainMenu(ui.Form form, Command suppressWarnings) {
        if (form == null) {
            // Resets the display before anything is shown, which also happens when the
            // release-notes screen is shown instead of the menu.
            ui.Form.resetDisplay();
            // While the enabled setting is false the menu is not built at all and the release
            // notes are shown in its place.
            if (!AppSettings.getInstance().enabled) {
                showReleaseNotes(null, null);
                return;
            }
            mainForm = new ui.Form(30, "\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e");
            mainForm.append(FormItem.imageItem("\u0418\u0437\u0431\u0440\u0430\u043d\u043d\u044b\u0435 \u043f\u043b\u0430\u0442\u0435\u0436\u0438", PAYMENT_IMAGE, 20));
            mainForm.append(FormItem.imageItem("\u041e\u043f\u043b\u0430\u0442\u0438\u0442\u044c \u0443\u0441\u043b\u0443\u0433\u0438", servicesIcon, 10));
            mainForm.append(FormItem.imageItem("QIWI Visa Card", cardIcon, 110));
            mainForm.append(FormItem.imageItem("QIWI Visa Virtual", cardIcon, 14));
            mainForm.append(FormItem.imageItem("\u041e\u0442\u0447\u0435\u0442\u044b", REPORT_IMAGE, 30));
            mainForm.append(FormItem.imageItem("C\u0447\u0435\u0442\u0430", accountIcon, 40));
            mainForm.append(FormItem.imageItem("\u041f\u0435\u0440\u0435\u0432\u043e\u0434", remittIcon, 90));
            mainForm.append(FormItem.imageItem("\u0412\u044b\u0432\u043e\u0434 \u0434\u0435\u043d\u0435\u0433", deliveryIcon, 80));
            mainForm.append(FormItem.imageItem("\u041e\u0431\u0449\u0435\u043d\u0438\u0435", chatIcon2, 50));
            mainForm.append(FormItem.imageItem("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", settingsIcon, 70));
            mainForm.append(FormItem.imageItem("\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435", aboutIcon, 60));
            mainForm.append(FormItem.imageItem("\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u0432 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443", smsIcon, 100));
            mainForm.append(FormItem.imageItem("\u041f\u043e\u0437\u0432\u043e\u043d\u0438\u0442\u044c \u0432 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443", backgroundIcon, 101));
            ((CommandEvent) mainForm.displayable).addListener(this);
            ((CommandEvent) mainForm.displayable).addCommand(Commands.BACK);
            mainForm.displayable.setDefaultCommand(Commands.SELECT);
            ui.Form.show(mainForm);
            // If the provider catalog is still loading, a provider list screen is opened right
            // after the menu is shown.
            if (ProviderCatalog.getInstance().isLoading()) {
                new ProviderListScreen().showAvailableServices();
            }
            // Only when the welcome has not yet been shown and auto start is on, a DelayedTask
            // bound to this screen runs on a new Timer 200 ms after the menu appears.
            if (!AppSettings.getInstance().welcomeShown && AppSettings.getInstance().autoStart) {
                new Timer().schedule(new DelayedTask(this), 200L);
                return;
            }
        } else if (suppressWarnings == Commands.SELECT) {
            switch (form.getCurrentItem().id) {
                case 10:
                    // Id 10 opens the provider screen with the registry's null provider as its
                    // starting point.
                    showProviders(null, ProviderRegistry.nullProvider, null);
                    return;
                case 14:
                    showMainMenu(null, null);
                    break;
                case 20:
                    // Favorites already in memory are shown at once; an empty list first sends a
                    // list request, with this screen as the callback.
                    if (FavoritesList.getInstance().size() != 0) {
                        FavoritesList.getInstance();
                        showFavorites(null, null);
                        return;
                    }
                    FavoritesList.getInstance().sendListRequest(this);
                    return;
                case 30:
                    showReportsMenu(null);
                    return;
                case 40:
                    // While favorites are updating, the shared list is loaded first with this
                    // screen as the callback, and the accounts screen is not opened directly.
                    if (FavoritesList.isUpdating()) {
                        FavoritesList.sharedList.load(this);
                        return;
                    }
                    handleAccounts(null, null);
                    return;
                case 50:
                    messagesMenu(null);
                    return;
                case 60:
                    showAbout(null, null);
                    return;
                case 70:
                    handleSettings(null);
                    return;
                case 80:
                    handleWithdrawMenu(null, null);
                    return;
                case 90:
                    Object payment = null;
                    // A transfer opens the payment screen for the provider with id 99 from a new
                    // ProviderRegistry.
                    PaymentScreen.startScreen(new Payment(new ProviderRegistry().getProviderById(99)));
                    return;
                case 100:
                    handleSupport(null, null);
                    return;
                case 101:
                    showSupport(null, null);
                    return;
                case 110:
                    // The card entry opens no screen here; it only registers the ResponseHandler
                    // with CardRegistry.
                    CardRegistry.getInstance().addListener(listener);
                    return;
            }
        }
    }

    /**
     * Opens the card page at once if both the USD and EUR rates are already cached. Otherwise it
     * requests both, and VisaRateHandler receives the result.
     */
    public final void checkRates() {
        ExchangeRateRequest instance = ExchangeRateRequest.getInstance();
        if (instance.findRate("USD") != null && instance.findRate("EUR") != null) {
            cardInfo(null, null);
            return;
        }
        instance.addFilters(new String[]
                {
                    "USD", "EUR"
                }, new VisaRateHandler(this));
    }
    /**
     * Builds the card page (type 510) in one of three layouts, or dispatches its commands. The
     * layout depends on whether there is an active card and whether the registry holds any cards.
     */
    public final void cardInfo(ui.Form form, Command suppressWarnings) {
        if (form == null) {
            ui.Form form2 = new ui.Form(510, "QIWI Visa Card");
            if (CardRegistry.getInstance().getActiveCard() != null) {
                form2.append(new ui.FormItem("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f \u043e \u043a\u0430\u0440\u0442\u0435", 1));
                form2.append(ui.FormItem.keyValueItem("\u041d\u043e\u043c\u0435\u0440 \u043a\u0430\u0440\u0442\u044b:", CardRegistry.getInstance().getActiveCard().number));
                form2.append(ui.FormItem.keyValueItem("\u0421\u0440\u043e\u043a \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f:", CardRegistry.getInstance().getActiveCard().expiry));
                // The security code row is added only for a non-null, non-empty code.
                if (CardRegistry.getInstance().getActiveCard().securityCode != null
                        && CardRegistry.getInstance().getActiveCard().securityCode.length() > 0) {
                    form2.append(ui.FormItem.keyValueItem("\u041a\u043e\u0434 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438:", CardRegistry.getInstance().getActiveCard().securityCode));
                }
                form2.append(ui.FormItem.keyValueItem("\u0418\u043c\u044f:", CardRegistry.getInstance().getActiveCard().holderName));
                form2.append(ui.FormItem.keyValueItem("\u0421\u0435\u0440\u0438\u044f, \u043d\u043e\u043c\u0435\u0440 \u043f\u0430\u0441\u043f\u043e\u0440\u0442\u0430:", CardRegistry.getInstance().getActiveCard().passport));
                form2.append(ui.FormItem.keyValueItem("\u0410\u0434\u0440\u0435\u0441:", CardRegistry.getInstance().getActiveCard().address));
                form2.append(ui.FormItem.separator());
                form2.append(new ui.FormItem("\u041d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435 \u0431\u0430\u043d\u043a\u0430, \u0432\u044b\u043f\u0443\u0441\u0442\u0438\u0432\u0448\u0435\u0433\u043e \u043a\u0430\u0440\u0442\u0443", 1));
                form2.append(ui.FormItem.keyValueItem("\u041d\u0430 \u0440\u0443\u0441\u0441\u043a\u043e\u043c \u044f\u0437\u044b\u043a\u0435:", "\u041a\u0418\u0412\u0418 \u0411\u0430\u043d\u043a (\u0417\u0410\u041e)"));
                form2.append(ui.FormItem.keyValueItem("\u041d\u0430 \u0430\u043d\u0433\u043b\u0438\u0439\u0441\u043a\u043e\u043c \u044f\u0437\u044b\u043a\u0435:", "QIWI Bank (CJSC)"));
                // The rate heading appears if at least one of the two rates is known, and each
                // rate row is added only for its own currency, so a page may show just USD, just
                // EUR, or neither.
                if (ExchangeRateRequest.getInstance().findRate("USD") != null
                        || ExchangeRateRequest.getInstance().findRate("EUR") != null) {
                    form2.append(ui.FormItem.separator());
                    form2.append(new ui.FormItem("\u041a\u0443\u0440\u0441 \u043a\u043e\u043d\u0432\u0435\u0440\u0442\u0430\u0446\u0438\u0438 \u0431\u0430\u043d\u043a\u0430", 1));
                }
                if (ExchangeRateRequest.getInstance().findRate("USD") != null) {
                    form2.append(ui.FormItem.keyValueItem("\u0414\u043e\u043b\u043b\u0430\u0440 \u0421\u0428\u0410:", ExchangeRateRequest.getInstance().findRate("USD")));
                }
                if (ExchangeRateRequest.getInstance().findRate("EUR") != null) {
                    form2.append(ui.FormItem.keyValueItem("\u0415\u0432\u0440\u043e:", ExchangeRateRequest.getInstance().findRate("EUR")));
                }
                form2.append(ui.FormItem.separator());
                form2.append(ui.FormItem.commandItem(cardManagementCommand));
                form2.append(ui.FormItem.commandItem(NEXT_COMMAND));
                form2.append(ui.FormItem.commandItem(CONFIRM_COMMAND));
                ((CommandEvent) form2.displayable).addCommand(cardManagementCommand);
                ((CommandEvent) form2.displayable).addCommand(NEXT_COMMAND);
                ((CommandEvent) form2.displayable).addCommand(CONFIRM_COMMAND);
            } else if (CardRegistry.getInstance().getActiveCard() == null
                    && CardRegistry.getInstance().size() != 0) {
                form2.append(new ui.FormItem("\u0423 \u0432\u0430\u0441 \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0430\u043a\u0442\u0438\u0432\u043d\u0430\u044f \u043a\u0430\u0440\u0442\u0430 QIWI Visa Card", 1));
                form2.append(ui.FormItem.separator());
                form2.append(ui.FormItem.commandItem(activateCommand));
                form2.append(ui.FormItem.commandItem(NEXT_COMMAND));
                form2.append(ui.FormItem.commandItem(CONFIRM_COMMAND));
                ((CommandEvent) form2.displayable).addCommand(activateCommand);
                ((CommandEvent) form2.displayable).addCommand(NEXT_COMMAND);
                ((CommandEvent) form2.displayable).addCommand(CONFIRM_COMMAND);
            } else {
                form2.append(new ui.FormItem("\u0423 \u0432\u0430\u0441 \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0430\u043a\u0442\u0438\u0432\u043d\u0430\u044f \u043a\u0430\u0440\u0442\u0430 QIWI Visa Card", 1));
                form2.append(ui.FormItem.separator());
                form2.append(ui.FormItem.commandItem(activateCommand));
                form2.append(ui.FormItem.commandItem(CONFIRM_COMMAND));
                ((CommandEvent) form2.displayable).addCommand(activateCommand);
                ((CommandEvent) form2.displayable).addCommand(CONFIRM_COMMAND);
            }
            ((CommandEvent) form2.displayable).setListener(this);
            ((CommandEvent) form2.displayable).addCommand(Commands.OK);
            // Arrange runs after every item is appended and before show, so the layout covers the
            // whole page.
            form2.arrange();
            ui.Form.show(form2);
            return;
        }
        // Card management opens the card menu, NEXT_COMMAND the card list, CONFIRM_COMMAND the
        // help screen, and activateCommand the passport form.
        if (suppressWarnings == cardManagementCommand) {
            showCardMenu(null, null);
            return;
        }
        if (suppressWarnings == NEXT_COMMAND) {
            showCardList(null, null);
            return;
        }
        if (suppressWarnings == CONFIRM_COMMAND) {
            showHelp(null, null);
            return;
        }
        if (suppressWarnings == activateCommand) {
            showPassportForm(null, null);
        }
    }

}
