/*
 * Builds the card screens of a mobile wallet on a ui Form toolkit: a main menu, a card list,
 * per-card options, a transfer-amount form, a statement list with a detail view, a card-number
 * form and a reset form behind a code prompt. Each show method works in two modes. Called with a
 * null form, it builds and displays its screen and registers this object as the menu listener.
 * Called again with that form and a command, it handles the command. Repository loads and alerts
 * are handed this object, so their results come back through it. The chosen card is kept in
 * currentMenu2 and the typed amount in amountText between calls, so later steps rely on earlier
 * ones having set them.
 */
package app;

import java.util.Vector;

import ui.CommandEvent;
import ui.CommandListener;
import ui.Commands;
import ui.Form;
import ui.FormItem;
import ui.InputField;
import ui.PatternField;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class WalletScreen
    implements ScreenListener, CommandListener, Runnable
{

    // Item and screen ids: --------------------------------------------------
    // ---
    // 100 - Выписка по счету
    // 110 - Пополнить карту
    // 120 - Перевести в QIWI Кошелек
    // 130 - Получить реквизиты карты

    // ---
    // 350 - Visa Virtual Cards - список карт
    // 355 - Visa Virtual Cards - главное меню
    // 360 - Visa Virtual Card - перевод на Qiwi кошелек
    // 370 - Visa Virtual Card - возможности карты
    // 380 - Account statement
    // 385 - Transfer cash on a Visa card

    private void showMainMenu(Form form, Command command)
    {
        // A null form means first entry and builds the two-row menu; otherwise the call is a
        // command coming back from that menu.
        if(form == null)
        {
            form = new Form(355, "QIWI Visa Virtual");
            FormItem formitem = FormItem.create("Купить новую карту", cardIcon);
            // Only the first row carries buyCardCommand, so the command alone tells the two rows
            // apart.
            formitem.addCommand(buyCardCommand);
            form.append(formitem);
            formitem = FormItem.create("Управлять картами", cardIcon);
            formitem.addCommand(Commands.SELECT);
            form.append(formitem);
            ((CommandEvent) form.menu).setDefaultCommand(Commands.BACK);
            ((CommandEvent) form.menu).setCommandListener(this);
            Form.show(form);

        } else
        if(command == Commands.SELECT)
        {
            // The card list is not built here; a repository load starts with this object as
            // listener.
            CardRepository.getInstance().load(this);

        } else
        if(command == buyCardCommand)
        {
            // Buying a card starts the generic payment flow for a provider looked up by fixed id
            // in a fresh registry.
            Provider provider = (new ProviderRegistry()).getProviderById(0x3b0);
            Payment payment = new Payment(provider);
            PaymentScreen.startScreen(payment);

        }

    }

    private void showCardList2(Form form, Command command)
    {
        if(form == null)
        {
            form = new Form(350, "Ваши карты");
            if(form.id == 350)
            {
                form.clear();
                Vector vector;
                int i;
                // The repository instance is itself used as a Vector of ItemHolder cards; i is the
                // card count and drives both the empty message and the menu setup below.
                if((i = (vector = CardRepository.getInstance()).size()) == 0)
                {
                    form.append(new FormItem("У вас отсутствуют купленные\n QIWI Visa Virtual ", 1));
                } else
                {
                    for(int l = 0; l < i; l++)
                    {
                        ItemHolder historyitem = (ItemHolder)vector.elementAt(l);
                        // Each row has three lines: masked number, number, and balance with a
                        // rouble suffix, so a balance of 150 ends the row with "150 руб.".
                        String text = (new StringBuffer()).append(historyitem.getMaskedNumber()).append("\n").append(historyitem.getNumber()).append("\n").append(historyitem.getBalance()).append(" руб.").toString();
                        FormItem formitem = FormItem.create(text, cardIcon);
                        // The card rides on the row so a later SELECT recovers it from the
                        // selected item without an index lookup.
                        formitem.data = historyitem;
                        formitem.addCommand(Commands.SELECT);
                        form.append(formitem);
                    }

                }
                // With no cards SELECT is removed, leaving only the back commands on an empty
                // list.
                if(i > 0)
                    ((CommandEvent) form.menu).setDefaultCommand(Commands.SELECT);
                else
                    ((CommandEvent) form.menu).removeCommand(Commands.SELECT);
                ((CommandEvent) form.menu).setDefaultCommand(Commands.BACK);
                ((CommandEvent) form.menu).setDefaultCommand(backCommand);
                ((CommandEvent) form.menu).setCommandListener(this);
                form.refresh();
            }
            Form.show(form);
            return;
        }
        // The picked card is resolved before dispatch; it is null when no row is selected.
        ItemHolder _item = form.getSelectedItem() != null ? (ItemHolder)form.getSelectedItem().data : null;
        if(command == Commands.SELECT)
            showCardOptions(null, null, _item);
        else
            if(command == backCommand)
                CardRepository.getInstance().load(this);
    }

    private void showCardOptions(Form form, Command command, ItemHolder _item)
    {
        if(form == null)
        {
            // The card is kept in a field because later commands on this form arrive without it;
            // the statement, top-up and transfer cases all read currentMenu2.
            currentMenu2 = _item;
            String balance = currentMenu2.getBalance();
            form = new Form(370, "Ваши возможности");
            form.append(new FormItem((new StringBuffer()).append("баланс: ").append(balance).append(" руб.").toString()));
            form.append(FormItem.create("Получить реквизиты карты", null, 130));
            form.append(FormItem.create("Выписка по счету", null, 100));
            form.append(FormItem.create("Пополнить карту", null, 110));
            // The transfer row appears only when the balance text is neither "0" nor "0.00"; the
            // match is literal, so "0.0" would still show it.
            if(!balance.equals("0") && !balance.equals("0.00"))
                form.append(FormItem.create("Перевести в QIWI Кошелек", null, 120));
            ((CommandEvent) form.menu).setListener(this);
            ((CommandEvent) form.menu).setDefaultCommand(Commands.BACK);
            form.menu.addCommand(Commands.SELECT);
            Form.show(form);

        } else
        if(command == Commands.SELECT)
        {
            // Dispatch is on the row ids given when the options were built; ids outside these four
            // cases do nothing.
            switch(form.getSelectedItem().id)
            {
            case 100: 
                OperationRepository.getHistory(currentMenu2).load(this);
                break;

            case 110: 
                // Top-up is a payment to a provider built by hand. Its display name is the masked
                // card number, and its tariff, step and timeout are fixed here; 1500000 ms is 25
                // minutes.
                Provider provider = new Provider(20082);
                provider.name = currentMenu2.getMaskedNumber();
                provider.tariff = "3.5";
                provider.step = 1;
                provider.timeoutMillis = 1500000L;
                Payment payment = new Payment(provider);
                PaymentScreen.startScreen(payment);
                break;

            case 120: 
                showTransferForm(null, null, currentMenu2);
                break;

            case 130: 
                // The yes/no answer to the SMS question goes to a TransferLauncher wrapping this
                // screen, not to this object's own handlers.
                Form.showAlert(0x172, "SMS", AlertType.CONFIRMATION, "Хотите получить SMS с реквизитами карты?", new Command[] {yesCommand, noCommand}, new TransferLauncher(this));
                break;
            }
        }
    }

    private void showTransferForm(Form form, Command command, ItemHolder _item)
    {
        if(form == null)
        {
            form = new Form(360, "Списание");
            form.append(new FormItem((new StringBuffer()).append("баланс: ").append(_item.getBalance()).append(" руб.").toString()));
            form.append(new FormItem((new StringBuffer()).append("Укажите сумму, которую Вы хотите перевести с карты ").append(_item.getMaskedNumber()).append(" на счет Вашего QIWI Кошелька").toString(), 1));
            // A ten-digit pattern field prefilled with the whole balance, so confirming unchanged
            // requests the full amount.
            PatternField patternfield = new PatternField("\\d{10}", 10);
            patternfield.setValue(_item.getBalance());
            form.append(patternfield);
            ((CommandEvent) form.menu).setDefaultCommand(Commands.BACK);
            ((CommandEvent) form.menu).setDefaultCommand(amountOkCommand);
            // The OK command is both a soft key and an on-form button; either path reaches the
            // amountOkCommand branch.
            form.append(FormItem.createButton(amountOkCommand));
            ((CommandEvent) form.menu).setListener(this);
            Form.show(form);

        } else
        if(command == amountOkCommand)
        {
            // Item 2 is the amount field, since index 0 is the balance line and 1 the prompt. The
            // trimmed text is saved because the confirmation returns as a separate call. Empty
            // input or a literal "0" skips the alert with no message.
            amountText = form.getItem(2).getText().trim();
            if(amountText.length() != 0 && !amountText.equals("0"))
                Form.showAlert(0x168, "Подтверждение", AlertType.CONFIRMATION, "Вы действительно хотите перевести указанную сумму на счёт вашего QIWI Кошелька?\n ВНИМАНИЕ! Выполнение операции займет несколько минут.", new Command[] {
                    yesCommand, noCommand
                }, this);
        } else
        if(command == yesCommand)
        {
            CardRepository cardrepository = CardRepository.getInstance();
            // The transfer uses the amount saved before the alert and the card passed in with this
            // call.
            cardrepository.transfer(this, amountText, _item);
            Form.show(mainForm);
            Form.back(form);
        }
    }

    private void showTransactionDetails(Form form, Command command)
    {
        if(form == null)
        {
            form = new Form(380, "Выписка по счету");
            // Rows come from whatever OperationRepository currently holds, so the history load
            // must have finished first.
            loadTransactions(form);
            Form.show(form);

        } else
        if(command == backCommand)
        {
            // Back requests the statement for the stored card again rather than just closing the
            // form.
            OperationRepository.getHistory(currentMenu2).load(this);
        } else
        if(command == selectCommand)
        {
            // The detail view is a new form without an id and lists eight labelled fields of the
            // Transaction that loadTransactions attached to the row.
            Transaction _item = (Transaction)form.getSelectedItem().data;
            Transaction t = _item;
            form = new Form("Транзакция");
            form.append(FormItem.createField("Дата создания платежа", t.getCreatedDate()));
            form.append(FormItem.createField("Дата проведения платежа", t.getProcessedDate()));
            form.append(FormItem.createField("Получатель", t.getRecipient()));
            form.append(FormItem.createField("Комментарий", t.getComment()));
            form.append(FormItem.createField("Сумма платежа в рублях", t.getAmountRub()));
            form.append(FormItem.createField("Сумма платежа в валюте платежа", t.getAmountCurrency()));
            form.append(FormItem.createField("Валюта платежа", t.getCurrency()));
            form.append(FormItem.createField("Валюта карты", t.getCardCurrency()));
            ((CommandEvent) form.menu).setListener(this);
            ((CommandEvent) form.menu).setDefaultCommand(Commands.BACK);
            Form.show(form);

        }


    }

    private void loadTransactions(Form form)
    {
        // Only the statement form (id 380) is refilled; a null or any other form returns
        // untouched.
        if(form == null)
            return;
        else if(form.id != 380)
            return;
        form.clear();
        Vector vector;
        int i;
        if((i = (vector = OperationRepository.getOperations()).size()) == 0)
        {
            // An empty operations list is shown as this load-failure message.
            form.append(new FormItem("Не удалось загрузить список операций по карте. Попробуйте повторить позднее.", 1));
        } else
        {
            for(int l = 0; l < i; l++)
            {
                Transaction transaction = (Transaction)vector.elementAt(l);
                Transaction transaction2 = transaction;
                // Each row reads amount, creation date and recipient on three lines, e.g. "250
                // руб." first.
                String s = (new StringBuffer()).append(transaction2.getAmountRub()).append(" руб.").append("\n").append(transaction2.getCreatedDate()).append("\n").append(transaction2.getRecipient()).toString();
                FormItem formitem = FormItem.create(s, (Image) null);
                formitem.data = transaction;
                formitem.addCommand(selectCommand);
                form.append(formitem);
                // A separator follows every row, so the form holds two items per transaction.
                form.append(FormItem.createSeparator());
            }

        }
        ((CommandEvent) form.menu).setListener(this);
        ((CommandEvent) form.menu).setDefaultCommand(Commands.BACK);
        // Select is offered only when at least one row exists to open.
        if(i > 0)
            ((CommandEvent) form.menu).setDefaultCommand(selectCommand);
        else
            ((CommandEvent) form.menu).removeCommand(selectCommand);
        ((CommandEvent) form.menu).setDefaultCommand(backCommand);
        form.refresh();
    }

    private void showVisaTransfer(Form form, Command command)
    {
        if(form == null)
        {
            form = new Form(385, "Visa Money Transfer");
            form.append(new FormItem("Перевод наличными на карты Visa, выданные любыми банками следующих стран: Россия, Грузия,Казахстан, Украина, Узбекистан, Таджикистан.\n\nОграничения на перевод на одного отправителя или получателя:Россия: сумма переводов не более 600 000 рублей в месяц и не более 150 000 рублей за текущие 4 дня.\nДругие страны: не более 5 переводов в день, сумма переводов не более 150 000 рублей за текущие 7 дней.\n\nКомиссия: Россия – 20 руб. + 2%, другие страны – 40 руб. + 2%.\n\nМаксимальная сумма платежа с учетом комиссии - 15 000 руб.\n\nСрок зачисления на карту зависит от банка получателя (от 2 минут до 2-х рабочих дней)\n\nУслуга предоставляется согласно оферте.\n", 0));
            // The card number must be sixteen digits.
            PatternField cardField = new PatternField("\\d{16}", 16);
            form.append(new FormItem("Номер карты:", 0));
            form.append(cardField);
            form.append(FormItem.createButton(nextCommand));
            ((CommandEvent) form.menu).setDefaultCommand(Commands.BACK);
            ((CommandEvent) form.menu).setDefaultCommand(nextCommand);
            ((CommandEvent) form.menu).setCommandListener(this);
            Form.show(form);
            return;
        }
        if(command == nextCommand)
        {
            // Item 2 is the card field: 0 is the notice and 1 the label. Input shorter than 16
            // characters after trimming is ignored with no message, but the raw text is still
            // saved in cardNumber.
            cardNumber = form.getItem(2).getText();
            if(cardNumber.trim().length() < 16)
                return;
            (new FavoritesList()).sendPanRequest(cardNumber, this);
            return;
        }
    }

    private void showResetForm(Form form, Command command)
    {
        if(form == null)
        {
            // The untitled form shows a spacer, a logo and a masked code field.
            form = new Form(25, null);
            form.append(FormItem.createSpacer(4));
            form.append(FormItem.createImage(logoImage, 1));
            form.append(new FormItem("Защитный код:"));
            InputField inputfield;
            ((CommandEvent) (inputfield = new InputField(10, 1))).setListener(new PasswordCheckListener(this, inputfield));
            // Echoing '*' hides the typed code.
            inputfield.echoChar = '*';
            form.append(inputfield);
            ((CommandEvent) form.menu).setDefaultCommand(cancelCommand);
            ((CommandEvent) form.menu).setDefaultCommand(Commands.EXIT);
            ((CommandEvent) form.menu).setDefaultCommand(aboutCommand);
            ((CommandEvent) form.menu).setListener(this);
            Form.show(form);
            return;
        } else
        if(command == cancelCommand)
        {
            // Reset takes two steps: cancel only raises this warning, and the wipe runs when the
            // alert returns yesCommand to this same method.
            Form.showAlert(1003, "QIWI", AlertType.WARNING, "Логин, пароль и настройки приложения будут сброшены. Продолжить?", new Command[] {
                yesCommand, noCommand
            }, this);
            return;
        } else
        if(command == yesCommand)
        {
            // wipe the stored account and every record store
            AccountSession.getInstance().setLogin("");
            // Login, password and pin are blanked and the state set to 0 in memory; then favorites
            // are emptied and each record store is cleaned.
            AccountSession.getInstance().password = "";
            AccountSession.getInstance().pin = "";
            AccountSession.getInstance().setState(0);
            FavoritesList.getInstance().removeAllElements();
            String as[] = RecordStore.listRecordStores();
            // In MIDP, listRecordStores returns null when the MIDlet owns no stores, hence the
            // guard.
            if(as != null)
            {
                for(int i = 0; i < as.length; i++)
                    StoreCleaner.clean(as[i]);

            }
            Form.reset();
            // After Form.reset, the login screen is built from scratch through its null-form
            // entry.
            phoneLogin(null, null);
            return;
        } else
        if(command == aboutCommand)
        {
            showAbout(null, null);
        }
    }
    /**
     * In MIDP, type 3 is CANCEL and 4 is OK. These shared yes/no commands serve every confirmation
     * alert here, and handlers compare them by reference.
     */
    public static final Command noCommand = new Command("Нет", 3, 1);
    public static final Command yesCommand = new Command("Да", 4, 2);
    public static final Command addCommand2;
    public static final Command nextCommand;
    public static final Command BACK_COMMAND;
    /**
     * Handlers match commands with ==, so these must be the same instances attached to the menus
     * and buttons.
     */
    private static Command backCommand;
    public static final Command DELETE_COMMAND;
    private static Command editCommand;
    private static Command addCommand;
    private static Command aboutCommand;
    private static Command cancelCommand;
    private static final Command cancelCommand2;
    private static Command buyCardCommand;
    private static Command amountOkCommand;
    private static Command selectCommand;
    private static Command closeCommand;
    private static Command submitCommand;
    public static Image folderIcon;
    public static Image providerImage;
    public static Image categoryImage;
    public static Image balanceImage;
    public static Image paymentImage;
    private static Image cardIcon;
    private static Image logoImage;
    /**
     * Shown after a card-to-wallet transfer is started.
     */
    public Form mainForm;
    /**
     * The card picked in the options screen; statement, top-up and transfer steps read it later.
     */
    public ItemHolder currentMenu2;
    /**
     * The trimmed amount saved on OK, read when the confirmation's yesCommand arrives.
     */
    private String amountText;
    private String cardNumber = null;

}
