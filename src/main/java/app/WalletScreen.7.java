/*
 * Builds and drives the wallet's form screens: choosing a saved recipient to start a transfer,
 * listing saved bills and opening one to pay or reject it, composing a new bill to a phone number,
 * and the settings, authorization and password menus. Most handlers share one shape: called with a
 * null form they build and show a new screen whose command bar reports back to this object, and
 * called with a form and a command they act on that screen. Screens are told apart by the numeric
 * id given to the form constructor, such as 140 for the bill list that fillAccountList refills.
 * Bill actions go to the shared favorites list with this object as the callback, and the static
 * online flag is raised before a recipient transfer starts.
 */
package app;

import app.ticketinfo.RecipientList;
import app.ticketinfo.WalletEntry;
import app.provider.ProviderListScreen;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

// Wallet screens: recipient list, bills, settings, authorization and password management.
public final class WalletScreen implements ui.CommandListener, Callback, Runnable
{
	private static boolean active = false;
	/**
	 * The yes and no commands are the two choices offered by the reset confirmation dialog opened
	 * from the authorization screen.
	 */
	public static final Command noCommand = new Command("Нет", 3, 1);
	public static final Command yesCommand = new Command("Да", 4, 2);
	/**
	 * When this command reaches the authorization handler, it redisplays mainForm.
	 */
	public static final Command backCommand2;
	public static final Command okCommand;
	/**
	 * Added to the recipient list's command bar and set as each recipient item's default command,
	 * so choosing an item or the bar command both reach the transfer branch of selectRecipient.
	 */
	public static final Command selectRecipientCommand;
	/**
	 * On a bill's detail screen this rejects the bill through the shared favorites list.
	 */
	public static final Command cancelPaymentCommand;
	/**
	 * On the bill list this reloads the shared favorites list, with this object as the callback.
	 */
	private static Command backCommand;
	public static final Command exitCommand;
	private static Command deleteCommand;
	private static Command editCommand;
	private static Command sendCommand;
	/**
	 * Means two things by screen: on the bill list it opens the new-bill form, and on the new-bill
	 * form it validates and submits the bill.
	 */
	private static Command CLOSE_COMMAND;
	/**
	 * On a bill's detail screen this pays the bill through the shared favorites list.
	 */
	private static Command SUBMIT_COMMAND;
	private static Command changePasswordCommand;
	private static Command resetCommand;
	private static Command loginCommand;
	private static Command cardListCommand;
	private static Command addCommand;
	public static Image PROVIDER_IMAGE;
	public static Image INFO_IMAGE;
	public static Image CATEGORY_IMAGE;
	private static Image accountIcon;
	private static Image lockIcon;
	private static Image interfaceIcon;
	private static Image authIcon;
	public ui.Form mainForm;
	public static boolean online;
	/**
	 * Each screen object owns one ScreenCallback built around itself.
	 */
	public final Callback callback = new ScreenCallback(this);

	/**
	 * With a null form, builds the recipient list and ignores the other arguments. With a form and
	 * the select command, reads the chosen WalletEntry back from the selected item and starts a
	 * transfer built from it, using remitter and pin as the sender's credentials.
	 */
	private void selectRecipient(ui.Form form, Command ev, String remitter, String pin)
	{
		if (form == null)
		{
			ui.Form recipientForm = new ui.Form(400, "Список получателей");
			Vector recipients;
			// An empty recipient list gets an explanatory text and no select command, so only Back
			// is offered.
			if ((recipients = RecipientList.getInstance()).size() == 0)
			{
				ui.CommandEvent noRecipientsItem = ui.FormItem.createText("Не удалось загрузить список получателей: указан неправильный идентификатор TransferonID или pin-код или отсутствует список зарегистрированных получателей.\nИзменить список зарегистрированных получателей вы можете на сайте https://id.transferon.example или обратившись в справочную службу системы Transferon по телефону 8(800)555-01-01).");
				recipientForm.append(noRecipientsItem);
			}
			else
			{
				ui.FormItem firstRecipient;
				((ui.CommandEvent)recipientForm.commandBar).addCommand(selectRecipientCommand);
				for (int i = 0; i < recipients.size(); i++)
				{
					WalletEntry wallet = (WalletEntry)recipients.elementAt(i);
					firstRecipient = ui.FormItem.createItem(wallet.toNameFirst+" "+wallet.toName, (Image)null);
					// The entry is stored on the item so the select branch can read it back from
					// the selected item.
					firstRecipient.data = wallet;
					((ui.CommandEvent)firstRecipient).setDefaultCommand(selectRecipientCommand);
					recipientForm.append(firstRecipient);
				}
			}
			((ui.CommandEvent)recipientForm.commandBar).addCommand(ui.Commands.BACK);
			((ui.CommandEvent)recipientForm.commandBar).setCommandListener(this);
			ui.Form.show(recipientForm);
			return;
		}
		if (ev == selectRecipientCommand)
		{
			WalletEntry wallet = (WalletEntry)form.getSelectedItem().data;
			Provider request;
			(request = new RequestFactory().getProvider(1895)).getFields().find("remitent").value = remitter;
			request.getFields().find("pin").value = pin;
			request.getFields().find("city").value = wallet.city;
			request.getFields().find("country").value = wallet.country;
			request.getFields().find("rec_code").value=wallet.recCode;
			request.getFields().find("status").value = wallet.status;
			request.getFields().find("to_addr").value = wallet.toAddr;
			request.getFields().find("to_name").value = wallet.toName;
			request.getFields().find("to_name_f").value = wallet.toNameFirst;
			request.getFields().find("from_name").value = wallet.fromName;
			request.getFields().find("from_name_p").value = wallet.fromNamePatronymic;
			request.getFields().find("from_name_f").value = wallet.fromNameFirst;
			request.getFields().getPrimary().value = wallet.primaryValue;
			Payment payment;
			(payment = new Payment(request)).transferData = wallet.transferData;
			// The flag is raised before the payment screen starts.
			online = true;
			PaymentScreen.startScreen(payment);
			return;
		}
	}
	/**
	 * Shows the recipient-list error text on a separate screen with only a Back command.
	 */
	private void showError()
	{
		ui.Form errorForm;
		(errorForm = new ui.Form("Ошибка")).append(ui.FormItem.createText("Не удалось загрузить список получателей: указан неправильный идентификатор TransferonID или pin-код или отсутствует список зарегистрированных получателей.\nИзменить список зарегистрированных получателей вы можете на сайте https://id.transferon.example или обратившись в справочную службу системы Transferon по телефону 8(800)555-01-01)."));
		((ui.CommandEvent)errorForm.commandBar).addCommand(ui.Commands.BACK);
		((ui.CommandEvent)errorForm.commandBar).setCommandListener(this);
		ui.Form.show(errorForm);
	}
	/**
	 * With a null form, creates bill list form 140, fills it and shows it. Otherwise Back reloads
	 * the favorites, the close command opens the new-bill form, and Open passes the selected bill
	 * to handleAccountAction; with no selection the payment is null and that call returns without
	 * effect.
	 */
	private void handleAccounts(ui.Form sender, Command ev) {
		if (sender == null)
		{
			ui.Form accounts = new ui.Form(140, "Счета");
			fillAccountList(accounts);
			ui.Form.show(accounts);
			return;
		}
		if (ev == backCommand)
		{
			FavoritesList.sharedList.reload(this);
			return;
		}
		if(ev == CLOSE_COMMAND)
		{
			handleQiwiForm(null,null);
			return;
		}
		if (ev == ui.Commands.OPEN)
		{
			Payment payment = sender.getSelectedItem() == null ? null : (Payment)((ui.CommandEvent)sender.getSelectedItem()).data;
			handleAccountAction(null, payment, null);
		}
	}
	/**
	 * Acts only on form 140, so callers can pass any form and only the bill list gets rebuilt.
	 * Each call clears the form and creates one item per saved bill.
	 */
	private void fillAccountList(ui.Form sender)
	{
		if (sender == null)
		{
			return;
		}
		if (sender.id != 140)
		{
			return;
		}
		ui.FormItem accountItems;
		sender.clear();
		int favSize = FavoritesList.sharedList.size();
		for (int i = 0; i < favSize; i++)
		{
			Payment payment;
			// The label starts as the bill's sender.
			String nameP = (payment = (Payment)FavoritesList.sharedList.elementAt(i)).sender;
			try
			{
				int prCode;
				// Provider id 99 is labelled as the wallet itself; any other id is looked up. A
				// non-numeric id such as "abc" throws, the exception is swallowed, and the label
				// stays the sender.
				if ((prCode = Integer.parseInt(payment.providerId)) == 99) {
					
					nameP = "QIWI Кошелек";
				} else {
					
					Provider provider;
					if ((provider = new RequestFactory().getProvider(prCode)) != null)
					{
						nameP = provider.name;
					}
				}
				
			} catch (Exception e) {}
			// The provider's name, when found, goes above the sender
			if (nameP != payment.sender)
			{
				nameP = nameP + "\n" + payment.sender;
			}
			(accountItems = ui.FormItem.createItem(nameP, accountIcon)).detail = payment.amount;
			accountItems.data = payment;
			sender.append(accountItems);
		}
		((ui.CommandEvent)sender.commandBar).addCommand(ui.Commands.BACK);
		((ui.CommandEvent)sender.commandBar).addCommand(backCommand);
		((ui.CommandEvent)sender.commandBar).addCommand(CLOSE_COMMAND);
		// Open becomes the default command only when there is at least one bill, so an empty list
		// has none.
		sender.commandBar.setDefaultCommand(favSize > 0 ? ui.Commands.OPEN : null);
		((ui.CommandEvent)sender.commandBar).setCommandListener(this);
		// Refresh is needed because this method also refills a list that may already be on screen.
		sender.refresh();
	}
	private void handleQiwiForm(ui.Form sender, Command ev)
	{
		if (sender == null)
		{
			ui.Form qiwiForm;
			(qiwiForm = new ui.Form(150, "QIWI")).append(new ui.FormItem("Адресат:"));
			// The pattern takes 10 digits, displayed as (123)456-78-90.
			qiwiForm.append(new ui.PatternField("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10));
			qiwiForm.append(new ui.FormItem("Сумма:"));
			qiwiForm.append(ui.PatternField.createAmountField());
			qiwiForm.append(new ui.FormItem("Способ уведомления:"));
			qiwiForm.append(ui.FormItem.createRadio("Без уведомления", true, 0));
			qiwiForm.append(ui.FormItem.createChoice("Уведомление по SMS (стоимость 1,50 руб.)", 0));
			qiwiForm.append(ui.FormItem.createChoice("Голосовое уведомление (стоимость 2 руб.)", 0));
			qiwiForm.append(new ui.FormItem("Комментарий:"));
			qiwiForm.append(new ui.InputField());
			qiwiForm.append(ui.FormItem.createButton(CLOSE_COMMAND));
			((ui.CommandEvent)qiwiForm.commandBar).addCommand(ui.Commands.BACK);
			((ui.CommandEvent)qiwiForm.commandBar).addCommand(CLOSE_COMMAND);
			((ui.CommandEvent)qiwiForm.commandBar).setCommandListener(this);
			ui.Form.show(qiwiForm);
			return;
		}
		if (ev == CLOSE_COMMAND)
		{
			ui.PatternField phoneField;
			// An incomplete phone number focuses the field, shows an alert and creates no bill.
			if (!(phoneField = (ui.PatternField) sender.get(1)).isComplete())
			{
				sender.focus(phoneField);
				ui.Form.alert("Ошибка",AlertType.ERROR, "Номер телефона указан неверно");
				return;
			}
			ui.PatternField amountField;
			// A zero amount is rejected the same way.
			if ((amountField = (ui.PatternField) sender.get(3)).getLongValue() == 0L)
			{
				sender.focus(amountField);
				ui.Form.alert("Ошибка",AlertType.ERROR, "Укажите сумму");
				return;
			}
			Payment payment;
			(payment = new Payment(null)).account = phoneField.getDigits();
			payment.amount = amountField.getAmountText();
			payment.comment = ((ui.InputField)sender.get(9)).getText();
			// 0: no notification, 1: SMS, 2: voice
			int notifyType = 0;
			// The SMS choice is tested first, so if both choices are checked the type is 1.
			if (((ui.FormItem) sender.get(6)).isChecked())
			{
				notifyType = 1;
			}
			else if (((ui.FormItem) sender.get(7)).isChecked())
			{
				notifyType = 2;
			}
			// The favorites list creates the bill and reports back to this object.
			FavoritesList.sharedList.createBill(payment, notifyType, this);
			return;
		}
	}
	/**
	 * With a null form, opens detail form 160 for the given bill with the wallet as the
	 * preselected source: debitAmount becomes walletTotal and paymentSource becomes 1, matching
	 * the wallet option's tag. Otherwise the bill is read back from the form's data, and pay or
	 * reject is sent to the favorites list.
	 */
	private void handleAccountAction(ui.Form sender, Payment payment, Command ev) {
		if (sender == null)
		{
			if (payment == null) {
				return;
			}
			ui.Form accountForm = new ui.Form(160, "Счет");
			payment.debitAmount = payment.walletTotal;
			payment.paymentSource = 1;
			showPaymentDetails(accountForm, payment);
			ui.Form.show(accountForm);
			return;
		}
		Payment selectedPayment;
		if ((selectedPayment = sender.data == null ? null : (Payment)sender.data) == null)
		{
			return;
		}
		if (ev == SUBMIT_COMMAND)
		{
			FavoritesList.sharedList.payBill(selectedPayment, this);
			return;
		}
		if (ev == cancelPaymentCommand)
		{
			FavoritesList.sharedList.rejectBill(selectedPayment, this);
			return;
		}
	}
	
	/**
	 * Clears the form and rebuilds the bill's details, then a payment-source choice. The wallet
	 * option is tag 1 carrying walletTotal; the operator option is tag 2 carrying operatorTotal
	 * and appears only when operatorTotal is set. The option whose tag equals paymentSource is
	 * preselected and sets sourceId. For example, paymentSource 2 on a session whose third
	 * operator flag is set gives sourceId "1800".
	 */
	final void showPaymentDetails(ui.Form sender, Payment payment)
	{
		sender.clear();
		ui.FormItem ladioElement = null;
		sender.append(ui.FormItem.createField("Отправитель", payment.sender));
		sender.append(ui.FormItem.createField("Сумма:", payment.amount + " руб."));
		sender.append(ui.FormItem.createField("Сумма к списанию:", payment.debitAmount + " руб."));
		sender.append(ui.FormItem.createField("Дата:", payment.date));
		// The comment row appears only when the comment has non-blank text, and the transaction
		// row only when the id is non-empty.
		if (payment.comment != null && payment.comment.trim().length() > 0)
		{
			sender.append(ui.FormItem.createField("Комментарий:", payment.comment));
		}
		if (payment.transactionId != null && payment.transactionId.length() != 0)
		{
			sender.append(ui.FormItem.createField("Транзакция", payment.transactionId));
		}
		// Storing the bill on the form is what lets handleAccountAction find it when a command
		// arrives.
		sender.data = payment;
		Vector items = new Vector();
		ui.CommandEvent wel;
		(wel = ui.FormItem.createOption("Cчет QIWI Кошелька", null, 1)).data = payment.walletTotal;
		items.addElement(wel);
		if (wel.tag == payment.paymentSource)
		{
			ladioElement = (ui.FormItem) wel;
			payment.sourceId = "0";
		}
		if (payment.operatorTotal != null)
		{
			String methodId = null;
			String name = null;
			// The operator flags are tested in order and the first true one wins; if none is true,
			// the option is added with a null name and matching it sets sourceId to null.
			if (AccountSession.getInstance().isBilain()) {
				methodId = Integer.toString(1004);
				name="Cчет Билайн";
			} else if (AccountSession.getInstance().isMegafon()) {
				methodId = Integer.toString(1801);
				name = "Счет МегаФон";
			} else if (AccountSession.getInstance().isMts()) {
				methodId = Integer.toString(1800);
				name="Cчет МТС";
			}
			(wel = ui.FormItem.createOption(name, null, 2)).data = payment.operatorTotal;
			items.addElement(wel);
			if (wel.tag == payment.paymentSource)
			{
				ladioElement = (ui.FormItem) wel;
				payment.sourceId = methodId;
			}
		}
		ui.ChoiceGroup paymentChoice;
		((ui.CommandEvent)(paymentChoice = new ui.ChoiceGroup("Способ оплаты", items))).setCallback(new PaymentMethodListener(this, payment, sender));
		// If paymentSource matches neither tag, ladioElement is still null when passed to select.
		paymentChoice.select(ladioElement);
		sender.append(new ui.FormItem("Способ оплаты", 0));
		sender.append(paymentChoice);
		((ui.CommandEvent)sender.commandBar).addCommand(ui.Commands.BACK);
		((ui.CommandEvent)sender.commandBar).addCommand(SUBMIT_COMMAND);
		((ui.CommandEvent)sender.commandBar).addCommand(cancelPaymentCommand);
		((ui.CommandEvent)sender.commandBar).setCommandListener(this);
	}
	
	/**
	 * With a null form, shows settings form 70 with four options tagged 1 to 4; otherwise the
	 * selected option's tag chooses the next screen. No selection, or any other tag, does nothing.
	 */
	private void handleSettings(ui.Form sender) {
		if (sender == null)
		{
			ui.Form settingsForm;
			(settingsForm = new ui.Form(70, "Настройки"))
			.append(ui.FormItem.createOption("Авторизация", authIcon, 1));
			settingsForm.append(ui.FormItem.createOption("Безопасность", lockIcon, 2));
			settingsForm.append(ui.FormItem.createOption("Интерфейс", interfaceIcon, 3));
			settingsForm.append(ui.FormItem.createOption("Заявки на подключение", PROVIDER_IMAGE, 4));
			((ui.CommandEvent)settingsForm.commandBar).setCallback(this);
			((ui.CommandEvent)settingsForm.commandBar).addCommand(ui.Commands.OPEN);
			((ui.CommandEvent)settingsForm.commandBar).addCommand(ui.Commands.BACK);
			ui.Form.show(settingsForm);
			return;
		}
		ui.CommandEvent item;
		if ((item =sender.getSelectedItem()) == null)
		{
			return;
		}
		switch (item.tag)
		{
		case 1:
			handleAuthorization(null, null);
			return;
		case 2:
			securityForm(null, null);
			return;
		case 3:
			interfaceForm(null, (short) 0);
			return;
		case 4:
			// Tag 4 opens the provider list screen.
			new ProviderListScreen().show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * With a null form, shows authorization form 80. Back returns to mainForm, login opens the
	 * password menu, and reset asks for confirmation in dialog 1003, whose yes and no commands are
	 * reported to this object.
	 */
	private void handleAuthorization(ui.Form sender, Command ev) {
		if (sender == null)
		{
			ui.Form loginForm = new ui.Form(80, "Авторизация");
			loginForm.append(new ui.FormItem("Номер киви-кошелька:"));
			ui.PatternField phoneField = new ui.PatternField("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10);
			ui.InputField phoneInput = phoneField;
			
			// The stored phone number is run through the pattern field only to format it; the form
			// gets the formatted text as a plain item, not the field.
			phoneField.setText(AccountSession.getInstance().getPhoneNumber());
			
			loginForm.append(new ui.FormItem(phoneInput.getText()));
			loginForm.append(ui.FormItem.createSpacer());
			// Reset and login appear both as buttons in the form and on the command bar.
			loginForm.append(ui.FormItem.createButton(resetCommand));
			((ui.CommandEvent)loginForm.commandBar).addCommand(resetCommand);
			loginForm.append(ui.FormItem.createButton(loginCommand));
			((ui.CommandEvent)loginForm.commandBar).addCommand(loginCommand);
			((ui.CommandEvent)loginForm.commandBar).addCommand(ui.Commands.BACK);
			((ui.CommandEvent)loginForm.commandBar).setCallback(this);
			ui.Form.show(loginForm);
			return;
		}
		if (ev == backCommand2)
		{
			ui.Form.display((Displayable)mainForm);
			return;
		}
		if (ev == loginCommand)
		{
			handlePasswordMenu(null, null);
			return;
		}
		if (ev == resetCommand)
		{
			ui.Form.confirm(1003,"QIWI",AlertType.CONFIRMATION,"Логин, пароль и настройки приложения будут сброшены. Продолжить?",new Command[] {yesCommand, noCommand}, this);
			return;
		}
	}
	/**
	 * With a null form, closes form 1002 and shows password menu form 89. Otherwise
	 * cardListCommand opens changePasswordForm, changePasswordCommand starts the SMS captcha
	 * payment with this object as its callback, and addCommand opens newPasswordForm.
	 */
	private void handlePasswordMenu(ui.Form sender, Command ev) {
		if (sender == null)
		{
			ui.Form.close(ui.Form.findById(1002));


			ui.Form passwordForm;
			(passwordForm = new ui.Form(89, "Управление паролем"))
				.append(ui.FormItem.createButton(cardListCommand));
			passwordForm.append(ui.FormItem.createButton(changePasswordCommand));
			passwordForm.append(ui.FormItem.createButton(addCommand));
			((ui.CommandEvent)passwordForm.commandBar).addCommand(ui.Commands.BACK);
			((ui.CommandEvent)passwordForm.commandBar).setCallback(this);
			ui.Form.show(passwordForm);
			return;
		}
		if (ev == cardListCommand)
		{
			changePasswordForm(null, null);
			return;
		}
		if (ev == changePasswordCommand)
		{
			SmsCaptchaPayment.getInstance().pay(this);
			return;
		}
		if (ev == addCommand)
		{
			newPasswordForm(null, null);
			return;
		}
	}
	
}
