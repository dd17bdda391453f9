/*
 * Collects the wallet app's screen handlers and its server-response callbacks. Each screen method
 * is first called with a null form to build and show a numbered Form, then called again by the
 * command listener with that form and the pressed command. The response callbacks (handleResponse,
 * showResponseError, handleErrorCode, handleResult) branch on the item code and a request number
 * to refresh, open or close forms looked up by numeric id, then raise one final alert. Shared
 * state such as mainForm, cardNumber, the pending recipient fields and the passwordPending and
 * busy flags links the screen handlers to later responses.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import qiwi.QiwiMidlet;

import data.provider.ProviderRegistry;
import app.ticketinfo.RecipientList;
import app.ticketinfo.WalletEntry;
import ui.CommandEvent;
import ui.CommandListener;
import ui.Commands;
import ui.Form;
import ui.FormItem;
import ui.InputField;
import ui.PatternField;

/**
 * Acts as the command listener for every form it builds, so each handler must tell forms apart by
 * the form argument and by command identity.
 */
public final class WalletScreen implements ScreenListener, CommandListener, Runnable {
    /**
     * Commands are compared with == in the handlers, so the same static instances must be the ones
     * added to the forms.
     */
    public static final Command okCommand;
    public static final Command nextCommand;
    public static final Command refreshCommand;
    public static final Command deleteCommand;
    public static final Command resetCommand;
    public static final Command activateCommand;
    public static final Command exitCommand;
    private static Command detailsCommand;
    private static Command supportCommand;
    public static final Command cancelCommand3;
    private static Command continueCommand;
    private static final Command cancelCommand2;
    private static Command confirmCommand;
    private static Command sendCommand;
    private static Command payCommand;

    public static Image BALANCE_IMAGE;
    public static Image PAYMENT_IMAGE;
    public static Image CATEGORY_IMAGE;
    public static Image PROVIDER_IMAGE;
    public static Image HISTORY_IMAGE;
    /**
     * Drawn centred on the about form.
     */
    private static Image logoImage;

    public Form mainForm;
    public static WalletScreen instance;
    /**
     * When set, a code 3 result is treated as a completed password login that resets the UI to the
     * main menu.
     */
    private static boolean passwordPending;
    /**
     * Replaced in the code 472 branch by a fresh holder that carries cardNumber.
     */
    public ItemHolder currentMenu2;
    /**
     * Copied into the payment account or holder built for a code 472 result; null unless assigned
     * elsewhere.
     */
    private String cardNumber = null;
    /**
     * Read and written only through the static getCurrentPayment and setCurrentPayment helpers.
     */
    private Account currentForm = null;
    /**
     * Restarted by a code 472 result when Reports.isRussianPayment is set.
     */
    private Menu currentMenu;
    /**
     * Passed with email to selectRecipient when a code 471 result finds no stored recipient.
     */
    private String pendingTitle;
    private String email;
    /**
     * For a code 471 result with kind 1, its name is looked up among the saved recipients.
     */
    private Menu anelikTransfer;
    /**
     * Set to true just before the matched recipient screen is restarted.
     */
    public static boolean online;
    /**
     * When set, a code 3 result reports the password as accepted and closes the top form.
     */
    private boolean busy = false;

    /**
     * A null form builds and shows form 270; a later call with sendCommand validates the phone and
     * hands the data to the card action on form 250.
     */
    private void showSmsForm(Form form, Command command) {
        if (form==null) {
             form = new Form(270, "Отправить SMS");
             form.addItem(new FormItem("Номер телефона:"));
             // The mask holds ten digits; the send step reads this field by its index 1, so item
             // order must not change.
             form.addItem(new PatternField("(\\d{3})\\d{3}-\\d{2}-\\d{2}",10));
             form.addItem(new FormItem("Введите текст SMS сообщения"));
             form.addItem(new InputField(160, 65535));
             // Adding sendCommand both as an item and as a softkey gives two ways to trigger the
             // same branch below.
             form.addItem(FormItem.command(sendCommand));
             ((CommandEvent) form.commandListener).addCommand(Commands.BACK);
             ((CommandEvent) form.commandListener).addCommand(sendCommand);
             ((CommandEvent) form.commandListener).setCommandListener(this);
             Form.show(form);
             // Returning here keeps the just-built form from being handled as a command call.
             return;
        }
        if (command==sendCommand) {
            PatternField phoneField=(PatternField)form.getItem(1);
            
            // An incomplete number leaves the form open after the alert so the user can correct
            // it.
            if (!phoneField.isValid())
            {
                Form.alert("QIWI",AlertType.ERROR,"Номер телефона указан неверно");
                return;
            }
            
            // Requires form 250 to be open with a CardAction as its target; its values are filled
            // in before submit runs.
            CardAction cardAction = (CardAction)Form.getForm(250).target;
            cardAction.mode=1;
            cardAction.phone=((PatternField)form.getItem(1)).getValue();  
            // Item 3 is the text field added after the second label.
            cardAction.smsText=((InputField)form.getItem(3)).getText();
                    
            cardAction.submit(this);
        }
    }
    
    /**
     * Builds the about form 500 when form is null; on later calls detailsCommand opens form 501
     * with memory and platform data, and cancelCommand2 opens the release notes.
     */
    private void showAbout(Form form, Command command) {
        if (form==null) {
             Form aboutForm = new Form(500, null);
             aboutForm.addItem(FormItem.spacer(10));
             aboutForm.addItem(FormItem.image(logoImage, 1));
             // The spacer is as tall as the icon used on the title line below.
             aboutForm.addItem(FormItem.spacer(CommandEvent.ICON_ON.getHeight()));
             aboutForm.addItem(new FormItem("QIWI Кошелек", 1, null, CommandEvent.ICON_ON));
             // The version suffix, if any, is appended after a single space.
             String string = "Версия " + AppSettings.getInstance().version;
             if (QiwiMidlet.versionSuffix!=null) {
                 string += " "+QiwiMidlet.versionSuffix;
             }
             String _s=string;
             // Platform value 4 adds one extra centred line above the version line.
             if (Form.platform == 4){
                 aboutForm.addItem(new FormItem("для BlackBerry",1));
             }
             aboutForm.addItem(new FormItem(_s, 1));
             aboutForm.scrollable = false;
             aboutForm.showSoftkeys = true;        
             ((CommandEvent) aboutForm.commandListener).addCommand(Commands.BACK);
             ((CommandEvent) aboutForm.commandListener).setCommandListener(this);
             ((CommandEvent) aboutForm.commandListener).addCommand(detailsCommand);
             ((CommandEvent) aboutForm.commandListener).addCommand(cancelCommand2);            
             Form.show(aboutForm);
        }
        // The build branch leaves form null, so this block runs only on command callbacks.
        if (form!=null) {
            if (command == detailsCommand) {
                 Object obj = null;
                 WalletScreen about=this;
                 form = new Form(501,"Детально");
                 form.addItem(new FormItem("Данные телефона",1,null, CommandEvent.ICON_ON));
                 String memTotal="нет данных";
                 String memFree="нет данных";
                 // Two collect-and-pause rounds run before reading memory so the free figure
                 // reflects collected heap; integer division by 1024 gives kilobytes, e.g.
                 // 2,097,152 bytes shows as 2048.
                 try {
                    System.gc();
                    Thread.sleep(100);
                    System.gc();   
                    Thread.sleep(100);                    
                    memTotal=""+Runtime.getRuntime().totalMemory()/1024;
                    memFree=""+Runtime.getRuntime().freeMemory()/1024;
                 }catch(Exception e) {   }
                 form.addItem(FormItem.pair("Размер оперативной памяти", memTotal+" Кб"));
                 form.addItem(FormItem.pair("Размер свободной памяти",memFree+" Кб"));
                 form.addItem(FormItem.spacer(4));
                 form.addItem(FormItem.pair("Платформа", Context.platform));
                 form.addItem(FormItem.pair("Конфигурация", Context.configuration));
                 form.addItem(FormItem.pair("Профиль", Context.profiles));
                 form.addItem(FormItem.line());
                 ((CommandEvent) form.commandListener).setCommandListener(about);
                 ((CommandEvent) form.commandListener).addCommand(Commands.BACK);
                 Form.show(form);
            }
            // cancelCommand2 on the about form leads on to the release notes.
            if (command == cancelCommand2) {
                showReleaseNotes(null, null);
            }
        }
    }

    /**
     * A null form builds form 502 with one line per release note; okCommand then leaves it either
     * for the main menu or the previous form.
     */
    private void showReleaseNotes(Form form, Command command) {
        if (form == null) {
            form = new Form(502, "Примечания к выпуску");
            form.addItem(new FormItem("В этой версии: ", 1));
            form.scrollable = false;
            for (int i = 0; i < QiwiMidlet.releaseNotes.length; ++i) {
                form.addItem(new FormItem(QiwiMidlet.releaseNotes[i]));
            }
            form.addItem(FormItem.line());
            ((CommandEvent) form.commandListener).addCommand(okCommand);            
            ((CommandEvent) form.commandListener).addListener(this);
            Form.show(form);
            // Showing the notes also marks settings as fresh and empties the settings cache.
            AppSettings.getInstance().fresh = true;
            AppSettings.getInstance().cache().clear();
        } else if (command == okCommand) {
            // Session state 2 with no form 25 open rebuilds the main menu; any other case just
            // closes the notes form.
            if (Session.current().getState() == 2
                    && Form.getForm(25) == null) {
                handleMainMenu(null, null);
            } else {
                Form.closeForm();
            }
        }
    }

    /**
     * Code 10 items go to showResponseError; every other item, including null, gets a plain error
     * alert and true.
     */
    public final boolean handleResponse(Item item, String string, Context context) {
        if (item != null && item.getCode() == 10) {
            return showResponseError(item, string, context);
        }
        Form.alert("Ошибка", AlertType.ERROR, string);
        return true;
    }
   
    /**
     * For code 10 the message may be replaced before the alert; both branches return false.
     */
    public final boolean showResponseError(Item item, String string, Context context) {
        int n;
        String string2;
        Command[] arrcommand;
        if (item == null || item.getCode() != 10) {
            Form.alert("Ошибка", AlertType.ERROR, string);
        } else {
            n = -1;
            arrcommand = null;
            string2 = string;
          
            // A request already sent but unanswered gets a message naming errorCode and lastError,
            // alert id 1100 and BACK plus cancelCommand3 in place of the server text.
            if (context.requestSent) {
                string2 = "Ответ от сервера не получен. Состояние данного платежа можно узнать в отчете\n" + " (" + context.errorCode + ").";
                if (context.lastError != null) {
                    string2 = string2 + context.lastError.toString();
                }
                n = 1100;
                arrcommand = new Command[]{Commands.BACK, cancelCommand3};
            }
            
            // mainForm is shown first so the alert appears over it; without a sent request the
            // alert uses id -1 and no commands.
            Form.show((Displayable) mainForm);
            Form.alert(n, "QIWI", AlertType.ERROR, string2, arrcommand, this);
            return false;
        }
        return false;
    }

   
    /**
     * Requires a non-null item; n is compared against fixed request numbers to choose between a
     * special recovery path and the generic tail below. Always returns false.
     */
    public final boolean handleErrorCode(Item item, String string, int n) {
        switch (item.getCode()) {
            case 76: {
                // For request numbers other than 299, 352 and 317 only the session state is reset
                // to 0 before the generic tail runs.
                if (n != 299 && n != 352 && n != 317) {
                    Session.current().setState(0);
                    break;
                }
                // These three request numbers log out and reopen the password login instead of
                // showing an alert.
                Session.current().logout();
                passwordLogin(null, null);
                
                return false;
            }
            case 471: {
                if (n == 300) {
                    showError();
                    return false;
                }
                break;
            }
            case 459: {
                // Request 355 gets a fixed once-a-day message with a RetryHandler bound to this
                // screen.
                if (n == 355) {
                    Form.alert(20, "Ошибка", AlertType.ERROR, "Бесплатное восстановление пароля доступно только 1 раз в день",
                            new Command[]{okCommand},
                            new RetryHandler(this));
                    return false;
                }
                break;
            }
        }
        // Requests 330 and 150 reopen the invalid-password handler; all others show the server
        // message.
        if (n == 330 || n == 150) {
            handleInvalidPassword(null, null);
        } else {
            Form.alert("Ошибка", AlertType.ERROR, string);
        }
        return false;
    }

    /**
     * alertId and object2 collect the id and listener for the single alert raised at the end;
     * individual codes may replace them or clear string.
     */
    public final boolean handleResult(Item item, String string, Context context, int n) {
        int alertId = -1;
        CommandListener object2 = null;
        // Context mode 1 returns to mainForm before any code-specific form changes.
        if (context.mode==1) {
            Form.show((Displayable) mainForm);
        }
        // break block36 skips the favorites refresh after the switch; the plain breaks used by
        // codes 36, 37 and 38 fall through to it.
        block36 : {
            if (item != null) {
                // A logged-in guest gets a PaymentUpdateListener; otherwise an available tariff
                // update with settings.available gives alert id 2000 with this screen as listener.
                if (AppSettings.getInstance().isLoggedIn() && AppSettings.getInstance().guest) {
                    alertId = -1;
                    object2 = new PaymentUpdateListener();
                } else if (Tariffs.getInstance().isUpdateAvailable()) {
                    if (AppSettings.getInstance().available) {
                        alertId = 2000;
                        object2 = this;
                    }
                }
                
                switch (item.getCode()) {
                    case 29:
                    case 30:
                    case 53: {
                        Form form;
                        Form.show((Displayable)(form=Form.getForm(140)));
                        fillAccountList(form);
                        break block36;
                    }
                    case 49: 
                    case 50: 
                    case 51: {
                        Form form;
                        // Builds the messages form when absent, else refills it; only code 49 then
                        // shows the form.
                        if ((form=Form.getForm(180))==null) {
                             messagesForm(null, null);
                        }
                        else {
                             fillMessageList(form);
                        }
                        if (item.getCode()!=49) 
                        break block36;
                        Form.show((Displayable)form);
                        break block36;
                    }
                    case 47: {
                        Form form;
                        if ((form = Form.getForm(140)) == null) {
                            handleAccounts(null, null);
                        } else {
                            fillAccountList(form);
                        }
                        break block36;
                    }

                    case 452: {
                        Form.show((Displayable)mainForm);
                        break block36;
                    }
                    case 459: {
                        Form form;
                        // Without form 88 the message is dropped and restore confirmation starts;
                        // request 354 swaps in a mismatch message and rebuilds form 88; any other
                        // request closes form 88 and the top form.
                        if ((form=Form.getForm(88))==null) {
                            string=null;
                            confirmRestore(null, null);
                        }
                        else {
                            if (n==354) {
                                string="Введённые символы не совпали с изображёнными на рисунке. Попробуйте ещё раз.";
                                this.buildRestoreForm(Form.getForm(88));
                            }
                            else {
                                Form.close(Form.getForm(88));
                                Form.closeForm();
                            }
                        }    
                        break block36;
                    }
                    case 54: {                
                        // The item is passed on as a Reports instance, and the alert gets no
                        // message.
                        handleReportCommand(Form.getForm(120), (Reports)item, null);
                        string = null;
                        break block36;
                    }
                    // Codes 36 and 37 do nothing here except fall through to the favorites
                    // refresh.
                    case 36:
                    case 37: {
                        break;
                    }
                    case 76: {
                        Session.current().setState(1);
                        // A non-empty message is paired with an ErrorHandler as the alert
                        // listener.
                        if (string != null && string.length() != 0) {
                            object2 = new ErrorHandler(this);
                        }
                        break block36;
                    }
                    
                    case 464: {
                        Form form;
                        if ((form = Form.getForm(380)) == null) {
                            showTransactionDetails(null,null);
                        } else {
                            loadTransactions(form);
                        }
                        break block36;
                    }
                    
                    case 463: {
                        Form.close(Form.getForm(350));
                        showCardList2(null,null);
                        break block36;
                    }
                    case 467: {
                        // Replaces the server message with one naming the session phone.
                        string="SMS с реквизитами отправлено на номер " + Session.current().getPhone();
                        break block36;
                    }
                    case 465: {
                        Form.close(Form.getForm(360));
                        Form.close(Form.getForm(370));
                        Form.close(Form.getForm(350));
                        break block36;
                    }
                    
                    case 472: {
                        // Here string holds a code; "643" opens provider 1963, five listed codes
                        // open provider 1960, and any other code builds account 20082 named by the
                        // code. Each path copies cardNumber in.
                        if (Reports.isRussianPayment==false) {
                           
                            if ("643".equals(string)) {
                                Account account2 = (new RequestFactory())
                                        .getProviderById(1963);

                                account2.getProcessor().setValue(this.cardNumber);
                                account2
                                        .getProcessor()
                                        .getOption("rec_country").value = string;
                                Dispatcher.startScreen(new Menu(account2));
                            } else if (!"268".equals(string) &&
                                        !"398".equals(string) &&
                                        !"804".equals(string) &&
                                        !"860".equals(string) &&
                                        !"762".equals(string)) {
                                
                                ItemHolder id1 = new ItemHolder();
                                this.currentMenu2=id1;                                
                                id1.setNumber(this.cardNumber);
                                
                                Account account = new Account(20082);
                                account.name=string;
                                account.tariff="3.5";
                                account.step=1;
                                // Timeout of 25 minutes: 25 × 60 × 1000 = 1,500,000 ms.
                                account.timeoutMillis=25*60*1000;
                                            
                                Menu ms = new Menu(account);
                                Dispatcher.startScreen(
                                    ms
                                );
                            } else {
                                 
                                Account account2 = (new RequestFactory())
                                        .getProviderById(1960);

                                account2.getProcessor().setValue(this.cardNumber);
                                account2
                                        .getProcessor()
                                        .getOption("rec_country").value = string;
                                Dispatcher.startScreen(new Menu(account2));
                            }
                        }
                        else {
                            // When the Russian-payment flag is set the previous menu is restarted
                            // and the flag is cleared so the next result takes the code path.
                            Dispatcher.startScreen(currentMenu);
                            Reports.isRussianPayment=false;
                            
                        }
                        // The code is not meant as alert text, so it is cleared, along with the
                        // country-code flag.
                        string = null;
                        Reports.hasCountryCode=false;
                        break block36;
                    }
                    
                    case 471: {
                        boolean _res=false;
                        if (anelikTransfer!=null && anelikTransfer.kind==1) {
                            Vector ls=RecipientList.getInstance();
                            WalletEntry wal = null;
                            // The loop does not stop at a match, so the last matching entry's
                            // value wins.
                            for (int i=0;i<ls.size();i++) {
                                wal=(WalletEntry)ls.elementAt(i);
                                if (wal.key.equals(anelikTransfer.getName())) {
                                    anelikTransfer.selectedValue=wal.value;
                                    _res=true;
                                }
                            }
                            if (_res) {
                                online=true;
                                Dispatcher.startScreen(anelikTransfer);
                            }
                            else {
                                // With no saved match the recipient selection screen opens with
                                // the pending title and email.
                                selectRecipient(null, null, pendingTitle, email);    
                            }
                        }
                        else {
                            selectRecipient(null, null, pendingTitle, email);
                        }
                        break block36;
                    }                    
                    
                    case 487: {                        
                        Form.close(Form.getForm(507));
                        Form.close(Form.getForm(505));
                        Form.close(Form.getForm(508));
                        Form.close(Form.getForm(506));
                        break block36;
                    }
                    case 3: {
                        // Successful login: confirms, sets session state 2, closes every form,
                        // shows the main menu, reloads three provider service lists and clears the
                        // session cache.
                        if (passwordPending) {
                            string = null;
                            passwordPending = false;
                            Form.alert("Авторизация", AlertType.CONFIRMATION, "Пароль принят");
                            Session session = Session.current();
                            session.setState(2);
                            Form.closeAll();
                            handleMainMenu(null, null);
                            PaymentServices.createBeeline().loadServices(null);
                            PaymentServices.createMts().loadServices(null);
                            PaymentServices.createMegafon().loadServices(null);
                            session.getCache().clear();
                        }
                        // A password change started while busy reports success, clears the cache
                        // and closes the top form; this may restore a message cleared just above.
                        if (this.busy) {
                            string = "пароль успешно принят";
                            this.busy = false;
                            Session.current().getCache().clear();
                            Form.closeForm();
                        }
                        // The message is kept if the app had already started or the tutorial was
                        // never shown; otherwise it is dropped. Either way started becomes true.
                        if (AppSettings.getInstance().started || !AppSettings.getInstance().tutorialShown) {
                            AppSettings.getInstance().started = true;
                            break block36;
                        }
                        string = null;
                        AppSettings.getInstance().started = true;
                        break block36;
                    }
                    case 38: {
                        // Shows form 60, then the plain break refreshes it below.
                        Form.show((Displayable)Form.getForm(60));
                        break;
                    }
                    case 78: {
                        // While the provider registry is still loading, the alert carries a
                        // ConfirmHandler.
                        if (ProviderRegistry.getInstance().isLoading()) {
                            object2 = new ConfirmHandler(this);
                            break block36;
                        }
                        break block36;
                    }
                    case 61: {
                        Form.show((Displayable)mainForm);
                        break block36;
                    }
                    case 10: {
                        Form.show((Displayable)mainForm);
                        break block36;
                    }
                    // Any other code skips the favorites refresh.
                    default:
                        break block36;
                }
                // Reached only for codes 36, 37 and 38: builds favorites if form 60 is absent,
                // otherwise repopulates it.
                Form form;
                if ((form = Form.getForm(60)) == null) {
                    showFavorites(null, null);
                } else {
                    populateFavorites(form);
                }
            }
        }
        // Item 40 reflects whether reports are updating and item 50 whether the session is
        // authorised; each lookup has its own try so a missing item does not stop the other or the
        // repaint.
        if (this.mainForm != null) {
            try
            {
                mainForm.findItem(40).icon = Reports.isUpdating()?CommandEvent.ICON_ON:CommandEvent.ICON_OFF;
            }catch(Exception e){}
            
            try
            {
                mainForm.findItem(50).icon = Session.isAuthorized()?CommandEvent.ICON_ON:CommandEvent.ICON_OFF;
            }catch(Exception e){}
            
            ((Canvas)mainForm).repaint();
        }
        // Raised for every result, using whatever id, message and listener the code branches left.
        Form.alert(alertId, "QIWI", AlertType.INFO, string, null, object2);
        return true;
    }

    /**
     * The form and command are ignored; the reset form is always rebuilt from scratch.
     */
    static void resetPaymentForm(WalletScreen walletScreen, Form form, Command command) {
        walletScreen.showResetForm(null, null);
    }

    /**
     * Lets other classes in the package set the private currentForm; returns the same account so
     * the call can be used inline.
     */
    static Account setCurrentPayment(WalletScreen walletScreen, Account account) {
        walletScreen.currentForm = account;
        return account;
    }

    static Account getCurrentPayment(WalletScreen walletScreen) {
        return walletScreen.currentForm;
    }
}
