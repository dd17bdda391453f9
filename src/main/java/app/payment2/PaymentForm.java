/*
 * Builds and drives a payment entry screen. Static entry points send a payment either to a
 * specialised controller or screen, chosen by provider type, or to this form. The form holds
 * requisite fields, amount and commission rows, a comment, favorite controls and a payment-method
 * picker. Each input widget is linked to its parameter record through the record's extra field;
 * the validators read that link to copy entered values into the order, and release clears it. All
 * commands and widget changes arrive at onEvent, which validates in a fixed order and then saves
 * the payment as a favorite or opens the payment confirmation screen.
 */
package app.payment2;

import app.booking.BookingForm;
import app.booking.TripInfoScreen;
import app.payment.ui.PayTypeSelector;
import app.debt.DebtScreen;
import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.InputForm;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.OptionPicker;
import app.dialog.TextField2;
import app.fines.PaymentMenu;
import app.gift.GiftForm;
import app.gift.GiftScreen;
import app.legacy.LegacyScreen;
import app.offer.OfferScreen;
import app.payment.PaymentController;
import app.payment.PaymentFormScreen;
import app.payments.PaymentRequest;
import app.rate.ExchangeRateForm;
import app.transfers.TransferConfirm;
import app.util.Encoder;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class PaymentForm implements CommandListener, PaymentValidator {

    /**
     * Shared by all instances. buildMethodChoice adds it only when hasOnlyDefaultRule is false,
     * and it opens methodChoice.
     */
    private static Command paymentMethodCommand = new Command("Способ оплаты", Command.SCREEN, 10);

    private OptionPicker methodChoice;

    /**
     * Added to the payment form only for a status 1 order with a nonzero attempts value, and only
     * while the current rule has id 7.
     */
    protected static final Command smsPayCommand = new Command("Оплатить по SMS", Command.SCREEN, 10);

    /**
     * The one screen every builder method appends to. The rebuild methods find, remove and
     * reinsert rows in it by identity or by id.
     */
    protected final Form2 form = new Form2((String) null);

    /**
     * Set by build and nulled by release. Every builder and validator reads the provider, catalog
     * and amounts from it.
     */
    protected Payment order;

    private TextField2 favoriteNameField;

    private InputForm cvcField;

    private MenuItem cvcLabel;

    private MenuItem methodLabel;

    /**
     * These rows persist across rebuilds, so addAmountFields can check whether they are already in
     * the form instead of appending them twice.
     */
    protected final MenuItem amountLabel = new MenuItem("");

    /**
     * The total rows are in the form only while the provider has a fee. validateAmount uses their
     * presence to decide which amount to check against the limits.
     */
    protected final MenuItem totalLabel = new MenuItem("Сумма к списанию:");

    protected final InputForm amountField = InputForm.createMoney();

    protected final InputForm totalField = InputForm.createMoney();

    /**
     * The four commission rows are reused on every rebuild. addCommissionInfo removes all of them
     * first and reinserts only those that apply, so switching rules leaves no stale text.
     */
    private MenuItem commissionLabel = new MenuItem("");

    private MenuItem fixedCommissionLabel = new MenuItem("");

    private MenuItem extraCommissionLabel = new MenuItem("");

    private MenuItem fixedFeeLabel = new MenuItem("");

    private MenuItem favoriteLabel;

    protected MenuItem commentLabel;

    protected TextField2 commentField;
    
    /**
     * Opens specific payment screen for payment
     */
    public static void openScreen(Payment payment) {
        // Works on a copy, so the screens below can change rules and fields without touching the
        // caller's payment.
        Payment aux = payment.copy();
        // The checks run in order and the first match returns. For example, parentType 929 with
        // type 1973 goes to the controller, not the fines form, because the parent check comes
        // first. Types 628 and 21377 under parent 929 fall through to the later checks.
        if (aux.getProvider().parentType == 929) {
            if (aux.getProvider().type != 628 && aux.getProvider().type != 21377) {
                new PaymentController().start(aux);
                return;
            }
        }
        if (aux.getProvider().type == 1973) {
            new app.fines.PaymentForm().init(aux);
            return;
        }
        if (aux.getProvider().type == 1715) {
            new LegacyScreen().open(aux);
            return;
        }
        // Type 1472 always ends here, so show's own case for it is reached only when show is
        // called directly.
        if (aux.getProvider().type == 1472) {
            new GiftForm(aux);
            return;
        }

        // Any payment not claimed above gets a form subclass chosen by show.
        show(aux);
    }

    /**
     * Picks the screen class in three passes, and later passes override earlier ones: the type
     * switch, then the booking-parent check, then the parentType checks. For example, type 1472
     * under parentType 20857 ends as ExchangeRateForm, not GiftScreen. The plain PaymentForm is
     * used only when no pass matches.
     */
    public static void show(Payment payment) {

        PaymentForm scr = null;

        /* special providers */
        switch (payment.getProvider().type) {
        case 99:
            scr = new DebtScreen();
            break;
        case 198:
            scr = new OfferScreen();
            break;
        case 859:
            scr = new PayTypeSelector();
            break;
        case 944:
            scr = new app.offer2.OfferScreen();
            break;
        case 1472:
            scr = new GiftScreen();
            break;
        case 1895:
            scr = new TransferConfirm();
            break;
        case 1960:
        case 1963:
        case 20082:
        case 21012:
        case 21013:
            // Five card types share one screen class, which receives the type to tell them apart.
            scr = new CardFormScreen(payment.getProvider().type);
            break;
        case 1973:
            scr = new PaymentMenu();
            break;
        case 21377:
        	scr = new PaymentRequest();
        	break;
        case 22481:
        	scr = new PayTypeSelector();
        	break;
        }

        // Overrides whatever the switch chose, by identity comparison with the booking form's
        // current provider.
        if (payment.getProvider().getParent() == BookingForm.current) {
            scr = new TripInfoScreen();
        }

        /* provider types */
        if (payment.getProvider().parentType == 20857
                || payment.getProvider().parentType == 1980
                || payment.getProvider().parentType == 20511) {
            scr = new ExchangeRateForm();
        }
        // Same rule as in openScreen, so a payment that reaches show directly under parent 929
        // gets PaymentFormScreen unless its type is 628 or 21377.
        if (payment.getProvider().parentType == 929) {
            if (payment.getProvider().type != 628 && payment.getProvider().type != 21377) {
                scr = new PaymentFormScreen();
            }
        }
        if (scr == null) {
            /* default */
            scr = new PaymentForm();
        }

        // build must complete before display, so the form is full when it is shown.
        scr.build(payment);
        scr.display();
    }

    protected void build(Payment payment) {

        // Must be set first, because every add method below reads order.
        this.order = payment;

        form.setTitle(payment.getProviderName());

        // The order of these calls sets the row order on screen. addAmountFields and
        // addCommissionInfo insert rows relative to rows already present, and the method choice
        // comes last, after the separator.
        addCommands();
        addNameField();
        addFieldGroups();
        addAmountFields();
        addCommissionInfo();
        addCommentField();
        addFavoriteAction();
        form.append(MenuItem.createSeparator());
        buildMethodChoice();
    }

    protected void addCommands() {
        form.current.addCommand(AppController.okCommand);
        form.current.addCommand(AppController.payCommand);
        // Saving is offered only for status 1 orders; status 0 orders get the favorite checkbox in
        // addFavoriteAction instead.
        if (this.order.status == 1) {
            form.current.addCommand(AppController.saveCommand);
        }
        // Commands from the screen reach onEvent through this listener.
        form.current.setListener(this);
        // This method also runs after each rule change, so the SMS command is added or removed to
        // match the newly applied rule.
        if (this.order.status == 1 && this.order.attempts != 0) {
            if (order.getProvider().getCurrentRule().getId() == 7) {
                form.current.addCommand(smsPayCommand);
            } else {
                form.current.removeCommand(smsPayCommand);
            }
        }
    }
    
    private void buildMethodChoice() {
        // Removes the rows of a previous build, plus any items with ids 250 and 10, before
        // deciding whether a picker is needed. With only the default rule the method returns after
        // this removal and leaves no picker.
        form.remove(methodLabel);
        form.remove(methodChoice);
        form.remove(form.findItem(250));
        form.remove(form.findItem(10));
        Hashtable rules = order.getProvider().getRules();
        int size = rules.size();
        if (order.getProvider().hasOnlyDefaultRule()) {
            return;
        }
        // Hashtable order is unspecified, so the rules are copied into a Vector and sorted to give
        // a stable list.
        Vector vector = new Vector(size);
        Enumeration enm = rules.elements();
        while (enm.hasMoreElements()) {
            vector.addElement(enm.nextElement());
        }
        Encoder.sort(vector);
        enm = vector.elements();
        Vector items = new Vector();
        MenuItem current = null;
        while (enm.hasMoreElements()) {
        	Account rule = (Account) enm.nextElement();
        	// Rule id 1771 is never offered in the picker.
        	if (rule.getId() != 1771) {
        		MenuItem item = MenuItem.createImageItem(rule.getTitle(), (Image) null);
        		item.data = rule;
        		items.addElement(item);
        		// Compared by identity, so current stays null when the provider's current rule is
        		// not among the listed objects, such as rule 1771.
        		if (rule == order.getProvider().getCurrentRule()) {
        			current = item;
        		}
        	}
        }
        form.current.addCommand(paymentMethodCommand);
        methodChoice = new OptionPicker("Способ оплаты", items);
        ((Item) methodChoice).setListener(new AccountPickListener(this));
        methodChoice.select(current);
        methodLabel = new MenuItem("Способ оплаты");
        // Each row is appended only if no item with its id is found in the form. The label then
        // takes id 450 and the picker id 550.
        if (!form.items.contains(form.findItem(450))) {
            form.append(methodLabel);
            methodLabel.id = 450;
        }
        if (!form.items.contains(form.findItem(550))) {
            form.append(methodChoice);
            ((Item) methodChoice).id = 550;
        }
        // The pattern and length allow exactly three digits.
        cvcField = new InputForm("\\d{3}", 3);
        ((Item) cvcField).id = -1;
        cvcLabel = new MenuItem("код CVC2/CVV2");
        form.remove(cvcLabel);
        form.remove(cvcField);
    }

    /**
     * Selects provider rule from interface, rebuilds fields accordingly
     */
    protected final void onAccountSelected(Account rule) {
        // The chosen rule becomes the provider's current rule, which addCommands,
        // addCommissionInfo and buildMethodChoice then read.
        order.getProvider().applyRule(rule);
        // Runs before the rows are rebuilt, so order.paidAmount and order.amount take the amounts
        // still on screen. isFavorite true skips the empty-amount and minimum checks. The boolean
        // result is not checked, so a limit failure shows its alert but the rebuild still runs.
        validateAmount(true);
        addCommands();
        // Rereads the amount from order.paidAmount, which the previous step just refreshed, unless
        // the provider has a tariff.
        addAmountFields();
        addCommissionInfo();
        buildMethodChoice();
        form.focus(amountField);
    }
    
    protected void addNameField() {
        // The name field is always created, even when it is not shown, because applyFavoriteName
        // and the checkbox toggle in onEvent both use it.
        this.favoriteNameField = new TextField2(order.extra);
        favoriteNameField.hint = "Название избранного платежа";
        // For status 1 the name row is shown at once; for status 0 it appears only when the
        // favorite checkbox is ticked.
        if (this.order.status == 1) {
            form.append(new MenuItem(Encoder.encode("Название:")));
            form.append(favoriteNameField);
        }
    }

    protected void addFieldGroups() {
        ParamList catalog = order.getCatalog();
        // The catalog is itself a Vector of ParamRecord, which the loop below reads by index.
        Vector fields = catalog;
        // The account record, if any, goes first, so it sits at the top whatever its catalog
        // position; the loop below skips it by identity.
        ParamRecord account = catalog.findAccount(); /* account field may be null */
        if (account != null) {
            addField(account);
        }
        int size = fields.size();
        for (int i = 0; i < size; i++) {
            ParamRecord record = (ParamRecord) fields.elementAt(i);
            // append here means the record has a list of keys and so gets a picker instead of a
            // text input.
            boolean append = record.keys != null && record.keys.size() > 0;
            // There are three cases. The account record is skipped. A record that is not
            // selectable, is saved or has keys gets no text input. Any other record gets one
            // through addField. A keyed record gets the picker below only when it is selectable
            // and not saved, so a saved keyed record gets no widget at all and validateField
            // passes it unchanged.
            if (record == account) {
                /* account already added */
            } else if (!record.isSelectable() || record.saved || append) {
                /* no input field */
            } else {
                addField(record);
            }
            if (record != account && record.isSelectable() && !record.saved && append) {
                /* begin group */
                form.addText(Encoder.encode(record.description));
                Vector itemsVector = new Vector(record.keys.size());
                for (int j = 0; j < record.keys.size(); j++) {
                    // Each item shows values[j] and carries keys[j] as data, so values must be
                    // parallel to keys and at least as long.
                    MenuItem selectableItem = MenuItem.createWithData((String) record.values.elementAt(j), record.keys.elementAt(j));
                    itemsVector.addElement(selectableItem);
                }
                /* create picker instead of input form */
                OptionPicker picker = new OptionPicker(record.description, itemsVector);
                /* select current */
                if (record.value != null && record.value.length() > 0) {
                    // A non-empty stored value preselects the item whose data matches it; an empty
                    // string is treated like no value.
                    picker.selectByValue(record.value);
                } else {
                    picker.selectByValue((Object) null);
                }
                ((Item) picker).setListener(this);
                form.append(picker);
                // extra links the record to its widget. validateField casts it back to
                // OptionPicker for keyed records and to InputForm for the others, so the widget
                // type must match the keys check.
                record.extra = picker;
            }
        }
    }

    protected void addField(ParamRecord record) {
        form.addText(Encoder.encode(record.description));
        // The record's title serves as the input mask and its numeric type as the maximum length.
        String mask = record.title;
        int maxLength = record.type;
        String value = record.value;
        record.isAccount();
        // The provider's hidden flag is passed here and again in validateField when the value is
        // read back.
        InputForm field = InputForm.create(mask, maxLength, value, order.getProvider().hidden);
        form.append(field);
        record.extra = field;
    }
    
    protected void addAmountFields() {
        Provider provider = order.getProvider();
        // hasFee chooses between the credited-amount caption and the plain amount caption.
        if (provider.hasFee()) {
            amountLabel.setText("Сумма к зачислению:");
        } else {
            amountLabel.setText("Сумма:");
        }
        // Guarded so that calls after a rule change update the existing rows instead of appending
        // duplicates.
        if (!form.items.contains(amountLabel)) {
            form.append(amountLabel);
        }
        // A tariff, when present, replaces the order's paid amount, and the line below then makes
        // the field read-only.
        long kopecks = Payment.parseAmount(provider.hasTariff() ? provider.tariff : order.paidAmount);
        // A parsed amount of exactly 1 is treated as no amount, so the field starts at 0.
        if (kopecks == 1) kopecks = 0;
        amountField.setAmount(Payment.getRubles(kopecks), Payment.getKopecks(kopecks));
        ((Item) amountField).editable = !provider.hasTariff();
        if (!form.items.contains(amountField)) {
            form.append(amountField);
        }
        // The total rows are removed and reinserted right after the amount field, so they follow
        // it even if the fee setting changed since the last build.
        int index = form.items.indexOf(amountField);
        form.remove(totalLabel);
        form.remove(totalField);
        addCommissionRows(provider, index);
    }

    /*
     * Shows the amount to be charged below the amount field
     */
    protected void addCommissionRows(Provider provider, int index) {
        if (provider.hasFee()) {
            // Pre-increment puts the label at index+1 and the total at index+2. For example, an
            // amount field at 4 gives the label at 5 and the total at 6.
            form.add(totalLabel, ++index);
            // The total comes from the order's fee computation on the amount text. onEvent
            // recomputes it whenever the amount field changes.
            long amount1 = order.computeFee(amountField.getAmountText());
            totalField.setAmount(Payment.getRubles(amount1), Payment.getKopecks(amount1));
            ((Item) totalField).editable = false;
            form.add(totalField, ++index);
        }
    }

    private void addCommissionInfo() {
        // Rules 1004 and 1800 show two commission blocks: first the percent and fixed commission
        // of rule 7, then the provider's extra rate and fixed fee. Every other rule shows only the
        // provider's rate and fixed fee.
        switch (order.getProvider().getCurrentRule().getId()) {
            case 1004:
            case 1800: {
                /* commission of rule 7 first, then the extra commission of the current rule */
                Account rule = (Account) order.getProvider().rules.get(new Integer(7));
                form.remove(commissionLabel);
                form.remove(fixedCommissionLabel);
                form.remove(extraCommissionLabel);
                form.remove(fixedFeeLabel);
                if (order.getProvider().hasFee()) {
                    // Inserts after the total when it is shown and otherwise after the amount
                    // field, so the commission rows stack beneath the amounts.
                    int index = form.items.indexOf(totalField);
                    if (index == -1) {
                    	index = form.items.indexOf(amountField);
                    }
                    // A missing percent or the exact string "0" means no percent row.
                    if ("0".equals(rule.percent) || rule.percent == null) {
                        /* no percent commission */
                    } else {
                        String commissionPercent = Payment.trimZeros(rule.percent)
                                + "%";
                        String text = "Комиссия: " + commissionPercent;
                        // A limit of 0 means none and adds no text. When both limits are set, the
                        // maximum clause comes before the minimum clause.
                        if (rule.max != 0) {
                            text += ". Не более " + Payment.formatAmount(rule.max) + " руб.";
                        }
                        if (rule.minimum != 0) {
                            text += ". Не менее " + Payment.formatAmount(rule.minimum) + " руб.";
                        }
                        commissionLabel.setText(text);
                        // Highlights only the percent. The highlight starts after the 10-character
                        // "Комиссия: " prefix and spans the percent text, e.g. 4 characters for
                        // "1.5%".
                        commissionLabel.setSelection("Комиссия: ".length(), commissionPercent.length(),
                                0xff5050);
                        form.add(commissionLabel, ++index);
                    }
                    if (rule.fixed != 0) {
                        String text = "Фиксированная комиссия: "
                                + Payment.formatAmount(rule.fixed) + " руб.";
                        fixedCommissionLabel.setText(text);
                        form.add(fixedCommissionLabel, ++index);
                    }
                    ((Item) amountField).setListener(this);
                }
                Provider provider = order.getProvider();
                form.remove(extraCommissionLabel);
                form.remove(fixedFeeLabel);
                if (order.getProvider().hasFee()) {
                    // The second block inserts after the last row the first block left: the fixed
                    // commission row if present, otherwise the percent row, then the total, then
                    // the amount field.
                    int index = form.items.indexOf(fixedCommissionLabel);
                    if (index == -1) {
                    	index = form.items.indexOf(commissionLabel);
                    }
                    if (index == -1) {
                    	index = form.items.indexOf(totalField);
                    }
                    if (index == -1) {
                    	index = form.items.indexOf(amountField);
                    }
                    if (provider.hasRateRule()) {
                        String commissionPercent = Payment.trimZeros(provider.rateRule)
                                + "%";
                        String text = "";
                        // Only ids 1004 and 1800 reach this case, so one of the two named captions
                        // is always used here.
                        if (provider.getCurrentRule().getId() == 1004) {
                            text += "Дополнительная коммисия Билайн: "
                                    + commissionPercent;
                        } else if (provider.getCurrentRule().getId() == 1800) {
                            text += "Дополнительная коммисия МТС: "
                                    + commissionPercent;
                        } else {
                            text += "Дополнительная коммисия "
                                    + commissionPercent;
                        }
                        if (provider.maxFee != 0) {
                            text += ". Не более " + Payment.formatAmount(provider.maxFee) + " руб.";
                        }
                        if (provider.minFee != 0) {
                            text += ". Не менее " + Payment.formatAmount(provider.minFee) + " руб.";
                        }
                        extraCommissionLabel.setText(text);
                        form.add(extraCommissionLabel, ++index);
                    }
                    // A fixed fee of 0 adds no row.
                    if (provider.fixedFee != 0) {
                        String text = "Фиксированная комиссия: "
                                + Payment.formatAmount(provider.fixedFee) + " руб.";
                        fixedFeeLabel.setText(text);
                        form.add(fixedFeeLabel, ++index);
                    }
                    ((Item) amountField).setListener(this);
                }
                break;
            }
            default: {
                /*
                 * Commission data in single rule
                 */
                Provider provider = order.getProvider();
                /* gets rid of unnecessary commission info */
                form.remove(commissionLabel);
                // The default layout uses only provider-level data: the rate goes in the percent
                // row and the fixed fee in the fixed-commission row.
                form.remove(fixedCommissionLabel);
                form.remove(extraCommissionLabel);
                form.remove(fixedFeeLabel);
                if (order.getProvider().hasFee()) {
                    int index = form.items.indexOf(totalField);
                    if (index == -1) {
                    	index = form.items.indexOf(amountField);
                    }
                    if (provider.hasRateRule()) {
                        String commissionPercent = Payment.trimZeros(provider.rateRule)
                                + "%";
                        String text = "Комиссия: " + commissionPercent;
                        if (provider.maxFee != 0) {
                            text += ". Не более " + Payment.formatAmount(provider.maxFee) + " руб.";
                        }
                        if (provider.minFee != 0) {
                            text += ". Не менее " + Payment.formatAmount(provider.minFee) + " руб.";
                        }
                        commissionLabel.setText(text);
                        commissionLabel.setSelection("Комиссия: ".length(), commissionPercent.length(),
                                0xff5050);
                        form.add(commissionLabel, ++index);
                    }
                    if (provider.fixedFee != 0) {
                        String text = "Фиксированная комиссия: "
                                + Payment.formatAmount(provider.fixedFee) + " руб.";
                        fixedCommissionLabel.setText(text);
                        form.add(fixedCommissionLabel, ++index);
                    }
                    ((Item) amountField).setListener(this);
                }
            }
        }
    }

    protected void addCommentField() {
        // Kept in fields so subclasses and applyFavoriteName can read the comment row.
        form.append(commentLabel = new MenuItem(Encoder.encode("Комментарий:")));
        form.append(commentField = new TextField2(order.note));
        commentField.hint = "Комментарий к платежу";
    }
    
    protected void addFavoriteAction() {
        // The favorite checkbox exists only for status 0. That is why isFavoriteChecked and
        // applyFavoriteName check favoriteLabel for null.
        if (order.status == 0) {
            favoriteLabel = MenuItem.createCheckBoxOff("Добавить в избранные");
            favoriteLabel.setListener(this);
            form.append(favoriteLabel);
        }
        // The bottom button is Save only for a status 1 order that has no favorite name yet; every
        // other case gets Pay.
        if (order.status == 1 && (order.extra == null || order.extra.length() == 0)) {
            form.append(MenuItem.createFromCommand(AppController.saveCommand));
        } else {
            form.append(MenuItem.createFromCommand(AppController.payCommand));
        }
    }

    /**
     * Stores the favorite name and the comment, returns false if the name is missing
     */
    private boolean applyFavoriteName() {
    	// && binds tighter than ||, so a name is required either when the checkbox is ticked or
    	// whenever the order has status 1, whose name field addNameField always creates.
    	if (favoriteLabel != null && favoriteLabel.isChecked() && favoriteNameField != null
    			|| order.status == 1) {
            // A whitespace-only name fails, but the name stored below is the untrimmed text.
            if (favoriteNameField.getText().trim().length() == 0) {
                form.focus(favoriteNameField);
                Form2.showAlert("Ошибка", AlertType.ERROR, "Укажите название избранного платежа");
                return false;
            }
            order.extra = favoriteNameField.getText();
    	}
        // An empty comment is stored as null rather than "". This step runs even when no favorite
        // is requested.
        order.note = commentField.getText().length() == 0 ? null : commentField.getText();
        return true;
    }

    /**
     * Validates accounting fields from order parameters
     * @return success
     */
    protected final boolean validateFields() {
        // Stops at the first failing record, which has already received focus and an alert.
        // Records before it have already had their values written back.
        Vector catalog = order.getCatalog();
        int size = catalog.size();
        for (int i = 0; i < size; i++) {
            ParamRecord paramRecord = (ParamRecord) catalog.elementAt(i);
            if (!validateField(paramRecord)) {
                return false;
            }
        }
        return true;
    }

    protected boolean validateField(ParamRecord paramRecord) {
        // Keyed records read their picker and the others their input field. A record with no
        // widget, such as a saved or non-selectable one, passes unchanged.
        if (paramRecord.keys != null && paramRecord.keys.size() > 0) {
            OptionPicker picker;
            if ((picker = (OptionPicker) paramRecord.extra) == null) {
                return true;
            }
            // No selection fails; otherwise the selected key becomes the record's value.
            if (picker.getSelectedValue() == null) {
                form.focus(picker);
                Form2.showAlert("Ошибка", AlertType.ERROR,
                        "Неверно указан реквизит: \"" + paramRecord.description + "\"");
                return false;
            }
            paramRecord.value = (String) picker.getSelectedValue();
        } else {
            InputForm field;
            if ((field = (InputForm) paramRecord.extra) == null) {
                return true;
            }
            if (!field.isValid()) {
                form.focus(field);
                Form2.showAlert("Ошибка", AlertType.ERROR,
                        "Неверно указан реквизит: \"" + paramRecord.description + "\"");
                return false;
            }
            // Read back with the same hidden flag used to create the field, plus whether the
            // record is the account.
            paramRecord.value = field.getValue(order.getProvider().hidden, paramRecord.isAccount());
        }
        return true;
    }

    /**
     * Checks amount for payment limits defined by method.
     * @param isFavorite skips the empty amount and minimum limit checks
     */
    protected final boolean validateAmount(boolean isFavorite) {
        if (!isFavorite && amountField.getAmountKopecks() == 0) {
            form.focus(amountField);
            Form2.showAlert("Ошибка", AlertType.ERROR, "Укажите сумму");
            return false;
        }
        Provider provider = order.getProvider();
        // When the total row is shown, the limits apply to the amount charged including the fee,
        // not to the amount entered. For example, 100000 entered and a total of 102000 fail
        // against a maxAmount of 101000.
        long amount = form.items.contains(totalField) ? totalField.getAmountKopecks() : amountField.getAmountKopecks();
        // A maxAmount of 0 means no upper limit.
        if (provider.maxAmount != 0 && amount > provider.maxAmount) {
            form.focus(amountField);
            Form2.showAlert("Ошибка", AlertType.ERROR, "Превышена максимальная сумма платежа");
            return false;
        }
        // The minimum is exclusive: an amount equal to minAmount fails, e.g. minAmount 1000 with
        // an amount of 1000.
        if (!isFavorite && amount <= provider.minAmount) {
            form.focus(amountField);
            Form2.showAlert("Ошибка", AlertType.ERROR, "Сумма слишком мала");
            return false;
        }
        // Reached only after all checks pass. The entered text becomes paidAmount, and the charged
        // amount is the total when a fee applies, otherwise the same text.
        order.paidAmount = amountField.getAmountText();
        order.amount = (order.getProvider().hasFee()) ? totalField.getAmountText() : order.paidAmount;
        return true;
    }

    /**
     * Used for saving: name, then fields, then amount with isFavorite true, so an empty or
     * below-minimum amount is accepted.
     */
    private boolean validateAll() {
    	if (!applyFavoriteName()) {
            return false;
        }
        if (!validateFields()) {
            return false;
        }
        if (!validateAmount(true)) {
            return false;
        }
    	return true;
    }
    
    /**
     * Used before paying: the amount is checked before the fields, with the empty and minimum
     * checks on, so amount errors are reported first.
     */
    private boolean validateForPayment() {
    	if (!applyFavoriteName()) {
            return false;
        }
        if (!validateAmount(false)) {
            return false;
        }
        if (!validateFields()) {
            return false;
        }
    	return true;
    }
    
    /**
     * Sends a new batch holding only this order and passes this form as its PaymentValidator.
     */
    public void saveToFavorites() {
        PaymentBatch batches = new PaymentBatch();
        batches.addElement(order);
        batches.sendAuth(this);
    }

    /**
     * Unlike saveToFavorites, this goes through the shared batch instance.
     */
    private void runHandler(PaymentValidator handler) {
        PaymentBatch.getInstance().addFavorite(order, handler);
    }
    
    public void onEvent(Item source, short action) {
        Command command = source.getCommand();
        // Action 3 is handled as a command, 1 as the favorite checkbox toggle and 0 as an amount
        // change.
        if (action == 3) {
        	if (command == AppController.okCommand) {
                // Leaving restores rule 7 on the provider before release drops the form.
                order.getProvider().applyRule((Account) order.getProvider().rules.get(new Integer(7)));
                release();
        	} else if (command == AppController.saveCommand) {
        		if (!validateAll()) {
        			return;
        		}
        		runHandler(this);
            } else if (command == AppController.payCommand) {
                /* payment options */
                if (!validateForPayment()) {
                    return;
                }
                /* show payment screen */
                PaymentScreen screen = PaymentScreen.create(order);
                screen.setSelected(isFavoriteChecked());
                ((Item) screen.getForm().current).addCommand(AppController.payCommand2);
                ((Item) screen.getForm().current).addListener(this);
                screen.showForm();
            } else if (command == AppController.payCommand2) {
            	// With the favorite ticked, the order goes through the shared batch with a
            	// ConfirmHandler wrapping this form; otherwise it is sent in a new one-order batch
            	// through saveToFavorites.
            	if (isFavoriteChecked()) {
            		runHandler(new ConfirmHandler(this));
            	} else {
            		saveToFavorites();
            	}
            }
            /*
             * Show method choice
             */
            if (command == paymentMethodCommand && methodChoice != null) {
                // These checks sit outside the chain above, so they are tested for every command.
                methodChoice.show();
            }
            if (command == smsPayCommand) {
                // This local form shadows the field. The SMS info screen is separate from the
                // payment form and is not disposed when popped.
                Form2 form = new Form2("Оплатить по SMS");
                if (this.order.getProvider() == null && this.order.attempts != 0) {
                    form.append(new MenuItem(
                            "Проведение этого платежа с приложения Zorbo возможно только по SMS.",
                            Item.hintFont));
                    form.append(MenuItem.createSeparator());
                }
                form.append(new MenuItem(
                        "Оплатить этот избранный платеж с баланса Zorbo можно отправив SMS с текстом"));
                // The SMS text is AD, the attempts value, an asterisk and the trimmed paid amount.
                // For example, attempts 12 gives "AD12*" followed by the amount, and the selection
                // from offset 2 over two characters highlights "12".
                StringBuffer sb = new StringBuffer().append("AD").append(this.order.attempts);
                sb.append("*").append(Payment.trimZeros(this.order.paidAmount));
                MenuItem attemptsLabel = new MenuItem(sb.toString(), 1, null, Item.headingFont);
                attemptsLabel.focused = true;
                attemptsLabel.setSelection(2, String.valueOf(this.order.attempts).length(), 0xff0000);
                form.append(attemptsLabel);
                MenuItem phoneLabel = new MenuItem("на номер 5555.");
                // Offset 9 skips the nine-character "на номер " prefix, so the four highlighted
                // characters are the number.
                phoneLabel.setSelection(9, 4, 0);
                form.append(phoneLabel);
                String num = String.valueOf(this.order.attempts);
                form.append(new MenuItem("\"" + num + "\" - короткий номер для этого избранного платежа."));
                form.append(new MenuItem("После звездочки (*) указывается сумма в рублях."));
                Item showNums = MenuItem.createCheckBox("Отображать короткие номера в списке избранных",
                		AppConfig.getInstance().showShortNumbers);
                // One CommandHandler serves both the checkbox and the screen's commands.
                CommandHandler showNumsListener = new CommandHandler(this);
                showNums.setListener(showNumsListener);
                form.append(showNums);
                form.addText("Важно: оплатить по SMS можно только с того телефона, на который зарегистрирован Zorbo");
                form.append(MenuItem.createLabel("SMS оплачивается по тарифу вашего оператора для обычных исходящих сообщений."));
                form.disposeOnPop = false;
                form.relayout();
                form.current.addCommand(smsPayCommand);
                form.current.addCommand(Commands.back);
                form.current.setListener(showNumsListener);
                Form2.show(form);
                return;
            }
        } else if (action == 1) {
            if (source == favoriteLabel) {
                /* toggle favorite name */
                if (favoriteLabel.isChecked()) {
                    // The name field is inserted right after the checkbox when it is ticked and
                    // removed when it is cleared.
                    int index = form.items.indexOf(favoriteLabel);
                    form.add(favoriteNameField, ++index);
                } else {
                    form.remove(favoriteNameField);
                }
            }
        } else if (action == 0 && source == amountField) {
            // Keeps the total in step with each edit. The amount field gets this listener only
            // when a fee applies.
            long amount = order.computeFee(amountField.getAmountText());
            totalField.setAmount(Payment.getRubles(amount), Payment.getKopecks(amount));
        }
    }

    /**
     * Only status 0 forms have the checkbox, so other orders never count as favorite-ticked.
     */
    private boolean isFavoriteChecked() {
        if (this.favoriteLabel == null) {
            return false;
        }
        return this.favoriteLabel.isChecked();
    }

    public void display() {
        // Skips showing when the form is already current, so it is not pushed twice.
        if (Form2.getCurrent() != this.form) {
            Form2.show(this.form);
        }
    }

    public void release() {
        int i = 0;
        // Clears each record's extra, so the catalog records no longer reference this form's
        // widgets.
        for (int size = order.getCatalog().size(); i < size; i++) {
            ((ParamRecord) order.getCatalog().elementAt(i)).extra = null;
        }
        this.favoriteLabel = null;
        this.favoriteNameField = null;
        this.commentField = null;
        // After this, no builder, validator or handler that reads order can run on this instance.
        this.order = null;
        // Goes back only if this form is on top, so releasing a hidden form does not pop another
        // screen.
        if (Form2.getCurrent() == this.form) {
            Form2.back();
        }
        Runtime.getRuntime().gc();
    }

    public boolean checkAccount(final ExtraSource source, final String account, final AccountRequest display) {
        // The account, service and limit checks pass straight through to the application
        // controller.
        return AppController.instance.checkAccount(source, account, display);
    }

    public boolean checkService(final ExtraSource source, final String serviceName, final AccountRequest display) {
        return AppController.instance.checkService(source, serviceName, display);
    }

    public boolean checkLimit(final ExtraSource source, final String limitKey, final int limitValue) {
        return AppController.instance.checkLimit(source, limitKey, limitValue);
    }

    public boolean checkPayment(final ExtraSource source, final String execId, final AccountRequest display, final int timeout) {
        // Source type 38 is answered here: the controller's form becomes the display, execId is
        // shown as an info alert with this form as its listener, and true is returned without
        // calling the controller.
        if (source != null && source.getType() == 38) {
            Form2.setDisplay(AppController.instance.form);
            Form2.showAlert("Zorbo", AlertType.INFO, execId, this);
            return true;
        }
        return AppController.instance.checkPayment(source, execId, display, timeout);
    }

}
