/*
 * Drives the wallet's payment screens: provider lists, phone entry, provider search, favorites,
 * reports, statistics and support. Most show/handle methods play two roles: called with a null
 * form, they build a ui.Form with a fixed id and show it; called with an existing form and a
 * command, they react to that command. Forms find each other through ui.Form.find and these ids,
 * and pass state in their data field. The favorites form holding SELECT_COMMAND switches new
 * payment Menus to mode 1, and a phone string on the phone form pre-fills the next Menu's fields.
 * Finished Menus go to Dispatcher.dispatch, while report, list and balance requests go through
 * Reports and AccountDetails with this object passed in as the callback.
 */
package app;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import qiwi.QiwiMidlet;

public final class WalletScreen implements ScreenListener, ui.CommandListener, Runnable {

    /**
     * Form ids are used both to create forms and to find them again with ui.Form.find.
     * populateFavorites and populateReport compare from.id against them and leave a form with any
     * other id untouched.
     */
    private static final int RECEIPT_FORM_ID = 40;
    private static final int PHONE_INPUT_FORM_ID = 290;
    private static final int PROVIDER_SEARCH_FORM_ID = 45;
    private static final int FAVORITES_FORM_ID = 60;
    private static final int REPORTS_MENU_FORM_ID = 100;
    private static final int CUSTOM_REPORT_FORM_ID = 110;
    private static final int REPORT_RESULT_FORM_ID = 120;
    private static final int REPORT_STATISTICS_FORM_ID = 105;
    private static final int SUPPORT_FORM_ID = 509;
    private static final int CALL_DIALOGUE_FORM_ID = 550;

    /**
     * Each confirmation shown by this class passes YES and NO as its button pair.
     */
    public static final Command NO = new Command("Нет", Command.CANCEL, 1);
    public static final Command YES = new Command("Да", Command.OK, 2);
    public static final Command nextCommand;
    public static final Command MAIN_MENU_COMMAND;
    private static Command backCommand;
    public static final Command DELETE_COMMAND;
    private static Command SELECT_COMMAND;
    private static Command DETAILS_COMMAND;
    private static Command CLOSE_COMMAND;
    private static Command SUBMIT_COMMAND;
    private static Command writeSupportCommand;
    private static Command CALL_FREE_RUSSIA_COMMAND;
    private static Command CALL_MOSCOW_COMMAND;
    public static final Command SEARCH_COMMAND;
    private static Command STATS_COMMAND;
    private static Command CONFIRM_COMMAND;
    private static Command NEXT_COMMAND;
    private static Command EXIT_COMMAND;
    public static Image BALANCE_IMAGE;
    public static Image PAYMENT_IMAGE;
    public static Image CATEGORY_IMAGE;
    public static Image PROVIDER_IMAGE;
    public static Image WALLET_IMAGE;
    public static Image HISTORY_IMAGE;
    public static Image INFO_IMAGE;
    private static Image REPORT_IMAGE;

    public ui.Form mainForm;
    public static QiwiMidlet midlet;
    /**
     * Set from a favorite of type 1960 or 1963 right before sendPanRequestWithFlag is called with
     * this object as the callback.
     */
    private String cardNumber = null;
    /**
     * When non-null, the phone input's next step builds the Menu for this account directly instead
     * of opening the provider list.
     */
    private Account currentForm = null;
    private Menu currentMenu;

    // Without a form, opens the provider list of the given group; otherwise handles a command on that list.
    public final void showProviders(ui.Form from, Account provider, Command command) {
        // The provider list starts empty. ProfileLoader receives a ScreenRefresher for the form
        // and a ProviderLoader callback, so the list contents come from that loader chain rather
        // than from this method. nullProvider selects the generic title.
        if (from == null) {
            ui.Form receiptForm = new ui.Form(
                    RECEIPT_FORM_ID, (provider == RequestFactory.nullProvider) ? "Провайдеры" : provider.name);
            ui.Profile profile = ui.Profile.getInstance();
            Session.setProfile(profile);
            Session.start();

            ProfileLoader loader = new ProfileLoader(new ScreenRefresher(this, receiptForm));
            loader.setCallback(new ProviderLoader(this, provider, receiptForm));

            loader.load((ProfileView) profile);

        } else if (command == ui.Commands.SELECT) {
            // The selected item's value is an Account. An unavailable one is treated as a group to
            // open rather than a payment to start.
            Account available = (Account) from.selectedItem().value;
            if (available.unavailable) {
                // 901 is the mobile phone group: the number is asked for first
                if (available.type == 901) {
                    showPhoneInput(null, null);
                } else {
                    // Recursing with a null form opens a nested list for the chosen account.
                    showProviders(null, available, null);
                }
            } else if (available.type == 1960 || available.type == 1963) {
                showVisaTransfer(null, null);
            } else if (available.type == 1895) {
                handleAnelikCard((ui.Form) null, (Command) null, (Menu) null);
            } else {
                try {
                    // Mode 1 is set only while the favorites form is open and showFavorites has
                    // stored SELECT_COMMAND in its data.
                    Menu anotherMenu = new Menu(available);
                    ui.Form favoritesForm = ui.Form.find(FAVORITES_FORM_ID);
                    if (favoritesForm != null && favoritesForm.data == SELECT_COMMAND) {
                        anotherMenu.mode = 1;
                    }

                    ui.Form phoneForm = ui.Form.find(PHONE_INPUT_FORM_ID);
                    // A phone string left on the phone form by showPhoneInput pre-fills the new
                    // Menu. A failure to fill is ignored so the payment still opens, and the phone
                    // form is closed so its string is not reused.
                    if (phoneForm != null && phoneForm.data != null) {
                        try {
                            anotherMenu.getFields().fill((String) phoneForm.data);
                        } catch (Exception e) {
                        }
                        ui.Form.close(phoneForm);
                    }
                    Dispatcher.dispatch(anotherMenu);
                } catch (Throwable e) {
                    ui.Form.showAlert("QIWI", AlertType.ERROR, e.toString());
                }
            }
        } else if (command == SEARCH_COMMAND) {
            showProviderSearch(null, null);
        }
    }

    private void showPhoneInput(ui.Form from, Command action) {
        // Provider 901 is looked up on every call, both for the form title and as the group opened
        // on the next step.
        Account paymentOption = new RequestFactory().getProviderById(901);
        if (from == null) {
            ui.Form phoneForm = new ui.Form(PHONE_INPUT_FORM_ID, paymentOption.name);
            ui.FormItem providerLabel = new ui.FormItem("");
            phoneForm.append(new ui.FormItem("Номер телефона:"));
            // The field takes 10 digits in the shown mask. Its id of 10 is how the next step finds
            // it again with itemById.
            ui.PatternField phoneField = new ui.PatternField("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10);
            ((ui.CommandEvent) phoneField).setListener(new ProviderLabelUpdater(this, providerLabel, phoneField));
            ((ui.CommandEvent) phoneField).id = 10;

            phoneForm.append(phoneField);
            phoneForm.append(providerLabel);
            phoneForm.append(ui.FormItem.forCommand(nextCommand));
            ((ui.CommandEvent) phoneForm.menu).setListener(this);
            ((ui.CommandEvent) phoneForm.menu).addCommand(ui.Commands.BACK);
            ((ui.CommandEvent) phoneForm.menu).addCommand(nextCommand);
            ui.Form.show(phoneForm);
        } else if (action == nextCommand) {
            ui.PatternField phoneNumber = (ui.PatternField) from.itemById(10);

            String phoneString = phoneNumber.getText();
            // With no current account, the group-901 provider list opens and the typed number is
            // stored in this form's data. showProviders reads that string back when a provider is
            // picked, then closes this form.
            if (currentForm == null) {
                showProviders(null, paymentOption, null);
                from.data = phoneString;
            } else {
                // With a current account, this form closes first and the number fills the Menu for
                // that account right away. The favorites mode check matches the one in
                // showProviders.
                ui.Form.close(from);
                Menu menu = new Menu(currentForm);
                menu.getFields().fill(phoneString);
                ui.Form favoritesForm = ui.Form.find(FAVORITES_FORM_ID);
                if (favoritesForm != null && favoritesForm.data == SELECT_COMMAND) {
                    menu.mode = 1;
                }
                Dispatcher.dispatch(menu);
            }
        }
    }

    private void showProviderSearch(ui.Form from, Command action) {
        if (from == null) {
            ui.Form providersForm = new ui.Form(PROVIDER_SEARCH_FORM_ID, "Поиск провайдера");
            providersForm.setPrompt("Укажите название провайдера:");
            ui.InputField inputProviders = new ui.InputField();
            // The input field draws its suggestions from the loader that RequestFactory creates.
            // Selections come back here as ui.FormItem.SELECT.
            inputProviders.setSource(RequestFactory.createLoader());
            ((ui.CommandEvent) inputProviders).setListener(this);
            providersForm.append(inputProviders);
            ((ui.CommandEvent) providersForm.menu).setListener(this);
            ((ui.CommandEvent) providersForm.menu).addCommand(ui.Commands.BACK);
            ui.Form.show(providersForm);
        } else if (action == ui.FormItem.SELECT) {
            // Routing follows showProviders, with two differences: unavailable accounts always
            // open their list, without the phone-number step, and no favorites mode or phone
            // pre-fill is applied.
            Account accountb = (Account) from.selectedItem().value;
            if (accountb.unavailable) {
                showProviders(null, accountb, null);
            } else if (accountb.type == 1960 || accountb.type == 1963) {
                showVisaTransfer(null, null);
            } else if (accountb.type == 1895) {
                handleAnelikCard((ui.Form) null, (Command) null, (Menu) null);
            } else {
                Menu menu = new Menu(accountb);
                Dispatcher.dispatch(menu);
            }
            // The search form closes after any choice, so Back from the next screen skips it.
            ui.Form.close(from);
        }
    }

    private void showFavorites(ui.Form from, Command action) {
        if (from == null) {
            ui.Form formF = new ui.Form(FAVORITES_FORM_ID, "Избранные платежи");
            populateFavorites(formF);
            ui.Form.show(formF);
        } else {
            // An empty favorites list has no selected item. menuFavorite is then null, and SELECT
            // and DELETE do nothing.
            Menu menuFavorite = (from.selectedItem() == null) ? null : (Menu) from.selectedItem().value;
            if (action == ui.Commands.SELECT && menuFavorite != null) {
                // A favorite whose provider is null is ignored on SELECT.
                boolean continueOperation = (menuFavorite.getProvider() != null);
                if (continueOperation) {
                    switch (menuFavorite.getProvider().type) {
                        case 1895:
                            handleAnelikCard(null, null, menuFavorite);
                            break;
                        case 1960:
                        case 1963: {
                            cardNumber = menuFavorite.getCardNumber();
                            currentMenu = menuFavorite;
                            // The card number and Menu are kept on the instance before the
                            // request, because the result comes back through this object.
                            new Reports().sendPanRequestWithFlag(cardNumber, menuFavorite.getProvider().type, this);
                            break;
                        }
                        default:
                            Dispatcher.dispatch(menuFavorite);
                            break;
                    }
                }
            } else if (action == backCommand) {
                // backCommand asks Reports for the list again, with this as the callback.
                Reports.getInstance().sendListRequest(this);
            } else if (action == DELETE_COMMAND && menuFavorite != null) {
                // Deletion only happens through the confirmation. AccountOpener receives the
                // favorite that was selected when the dialog opened.
                ui.Form.showConfirmation(1001, "Внимание", AlertType.CONFIRMATION, "Удалить избранный платеж?", new Command[]{YES, NO}, new AccountOpener(this, menuFavorite));
            } else if (action == SELECT_COMMAND) {
                // Storing SELECT_COMMAND in the favorites form's data is the marker that
                // showProviders and showPhoneInput check to set mode 1 on the Menus they build.
                from.data = action;
                showProviders(null, RequestFactory.nullProvider, null);
            }
        }
    }

    final void populateFavorites(ui.Form from) {
        // Null forms and forms with another id are left alone, so only the favorites form is ever
        // cleared and refilled.
        if (from == null) {
            return;
        } else if (from.id != FAVORITES_FORM_ID) {
            return;
        }
        from.clear();
        final Reports reports = Reports.getInstance();
        final int size = reports.size();
        final boolean displayAmount = AppSettings.getInstance().showAmounts;
        reports.refresh();
        for (int index = 0; index < size; ++index) {
            final Menu menu = (Menu) reports.elementAt(index);
            // Favorites whose provider is hidden are skipped. Favorites without a provider are
            // still listed.
            if (menu.getProvider() == null || !menu.getProvider().hidden) {
                final ui.FormItem item = ui.FormItem.withIcon(menu.title, PAYMENT_IMAGE);
                // The amount is shown only when the setting is on and the amount is non-zero. An
                // amount of 0 leaves info empty.
                if (displayAmount && menu.amount != 0) {
                    item.info = String.valueOf(menu.amount);
                }
                item.value = menu;
                from.append(item);
            }
        }
        // The same form may be refilled after deletions. The default command and DELETE_COMMAND
        // are switched on and off here so an empty list offers neither.
        from.menu.setDefaultCommand((size == 0) ? null : ui.Commands.SELECT);
        ((ui.CommandEvent) from.menu).addCommand(ui.Commands.BACK);
        ((ui.CommandEvent) from.menu).addCommand(backCommand);
        ((ui.CommandEvent) from.menu).addCommand(SELECT_COMMAND);
        ((ui.CommandEvent) from.menu).setHandler(this);
        if (size > 0) {
            ((ui.CommandEvent) from.menu).addCommand(DELETE_COMMAND);
        } else {
            ((ui.CommandEvent) from.menu).removeCommand(DELETE_COMMAND);
        }
        from.refresh();
    }

    private void showReportsMenu(ui.Form from) {
        if (from == null) {
            final ui.Form menu = new ui.Form(REPORTS_MENU_FORM_ID, "Отчеты");
            menu.append(ui.FormItem.withIcon("Отчеты по платежам", REPORT_IMAGE));
            menu.append(ui.FormItem.withIcon("Баланс", BALANCE_IMAGE));
            ((ui.CommandEvent) menu.menu).addCommand(ui.Commands.BACK);
            menu.menu.setDefaultCommand(ui.Commands.SELECT);
            ((ui.CommandEvent) menu.getMenu()).setHandler(this);
            ui.Form.show(menu);
        } else {
            // Index 0 opens the report-period form. Index 1 requests the balance through
            // AccountDetails, with this as the callback.
            switch (from.selectedIndex()) {
                case 0:
                    showReport(null, null);
                    break;
                case 1:
                    AccountDetails httpConnector = AccountDetails.getInstance();
                    httpConnector.request(this);
                    break;
            }
        }
    }

    private void showReport(ui.Form from, Command action) {
        if (from == null) {
            final ui.Form details = new ui.Form(CUSTOM_REPORT_FORM_ID, "Отчет");
            details.append(ui.FormItem.withIcon("За сегодня", ui.Commands.ITEM_IMAGE));
            details.append(ui.FormItem.withIcon("За вчера", ui.Commands.ITEM_IMAGE));
            details.append(ui.FormItem.withIcon("За неделю", ui.Commands.ITEM_IMAGE));
            details.append(ui.FormItem.separator());
            details.append(ui.FormItem.withIcon("За период", ui.Commands.ITEM_IMAGE));
            details.append(new ui.FormItem("c:"));
            // The custom period defaults to one week ago up to tomorrow
            final ui.PatternField fromDate = ui.PatternField.forDate(new Date(System.currentTimeMillis() - 604800000L));
            details.append(fromDate);
            details.append(new ui.FormItem("по:"));
            final ui.PatternField toDate = ui.PatternField.forDate(new Date(System.currentTimeMillis() + 86400000L));
            details.append(toDate);
            ((ui.CommandEvent) details.menu).addCommand(ui.Commands.BACK);
            details.menu.setDefaultCommand(ui.Commands.SELECT);
            ((ui.CommandEvent) details.menu).setHandler(this);
            ui.Form.show(details);
        } else if (action == ui.Commands.SELECT) {
            // Items are indexed in the order they were appended: 0–2 are the fixed periods, 3 the
            // separator, 4 "За период", 5 and 7 the labels, 6 and 8 the date fields. Any index
            // above 2 therefore means the custom period, read from items 6 and 8.
            final int index = from.selectedIndex();
            if (index > 2) {
                final ui.PatternField fromDate = (ui.PatternField) from.itemAt(6);
                final ui.PatternField toDate = (ui.PatternField) from.itemAt(8);
                final long fromMillis = fromDate.getDate().getTime();
                final long toMillis = toDate.getDate().getTime();
                // A period ending before it starts is rejected. Equal dates pass, since only a
                // negative difference fails.
                if (toMillis - fromMillis < 0L) {
                    ui.Form.showAlert("QIWI", AlertType.ERROR, "Период указан неверно");
                } else {
                    final String from2 = fromDate.getDateText();
                    final String toStr = toDate.getDateText();
                    final Reports httpConnector = new Reports();
                    httpConnector.sendCustomPeriodReport(from2, toStr, this);
                }
            } else {
                // Indexes 0, 1 and 2 (today, yesterday, week) are sent as the period index.
                Reports checkReport = new Reports();
                checkReport.sendPeriodReport(index, this);
            }
        }
    }

    private void handleReportCommand(ui.Form from, Reports report, Command action) {
        // A null form builds and fills a new result form. For an existing form, from.data holds
        // the Reports stored by populateReport. A null action refills that form with a new report.
        if (from == null) {
            final ui.Form item = new ui.Form(REPORT_RESULT_FORM_ID, "Отчет");
            populateReport(item, report);
            ui.Form.show(item);
        } else if (action == backCommand) {
            ((Reports) from.data).sendPlain(this);
        } else if (action == DETAILS_COMMAND) {
            final ui.CommandEvent ice = from.selectedItem();
            if (ice != null) {
                final Menu p = (Menu) ice.value;
                PaymentDetailsForm.create(p).show();
            }
        } else if (action == null) {
            populateReport(from, report);
        } else if (action == STATS_COMMAND) {
            showStatistics(null, (Reports) from.data);
        }
    }

    private void populateReport(ui.Form from, Reports report) {
        if (from == null) {
            return;
        } else if (from.id != REPORT_RESULT_FORM_ID) {
            return;
        } else if (report == null) {
            return;
        }
        from.clear();
        int size = report.size();
        from.data = report;
        // Grouping only applies to reports with more than two entries. Smaller reports are
        // appended in report order without headers.
        final boolean showGroups = size > 2;
        Hashtable groups = null;

        if (showGroups) {
            groups = new Hashtable(1);
        }

        for (int index = 0; index < size; ++index) {
            final Menu create = (Menu) report.elementAt(index);
            final Image image = create.getIcon();
            final ui.FormItem my = ui.FormItem.withIcon(create.getLabel(), image);
            my.info = create.sum;
            my.value = create;
            if (showGroups) {
                Account findOut = null;
                if (create.getProvider() != null) {
                    findOut = create.getProvider();
                }
                // Entries without a provider fall under Account.defaultGroupName().
                final String id = (findOut != null) ? findOut.groupName() : Account.defaultGroupName();
                if (groups.containsKey(id)) {
                    ((Vector) groups.get(id)).addElement(my);
                } else {
                    Vector group = new Vector(2);
                    group.addElement(my);
                    groups.put(id, group);
                }
            } else {
                from.append(my);
            }
        }
        if (showGroups) {
            // Group headers appear in Hashtable key order, which need not match report order.
            // Items within a group keep report order.
            Enumeration kv = groups.keys();
            while (kv.hasMoreElements()) {
                String key = (String) kv.nextElement();
                final ui.FormItem details = ui.FormItem.header(key);
                from.append(details);
                final String provider = key;
                long temp = 0L;
                Vector details2 = (Vector) groups.get(provider);
                final int k = details2.size();
                for (int i = 0; i < k; ++i) {
                    final ui.FormItem item = (ui.FormItem) details2.elementAt(i);
                    from.append(item);
                    final Menu u = (Menu) item.value;
                    // The header total counts only status 3 entries. For example, a group with a
                    // 100 entry at status 3 and a 50 entry at status 4 shows formatSum(100).
                    if (u.getStatus() == 3) {
                        temp += Menu.parseSum(u.sum);
                    }
                    // Each item is also recorded as a child of its header, in addition to being
                    // appended to the form.
                    details.children.addElement(item);
                }
                details.info = Menu.formatSum(temp);
            }
        }
        // STATS_COMMAND is offered only when there are entries. An empty report shows a centered
        // note below a 30-unit spacer instead.
        if (size > 0) {
            ((ui.CommandEvent) from.menu).addCommand(STATS_COMMAND);
        } else {
            final ui.FormItem iii = ui.FormItem.smallText("Нет платежей в указанный период");
            iii.alignment = 1;
            from.append(ui.FormItem.spacer(30));
            from.append(iii);
        }
        ((ui.CommandEvent) from.menu).addCommand(ui.Commands.BACK);
        ((ui.CommandEvent) from.menu).addCommand(backCommand);
        // DETAILS_COMMAND becomes the default only for a non-empty report. It opens
        // PaymentDetailsForm for the selected Menu.
        from.menu.setDefaultCommand((size > 0) ? DETAILS_COMMAND : null);
        ((ui.CommandEvent) from.menu).setHandler(this);
        from.refresh();
    }

    private void showStatistics(ui.Form from, Reports reports) {
        // Only the null-form branch builds anything. A call with an existing form, or with no
        // report, does nothing.
        if (from == null) {
            if (reports == null) {
                return;
            }
            final ui.Form form = new ui.Form(REPORT_STATISTICS_FORM_ID, "Статистика");
            int balanceRefills = 0;
            long summRefilled = 0L;
            int paymentsOK = 0;
            long summSpent = 0L;
            int paymentsNotOK = 0;
            int paymentsInProgress = 0;
            for (int i = 0, len = reports.size(); i < len; ++i) {
                final Menu u = (Menu) reports.elementAt(i);
                // Kind 0 entries count as refills whatever their status. Other entries are counted
                // by status: 3 succeeded, 2 in progress, 4 failed. Any other status is not
                // counted. For example, two kind-0 entries of 100 and 50 give 2 refills totalling
                // formatSum(150).
                if (u.kind == 0) {
                    ++balanceRefills;
                    summRefilled += Menu.parseSum(u.sum);
                } else if (u.getStatus() == 3) {
                    ++paymentsOK;
                    summSpent += Menu.parseSum(u.sum);
                    Menu.parseSum(u.commission);
                } else if (u.getStatus() == 2) {
                    ++paymentsInProgress;
                } else if (u.getStatus() == 4) {
                    ++paymentsNotOK;
                }
            }
            // The explicit date range line is added only for period type 3, whose dateFrom and
            // dateTo are printed as stored.
            if (reports.periodType == 3) {
                final String srep = "Период c " + reports.dateFrom + " по " + reports.dateTo;
                form.append(new ui.FormItem(srep, 1, null, ui.CommandEvent.HIGHLIGHT));
            }
            String srepp = "Успешно проведено " + paymentsOK + " платежей на сумму " + Menu.formatSum(summSpent) + " руб. ";
            form.append(new ui.FormItem(srepp));
            if (paymentsInProgress > 0) {
                srepp = "В обработке " + paymentsInProgress + " платежей.";
                form.append(new ui.FormItem(srepp));
            }
            if (paymentsNotOK > 0) {
                srepp = "Не проведено " + paymentsNotOK + " платежей.";
                form.append(new ui.FormItem(srepp));
            }
            if (balanceRefills > 0) {
                srepp = "Баланс пополнялся " + balanceRefills + " раз(a) на сумму " + Menu.formatSum(summRefilled) + " руб.";
                form.append(new ui.FormItem(srepp));
            }
            // The statistics form is text only, so items are made non-selectable.
            form.selectable = false;
            ((ui.CommandEvent) form.menu).addCommand(ui.Commands.BACK);
            ((ui.CommandEvent) form.menu).setHandler(this);
            ui.Form.show(form);
        }
    }

    private void showSupport(ui.Form from, Command action) {
        if (from == null) {
            final ui.Form call = new ui.Form(SUPPORT_FORM_ID, "Позвонить в поддержку");
            call.append(new ui.FormItem("Обращаем ваше внимание, что для максимально качественного и оперативного решения любых вопросов, связанных с работой сервиса, наиболее предпочтительным является письменное обращение в службу поддержки через форму обратной связи."));
            call.append(ui.FormItem.separator());
            // Each support action is offered both as a form item and as a menu command, and both
            // routes arrive here as the same Command.
            call.append(ui.FormItem.forCommand(writeSupportCommand));
            call.append(ui.FormItem.forCommand(CALL_FREE_RUSSIA_COMMAND));
            call.append(ui.FormItem.smallText("Звонок по России бесплатный"));
            call.append(ui.FormItem.forCommand(CALL_MOSCOW_COMMAND));
            call.append(ui.FormItem.smallText("Для Москвы и Московской области"));
            ((ui.CommandEvent) call.menu).setHandler(this);
            ((ui.CommandEvent) call.menu).addCommand(writeSupportCommand);
            ((ui.CommandEvent) call.menu).addCommand(CALL_FREE_RUSSIA_COMMAND);
            ((ui.CommandEvent) call.menu).addCommand(CALL_MOSCOW_COMMAND);
            ((ui.CommandEvent) call.menu).addCommand(ui.Commands.BACK);
            call.scrollToTop();
            ui.Form.show(call);
        } else if (action == CALL_FREE_RUSSIA_COMMAND) {
            // Both call confirmations share dialog id 550 and the same text. They differ only in
            // the handler that receives the answer.
            ui.Form.showConfirmation(CALL_DIALOGUE_FORM_ID, "Звонок", AlertType.CONFIRMATION, "Завершить работу приложения и позвонить?", new Command[]{YES, NO}, new SupportDialer(this));
        } else if (action == CALL_MOSCOW_COMMAND) {
            ui.Form.showConfirmation(CALL_DIALOGUE_FORM_ID, "Звонок", AlertType.CONFIRMATION, "Завершить работу приложения и позвонить?", new Command[]{YES, NO}, new Translit(this));
        } else if (action == writeSupportCommand) {
            // The support form closes before handleSupport opens, so it is not left under the next
            // screen.
            ui.Form.close(from);
            handleSupport(null, null);
        }
    }

}
