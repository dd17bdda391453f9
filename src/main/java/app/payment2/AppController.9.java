/*
 * Builds and handles the settings and messaging screens of a payment app: password change,
 * security code, interface options, the messages menu and list, message view and reply, new
 * message, and a three-step lottery flow. Each screen method has two modes: called with a null
 * form it builds the screen, registers this controller as listener and shows it; called with an
 * existing form it handles the command or selection. Later screens reach earlier ones through
 * fixed form ids via Form2.findById, so those earlier forms must still exist when a step reads
 * them. Results are written into the UserAccount and AppConfig singletons, and network work is
 * handed to UserAccount or SmsRequest with this controller as the callback.
 */
package app.payment2;

import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.InputForm;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.SegmentedGauge;
import app.dialog.TextField2;
import app.util.Encoder;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AppController implements CommandListener, Listener, Runnable {

	public static Image ICON_IMAGE;

	public final static Command OK_COMMAND3;
	public final static Command DELETE_COMMAND2;
	private static Command BACK_COMMAND, CANCEL_COMMAND,
		ABOUT_COMMAND, CHANGE_COMMAND, CHANGE_USER_COMMAND,
		SEND_COMMAND, NEW_MESSAGE_COMMAND, REPLY_COMMAND, CHANGE_PASSWORD_COMMAND;
	private static final Command RELEASE_NOTES_COMMAND;
	private static Image DOT_BLUE_ICON, CHAT_ICON, LIST_ICON, SMS_ICON, REPORTS_ICON, INTERFACE_ICON;


	public Form2 form;

	public static boolean enabled;


	// A null form builds and shows the screen; otherwise the command is handled.
	private void changePassword(Form2 form, Command command) {
		if(form == null) { 
			form = new Form2(87, "Изменить пароль");
			// The length limit given to the password fields is lowered when Encoder.isAscii() is
			// false.
			int maxSize = 65535;
			if (!Encoder.isAscii()) {
				maxSize = 63999;
			}
			// Ids 10, 20 and 30 are how the command branch below finds these fields again through
			// findItem.
			TextField2 oldPassword = new TextField2(maxSize); ((Item) oldPassword).id = 10;
			TextField2 newPassword = new TextField2(maxSize); ((Item) newPassword).id = 20;
			SegmentedGauge gauge = new SegmentedGauge(70); gauge.setSegmentColors(SegmentedGauge.COLORS);
			MenuItem gaugeLabel = new MenuItem("Сложность пароля");
			((Item) newPassword).setCommandListener(new PasswordWatcher(newPassword, gauge, gaugeLabel));
			newPassword.setText("");

			TextField2 confirmPassword = new TextField2(maxSize); ((Item) confirmPassword).id = 30;

			confirmPassword.passwordChar = '*';
			newPassword.passwordChar = '*';
			oldPassword.passwordChar = '*';

			form.addText("Здесь Вы можете поменять текущий пароль " +
				"на Ваш собственный.\nВведите текущий пароль:");
			form.append(oldPassword);

			form.addText("Введите новый пароль:");
			form.append(newPassword);
			if(!Encoder.isAscii()) form.append(MenuItem.createLabel("Пароль не может содержать символы кириллицы"));

			form.append(gaugeLabel);
			form.append(gauge);

			form.addText("Повторите новый пароль:");
			form.append(confirmPassword);
			form.append(MenuItem.createFromCommand(CHANGE_PASSWORD_COMMAND));

			form.commandMenu.addCommand(Commands.BACK_COMMAND2);
			form.commandMenu.addCommand(CHANGE_PASSWORD_COMMAND);
			form.commandMenu.setCommandListener(this);
			Form2.show(form);
			return;
		}


		if(command == CHANGE_PASSWORD_COMMAND) { 

			TextField2 oldPassword = (TextField2) form.findItem(10);
			TextField2 newPassword = (TextField2) form.findItem(20);
			TextField2 confirmPassword = (TextField2) form.findItem(30);

			// Checks run in this order and stop at the first failure: strength below 70, mismatch
			// with the confirmation, empty, same as the old password; only when all pass does the
			// request go out.
			if(Encoder.strength(newPassword.getText()) < 70) { 
				form.focus(newPassword);
				Form2.showAlert("QIWI", AlertType.ERROR, "Пароль простой.\n" +
					"Надежный пароль должен содержать цифры, символы в верхнем и нижнем регистрах");
				return;
			}

			if(!newPassword.getText().equals(confirmPassword.getText())) { 
				// Only a mismatch clears the fields, so the user types both copies again.
				newPassword.setText("");
				confirmPassword.setText("");
				form.focus(newPassword);
				Form2.showAlert("QIWI", AlertType.ERROR, "Пароли не совпадают");
				return;
			}

			if(newPassword.getText().length() == 0) { 
				form.focus(newPassword);
				Form2.showAlert("QIWI", AlertType.ERROR, "Пароль не может быть пустым");
				return;
			}

			if(oldPassword.getText().equals(newPassword.getText())) { 
				form.focus(newPassword);
				Form2.showAlert("QIWI", AlertType.ERROR, "Старый и новый пароль совпадают");
				return;
			}

			// This controller is passed as the listener, so the outcome of the change comes back
			// to it.
			UserAccount.getInstance().changePassword(oldPassword.getText(), newPassword.getText(), this);
		}
	}

	private void securityCode(Form2 form, Command command) { 

		if(form == null) { 
			form = new Form2(85, "Безопасность");

			// An empty stored token means no code is in use, and this sets the check box's initial
			// state.
			boolean useToken = !UserAccount.getInstance().token.equals("");
			MenuItem tokenCheckBox = MenuItem.createCheckBox("Использовать защитный код", useToken);
			form.append(tokenCheckBox);

			TextField2 simpleToken = new TextField2(10, 1);
			simpleToken.passwordChar = '*';
			MenuItem confirmTokenLabel = new MenuItem("Подтверждение:");
			TextField2 confirmToken = new TextField2(10, 1);
			confirmToken.passwordChar = '*';

			// Shows or hides the code fields when the check box changes
			tokenCheckBox.setCommandListener(new SecurityCodeWatcher(tokenCheckBox, simpleToken, confirmTokenLabel, confirmToken));

			// The code fields are added only when a code already exists; otherwise the watcher
			// adds them when the box is ticked.
			if(useToken) { 
				form.append(simpleToken);
				form.append(confirmTokenLabel);
				form.append(confirmToken);
				simpleToken.setText(UserAccount.getInstance().token);
				confirmToken.setText(UserAccount.getInstance().token);
			}

			form.append(MenuItem.createLabel("Защитный код необходимо вводить при каждом запуске этого приложения"));
			form.append(MenuItem.createFromCommand(OK_COMMAND3));
			form.commandMenu.addCommand(OK_COMMAND3);
			form.commandMenu.addCommand(Commands.BACK_COMMAND2);
			form.commandMenu.setCommandListener(this);
			Form2.show(form);
			return;
		}

		if(command == OK_COMMAND3) { 

			// Items are read by position, so when the box is checked the code field must be at
			// index 1 and the confirmation at index 3, after the check box and the label.
			if(((MenuItem)form.getItem(0)).isChecked()) { 
				TextField2 simpleToken = (TextField2) form.getItem(1);
				TextField2 confirmToken = (TextField2) form.getItem(3);

				String enteredToken = simpleToken.getText();
				boolean valid = enteredToken.equals(confirmToken.getText());
				// Equal but empty codes are rejected; for example two blank fields match but still
				// show the empty-code alert.
				if(valid) { 
					if(enteredToken.equals("")) { 
						Form2.showAlert("QIWI", AlertType.INFO, "Защитный код не может быть пустым");
						return;
					}
					// The controller's own form is shown before the alert and before the token is
					// stored.
					Form2.show((Displayable) this.form);
					Form2.showAlert("QIWI", AlertType.INFO, "Защитный код установлен");
					UserAccount.getInstance().token = enteredToken;
					UserAccount.getInstance().getController().showError();
				} else { 
					simpleToken.setText("");
					confirmToken.setText("");
					form.focus(simpleToken);
					Form2.showAlert("QIWI", AlertType.INFO, "Защитные коды не совпадают");
					return;
				}
			} else { 
				Form2.show((Displayable) this.form);
				Form2.showAlert("QIWI", AlertType.INFO, "Защитный код не используется");
				UserAccount.getInstance().token = "";
				UserAccount.getInstance().getController().showError();
				return;
			}
		}
	}

	private void interfaceSettings(Form2 form, int selectedIndex) { 
		if(form == null) { 
			form = new Form2(86, "Интерфейс");

			if(!Form2.compact) { 
				Item leftButton = MenuItem.createRadioItem(
					"Кнопка \"Назад\" слева", AppConfig.getInstance().autoSave, 1);
				// Ids 0 to 3 are what the save branch uses with findItem; the two radio items
				// share group 1.
				leftButton.id = 0;
				leftButton.setCommandListener(this);
				form.append(leftButton);

				Item rightButton = MenuItem.createRadioItem(
					"Кнопка \"Назад\" справа", !AppConfig.getInstance().autoSave, 1);
				rightButton.id = 1;
				rightButton.setCommandListener(this);
				form.append(rightButton);
			}

			Item autoUpdateFailScreen = MenuItem.createCheckBox(
				"Отображать баланс в заголовке", AppConfig.getInstance().dirty);
			autoUpdateFailScreen.id = 2;
			autoUpdateFailScreen.setCommandListener(this);
			form.append(autoUpdateFailScreen);

			Item checkboxUpdate = MenuItem.createCheckBox(
				"Автоматически обновлять список провайдеров", AppConfig.getInstance().active);
			checkboxUpdate.id = 3;
			checkboxUpdate.setCommandListener(this);
			form.append(checkboxUpdate);

			form.commandMenu.addCommand(Commands.BACK_COMMAND2);
			form.commandMenu.setCommandListener( this );
			Form2.show(form);
			return;
		}

		// Index 1 is the point at which the current control states are copied into AppConfig.
		if(selectedIndex == 1) { 

			UserAccount user = UserAccount.getInstance();

			MenuItem l = null;
			// In compact mode the radio items are never added, so findItem(0) is null and autoSave
			// keeps its value.
			if((l = (MenuItem) form.findItem(0)) != null) { 
				AppConfig.getInstance().autoSave = l.isChecked();
			}

			AppConfig.getInstance().dirty = ((MenuItem)form.findItem(2)).isChecked();

			// The banner changes only when a balance is known; with a null or empty balance it is
			// left as it is.
			if(user.balance != null && user.balance.length() != 0) { 
				Form2.setBanner(AppConfig.getInstance().dirty ? user.getBalanceText() : null);
			}

			AppConfig.getInstance().active = ((MenuItem)form.findItem(3)).isChecked();

			form.refresh();
			// After the values are stored, the registered AppConfig listeners are fired so other
			// parts can react.
			AppConfig.instance.getListeners().fire();
		}
	}

	private void messagesMenu(Form2 menu) { 
		if(menu == null) { 
			menu = new Form2(170, "Общение");
			Item item = MenuItem.createImageItem("Мои сообщения", CHAT_ICON);
			// The first entry gets the default layout only when UserAccount.isReady() is true.
			if(UserAccount.isReady()) item.layout = Item.LAYOUT_DEFAULT;
			menu.append(item);
			menu.append(MenuItem.createImageItem("Розыгрыш", LIST_ICON));
			menu.append(MenuItem.createImageItem("Отправить SMS", SMS_ICON));
			menu.commandMenu.addCommand(Commands.BACK_COMMAND2);
			menu.commandMenu.setDefaultCommand(Commands.OK_COMMAND);
			menu.commandMenu.setListener(this);
			Form2.show(menu);
			return;
		}

		switch(menu.getSelectedIndex()) { 
		case 0: 
			// When the account is not ready and a list is already cached, the cached list is shown
			// instead of loading again.
			if(!UserAccount.isReady() && SmsRequest.messages != null) {
				messagesScreen(null, null);
				break;
			}
			SmsRequest.INSTANCE.loadMessages(this);
			break;
		case 1: 
			lotteryMenu(null, null);
			break;
		case 2: 
			showSmsPriceForm((Form2) null, (Command) null, -1);
			break;
		}
	}

	private void messagesScreen(Form2 form, Command command) {
		if(form == null) { 
			form = new Form2(180, "Мои сообщения");
			fillMessageList(form);
			form.commandMenu.addCommand(Commands.BACK_COMMAND2);
			form.commandMenu.addCommand(BACK_COMMAND);
			form.commandMenu.addCommand(NEW_MESSAGE_COMMAND);
			form.commandMenu.setCommandListener(this);
			Form2.show(form);
			return;
		}

		Item currentItem = form.getCurrentItem();

		// Inside the list this command reloads the messages from the server rather than going
		// back.
		if(command == BACK_COMMAND) {
			SmsRequest.INSTANCE.loadMessages(this);
		} else if(command == Commands.OK_COMMAND) { 
			if(currentItem != null) showTransferDetail(null, null, (SmsRequest) currentItem.data);
		} else if(command == DELETE_COMMAND2) { 
			if(currentItem != null) { 
				((SmsRequest) currentItem.data).deleteMessage(this);
			}
		} else if(command == NEW_MESSAGE_COMMAND) { 
			newMessage((Form2) null, (Command) null, (SmsRequest) null);
		}
	}

	/**
	 * Rebuilds the list from SmsRequest.messages, which must be non-null; each item keeps its
	 * SmsRequest in data, and new messages get the blue dot icon.
	 */
	private static void fillMessageList(Form2 form) { 
		if(form == null) return;
		form.clear();

		int n = SmsRequest.messages.size();
		for(int i = 0; i < n; ++i) { 
			SmsRequest sms = (SmsRequest) SmsRequest.messages.elementAt(i);
			Item item = MenuItem.createImageItem(sms.sender, (sms.isNew ? DOT_BLUE_ICON : CHAT_ICON));
			form.append(item);
			item.data = sms;
		}

		// For example 3 messages make OK the default and add Delete; with 0 there is no default
		// command and Delete is removed, so neither can act on an empty list.
		if(n != 0) { 
			form.commandMenu.setDefaultCommand(Commands.OK_COMMAND);
			form.commandMenu.addCommand(DELETE_COMMAND2);
		} else { 
			form.commandMenu.setDefaultCommand((Command) null);
			form.commandMenu.removeCommand(DELETE_COMMAND2);
		}
		form.refresh();
	}

	private void showTransferDetail(Form2 form, Command command, SmsRequest sms) {
		if(form == null) { 
			form = new Form2(190, sms.sender);
			form.autoScroll = false;
			form.append(new MenuItem(sms.body));
			form.commandMenu.addCommand(Commands.BACK_COMMAND2);

			// Messages whose sender is the fixed service name get no Reply command.
			if(!"QIWI".equals(sms.sender)) {
				form.commandMenu.addCommand(REPLY_COMMAND);
			}
			form.commandMenu.setListener(this);
			Form2.show(form);
			return;
		}
		if(command == REPLY_COMMAND) {
			// The reply target is taken from the current item of the messages list (id 180), so
			// that list must still be open.
			newMessage(null, null, (SmsRequest) Form2.findById(180).getCurrentItem().data);
		}
	}

	private void newMessage(Form2 form, Command command, SmsRequest sms) { 
		if(form == null) { 
			form = new Form2(200, "Новое сообщение");

			form.append(new MenuItem("Номер телефона:"));
			// The mask takes 10 digits; a reply tries to fill it from the sender, and any failure
			// is ignored so the field stays empty.
			InputForm phone = new InputForm("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10);
			if(sms != null && sms.sender != null && sms.sender.length() != 0) { 
				try {
					phone.fillFields(sms.sender);
				} catch(Exception e) { 
				}
			}
			form.append(phone);

			form.append(new MenuItem("Текст сообщения"));
			TextField2 messageText = new TextField2(300, 65535);
			form.append(messageText);

			form.append(MenuItem.createFromCommand(SEND_COMMAND));
			if(sms != null && sms.sender != null && sms.sender.length() != 0) form.focus(messageText);

			form.commandMenu.addCommand(Commands.BACK_COMMAND2);
			form.commandMenu.addCommand(SEND_COMMAND);
			form.commandMenu.setListener(this);

			Form2.show(form);
			return;
		}

		if(command == SEND_COMMAND) { 
			// Positions follow the append order: label 0, phone 1, label 2, text 3.
			InputForm phone = (InputForm) form.getItem(1);
			if(!phone.isValid()) { 
				Form2.showAlert("Ошибка", AlertType.ERROR, "Номер телефона указан неверно");
				return;
			}

			TextField2 text = (TextField2) form.getItem(3);
			// An empty text returns without any alert.
			if(text.getText().length() == 0) return;

			// A new request is built from the phone digits and the trimmed text and sent with this
			// controller as the callback.
			sms = new SmsRequest();
			String digits = phone.getDigits();
			sms.phone = digits;
			sms.body = text.getText().trim();

			sms.send(this);
		}
	}

	private void lotteryMenu(Form2 form, Command command) { 
		if(form == null) { 
			form = new Form2(220, "Розыгрыш");
			for(String text : SmsRequest.getMessageTexts()) {
				form.append(MenuItem.createImageItem(text, LIST_ICON));
			}
			form.commandMenu.addCommand(Commands.BACK_COMMAND2);
			form.commandMenu.setDefaultCommand(Commands.OK_COMMAND);
			form.commandMenu.setListener(this);
			Form2.show(form);
			return;
		}

		if(command == Commands.OK_COMMAND) { 
			lotteryPhone(null, null);
		}
	}

	private void lotteryPhone(Form2 form, Command command) {
		if(form == null) { 
			form = new Form2(230, "Розыгрыш");
			form.append(new MenuItem("Введите телефон человека, которого Вы хотите разыграть:"));
			form.append(new InputForm("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10));
			form.append(new MenuItem("Стоимость розыгрыша: 10 руб."));
			form.append(MenuItem.createFromCommand(SEND_COMMAND));
			form.commandMenu.addCommand(Commands.BACK_COMMAND2);
			form.commandMenu.addCommand(SEND_COMMAND);
			form.commandMenu.setListener(this);
			Form2.show(form);
			return;
		}

		if(command == SEND_COMMAND) { 
			InputForm phone = (InputForm) form.getItem(1);
			if(!phone.isValid()) { 
				Form2.showAlert("Ошибка", AlertType.ERROR, "Номер телефона указан неверно");
				return;
			}
			// The chosen lottery entry is read from the menu with id 220, so its selected index
			// becomes the tariff index of the request.
			Form2 lotteryMenu = Form2.findById(220);
			int index = lotteryMenu.getSelectedIndex();

			SmsRequest request = SmsRequest.create(phone.getDigits(), index);
			lotteryConfirm(null, null, request);
		}
	}

	private void lotteryConfirm(Form2 form, Command command, SmsRequest sms) {
		if(form == null) { 
			form = new Form2(240, "Розыгрыш");
			// The request is kept in the form's context so that the Send branch below can start
			// the same request.
			form.context = sms;
			form.append(new MenuItem("Вы выбрали розыгрыш:"));
			// tariffIndex indexes the same text array the lottery menu was built from.
			form.append(new MenuItem(SmsRequest.getMessageTexts()[sms.tariffIndex], Item.LAYOUT_DEFAULT));
			form.append(new MenuItem("Розыгрыш будет отправлен на номер:"));
			form.append(new MenuItem(sms.recipient, Item.LAYOUT_DEFAULT) );
			form.append(new MenuItem("Стоимость: " + sms.getPrice() + " руб."));
			form.append(MenuItem.createSeparator());
			form.commandMenu.setListener(this);
			form.commandMenu.addCommand(Commands.BACK_COMMAND2);
			form.commandMenu.addCommand(SEND_COMMAND);
			Form2.show(form);
			return;
		}

		if(command == SEND_COMMAND) {
			SmsRequest request = (SmsRequest) form.context;
			request.start(this);
		}
	}

}
