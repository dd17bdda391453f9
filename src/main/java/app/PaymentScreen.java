/*
 * Builds and runs the payment entry form for one Payment. The static entry points pick a handler
 * or PaymentScreen subclass from the root payment's account id and group id. setupForm then fills
 * a shared Form in a fixed order: title, requisites, amount and charge, fee labels, comment,
 * favourite link, and payment-method choice. commandAction validates the input and then saves a
 * favourite, opens a confirmation dialog or submits the order through Reports. Network callbacks
 * are mostly passed on to WalletScreen.instance. The screen keeps `order` and the form items
 * between rebuilds until dispose clears them.
 */
package app;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.airline.Airline;
import app.airline.BookingScreen;
import app.banks.PaymentController;
import app.banks.PaymentStartScreen;
import app.cards.CardScreen;
import app.exchange.ExchangeRateScreen;
import app.fine.FinePaymentScreen;
import app.internet.InternetScreen;
import app.loan.LoanScreen;
import app.mobile.MobileScreen;
import app.payment.AccountScreen;
import app.service.ServiceScreen;
import app.ticketinfo.RecipientScreen;
import app.transfer.TransferFormScreen;
import app.transfer.TransferPaymentScreen;
import app.ui.ChoiceItem;
import app.ui.CommandEvent;
import app.ui.CommandListener;
import app.ui.Commands;
import app.ui.Form;
import app.ui.FormItem;
import app.ui.InputField;
import app.ui.PatternField;
import app.util.TextEncoder;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * One instance drives one shown form. It listens to that form's commands and item events, and acts
 * as the Callback for the requests it sends.
 */
public class PaymentScreen implements Callback, CommandListener
{
	/**
	 * Static, so every screen shares the same object; commandAction matches it by identity.
	 */
	private static Command paymentMethodCommand = new Command("Способ оплаты", Command.SCREEN, 10);
	private ChoiceItem paymentMethodChoice;
	protected static final Command smsCommand = new Command("Оплатить по SMS", Command.SCREEN, 10);
	protected final Form form = new Form();
	/**
	 * Set by setupForm and read by nearly every method; dispose sets it to null, so the screen
	 * must not be used afterwards.
	 */
	protected Payment order;
	private InputField titleField;
	private PatternField cvcField;
	private FormItem cvcLabel;
	private FormItem methodLabel;
	/**
	 * These four items are created once and reused on each rebuild, which is why callers check
	 * form.items.contains before adding them.
	 */
	protected final FormItem amountLabel = new FormItem("");
	protected final FormItem chargeLabel = new FormItem("Сумма к списанию:");
	protected final PatternField amountField = PatternField.createAmount();
	protected final PatternField chargeField = PatternField.createAmount();
	private FormItem commissionLabel = new FormItem("");
	private FormItem fixedCommissionLabel = new FormItem("");
	private FormItem extraCommissionLabel = new FormItem("");
	private FormItem fixedExtraCommissionLabel = new FormItem("");
	private FormItem addFavouriteLabel;
	protected FormItem commentLabel;
	protected InputField commentField;
	/**
	 * Reset to false each time buildPaymentMethods runs.
	 */
	boolean pending = false;
	
	/**
	 * Checks are made in this order, so a group 929 account goes to PaymentController even if its
	 * id would match a later case. Only the remaining accounts reach createScreen.
	 */
	public static void startScreen(Payment order)
	{
		Payment rootPayment = order.getRoot();
		if (rootPayment.getAccount().groupId == 929)
		{
			PaymentController paymentController = new PaymentController();
			paymentController.start(rootPayment);
		}
		else if (rootPayment.getAccount().id == 1715)
		{
			LoanScreen loanScreen = new LoanScreen();
			loanScreen.start(rootPayment);
		}
		else if (rootPayment.getAccount().id == 1472)
		{
			new TransferFormScreen(rootPayment);
		}
		else
		{
			createScreen(rootPayment);
		}
	}
	
	/**
	 * The switch picks a subclass by account id, and the three checks after it override that
	 * choice, with the later ones winning. For example, an account with id 198 in group 20857 gets
	 * an ExchangeRateScreen, not a MobileScreen. Plain PaymentScreen is the fallback.
	 */
	public static void createScreen(Payment order)
	{
		PaymentScreen screen = null;
		switch (order.getAccount().id) {
		case 99:
			screen = new ServiceScreen();
			break;
		case 198:
			screen = new MobileScreen();
			break;
		case 501:
			screen = new AccountScreen();
			break;
		case 657:
			screen = new FinePaymentScreen();
			break;
		case 859:
			screen = new InternetScreen();
			break;
		case 944:
			screen = new CardScreen();
			break;
		case 1472:
			screen = new TransferPaymentScreen();
			break;
		case 1895:
			screen = new RecipientScreen();
			break;
		case 1960:
		case 1963:
		case 20082:
			screen = new ProviderScreen(order.getAccount().id);
			break;
		default:
			break;
		}
		if (order.getAccount().getParentId() == Airline.airlineList)
			screen = new BookingScreen();
		if (order.getAccount().groupId == 20857 || order.getAccount().groupId == 1980 || order.getAccount().groupId == 20511)
			screen = new ExchangeRateScreen();
		if (order.getAccount().groupId == 929)
			screen = new PaymentStartScreen();
		if (screen == null)
			screen = new PaymentScreen();
		screen.setupForm(order);
		screen.showForm();
	}

	/**
	 * Items are appended in call order, which sets the layout. updateFeeLabels must follow
	 * createAmountFields because it inserts its labels at the indices of chargeField and
	 * amountField.
	 */
	protected void setupForm(Payment order)
	{
		this.order = order;
		form.setTitle(order.getTitle());
		addCommands();
		createTitleField();
		addRequisites();
		createAmountFields();
		updateFeeLabels();
		createCommentFields();
		addFavouriteItem();
		form.add(FormItem.emptyItem());
		buildPaymentMethods();
	}

	/**
	 * The SMS command is added only in mode 1 with a non-zero short number. It is a main command
	 * when the selected option has type 7, and a secondary one otherwise.
	 */
	protected void addCommands()
	{
		form.commands.addCommand(WalletScreen.backCommand2);
		form.commands.addCommand(WalletScreen.cancelPaymentCommand);
		if (order.mode == 1)
			form.commands.addCommand(WalletScreen.BACK_COMMAND);
		form.commands.setListener(this);
		if (order.mode == 1 && order.shortNumber != 0)
			if (order.getAccount().getSelectedOption().getType() == 7)
				form.commands.addCommand(smsCommand);
			else
				form.commands.addSecondaryCommand(smsCommand);
	}
	
	/**
	 * Removes the old method label and choice first, so selectPaymentMethod can call this again to
	 * rebuild them.
	 */
	private void buildPaymentMethods()
	{
		//удаление способов оплат
		form.remove(methodLabel);
		form.remove(paymentMethodChoice);
		System.out.println("НАЧАЛЬНОЕ УДАЛЕНИЕ");
		form.remove(form.spacer(250));
		form.remove(form.spacer(10));
		pending = false;
		Hashtable options = order.getAccount().getOptions();
		System.out.println(options.toString());
		int n = options.size();

		// This return comes after the removals, so an account without options ends up with no
		// method controls at all.
		if (order.getAccount().hasNoOptions())
			return;
		System.out.println("iiiiiiiiiiiiiiiiiiiiiiiiii1 " + order.getAccount().selectedKey);
		//сортировка
		Vector v = new Vector(n);
		Enumeration e = options.elements();
		while (e.hasMoreElements())
			v.addElement(e.nextElement());
		TextEncoder.sort(v);
		e = v.elements();

		Vector values = new Vector();
		FormItem selectedValue = null;
		while (e.hasMoreElements())
		{
			AccountInfo info = (AccountInfo) e.nextElement();
			// Options of type 1771 are left out of the choice list.
			if (info.getType() != 1771)
			{
				if (info.getType() == 7)
				{
					String number = info.number;
				}
				
				FormItem item;
				item = FormItem.createWithIcon(info.getDisplayName(), (Image) null);
				// The tag holds the AccountInfo, so the chosen item can be mapped back to its
				// option.
				item.tag = info;
				values.addElement(item);
				// Matches by reference, so selectedValue stays null unless the selected option
				// object itself is in the map.
				if (info == order.getAccount().getSelectedOption())
					selectedValue = item;
			}
		}
		form.commands.addCommand(paymentMethodCommand);
		paymentMethodChoice = new ChoiceItem("Способ оплаты", values);
		paymentMethodChoice.setListener(new PaymentStateListener(this));
		paymentMethodChoice.setSelectedItem(selectedValue);
		methodLabel = new FormItem("Способ оплаты");
		// The label and the choice are added, and given positions 450 and 550, only when
		// form.items lacks the item form.spacer returns for that value.
		if(!form.items.contains(form.spacer(450)))
		{
			form.add(methodLabel);
			methodLabel.position = 450;
		}	
		if(!form.items.contains(form.spacer(550)))
		{
			form.add(paymentMethodChoice);
			paymentMethodChoice.position = 550;
		}
		cvcField = new PatternField("\\d{3}", 3);
		cvcField.position = -1;
		cvcLabel = new FormItem("код CVC2/CVV2");
		form.remove(cvcLabel);
		form.remove(cvcField);
	}

	/**
	 * The option is selected on the account first, so the commission flags and fees read during
	 * the rebuild are the new ones. validateAmount(true) copies the typed amount into
	 * order.amount, which createAmountFields then reads back. Its result is ignored, so on failure
	 * the alert shows, the old order.amount is restored, and the rebuild still runs.
	 */
	protected final void selectPaymentMethod(AccountInfo info)
	{
		order.getAccount().selectOption(info);
		validateAmount(true);
		addCommands();
		createAmountFields();	
		updateFeeLabels();
		buildPaymentMethods();
		form.focus(amountField);
	}

	/**
	 * The field is always created but added here only in mode 1. In mode 0, commandAction inserts
	 * it when the favourite link is checked.
	 */
	protected void createTitleField()
	{
		titleField = new InputField(order.favouriteName);
		titleField.hint = "Название избранного платежа";
		if (order.mode == 1)
		{
			form.add(new FormItem(TextEncoder.encode("Название:")));
			form.add(titleField);
		}
	}

	/**
	 * The main field is always added first as a pattern input. The other fields follow in list
	 * order, skipping disabled and hidden ones; fields with non-empty choiceValues become
	 * ChoiceItems and the rest become pattern inputs. Each field.control keeps its widget for
	 * validateField.
	 */
	protected void addRequisites()
	{
		ExtraFieldList extraFields = order.getExtraFields();
		ExtraField main = extraFields.getMain();
		if (main != null)
			addExtraField(main);
		int size = extraFields.size();
		for (int i = 0; i < size; ++i)
		{
			ExtraField extraField = (ExtraField) extraFields.elementAt(i);
			boolean isChoice = extraField.choiceValues != null && extraField.choiceValues.size() > 0;
			if (extraField != main && extraField.isEnabled() && !extraField.hidden && !isChoice)
				addExtraField(extraField);
			else
				if (extraField != main && extraField.isEnabled() && !extraField.hidden && isChoice)
				{
					ExtraField field = extraField;
					form.addHeader(TextEncoder.encode(field.title));
					Vector choices = new Vector(field.choiceValues.size());
					// choiceLabels and choiceValues are read at the same index, so choiceLabels
					// needs at least as many entries as choiceValues.
					for (int j = 0; j < field.choiceValues.size(); ++j)
						choices.addElement(FormItem.createField((String) field.choiceLabels.elementAt(j),
								field.choiceValues.elementAt(j)));

					ChoiceItem item = new ChoiceItem(field.title, choices);
					// An empty or null value leaves the choice with nothing selected, and
					// validateField then rejects it.
					if (field.value != null && field.value.length() > 0)
						item.setSelectedValue(field.value);
					else
						item.setSelectedValue(null);
					item.addListener(this);
					form.add(item);
					field.control = item;
				}
		}
	}

	protected void addExtraField(ExtraField field)
	{
		form.addHeader(TextEncoder.encode(field.title));
		String mask = field.mask;
		int maxLength = field.maxLength;
		String xValue = field.value;
		field.getRawValue();
		// The input starts from the field's mask, max length and current value, plus the account's
		// visible flag.
		PatternField input = PatternField.create(mask, maxLength, xValue, order.getAccount().visible);
		form.add(input);
		field.control = input;
	}

	/**
	 * When the account has a code, the amount is taken from that code and the field is locked;
	 * otherwise it comes from order.amount. The charge pair is removed and then re-inserted by
	 * addFeeLabels right after amountField.
	 */
	protected void createAmountFields()
	{
		Account account = order.getAccount();
		amountLabel.setText(account.hasCommission() ? "Сумма к зачислению:" : "Сумма:");
		if (!form.items.contains(amountLabel))
			form.add(amountLabel);
		long value = Payment.parseSum(account.hasCode() ? account.code : order.amount);
		// A parsed value of exactly 1 is shown as zero.
		if (value == 1)
			value = 0;
		amountField.setValue(Payment.getWhole(value), Payment.getCents(value));
		amountField.editable = !account.hasCode();
	
		if (!form.items.contains(amountField))
			form.add(amountField);
			
		int index = form.items.indexOf(amountField);
		form.remove(chargeLabel);
		form.remove(chargeField);
		addFeeLabels(account, index);
	}
	
	/**
	 * Inserts the charge pair directly after index. For example, with amountField at 5,
	 * chargeLabel goes to 6 and chargeField to 7. The charge is computed by order.parseAmount from
	 * the current amount text and cannot be edited.
	 */
	protected void addFeeLabels(Account account, int index)
	{
		if (account.hasCommission())
		{
			form.add(chargeLabel, ++index);
			long charge = order.parseAmount(amountField.getText());
			chargeField.setValue(Payment.getWhole(charge), Payment.getCents(charge));
			chargeField.editable = false;
			form.add(chargeField, ++index);
		}
	}
	
	/**
	 * All four fee labels are removed first, so repeated calls do not stack them. Labels go after
	 * chargeField, or after amountField when it is absent, and index is incremented for each label
	 * so they keep their order. Registering as the amount listener makes later edits recompute the
	 * charge (event 0).
	 */
	private void updateFeeLabels()
	{
		switch (order.getAccount().getSelectedOption().getType())
		{
		case 1004:
		case 1800:
			{
				// Option types 1004 and 1800 take their first fee block from the option stored
				// under key 7: percent in number, limits in max/minAmount, fixed fee in index.
				AccountInfo mobile = (AccountInfo)(order.getAccount().options.get(new Integer(7)));
				form.remove(commissionLabel);
				form.remove(fixedCommissionLabel);
				form.remove(extraCommissionLabel);
				form.remove(fixedExtraCommissionLabel);
				if (order.getAccount().hasCommission())
				{
					int index = form.items.indexOf(chargeField);
					if (index == -1)
						index = form.items.indexOf(amountField);
					// The percent label is shown only when number is non-null and not "0".
					if ((!"0".equals(mobile.number)) && (mobile.number != null))
					{
						String feeText = "Комиссия: " + Payment.format(mobile.number) + "%";	
						if(mobile.maxAmount != 0)
							feeText += ". Не более " + Payment.format(mobile.maxAmount) + " руб.";
						if(mobile.minAmount != 0)
							feeText += ". Не менее " + Payment.format(mobile.minAmount) + " руб.";	
						commissionLabel.setText(feeText);
						// The highlight starts after the 10-character "Комиссия: " prefix and
						// covers the number plus "%"; for "2.5" that is 4 characters from offset
						// 10.
						commissionLabel.highlight("Комиссия: ".length(), Payment.format(mobile.number).length() + 1, 0xFF5050);
						form.add(commissionLabel, ++index);
					}
					if (mobile.index != 0)			
					{
						String feeText = "Фиксированная комиссия: " + Payment.format(mobile.index) + " руб.";
						fixedCommissionLabel.setText(feeText);
						form.add(fixedCommissionLabel, ++index);
					}
					amountField.setListener(this);
				}
				Account account = order.getAccount();
				form.remove(extraCommissionLabel);
				form.remove(fixedExtraCommissionLabel);
				if (order.getAccount().hasCommission())
				{
					// The account's own tariff block is anchored after the last label already
					// placed, falling back through commissionLabel, chargeField and amountField.
					int index = form.items.indexOf(fixedCommissionLabel);
					if (index == -1)
						index = form.items.indexOf(commissionLabel);
					if (index == -1)
						index = form.items.indexOf(chargeField);
					if (index == -1)
						index = form.items.indexOf(amountField);
					if (account.hasTariff())
					{
						String feeText = Payment.format(account.tariff) + "%" ;
						feeText = "";
						if (account.getSelectedOption().getType() == 1004)
						{
							feeText += "Дополнительная коммисия Билайн: ";
							feeText += Payment.format(account.tariff) + "%";
						}
						else if (account.getSelectedOption().getType() == 1800)
						{
							feeText += "Дополнительная коммисия МТС: ";
							feeText += Payment.format(account.tariff) + "%";
						}
						else{
							feeText += "Дополнительная коммисия " + Payment.format(account.tariff) + "%" ;
						}
						if (account.maxSum != 0)
							feeText += ". Не более " + Payment.format(account.maxSum) + " руб.";
						if (account.minSum != 0)
							feeText += ". Не менее " + Payment.format(account.minSum) + " руб.";
						extraCommissionLabel.setText(feeText);
						form.add(extraCommissionLabel, ++index);
					}
					if (account.fee != 0)
					{
						String feeText = "Фиксированная комиссия: " + Payment.format(account.fee) + " руб.";
						fixedExtraCommissionLabel.setText(feeText);
						form.add(fixedExtraCommissionLabel, ++index);
					}
					amountField.setListener(this);
				}
				return;
			}
		// All other option types show a single block built from the account's tariff, limits and
		// fixed fee.
		default:
			{
				Account account = order.getAccount();
				form.remove(commissionLabel);
				form.remove(fixedCommissionLabel);
				form.remove(extraCommissionLabel);
				form.remove(fixedExtraCommissionLabel);
				if (order.getAccount().hasCommission())
				{
					int index = form.items.indexOf(chargeField);
					if (index == -1)
						index = form.items.indexOf(amountField);
					if (account.hasTariff())
					{
						String feeText = Payment.format(account.tariff) + "%" ;
						feeText = "Комиссия: " + feeText;
						if (account.maxSum != 0)
							feeText += ". Не более " + Payment.format(account.maxSum) + " руб.";
						if (account.minSum != 0)
							feeText += ". Не менее " + Payment.format(account.minSum) + " руб.";
						commissionLabel.setText(feeText);
						commissionLabel.highlight("Комиссия: ".length(), Payment.format(account.tariff).length() + 1, 0xFF5050);
						form.add(commissionLabel, ++index);
					}
					if (account.fee != 0)
					{
						String feeText = "Фиксированная комиссия: " + Payment.format(account.fee) + " руб." ;
						fixedCommissionLabel.setText(feeText);
						form.add(fixedCommissionLabel, ++index);
					}
					amountField.setListener(this);
				}
			}
		}
	}
	
	/**
	 * The comment starts from order.comment; validateTitle writes it back, storing null when it is
	 * empty.
	 */
	protected void createCommentFields()
	{
		form.add(commentLabel = new FormItem(TextEncoder.encode("Комментарий:")));
		form.add(commentField = new InputField(order.comment));
		commentField.hint = "Комментарий к платежу";
	}
	
	/**
	 * The favourite link exists only in mode 0. The button below it is BACK_COMMAND in mode 1 when
	 * no favourite name is set, and cancelPaymentCommand in every other case; commandAction
	 * handles both.
	 */
	protected void addFavouriteItem()
	{
		if (order.mode == 0)
		{
			addFavouriteLabel = FormItem.createLink("Добавить в избранные");
			addFavouriteLabel.setListener(this);
			form.add(addFavouriteLabel);
		}
		if (order.mode == 1 && (order.favouriteName == null || order.favouriteName.length() == 0))
		{
			form.add(FormItem.ofCommand(WalletScreen.BACK_COMMAND));
		}             
		else
			form.add(FormItem.ofCommand(WalletScreen.cancelPaymentCommand));
	}
	
	/**
	 * A non-blank title is required when the favourite link is checked or in mode 1. The untrimmed
	 * text is stored. The comment is saved on every successful call.
	 */
	private boolean validateTitle()
	{
		if ((addFavouriteLabel != null && addFavouriteLabel.isChecked() && titleField != null)
				|| order.mode == 1)
		{
			if (titleField.getText().trim().length() == 0)
			{
				form.focus(titleField);
				Form.showAlert("Ошибка", AlertType.ERROR, "Укажите название избранного платежа");
				return false;
			}
			order.favouriteName = titleField.getText();
		}
		order.comment = commentField.getText().length() == 0 ? null : commentField.getText();
		return true;
	}
	
	/**
	 * Stops at the first invalid field, which by then has focus and an alert.
	 */
	protected final boolean validateRequisites()
	{
		ExtraFieldList extraFields = order.getExtraFields();
		int size = extraFields.size();
		for (int i = 0; i < size; ++i)
			if (!validateField((ExtraField) extraFields.elementAt(i)))
				return false;
		return true;
	}
	
	/**
	 * Fields with no control, because they were never added to the form, pass unchanged. A choice
	 * must have a selected value, which is copied into field.value. A pattern input must be valid,
	 * and its formatted text is stored.
	 */
	protected boolean validateField(ExtraField field)
	{
		boolean isChoice = field.choiceValues != null && field.choiceValues.size() > 0;
		if (isChoice)
		{
			ChoiceItem field2 = (ChoiceItem) field.control;
			if (field2 == null)
				return true;
			if (field2.getSelectedValue() == null)
			{
				form.focus(field2);
				Form.showAlert("Ошибка", AlertType.ERROR, "Неверно указан реквизит: \"" + field.title + "\"");
				return false;
			}
			field.value = (String) field2.getSelectedValue();
		}
		else
		{
			PatternField input = (PatternField) field.control;
			if (input == null)
				return true;
			if (!input.isValid())
			{
				form.focus(input);
				Form.showAlert("Ошибка", AlertType.ERROR, "Неверно указан реквизит: \"" + field.title + "\"");
				return false;
			}
			field.value = input.format(order.getAccount().visible, field.getRawValue());
		}
		return true;
	}

	/**
	 * ignoreBounds skips the zero and minimum checks but never the maximum. The charge is checked
	 * when chargeField is on the form, otherwise the amount. A value must be strictly below
	 * maxAmount and, when bounds apply, strictly above minAmount; with minAmount 100, a value of
	 * 100 is "too small".
	 */
	protected final boolean validateAmount(boolean ignoreBounds)
	{
		if (!ignoreBounds && amountField.getNumericValue() == 0)
		{
			form.focus(amountField);
			Form.showAlert("Ошибка", AlertType.ERROR, "Укажите сумму");
			return false;
		}
		Account account = order.getAccount();
		long value;
		if (form.items.contains(chargeField))
			value = chargeField.getNumericValue();
		else
			value = amountField.getNumericValue();
		if (value >= account.maxAmount)
		{
			form.focus(amountField);
			Form.showAlert("Ошибка", AlertType.ERROR, "Превышена максимальная сумма платежа");
			return false;
		}
		if (!ignoreBounds && value <= account.minAmount)
		{
			form.focus(amountField);
			Form.showAlert("Ошибка", AlertType.ERROR, "Сумма слишком мала");
			return false;
		}
		order.amount = amountField.getText();
		// Without commission the charge equals the amount text.
		order.charge = order.getAccount().hasCommission() ? chargeField.getText() : order.amount;
		return true;
	}
	
	/**
	 * Used when saving a favourite, so only the maximum amount is enforced.
	 */
	private boolean validateAll()
	{
		if (!validateTitle() || !validateRequisites() || !validateAmount(true))
			return false;
		return true;
	}

	/**
	 * Full check in the order title, amount, requisites, so the first failing part gets the focus.
	 */
	private boolean validateForConfirm()
	{
		if (!validateTitle())
			return false;
		if (!validateAmount(false))
			return false;
		if (!validateRequisites())
			return false;
		return true;
	}
	/**
	 * Sends this order alone in a new Reports(1) with this screen as the callback, so the results
	 * come back through handleResponse and the methods after it.
	 */
	public void openFavourites()
	{
		Reports report = new Reports(1);
		report.addElement(order);
		report.sendPayment(this);
	}
	/**
	 * Uses the shared Reports instance; the callback passed in receives the result.
	 */
	private void saveFavourite(Callback callback)
	{
		Reports.getInstance().sendItemList(order, callback);
	}
	
	/**
	 * Event 3 dispatches on the command's identity, event 1 handles the favourite link toggle, and
	 * event 0 recomputes the charge when the amount changes.
	 */
	public void commandAction(CommandEvent command, short event)
	{
		Command c = command.getCommand();

		if (event == 3)
		{
			if  (c == WalletScreen.backCommand2)
			{
				// Before disposing, the account is reset to the option stored under key 7.
				AccountInfo mobile = (AccountInfo)(order.getAccount().options.get(new Integer(7)));
				order.getAccount().selectOption(mobile);
				dispose();
			}
			else if (c == WalletScreen.BACK_COMMAND)
			{	
				if (!validateAll())
					return;
				saveFavourite(this);
			}
			else if (c == WalletScreen.cancelPaymentCommand)
			{
				if (!validateForConfirm())
					return;
				// The confirmation dialog gets payConfirmCommand with this screen as listener, so
				// the confirmation comes back to this method.
				PaymentDetailsForm dailog = PaymentDetailsForm.create(order);
				dailog.setFavorite(isFavouriteChecked());
				dailog.getForm().commands.addCommand(WalletScreen.payConfirmCommand);
				dailog.getForm().commands.setListener(this);
				dailog.show();
			}
			else if (c == WalletScreen.payConfirmCommand)
			{
				// A checked favourite is saved with a PaymentCallback wrapping this screen;
				// otherwise the order is sent through openFavourites.
				if (isFavouriteChecked())
					saveFavourite(new PaymentCallback(this));
				else
					openFavourites();
			}
			// Checked separately from the chain above, not as an else branch.
			if (c == paymentMethodCommand && paymentMethodChoice != null)
				paymentMethodChoice.open();
			
			if (c == smsCommand)
			{
				// Builds a separate SMS instructions form; this local variable hides the field
				// form.
				Form form = new Form("Оплатить по SMS");
				if (order.getAccount() == null && order.shortNumber != 0)
				{
					form.add(new FormItem(
							"Проведение этого платежа с приложения QIWI Кошелька возможно только по SMS.",
							Form.NOTE_STYLE));
					form.add(FormItem.emptyItem());
				}
				form
						.add(new FormItem(
								"Оплатить этот избранный платеж с баланса QIWI Кошелька можно отправив SMS с текстом"));
				StringBuffer buffer = new StringBuffer();
				// The text is "AD", the short number, "*" and the formatted amount. The highlight
				// from offset 2 covers the short number's digits, so for 123 that is characters 2
				// to 4.
				buffer.append("AD").append(order.shortNumber).append("*").append(Payment.format(order.amount));
				FormItem item = new FormItem(buffer.toString(), 1, null, CommandEvent.LINK_STYLE);
				item.underline = true;
				item.highlight(2, String.valueOf(order.shortNumber).length(), 0xFF0000);
				form.add(item);
				item = new FormItem("на номер 4440.");
				// Offset 9 skips the "на номер " prefix, so the highlight covers the four-digit
				// number.
				item.highlight(9, 4, 0);
				form.add(item);
				String shortNumberText = String.valueOf(order.shortNumber);
				form.add(new FormItem('"' + shortNumberText + '"' + " - короткий номер для этого избранного платежа."));
				form.add(new FormItem("После звездочки (*) указывается сумма в рублях."));
				
				CommandEvent cb = FormItem.createLinkItem("Отображать короткие номера в списке избранных",
						Settings.getInstance().showShortNumbers, true);
				
				// Both the settings link and this form's commands report to a
				// PaymentCommandListener that wraps this screen.
				PaymentCommandListener listener = new PaymentCommandListener(this);
				cb.setListener(listener);
				form.add(cb);
				
				form.addHeader("Важно: оплатить по SMS можно только с того телефона, на который зарегистрирован QIWI Кошелёк");
				form.add(FormItem.createNote("SMS оплачивается по тарифу вашего оператора для обычных исходящих сообщений."));
				form.expandable = false;
				form.build();
				
				form.commands.addCommand(smsCommand);
				form.commands.addCommand(Commands.CANCEL_COMMAND);
				form.commands.setListener(listener);
				Form.show(form);
				return;
			}	
		}
		else if (event == 1)
		{
			// Checking the link inserts titleField right after it, and unchecking removes it;
			// validateTitle reads the same checked state.
			if (command == addFavouriteLabel)
			{
				if (addFavouriteLabel.isChecked())
				{
					int index = form.items.indexOf(addFavouriteLabel);
					form.add(titleField, ++index);
				}
				else
					form.remove(titleField);
			}
		}
		else if (event == 0)
		{
			if (command == amountField)
			{
				// The charge is recomputed on every amount change, even when chargeField is not on
				// the form.
				long sum = order.parseAmount(amountField.getText());
				chargeField.setValue(Payment.getWhole(sum), Payment.getCents(sum));
			}	
		}	
	}
	
	/**
	 * False whenever the link was never created, that is, outside mode 0.
	 */
	private boolean isFavouriteChecked()
	{
		if (addFavouriteLabel == null)
			return false;
		return addFavouriteLabel.isChecked();
	}
	
	/**
	 * Skips showing when this form is already current.
	 */
	public void showForm()
	{
		if (Form.getCurrent() != form)
			Form.show(form);
	}

	/**
	 * Clears each extra field's control link and this screen's references, and dismisses the form
	 * only if it is current, then requests garbage collection.
	 */
	public void dispose()
	{
		for (int i = 0, size = order.getExtraFields().size(); i < size; ++i)
		{
			ExtraField field = (ExtraField) order.getExtraFields().elementAt(i);
			field.control = null;
		}
		addFavouriteLabel = null;
		titleField = null;
		commentField = null;
		order = null;
		if (Form.getCurrent() == form)
			Form.dismiss();
		Runtime.getRuntime().gc();
	}

	public boolean handleResponse(ListHolder response, String status, NetworkRequest current)
	{
		// The next three methods pass their arguments straight to WalletScreen.instance.
		return WalletScreen.instance.handleResponse(response, status, current);
	}

	public boolean showResponseError(ListHolder response, String status, NetworkRequest current)
	{
		return WalletScreen.instance.showResponseError(response, status, current);
	}

	public boolean handleErrorCode(ListHolder response, String status, int result)
	{
		return WalletScreen.instance.handleErrorCode(response, status, result);
	}

	/**
	 * Result code 38 returns to the main form and shows status in an info alert, with this screen
	 * as its callback. Every other result goes to WalletScreen.instance.handleResult.
	 */
	public boolean onActionWithIndex(ListHolder response, String status, NetworkRequest current, int result)
	{
		if (response != null && response.getResultCode() == 38)
		{
			Form.show((Displayable) WalletScreen.instance.mainForm);
			Form.showAlert("QIWI", AlertType.INFO, status, this);
			return true;
		}
		
		return WalletScreen.instance.handleResult(response, status, current, result);
	}
}
