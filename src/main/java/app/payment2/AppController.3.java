/*
 * Builds the screens of a card section in a phone UI and reacts to their commands: a main menu, a
 * card list, a requisites screen, a report-period picker, a transaction list and a transaction
 * detail view. Each screen method takes a null form to build and show its screen, and a non-null
 * form with a command to act on a choice made there. Screens are chained: choosing a card sets
 * CardList's filterIndex, the period form then loads that card's transactions, and the transaction
 * screens read the same index back. Requests sent for a card receive the shared listener field, so
 * their results come back through it.
 */
package app.payment2;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import app.cards.Card;
import app.cards.CardList;
import app.cards.Transaction;
import app.cards.TransactionList;
import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.InputForm;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.rate.CurrencyRateList;

/**
 * Every screen built here registers this object as its command listener, so one instance receives
 * the commands from all of them.
 */
public final class AppController implements CommandListener, Listener, Runnable {
	
	/** Список транзакций*/
	private static final int TRANSACTIONS = 515;
	/** Реквизиты*/
	private static final int CARD_REQUISITES = 516;
	/**
	 * Numeric ids given to Form2 identify each screen; the values in this class run from 510 to
	 * 517 and are all distinct.
	 */
	private static final int REPORT_PERIOD = 514;
	private static final int TRANSACTION_DETAILS = 517;

	/** Показать реквизиты*/
	private static Command cardDetailsCommand;

	/** Закрыть карту*/
	private static Command closeCardCommand;

	private static final int MAIN_MENU = 510;
	/**
	 * Passed as the two choices of the close-card confirmation alert in showRequisites.
	 */
	public static final Command noCommand = new Command("Нет", Command.CANCEL, 1);
	public static final Command yesCommand = new Command("Да", Command.OK, 2);
	private static final int CARD_SELECTOR = 513;
	public static AppController instance;
	public static final Command okCommand2;
	private static Command buyCardCommand;
	private static Command exitCommand;
	private static Command helpCommand;
	private static Command cardsCommand;
	private static Command cardManageCommand;
	public static final Command addCommand;
	public static final Command okCommand4;
	public static final Command reportCommand;

	/** Слушатель, передаваемый в запросы по карте*/
	public final Listener listener = new ActionHandler(this);

	public static Image balanceIcon;
	public static Image favoriteIcon;
	public static Image extraIcon;

	/**
	 * Обработка команд. Окна нет, запускаем главную форму
	 *
	 * @param form ссылка на форму, пришедшую из соответствующего обработчика команды для текущей формы
	 * @param cmd команда
	 */
	public final void handleCommand(final Form2 form, final Command cmd) {

		// A null form means the main menu is built; its content depends on which of three card
		// states holds.
		if (form == null) { // показать главное меню
			Form2 f = new Form2(MAIN_MENU, "QIWI Visa Card");

			
			// First state: a default card exists, so its details, the issuing bank's names, any
			// known conversion rates and the management commands are listed.
			if (CardList.getInstance().getDefaultCard() != null) {
				f.append(new MenuItem("Информация о карте", Font.STYLE_BOLD));
				f.append(MenuItem.createLabeledField("Номер карты:", CardList.getInstance().getDefaultCard().pan));
				f.append(MenuItem.createLabeledField("Срок действия:", CardList.getInstance().getDefaultCard().expiry));
				// The security code row is added only when the card has a non-empty value.
				if (CardList.getInstance().getDefaultCard().cvv != null && CardList.getInstance().getDefaultCard().cvv.length() > 0) {
					f.append(MenuItem.createLabeledField("Код безопасности:", CardList.getInstance().getDefaultCard().cvv));
				}
				f.append(MenuItem.createLabeledField("Имя:", CardList.getInstance().getDefaultCard().name));
				f.append(MenuItem.createLabeledField("Серия, номер паспорта:", CardList.getInstance().getDefaultCard().documentNumber));
				f.append(MenuItem.createLabeledField("Адрес:", CardList.getInstance().getDefaultCard().address));
				f.append(MenuItem.createSeparator());
				f.append(new MenuItem("Наименование банка, выпустившего карту", Font.STYLE_BOLD));
				// The value is written with Unicode escapes and displayed unchanged.
				f.append(MenuItem.createLabeledField("На русском языке:", "\u041A\u0418\u0412\u0418 \u0411\u0430\u043D\u043A (\u0417\u0410\u041E)"));
				f.append(MenuItem.createLabeledField("На английском языке:", "QIWI Bank (CJSC)"));
				// The rate header appears when at least one of the two rates is known, and each
				// rate row is then added on its own, so a list with only EUR still gets the header
				// and one row.
				if ((CurrencyRateList.getInstance().findRate("USD") != null) || (CurrencyRateList.getInstance().findRate("EUR") != null)) {
					f.append(MenuItem.createSeparator());
					f.append(new MenuItem("Курс конвертации банка", Font.STYLE_BOLD));
				}
				if (CurrencyRateList.getInstance().findRate("USD") != null) {
					f.append(MenuItem.createLabeledField("Доллар США:", CurrencyRateList.getInstance().findRate("USD")));
				}
				if (CurrencyRateList.getInstance().findRate("EUR") != null) {
					f.append(MenuItem.createLabeledField("Евро:", CurrencyRateList.getInstance().findRate("EUR")));
				}
				f.append(MenuItem.createSeparator());
				// The same commands are added both as visible menu rows and to the form's current
				// element.
				f.append(MenuItem.createFromCommand(cardManageCommand));
				f.append(MenuItem.createFromCommand(cardsCommand));
				f.append(MenuItem.createFromCommand(helpCommand));
				((Item) f.current).addCommand(cardManageCommand);
				((Item) f.current).addCommand(cardsCommand);
				((Item) f.current).addCommand(helpCommand);
			} else if ((CardList.getInstance().getDefaultCard() == null) && (CardList.getInstance().size() != 0)) {
				// Second state: cards exist but none is the default, so buying a card and viewing
				// the card list are offered.
				f.append(new MenuItem("У вас отсутствует активная карта QIWI Visa Card", Font.STYLE_BOLD));
				f.append(MenuItem.createSeparator());
				f.append(MenuItem.createFromCommand(buyCardCommand));
				f.append(MenuItem.createFromCommand(cardsCommand));
				f.append(MenuItem.createFromCommand(helpCommand));
				((Item) f.current).addCommand(buyCardCommand);
				((Item) f.current).addCommand(cardsCommand);
				((Item) f.current).addCommand(helpCommand);				
			} else {
				// Third state: no cards at all, so only buying a card and help remain; the card
				// list entry is left out because the list would be empty.
				f.append(new MenuItem("У вас отсутствует активная карта QIWI Visa Card", Font.STYLE_BOLD));
				f.append(MenuItem.createSeparator());
				f.append(MenuItem.createFromCommand(buyCardCommand));
				f.append(MenuItem.createFromCommand(helpCommand));
				((Item) f.current).addCommand(buyCardCommand);
				((Item) f.current).addCommand(helpCommand);
			}
			((Item) f.current).setCommandListener(this);
			((Item) f.current).addCommand(Commands.back);
			f.build();
			Form2.show(f);
			return;
		}

		// For a non-null form, each menu command opens its screen by calling that screen's method
		// with a null form; any other command is ignored here.
		if (cmd == cardManageCommand) {
			showRequisites(null, null);
			return;
		}

		if (cmd == cardsCommand) {
			showCards(null, null);
			return;
		}
		
		if (cmd == helpCommand) {
			showHelp(null, null);
			return;
		}

		if (cmd == buyCardCommand) {
			issueCard(null, null);
			return;
		}
		
	}

	
	/**
	 * Lists every card in CardList order, one row per card, so a row's index equals the card's
	 * index.
	 */
	private void showCards(Form2 form, Command cmd) {
		if (form == null) {
			Form2 f = new Form2(CARD_SELECTOR, "QIWI Visa Card");
			MenuItem m;
			for (int i = 0; i < CardList.getInstance().size(); i++) {
				// Status 0 marks the active card, shown with its expiry on a distinct background
				// color; any other status shows the card's error message and closing date instead.
				if (((Card) CardList.getInstance().elementAt(i)).status == 0) {
					m = MenuItem.createImageItem(
							((Card) CardList.getInstance().elementAt(i)).pan + "\n" +
							"Ваша активная карта\n" +
							"Истекает: " + ((Card) CardList.getInstance().elementAt(i)).expiry
							, (Image) null);
					m.color = 0xAAFFAA;
					f.append(m);
				} else {
					f.append(MenuItem.createImageItem(
							((Card) CardList.getInstance().elementAt(i)).pan + "\n" +
							((Card) CardList.getInstance().elementAt(i)).errorMessage + "\n" +
							"Закрыта: " + ((Card) CardList.getInstance().elementAt(i)).deletedDate
							, (Image) null));					
				}
			}
			((Item) f.current).setCommandListener(this);
			((Item) f.current).addCommand(Commands.ok);
			((Item) f.current).addCommand(Commands.back);
			Form2.show(f);
		} else {
			if (cmd == Commands.ok) {
				// The selected row is bounds-checked against the card count before use; with 3
				// cards, an index of 3 or -1 does nothing.
				int i = form.selectedIndex();
				if ((i >= 0) && (i < CardList.getInstance().size())) {
					// Storing the chosen card in filterIndex is what lets requestReport and
					// showTransactions find it later, so it is set before the period form opens.
					CardList.getInstance().filterIndex = i;
					requestReport(null, null);
				}
			}
		}
	}
	
	/**
	 * Each action row on this screen is followed by a label explaining it.
	 */
	private void showRequisites(Form2 form, Command cmd) {
		if (form == null) {
			Form2 f = new Form2(CARD_REQUISITES, "QIWI Visa Card");
			f.append(MenuItem.createFromCommand(cardDetailsCommand));
			f.append(MenuItem.createLabel("Получить реквизиты вашей карты через SMS (не более 1 раза в день). Услуга бесплатна."));
				
			f.append(MenuItem.createFromCommand(exitCommand));
			f.append(MenuItem.createLabel("Вы можете перевыпустить вашу QIWI Visa Card в любой момент. При этом старая карта будет удалена из QIWI Кошелька, а новая - открыта."));

			f.append(MenuItem.createFromCommand(closeCardCommand));
			f.append(MenuItem.createLabel("Если вы хотите отказаться от использования QIWI Visa Card, вы можете закрыть её в любой момент. После этого дальнейшее использование счета QIWI Кошелька по реквизитам этой карты будет невозможно."));
				
			((Item) f.current).setCommandListener(this);
			f.current.setDefaultCommand(cardDetailsCommand);
			((Item) f.current).addCommand(Commands.back);
			Form2.show(f);
		} else if (cmd == cardDetailsCommand) {
			if (CardList.getInstance().getDefaultCard() != null) {
				// Details are sent only for the default card; with no default card the command
				// does nothing.
				CardList.getInstance().getDefaultCard().sendDetails(listener);
			}
		} else if (cmd == closeCardCommand) {
			if (CardList.getInstance().getDefaultCard() != null) {
				// Closing asks for confirmation first; the no/yes answer goes to a ConfirmListener
				// built on this controller rather than to this method.
				Form2.showAlert(CARD_REQUISITES, "QIWI Visa Card", AlertType.CONFIRMATION, "Вы действительно хотите закрыть карту?", new Command[]{noCommand, yesCommand}, new ConfirmListener(this));
			}
		} else if (cmd == exitCommand) {
			// The reissue entry, bound to exitCommand, leads to the same issueCard flow as buying
			// a card.
			issueCard(null, null);
		} 	
	}

	/**
	 * Показать транзакции карты
	 */
	public final void showTransactions(Form2 form, Command cmd) {
		// Shows the transactions of the card chosen in showCards, found through CardList's
		// filterIndex.
		if (form == null) {
			Form2 f = new Form2(TRANSACTIONS, "QIWI Visa Card");
			TransactionList transactions = ((Card) CardList.getInstance().elementAt(CardList.getInstance().filterIndex)).transactions;
			// A missing or empty list shows one message row and gets no OK command.
			if (transactions == null || transactions.size() == 0) {
				f.append(new MenuItem("Нет отчетов за выбранный период времени", Font.STYLE_BOLD));
			} else {
				((Item) f.current).addCommand(Commands.ok);
				Item m;
				for (int i = 0; i < transactions.size(); i++) {
					// One row per transaction in list order, labelled with its account and amount,
					// so the selected index maps straight back to the transaction.
					m = MenuItem.createWithData(((Transaction) transactions.elementAt(i)).account, ((Transaction) transactions.elementAt(i)).amount);
					m.icon = ((Transaction) transactions.elementAt(i)).getIcon();
					m.selected = true;
					f.append(m);
				}
				f.current.setDefaultCommand(Commands.ok);
				((Item) f.current).addCommand(Commands.ok);
			}
			((Item) f.current).setCommandListener(this);
			((Item) f.current).addCommand(Commands.back);
			Form2.show(f);
		} else {
			// OK opens the detail screen for the selected row; the index is used directly on the
			// same card's transaction list.
			if (cmd == Commands.ok) {
				int i = form.selectedIndex();
				Transaction transaction = (Transaction) ((Card) CardList.getInstance().elementAt(CardList.getInstance().filterIndex)).transactions.elementAt(i);

				if (transaction != null) {
					Form2 f = new Form2(TRANSACTION_DETAILS, "QIWI Visa Card");
					String status;
					// Categories map to status texts; 1 and any other unlisted value fall to the
					// default, so category 1 shows the not-processed text.
					switch (transaction.getStatusCategory()) {
						case 0: status = "Платеж ожидает подтверждения"; break;
						case 2: status = "В обработке"; break;
						case 3: status = "Проведен"; break;
						case 4: status = "Не проведен"; break;
						default: status = "Не обработан";
					}
					
					
					
					
					MenuItem m = MenuItem.createLabeledField("Статус:", status);
					m.setImage(transaction.getIcon());
					f.append(m);
					// A zero error code adds no error row; otherwise AccountRequest supplies the
					// text, and when it has none the raw code is shown, so code 42 becomes "Код
					// ошибки: 42".
					if (transaction.errorCode != 0) {
						String errorText = AccountRequest.errorText(transaction.errorCode);
						if (errorText == null) {
							errorText = "Код ошибки: " + transaction.errorCode;
						}

						f.append(MenuItem.createLabeledField("Ошибка", errorText));
					}
					// Direction 0 labels the amount as to be credited; every other direction
					// labels it as to be debited, both in roubles.
					if (transaction.direction == 0) {
						f.append(MenuItem.createLabeledField("Сумма к зачислению:", transaction.amount + " руб."));
					} else {
						f.append(MenuItem.createLabeledField("Сумма к списанию:", transaction.amount + " руб."));
					}
					// The original-currency amount, authorization code and comment are added only
					// when non-empty; the terminal id is checked only for null, so an empty one
					// still gets a row.
					if ((transaction.originalAmount != null) && (transaction.originalAmount.length() > 0)) {
						f.append(MenuItem.createLabeledField("Сумма в валюте платежа:", transaction.originalAmount));
					}
					
					if ((transaction.authCode != null) && (transaction.authCode.length() > 0)) {
						f.append(MenuItem.createLabeledField("Код авторизации:", transaction.authCode));
					}

					f.append(MenuItem.createLabeledField("Номер счета:", transaction.account));
					f.append(MenuItem.createLabeledField("Дата:", transaction.date));
					if ((transaction.comment != null) && (transaction.comment.length() != 0)) {
						f.append(MenuItem.createLabeledField("Комментарий:", transaction.comment));
					}

					if (transaction.terminalId != null) {
						f.append(MenuItem.createLabeledField("Транзакция", transaction.terminalId));
					}

					((Item) f.current).setCommandListener(this);
					((Item) f.current).addCommand(Commands.back);
					Form2.show(f);
				}
			}
		}
		
	}

	/**
	 * Получение отчета за выбранный период.
	 *
	 * @param form null - показать форму выбора периода, иначе форма с введёнными датами
	 * @param cmd команда
	 */
	private void requestReport(Form2 form, Command cmd) {
		// A null form builds the period picker with four items in a fixed order: label, start
		// date, label, end date; the OK branch reads the dates back by those positions.
		if (form == null) { // выбор периода, создаём форму
			Form2 f = new Form2(REPORT_PERIOD, "QIWI Visa Card");
			f.append(new MenuItem("c:"));
			// The start defaults to seven days back: 1000*60*1440*7 is 604,800,000 ms, which still
			// fits in an int; the end defaults to one day ahead, 86,400,000 ms.
			f.append(InputForm.createDate(new java.util.Date(System.currentTimeMillis() - 1000 * 60 * 1440 * 7)));
			f.append(new MenuItem("по:"));
			f.append(InputForm.createDate(new java.util.Date(System.currentTimeMillis() + 1000 * 60 * 1440)));
			((Item) f.current).addCommand(Commands.back);
			// okCommand2 is the form's default command, and the branch below reacts only to it.
			f.current.setDefaultCommand(okCommand2);
			((Item) f.current).setCommandListener(this);
			Form2.show(f);
		} else if (cmd == okCommand2) { // проверка введённых дат и загрузка отчёта
			// Indices 1 and 3 are the two date inputs appended above; reordering the items would
			// break these casts.
			InputForm idFrom = (InputForm) form.getItem(1);
			InputForm idTill = (InputForm) form.getItem(3);

			long result;

			result = idFrom.getDate2().getTime();

			// The period passes when the end is not before the start: equal dates give 0 and pass,
			// while an end one day earlier gives -86,400,000 and shows an error.
			result = idTill.getDate2().getTime() - result;
			if (result < 0) {
				Form2.showAlert("QIWI", AlertType.ERROR, "Период указан неверно");
				return;
			}

			// The dates go on in dashed text form, together with the card number.
			String from = idFrom.getDateDashed();
			String till = idTill.getDateDashed();
			Card card = ((Card) CardList.getInstance().elementAt(CardList.getInstance().filterIndex));			
			// A fresh list replaces the card's old transactions before loading, so results from an
			// earlier period are not mixed in; the outcome is reported to the shared listener.
			card.transactions = new TransactionList();
			card.transactions.load(from, till, card.pan, listener);
		}

	}


}
