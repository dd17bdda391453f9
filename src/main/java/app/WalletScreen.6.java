/*
 * Builds chains of forms for contacting support, choosing a withdrawal method, picking a
 * money-transfer provider and entering card credentials, and registers this object as the listener
 * for their commands. Each handler is first called with a null form to build and show its first
 * screen, then called again with the shown form and the pressed command to move on. The support
 * handler walks through forms 505 to 508 and later reads the earlier forms back with Form.find by
 * id, so those forms must still be findable when the request is sent. Support text passes through
 * TextEncoder before SupportRequest sends it, and the card form hands its two inputs to
 * RecipientList with this object as the listener.
 */
package app;

import app.ticketinfo.RecipientList;
import ui.CommandListener;
import ui.Commands;
import ui.Component;
import ui.Form;
import ui.FormItem;
import ui.InputField;
import util.TextEncoder;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Screen with the withdrawal, money transfer, AnelikCard and support forms.
 */
public final class WalletScreen implements RequestListener, CommandListener, Runnable {
	/**
	 * Advances each multi-step form; the handlers compare the pressed command by reference,
	 * together with the form id, to choose the next step.
	 */
	public static final Command nextCommand;
	public static final Command actionCommand;
	/**
	 * Added only to the support summary form 508; pressing it sends the request.
	 */
	private static Command sendCommand;

	public static Image CATEGORY_IMAGE;
	public static Image itemImage;
	/**
	 * Icons for the four entries of the withdrawal menu.
	 */
	private static Image bankIcon;
	private static Image qiwiIcon;
	private static Image cashIcon;
	private static Image transferIcon;

	public static WalletScreen instance;

	public ItemHolder currentMenu2;

	private String pendingTitle;
	private String email;
	/**
	 * Holds the payment passed to the card form only when that payment's state is 1; every first
	 * showing of the form otherwise resets it to null.
	 */
	private Payment anelikTransfer;

	/**
	 * Runs the four-step support dialog. A null form builds form 505; nextCommand on forms 505,
	 * 506 and 507 checks the current form and builds the next one; sendCommand submits. Invalid
	 * input shows a warning alert and leaves the current form in place.
	 */
	private void handleSupport(Form form, Command cmd) {
		String sendEmail;
		String smsNumber;
		String client;
		String str;
		FormItem formItem;
		InputField inputField;

		if (form == null) {
			Form supportForm = new Form(505, "Поддержка");
			supportForm.append(new FormItem("Номер вашего кошелька:"));
			InputField inputField1 = new InputField(10, 1);
			// The saved login is pre-filled only when it has exactly 10 characters, the length the
			// next step requires; in login mode 2 the field is also locked.
			if (AccountSession.getInstance().getLogin() != null
					&& AccountSession.getInstance().getLogin().length() == 10) {
				inputField1.setText(AccountSession.getInstance().getLogin());
				if (AccountSession.getInstance().getLoginMode() == 2) {
					((Component) inputField1).editable = false;
				}
			}
			supportForm.append(inputField1);
			supportForm.append(new FormItem("Контактный E-mail:"));
			supportForm.append(new InputField(1567));
			((Component) supportForm.view).setListener(this);
			((Component) supportForm.view).addCommand(nextCommand);
			((Component) supportForm.view).addCommand(Commands.BACK);
			Form.show(supportForm);
		} else if (cmd == nextCommand && form.id == 505) {
			// Labels and inputs alternate, so the inputs are items 1 and 3. The wallet number must
			// have exactly 10 characters before the e-mail is checked, so a short number with an
			// empty e-mail shows only the wallet alert.
			client = ((InputField) form.getItem(1)).getText();
			String senderEmail = ((InputField) form.getItem(3)).getText();
			if (client != null && client.length() == 10) {
				if (senderEmail == null || senderEmail.length() == 0) {
					Form.showAlert("Ошибка", AlertType.WARNING, "Введите адрес вашей электронной почты");
					return;
				} else {
					form = new Form(506, "Причина обращения");
					// The eight choices are appended in a fixed order, and later steps map the
					// selected position to a reason number one higher, so this order sets the
					// codes that are sent.
					formItem = FormItem.createChoice("Восстановить пароль", 20);
					formItem.setListener(this);
					form.append(formItem);
					formItem = FormItem.createChoice("Восстановить PIN код", 20);
					formItem.setListener(this);
					form.append(formItem);
					formItem = FormItem.createChoice("Оплата услуг", 20);
					formItem.setListener(this);
					form.append(formItem);
					formItem = FormItem.createChoice("Перевод на другой кошелек", 20);
					formItem.setListener(this);
					form.append(formItem);
					formItem = FormItem.createChoice("Вывод", 20);
					formItem.setListener(this);
					form.append(formItem);
					formItem = FormItem.createChoice("Пополнение", 20);
					formItem.setListener(this);
					form.append(formItem);
					formItem = FormItem.createChoice("Мошенничество", 20);
					formItem.setListener(this);
					form.append(formItem);
					formItem = FormItem.createChoice("Другая тема", 20);
					formItem.setListener(this);
					form.append(formItem);
					((Component) form.view).setListener(this);
					((Component) form.view).addCommand(nextCommand);
					((Component) form.view).addCommand(Commands.BACK);
					Form.show(form);
					return;
				}
			} else {
				Form.showAlert("Ошибка", AlertType.WARNING, "Введите номер вашего QIWI Кошелька");
				return;
			}
		} else if (cmd == nextCommand && form.id == 506) {
			boolean isSelected;
			int reasonIndex;
			isSelected = false;
			// Takes the first selected choice in order; reasonIndex is its position plus one, so
			// selecting the fifth item gives 5.
			if (((FormItem) form.getItem(0)).isSelected()) {
				isSelected = true;
				reasonIndex = 1;
			} else if (((FormItem) form.getItem(1)).isSelected()) {
				isSelected = true;
				reasonIndex = 2;
			} else if (((FormItem) form.getItem(2)).isSelected()) {
				isSelected = true;
				reasonIndex = 3;
			} else if (((FormItem) form.getItem(3)).isSelected()) {
				isSelected = true;
				reasonIndex = 4;
			} else if (((FormItem) form.getItem(4)).isSelected()) {
				isSelected = true;
				reasonIndex = 5;
			} else if (((FormItem) form.getItem(5)).isSelected()) {
				isSelected = true;
				reasonIndex = 6;
			} else if (((FormItem) form.getItem(6)).isSelected()) {
				isSelected = true;
				reasonIndex = 7;
			} else if (((FormItem) form.getItem(7)).isSelected()) {
				isSelected = true;
				reasonIndex = 8;
			} else {
				reasonIndex = -1;
			}
			if (isSelected) {
				// Payment, transfer, withdrawal and top-up reasons ask for the date, amount and
				// details; the other reasons ask only for a reason or a comment.
				switch (reasonIndex) {
				case 1: //Восстановить пароль
					str = "Введите причину обращения или комментарий";
					break;
				case 2: //Восстановить PIN код
					str = "Введите причину обращения или комментарий";
					break;
				case 3: //Оплата услуг
					str = "Введите дату совершения платежа, сумму платежа, название провайдера и причину обращения";
					break;
				case 4: //Перевод на другой кошелек
					str = "Введите дату перевода, сумму, номер кошелька на который осуществлялся перевод и причину обращения";
					break;
				case 5: //Вывод
					str = "Введите дату операции, сумму, название провайдера и причину обращения";
					break;
				case 6: //Пополнение
					str = "Введите дату пополнения, сумму, через какую систему производили пополнение и причину обращения";
					break;
				case 7: //Мошенничество
					str = "Введите причину обращения или комментарий";
					break;
				case 8: //Другая тема
					str = "Введите причину обращения";
					break;

				default:
					str = null;
					break;
				}
			} else {
				Form.showAlert("Написать в поддержку", AlertType.WARNING, "Выберите причину обращения");
				return;
			}
			// Form 507 holds the prompt at item 0 and the free-text input at item 1, where step
			// 507 and the send step read it.
			form = new Form(507, "Поддержка");
			formItem = new FormItem(str);
			form.append(formItem);
			inputField = new InputField(65535);
			form.append(inputField);
			((Component) form.view).setListener(this);
			((Component) form.view).addCommand(nextCommand);
			((Component) form.view).addCommand(Commands.BACK);
			Form.show(form);
			return;
		} else if (cmd == nextCommand && form.id == 507) {
			inputField = (InputField) form.getItem(1);
			// Null or empty text keeps the user on form 507 with a warning.
			if (inputField.getText() != null && inputField.getText().length() != 0) {
				form = new Form(508, "Поддержка");
				// The wallet number and e-mail are read back from form 505 instead of being passed
				// along.
				smsNumber = ((InputField) Form.find(505).getItem(1)).getText();
				sendEmail = ((InputField) Form.find(505).getItem(3)).getText();
				inputField = new InputField(65535);
				((Component) inputField).editable = false;
				inputField.setText(smsNumber);
				form.append(new FormItem("Номер вашего кошелька:"));
				form.append(inputField);
				inputField = new InputField(1567);
				((Component) inputField).editable = false;
				inputField.setText(sendEmail);
				form.append(new FormItem("Контактный E-mail:"));
				form.append(inputField);
				// Item 0 is not tested here: when none of items 1 to 7 is selected, the reason
				// falls back to 1, the code of the first choice. For example, selecting item 4
				// gives 5, and getItem(4) supplies the label shown.
				int reasonIndex = 0;
				if (((FormItem) Form.find(506).getItem(1)).isSelected()) {
					reasonIndex = 2;
				} else if (((FormItem) Form.find(506).getItem(2)).isSelected()) {
					reasonIndex = 3;
				} else if (((FormItem) Form.find(506).getItem(3)).isSelected()) {
					reasonIndex = 4;
				} else if (((FormItem) Form.find(506).getItem(4)).isSelected()) {
					reasonIndex = 5;
				} else if (((FormItem) Form.find(506).getItem(5)).isSelected()) {
					reasonIndex = 6;
				} else if (((FormItem) Form.find(506).getItem(6)).isSelected()) {
					reasonIndex = 7;
				} else if (((FormItem) Form.find(506).getItem(7)).isSelected()) {
					reasonIndex = 8;
				} else {
					reasonIndex = 1;
				}
				inputField = new InputField(65535);
				((Component) inputField).editable = false;
				inputField.setText(((FormItem) Form.find(506).getItem(reasonIndex - 1)).getText());
				form.append(new FormItem("Причина обращения:"));
				form.append(inputField);
				form.append(FormItem.createSeparator());
				// The user's free text is shown as a plain item below the separator.
				form.append(new FormItem(((InputField) Form.find(507).getItem(1)).getText()));
				((Component) form.view).setListener(this);
				((Component) form.view).addCommand(sendCommand);
				((Component) form.view).addCommand(Commands.BACK);
				Form.show(form);
				return;
			} else {
				Form.showAlert("Написать в поддержку", AlertType.WARNING, "Введите причину обращения");
				return;
			}
		} else if (cmd == sendCommand) {
			int reason;
			// Works out the reason the same way as the summary step, so the code sent matches the
			// reason shown on form 508.
			if (((FormItem) Form.find(506).getItem(1)).isSelected()) {
				reason = 2;
			} else if (((FormItem) Form.find(506).getItem(2)).isSelected()) {
				reason = 3;
			} else if (((FormItem) Form.find(506).getItem(3)).isSelected()) {
				reason = 4;
			} else if (((FormItem) Form.find(506).getItem(4)).isSelected()) {
				reason = 5;
			} else if (((FormItem) Form.find(506).getItem(5)).isSelected()) {
				reason = 6;
			} else if (((FormItem) Form.find(506).getItem(6)).isSelected()) {
				reason = 7;
			} else if (((FormItem) Form.find(506).getItem(7)).isSelected()) {
				reason = 8;
			} else {
				reason = 1;
			}
			// The wallet number, e-mail and free text are each encoded with TextEncoder; this
			// object receives the outcome as the RequestListener.
			SupportRequest req = new SupportRequest();
			req.send(TextEncoder.encode(((InputField) Form.find(505).getItem(1)).getText()),
					TextEncoder.encode(((InputField) Form.find(505).getItem(3)).getText()),
					TextEncoder.encode(((InputField) Form.find(507).getItem(1)).getText()),
					reason, this);
		}
	}

	/**
	 * Builds the withdrawal menu when the form is null. On SELECT it acts on the chosen item's
	 * tag, 1 to 4, opening the transfer list, a provider list, a payment screen or the transfer
	 * form; any other command does nothing.
	 */
	private void handleWithdrawMenu(Form form, Command paramCommand) {
		if (form == null) {
			form = new Form(503, "Вывод денег");
			form.append(FormItem.createIconItem("Денежные переводы", cashIcon,
					1));
			form.append(FormItem.createIconItem("Банки", bankIcon,
					2));
			form.append(FormItem.createIconItem("QIWI Visa Virtual", qiwiIcon,
					3));
			form.append(FormItem.createIconItem("Visa Money Transfer", transferIcon, 4));
			((Component) form.view).setListener(this);
			((Component) form.view).addCommand(Commands.SELECT);
			((Component) form.view).addCommand(Commands.BACK);
			Form.show(form);
			return;
		}
		if (paramCommand == Commands.SELECT) {
			FormItem localFormItem = form.getSelectedItem();
			switch (localFormItem.tag) {
			case 1: // Денежные переводы
				handleTransferMenu(null, null);
				break;
			case 2:// Вывод из банков
				showProviders(null, new ProviderRegistry().getProviderById(929), null);
				break;
			case 3: // QIWI Visa Virtual
				Provider provider = new ProviderRegistry().getProviderById(944);
				PaymentScreen.startScreen(new Payment(provider));
				break;
			case 4: // Visa Money Transfer
				showVisaTransfer(null, null);
				break;
			}
		}
	}

	private void handleTransferMenu(Form form, Command paramCommand) {
		if (form == null) {
			form = new Form(504, "Денежные переводы");
			Provider provider;
			FormItem providerItem;

			provider = new ProviderRegistry().getProviderById(501);
			// Each item carries its Provider in data, which the SELECT branch reads back.
			providerItem = FormItem.createIconItem(provider.name, CATEGORY_IMAGE, provider.id);
			providerItem.data = provider;
			form.append(providerItem);

			provider = new ProviderRegistry().getProviderById(1472);
			providerItem = FormItem.createIconItem(provider.name, CATEGORY_IMAGE, provider.id);
			providerItem.data = provider;
			form.append(providerItem);

			// AnelikCard; the item is tagged with the previous provider's id
			Provider previous = provider;
			provider = new ProviderRegistry().getProviderById(1895);
			providerItem = FormItem.createIconItem(provider.name, CATEGORY_IMAGE, previous.id);
			providerItem.data = provider;
			form.append(providerItem);

			((Component) form.view).addCommand(Commands.SELECT);
			((Component) form.view).addCommand(Commands.BACK);
			((Component) form.view).setListener(this);

			Form.show(form);
			return;
		}
		if (paramCommand == Commands.SELECT) {
			FormItem localFormItem = form.getSelectedItem();
			Provider provider = (Provider) localFormItem.data;
			// The choice is made from the id of the Provider in data, not from the item tag: id
			// 1895 opens the card form, and any other provider starts a payment screen.
			if(provider.id == 1895) {
				// AnelikCard
				handleAnelikCard(null, null, null);
				return;
			}
			PaymentScreen.startScreen(new Payment(provider));
		}
	}

	/**
	 * With a null form, builds form 390 for the card number and PIN and pre-fills both from
	 * original when its state is 1. With nextCommand, reads both inputs and requests the recipient
	 * list.
	 */
	private void handleAnelikCard(Form form, Command cmd, Payment original) {
		if (form == null) {
			Form f = new Form(390, "Анелик");
			f.append(new FormItem("Ваш номер AnelikCard:", 0));
			InputField nf = new InputField(1);
			if (original != null && original.state == 1) {
				anelikTransfer = original;
			} else {
				anelikTransfer = null;
			}
			if (original != null && original.state == 1) {
				nf.setText(original.getFields().getField("remitent").value);
			}
			f.append(nf);
			f.append(new FormItem("Ваш pin-код:", 0));
			nf = new InputField(1);
			// The PIN input is masked with '*'.
			nf.maskChar = '*';
			if (original != null && original.state == 1) {
				nf.setText(original.getFields().getField("pin").value);
			}
			f.append(nf);
			f.append(FormItem.createText("В случае, если у Вас нет идентификационного номера AnelikCard, его можно получить по телефону 8(800)100-19-19 или самостоятельно зарегистрироваться на сайте https://card.anelik.ru"));

			f.append(FormItem.createButton(nextCommand));
			((Component) f.view).addCommand(nextCommand);
			((Component) f.view).addCommand(Commands.BACK);
			((Component) f.view).setListener(this);
			Form.show(f);
		} else {
			if (cmd == nextCommand) {
				// The inputs follow their labels at items 1 and 3; pendingTitle receives the card
				// number and email receives the PIN.
				pendingTitle = form.getItem(1).getText();
				email = form.getItem(3).getText();
				// If either input is empty, the method returns without an alert and the form stays
				// shown.
				if(pendingTitle.length() == 0 || email.length() == 0) {
					return;
				}
				RecipientList.getInstance().request(
						this, pendingTitle, email);
			}
		}
	}
}
