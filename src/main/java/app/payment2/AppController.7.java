/*
 * Drives several menu flows of a payment client as screen-by-screen dialogs: a four-step support
 * request, a withdrawal menu, a money-transfer list and a card-number and PIN login. Each handler
 * is first called with a null form to build and show its screen, then called again with the
 * current form and the chosen command to check input and move on. Screens are told apart by
 * numeric form ids, and later steps reread earlier screens through Form2.find, so those screens
 * must still be findable. The static commands and images are shared by every handler, while
 * currentFragment, phoneNumber and contactEmail carry state between calls of the login flow.
 */
package app.payment2;

import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.TextField2;
import app.transfers.RecipientList;
import app.util.Encoder;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class AppController implements CommandListener, Listener, Runnable {
	public final Listener listener = new AppControllerListener(this);
	public static final Command okCommand2;
	public static final Command deleteCommand2;
	private static Command backCommand;
	private static Command filterCommand;
	private static Command sendCommand;
	public static Image iconImage;
	private static Image bankIcon;
	private static Image transferIcon;
	private static Image exchangeIcon;
	public static Image dotGrayIcon;
	private static Image qiwiIcon;
	public static Image bannerImage;
	/**
	 * Set by showAnelikCard from the text of that screen's item 1, together with contactEmail from
	 * item 3, just before RecipientList is loaded.
	 */
	private String phoneNumber;
	private String contactEmail;
	/**
	 * Holds the payment passed to the login screen only when its status is 1; any other opening
	 * clears it.
	 */
	private Payment currentFragment;

	/**
	 * Экран поддержки.
	 */
	private void openSupportChat(Form2 currentForm, Command selectedCommand) {
		// Первый вариант экрана. Ввод номера телефона и E-mail.
		if (currentForm == null) {
			// Step one, form 505: item 1 is the wallet field and item 3 the e-mail field, and
			// later steps read exactly these indices.
			Form2 screen = new Form2(505, "Поддержка");
			screen.append(new MenuItem("Номер вашего кошелька:"));
			TextField2 inputForm = new TextField2(10, 1);
			// A stored phone is prefilled only when it has exactly 10 characters, and at level 5
			// the prefilled field is also locked against editing.
			if ((UserAccount.getInstance().getPhone() != null)
					&& (UserAccount.getInstance().getPhone().length() == 10)) {
				inputForm.setText(UserAccount.getInstance().getPhone());
				if (UserAccount.getInstance().getLevel() == 5) {
					((Item) inputForm).editable = false;
				}
			}
			screen.append(inputForm);
			screen.append(new MenuItem("Контактный E-mail:"));
			inputForm = new TextField2(1567);
			screen.append(inputForm);
			((Item) screen.current).setListener(this);
			((Item) screen.current).addCommand(okCommand2);
			((Item) screen.current).addCommand(Commands.backCommand);
			Form2.show(screen);
		} else if ((selectedCommand == okCommand2) && (currentForm.id == 505)) {
			// Indices 1 and 3 skip the label items at 0 and 2.
			String phone = ((TextField2) currentForm.getItem(1)).getText();
			String email = ((TextField2) currentForm.getItem(3)).getText();
			// The wallet number must be exactly 10 characters, so 9 digits raise a warning and the
			// user stays on this screen.
			if ((phone == null) || (phone.length() != 10)) {
				Form2.showAlert("Ошибка", AlertType.WARNING,
						"Введите номер вашего QIWI Кошелька");
			} else if ((email == null) || (email.length() == 0)) {
				Form2.showAlert("Ошибка", AlertType.WARNING,
						"Введите адрес вашей электронной почты");
			} else {
				// Второй вариант экрана. Причина обращения.
				Form2 screen = new Form2(506, "Причина обращения");
				// All eight radio items are built with the same argument 20, and their positions 0
				// to 7 become reason codes 1 to 8 later, so reordering them changes the code that
				// is sent.
				MenuItem item = MenuItem
						.createRadioItemIndexed("Восстановить пароль", 20);
				item.setListener(this);
				screen.append(item);
				item = MenuItem.createRadioItemIndexed(
						"Восстановить PIN код", 20);
				item.setListener(this);
				screen.append(item);
				item = MenuItem.createRadioItemIndexed("Оплата услуг", 20);
				item.setListener(this);
				screen.append(item);
				item = MenuItem.createRadioItemIndexed(
						"Перевод на другой кошелек", 20);
				item.setListener(this);
				screen.append(item);
				item = MenuItem.createRadioItemIndexed("Вывод", 20);
				item.setListener(this);
				screen.append(item);
				item = MenuItem.createRadioItemIndexed("Пополнение", 20);
				item.setListener(this);
				screen.append(item);
				item = MenuItem.createRadioItemIndexed("Мошенничество", 20);
				item.setListener(this);
				screen.append(item);
				item = MenuItem.createRadioItemIndexed("Другая тема", 20);
				item.setListener(this);
				screen.append(item);
				((Item) screen.current).setListener(this);
				((Item) screen.current).addCommand(okCommand2);
				((Item) screen.current).addCommand(Commands.backCommand);
				Form2.show(screen);
			}
		} else if ((selectedCommand == okCommand2) && (currentForm.id == 506)) {
			// Третий вариант экрана. Ввод произвольного текста.
			int reason = 0;
			String text = null;
			// The first checked item wins and position n gives reason n+1; for example, the fourth
			// item (index 3) gives 4. If nothing is checked, reason stays 0 and only an alert is
			// shown.
			if (((MenuItem) currentForm.getItem(0)).isChecked()) {
				reason = 1;
			} else if (((MenuItem) currentForm.getItem(1)).isChecked()) {
				reason = 2;
			} else if (((MenuItem) currentForm.getItem(2)).isChecked()) {
				reason = 3;
			} else if (((MenuItem) currentForm.getItem(3)).isChecked()) {
				reason = 4;
			} else if (((MenuItem) currentForm.getItem(4)).isChecked()) {
				reason = 5;
			} else if (((MenuItem) currentForm.getItem(5)).isChecked()) {
				reason = 6;
			} else if (((MenuItem) currentForm.getItem(6)).isChecked()) {
				reason = 7;
			} else if (((MenuItem) currentForm.getItem(7)).isChecked()) {
				reason = 8;
			}
			if (reason == 0) {
				Form2.showAlert("Написать в поддержку", AlertType.WARNING,
						"Выберите причину обращения");
			} else {
				// Reasons 1, 2 and 7 share one generic prompt, while the other reasons ask for the
				// details that fit their kind of operation.
				switch (reason) {
				case 1:
				case 2:
				case 7:
					text = "Введите причину обращения или комментарий";
					break;
				case 3:
					text = "Введите дату совершения платежа, сумму платежа, название провайдера и причину обращения";
					break;
				case 4:
					text = "Введите дату перевода, сумму, номер кошелька на который осуществлялся перевод и причину обращения";
					break;
				case 5:
					text = "Введите дату операции, сумму, название провайдера и причину обращения";
					break;
				case 6:
					text = "Введите дату пополнения, сумму, через какую систему производили пополнение и причину обращения";
					break;
				case 8:
					text = "Введите причину обращения";
					break;
				}
				// Form 507 holds the prompt at item 0 and the free text at item 1, which both the
				// summary step and the send step read.
				Form2 screen = new Form2(507, "Поддержка");
				screen.append(new MenuItem(text));
				TextField2 inputForm = new TextField2(65535);
				screen.append(inputForm);
				((Item) screen.current).setListener(this);
				((Item) screen.current).addCommand(okCommand2);
				((Item) screen.current).addCommand(Commands.backCommand);
				Form2.show(screen);
			}
		} else if ((selectedCommand == okCommand2) && (currentForm.id == 507)) {
			// Четвёртый вариант экрана.
			if ((((TextField2) currentForm.getItem(1)).getText() == null)
					|| (((TextField2) currentForm.getItem(1)).getText()
							.length() == 0)) {
				// A null or empty text raises a warning and stays on form 507.
				Form2.showAlert("Написать в поддержку", AlertType.WARNING,
						"Введите причину обращения");
			} else {
				Form2 screen = new Form2(508, "Поддержка");
				// Wallet and e-mail are reread from form 505, so that screen must still exist when
				// this step runs.
				String phone = ((TextField2) Form2.find(505).getItem(1))
						.getText();
				String email = ((TextField2) Form2.find(505).getItem(3))
						.getText();
				TextField2 inputForm = new TextField2(65535);
				((Item) inputForm).editable = false;
				inputForm.setText(phone);
				screen.append(new MenuItem("Номер вашего кошелька:"));
				screen.append(inputForm);
				inputForm = new TextField2(1567);
				((Item) inputForm).editable = false;
				inputForm.setText(email);
				screen.append(new MenuItem("Контактный E-mail:"));
				screen.append(inputForm);
				// Reason defaults to 1 and item 0 is not tested; this still means item 0, because
				// step three refuses to go on when nothing is checked.
				int reason = 1;
				if (((MenuItem) Form2.find(506).getItem(1)).isChecked()) {
					reason = 2;
				} else if (((MenuItem) Form2.find(506).getItem(2)).isChecked()) {
					reason = 3;
				} else if (((MenuItem) Form2.find(506).getItem(3)).isChecked()) {
					reason = 4;
				} else if (((MenuItem) Form2.find(506).getItem(4)).isChecked()) {
					reason = 5;
				} else if (((MenuItem) Form2.find(506).getItem(5)).isChecked()) {
					reason = 6;
				} else if (((MenuItem) Form2.find(506).getItem(6)).isChecked()) {
					reason = 7;
				} else if (((MenuItem) Form2.find(506).getItem(7)).isChecked()) {
					reason = 8;
				}
				inputForm = new TextField2(65535);
				((Item) inputForm).editable = false;
				// Subtracting 1 turns the code back into the radio index, so reason 3 shows the
				// label of the third item as the stored reason.
				inputForm.setText(((MenuItem) Form2.find(506).getItem(
						reason - 1)).getText());
				screen.append(new MenuItem("Причина обращения:"));
				screen.append(inputForm);
				screen.append(MenuItem.createSeparator());
				// The user's free text is shown read-only as a plain item under the separator.
				screen.append(new MenuItem(((TextField2) Form2.find(507).getItem(1))
								.getText()));
				((Item) screen.current).setListener(this);
				((Item) screen.current).addCommand(sendCommand);
				((Item) screen.current).addCommand(Commands.backCommand);
				Form2.show(screen);
			}
		} else if (selectedCommand == sendCommand) {
			// Отправка обращения.
			int reason;
			// The reason is derived again from form 506 rather than from the summary screen, so
			// the selection made there must still be in place when sending.
			if (((MenuItem) Form2.find(506).getItem(1)).isChecked()) {
				reason = 2;
			} else if (((MenuItem) Form2.find(506).getItem(2)).isChecked()) {
				reason = 3;
			} else if (((MenuItem) Form2.find(506).getItem(3)).isChecked()) {
				reason = 4;
			} else if (((MenuItem) Form2.find(506).getItem(4)).isChecked()) {
				reason = 5;
			} else if (((MenuItem) Form2.find(506).getItem(5)).isChecked()) {
				reason = 6;
			} else if (((MenuItem) Form2.find(506).getItem(6)).isChecked()) {
				reason = 7;
			} else if (((MenuItem) Form2.find(506).getItem(7)).isChecked()) {
				reason = 8;
			} else {
				reason = 1;
			}
			String phone = ((TextField2) Form2.find(505).getItem(1)).getText();
			String email = ((TextField2) Form2.find(505).getItem(3)).getText();
			String text = ((TextField2) Form2.find(507).getItem(1)).getText();
			// Wallet, e-mail and text pass through Encoder.encode while the reason goes as a plain
			// int, and this controller is handed over to receive the result.
			new TransferRequest().send(Encoder.encode(phone), Encoder.encode(email), Encoder.encode(text), reason, this);
		}

	}

	/**
	 * Меню 'Вывод денег'.
	 */
    private void refreshScreen(Form2 currentForm, Command selectedCommand) {
		if (currentForm == null) {
			// The third argument of each entry sets the option from 1 to 5, which the okCommand
			// branch reads back through getCurrent().option.
			Form2 screen = new Form2(503, "Вывод денег");
			screen.append(MenuItem
					.createImageItemWithLayout("Денежные переводы",
							exchangeIcon, 1));
			screen.append(MenuItem.createImageItemWithLayout("Банки", bankIcon, 2));
			screen.append(MenuItem.createImageItemWithLayout("QIWI Visa Virtual",
							qiwiIcon, 3));
			screen.append(MenuItem.createImageItemWithLayout("Visa Money Transfer",
							transferIcon, 4));
			screen.append(MenuItem.createImageItemWithLayout("MasterCard MoneySend",
							transferIcon, 5));
			((Item) screen.current).setListener(this);
			((Item) screen.current).addCommand(Commands.okCommand);
			((Item) screen.current).addCommand(Commands.backCommand);
			Form2.show(screen);
		} else if (selectedCommand == Commands.okCommand) {
			// Options 1, 4 and 5 open their own handlers with a null form, while options 2 and 3
			// first load a provider by a fixed id.
			switch (currentForm.getCurrent().option) {
			case 1:
				showTransfers(null, null);
				break;
			case 2: {
				Provider banks = new ItemRepository().findById(929);
				processPayment(null, banks, null);
			}
				break;
			case 3: {
                Provider qiwiCard = new ItemRepository().findById(944);
                PaymentForm.openScreen(new Payment(qiwiCard));
			}
				break;
			case 4:
				visaTransfer(null, null);
				break;
			case 5:
				mastercardTransfer(null, null);
				break;
			}
		}
	}

	/**
	 * Форма с основным содержимым меню 'Денежные переводы'.
	 */
	private void showTransfers(Form2 currentForm, Command selectedCommand) {
		if (currentForm == null) {
			Form2 screen = new Form2(504, "Денежные переводы");
			MenuItem item;
			// Each entry keeps its Provider in payload, so the OK branch can act on the
			// highlighted entry without a second lookup.
			Provider anelikCard = new ItemRepository().findById(22481);
			item = MenuItem.createImageItemWithLayout(anelikCard.name,
					bannerImage, anelikCard.type);
			item.payload = anelikCard;
			screen.append(item);
			Provider excellentCard = new ItemRepository().findById(1472);
			item = MenuItem.createImageItemWithLayout(excellentCard.name,
					bannerImage, excellentCard.type);
			item.payload = excellentCard;
			screen.append(item);
			Provider anelikTransfers = new ItemRepository().findById(1895);
			item = MenuItem.createImageItemWithLayout(anelikTransfers.name,
					bannerImage, excellentCard.type);
			item.payload = anelikTransfers;
			screen.append(item);
			((Item) screen.current).addCommand(Commands.okCommand);
			((Item) screen.current).addCommand(Commands.backCommand);
			((Item) screen.current).setListener(this);
			Form2.show(screen);
		} else if (selectedCommand == Commands.okCommand) {
			// A source whose type equals 1895 opens the login screen with no payment; every other
			// source opens the payment form directly.
			Provider source = (Provider) currentForm.getCurrent().payload;
			if (source.type == 1895) {
				showAnelikCard(null, null, null);
			} else {
				PaymentForm.openScreen(new Payment(source));
			}
		}
	}

	/**
	 * Вход по номеру AnelikCard и pin-коду.
	 */
	private void showAnelikCard(Form2 currentForm, Command selectedCommand,
			Payment source) {
		// Form 390 layout: label at 0, card number at 1, label at 2, PIN at 3, then the info text
		// and an OK item; the OK branch relies on indices 1 and 3.
		if (currentForm == null) {
			Form2 screen = new Form2(390, "Анелик");
			MenuItem item = new MenuItem("Ваш номер AnelikCard:", 0);
			screen.append(item);
			TextField2 inputForm = new TextField2(1);
			// Prefilling from the catalog entries "remitent" and "pin" happens only for a non-null
			// source with status 1.
			if ((source == null) || (source.status != 1)) {
				currentFragment = null;
			} else {
				currentFragment = source;
			}
			if ((source != null) && (source.status == 1)) {
				inputForm.setText(source.getCatalog().find("remitent").value);
			}
			screen.append(inputForm);
			item = new MenuItem("Ваш pin-код:", 0);
			screen.append(item);
			inputForm = new TextField2(1);
			// The PIN field shows '*' for each character typed.
			inputForm.maskChar = '*';
			if ((source != null) && (source.status == 1)) {
				inputForm.setText(source.getCatalog().find("pin").value);
			}
			screen.append(inputForm);
			screen.append(MenuItem.createTextItem("В случае, если у Вас нет идентификационного номера AnelikCard, его можно получить по телефону 8(800)100-19-19 или самостоятельно зарегистрироваться на сайте https://card.anelik.ru"));
			// OK is added both as a selectable item and as a command, so either one reaches the
			// okCommand2 branch.
			screen.append(MenuItem.createFromCommand(okCommand2));
			((Item) screen.current).addCommand(okCommand2);
			((Item) screen.current).addCommand(Commands.backCommand);
			((Item) screen.current).setListener(this);
			Form2.show(screen);
		} else if (selectedCommand == okCommand2) {
			// If either text is empty, the method returns with no alert, and nothing is loaded.
			phoneNumber = currentForm.getItem(1).getText();
			contactEmail = currentForm.getItem(3).getText();
			if ((phoneNumber.length() == 0) || (contactEmail.length() == 0)) {
				return;
			}
            // The list is loaded with this controller as listener, using the two texts just stored
            // in the fields.
            RecipientList.getInstance().load(this, phoneNumber,
                    contactEmail);
		}
	}

}
