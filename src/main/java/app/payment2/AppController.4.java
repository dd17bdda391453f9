/*
 * Runs the card screens of the payment module: passport entry for issuing a QIWI Visa Card, the
 * FAQ, the virtual card menu, the list of own cards, per-card actions, transfer to the wallet and
 * the statement. Each screen method works in two phases. With a null form it builds a Form2 with a
 * numeric screen id, hooks this controller to the menu and shows it. Called again with that form
 * and a command, it validates input and starts a server request or a payment. The screens share
 * state: currentCard is set when a card is chosen and read by later actions, and amount is kept
 * between the two steps of a transfer.
 */
package app.payment2;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import qiwi.QiwiMidlet;
import app.cards.CardList;
import app.cards.PersonalData;
import app.cards.QvcFaq;
import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.InputForm;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.TextField2;

public final class AppController implements CommandListener, Listener, Runnable {

	/**
	 * The yes/no pair is passed to Form2.confirm by showCardActions and transferToWallet; the
	 * chosen command comes back to the handler given there.
	 */
	public static final Command noCommand = new Command( "Нет", Command.CANCEL, 1 );
	public static final Command yesCommand = new Command( "Да", Command.OK, 2 );
	/**
	 * Blank static finals must, by Java rules, be assigned exactly once in a static initializer
	 * before use.
	 */
	public static final Command okCommand;
	public static final Command addCommand;
	public static final Command cancelCommand;
	public static final Command deleteCommand;
	private static Command backCommand;
	public static final Command confirmCommand;
	private static Command aboutCommand;
	private static Command buyCommand;
	private static Command continueCommand;
	private static Command detailsCommand;
	private static Command buyCardCommand;
	private static Command issueCommand;

	public static Image lceIcon;
	private static Image dotGrayIcon;
	public static Image bannerImage, iconImage, folderIcon, payIcon, balanceIcon;
	private static Image cardIcon;

	/**
	 * Form shown again once a wallet transfer has been started, after the confirmation form is
	 * dismissed.
	 */
	public Form2 form;
	public static QiwiMidlet midlet;
	/**
	 * Set by showCardActions and read later by the statement, top-up and transfer actions, so
	 * those actions always refer to the card picked last.
	 */
	public CardInfo currentCard;
	/**
	 * Holds the trimmed transfer sum between the continue step and the confirming yes step of
	 * transferToWallet.
	 */
	private String amount;

	/**
	 * Passed to CardList.search and PaymentBatch.sendAuth so that their asynchronous results reach
	 * this controller through ScreenListener.
	 */
	public final Listener listener = new ScreenListener(this);

	/**
	 * Экран оформления карты QIWI Visa Card.
	 * При первом вызове строится форма ввода паспортных данных. По команде оформления или покупки
	 * проверяется заполнение всех полей, после чего данные отправляются на сервер.
	 * @param form - форма с введёнными данными или null для построения экрана
	 * @param command - производимая команда
	 */
	private void issueCard(Form2 form, Command command) {

		if ( null == form ) {

			// Item order matters: 0 and 1 are notes, then label/field pairs, so the fields end up
			// at indices 3, 5, 7 and 9, which the validation below reads directly.
			final Form2 mf = new Form2( 518, "QIWI Visa Card" );
			mf.append( new MenuItem( "Введите ваши действительные паспортные данные. Передача этих данных строго конфиденциальна и защищена. Данные вводятся латинскими буквами." ) );
			mf.append( new MenuItem( "Стоимость выпуска: 10 рублей.\nПлатежи по карте: 1,5% от суммы платежа." ) );
			PersonalData personal = CardList.getInstance().getPersonalData();
			mf.append( new MenuItem( "Фамилия:" ) );
			// The data tag set on each field below is reused as the parameter name when the paid
			// issue request is built.
			TextField2 tf = new TextField2( 65535 );
			((Item) tf).data = "from_name_f";
			// The saved full name is split at its first space: "Ivan Petrov" gives surname
			// "Petrov" here and first name "Ivan" below. If there is no space, or the space is at
			// index 0, both fields stay empty.
			if ( personal != null && personal.fio.indexOf( " " ) > 0 )
				tf.setText( personal.fio.substring( personal.fio.indexOf( " " ) + 1 ).trim() );
			mf.append( tf );
			mf.append( new MenuItem( "Имя:" ) );
			tf = new TextField2( 65535 );
			((Item) tf).data = "from_name";
			if ( personal != null && personal.fio.indexOf( " " ) > 0 )
				tf.setText( personal.fio.substring( 0, personal.fio.indexOf( " " ) ).trim() );
			mf.append( tf );
			mf.append( new MenuItem( "Паспорт:" ) );
			tf = new TextField2( 65535 );
			((Item) tf).data = "document_number";
			if ( personal != null  )
				tf.setText(  personal.documentNumber );
			mf.append( tf );
			mf.append( new MenuItem( "Адрес:" ) );
			tf = new TextField2( 65535 );
			((Item) tf).data = "from_address";
			if ( personal != null )
				tf.setText( personal.address );
			mf.append( tf );


			// Without saved personal data the button starts a paid issue (buyCardCommand); with
			// saved data it starts a search (issueCommand).
			if(personal == null)
				mf.append( MenuItem.createFromCommand(buyCardCommand) );
			else
				mf.append( MenuItem.createFromCommand(issueCommand) );
			((Item) mf.menu).setCommandListener( this );
			((Item) mf.menu).addCommand( Commands.back );
			Form2.show( mf );

		} else if ( command == issueCommand || command == buyCardCommand  ) {

			boolean validation = true;
			// Fields are checked in screen order and only the first empty one is reported, so the
			// user fixes them one at a time.
			if ( ( form.getItem( 3 ).getText() == null || form.getItem( 3 ).getText().trim().length() == 0 ) ) {
				validation = false;
				Form2.alert( "QIWI Visa Card", AlertType.WARNING, "Не заполнено поле \"фамилия\"!" );
			}
			else
			if ( ( form.getItem( 5 ).getText() == null || form.getItem( 5 ).getText().trim().length() == 0 ) ) {
				validation = false;
				Form2.alert( "QIWI Visa Card", AlertType.WARNING, "Не заполнено поле \"имя\"!" );
			}
			else
			if ( ( form.getItem( 7 ).getText() == null || form.getItem( 7 ).getText().trim().length() == 0 ) ) {
				validation = false;
				Form2.alert( "QIWI Visa Card", AlertType.WARNING, "Не заполнено поле \"паспорт\"!" );
			}
			else
			if ( ( form.getItem( 9 ).getText() == null || form.getItem( 9 ).getText().trim().length() == 0 ) ) {
				validation = false;
				Form2.alert( "QIWI Visa Card", AlertType.WARNING, "Не заполнено поле \"адрес\"!" );
			}
			if ( validation ) {
				if(command == issueCommand){
					// The search receives trimmed values, and its answer arrives through listener.
					CardList.getInstance().search(
							form.getItem( 3 ).getText().trim(),
							form.getItem( 5 ).getText().trim(),
							form.getItem( 7 ).getText().trim(),
							form.getItem( 9 ).getText().trim(), listener );
				}
				else if(command == buyCardCommand){
						ParamRecord value;
						// Paid issue goes to provider 20244 for "10.00", which matches the issue
						// price stated on the screen.
						Payment paywl = new Payment(new Provider(20244));
						paywl.paidAmount = "10.00";
						paywl.catalog = new ParamList();
						// Each parameter is named by the field's data tag. The values are sent
						// untrimmed, unlike the search path.
						value = new ParamRecord((String)form.getItem(3).data);
						value.value = form.getItem(3).getText();
						paywl.catalog.addElement(value);
						value = new ParamRecord((String)form.getItem(5).data);
						value.value = form.getItem(5).getText();
						paywl.catalog.addElement(value);
						value = new ParamRecord((String)form.getItem(7).data);
						value.value = form.getItem(7).getText();
						paywl.catalog.addElement(value);
						value = new ParamRecord((String)form.getItem(9).data);
						value.value = form.getItem(9).getText();
						paywl.catalog.addElement(value);

						// A batch holding this single payment is authorised, and the result goes
						// to listener.
						PaymentBatch batch = new PaymentBatch((byte) 0);
						batch.addElement(paywl);
						batch.sendAuth(this.listener);

				}
			}
		}
	}

	/**
	 * Экран помощи по виртуальным картам.
	 * При выборе вопроса из списка отображается экран 512 с ответом на него.
	 *
	 * @param form - форма со списком вопросов или null для построения экрана
	 * @param command - производимая команда
	 */
	private void showFaq(Form2 form, Command command) {
		if ( null == form ) {

			final Form2 mf = new Form2( 511, "Помощь" );
			mf.listMode = true;

			// One list row per question, so the selected index lines up with QvcFaq.answers.
			for ( int i = 0; i < QvcFaq.questions.length; i++ )
				mf.append( MenuItem.createImageItem( QvcFaq.questions[ i ], (Image) null ) );

			((Item) mf.menu).setCommandListener( this );
			((Item) mf.menu).addCommand( Commands.select );
			((Item) mf.menu).addCommand( Commands.back );
			Form2.show( mf );

		} else if ( command == Commands.select ) {

			int k = form.getSelectedIndex();
			// An index outside answers, or a null answer, shows nothing and leaves the list on
			// screen.
			if ( k < QvcFaq.answers.length && k >= 0 && QvcFaq.answers[ k ] != null ) {

				final Form2 mf = new Form2( 512, "Помощь" );
				mf.listMode = false;

				mf.append( new MenuItem( QvcFaq.questions[ k ], Item.titleStyle ) );
				mf.append( new MenuItem( QvcFaq.answers[ k ] ) );
				((Item) mf.menu).setCommandListener( this );
				((Item) mf.menu).addCommand( Commands.back );
				Form2.show( mf );
			}
		}
	}

	/**
	* Главное меню виртуальных Visa карт.
	* Отображается меню с двумя пунктами: первый запускает покупку новой карты,
	* второй загружает перечень карт на текущем аккаунте.
	*
	* @param f - форма меню или null для построения экрана
	* @param c - производимая команда
	*/
	private void showCardMenu(Form2 f, Command c) {
		if (f == null) {
			Form2 mf = new Form2(355, "QIWI Visa Virtual");

			// Each item carries its own command, so picking a row reports buyCommand or
			// Commands.select to showCardMenu.
			MenuItem i = MenuItem.createImageItem("Купить новую карту", cardIcon);
			i.setItemCommand(buyCommand);
			mf.append(i);

			i = MenuItem.createImageItem("Управлять картами", cardIcon);
			i.setItemCommand(Commands.select);
			mf.append(i);

			((Item) mf.menu).addCommand( Commands.back );
			((Item) mf.menu).setCommandListener(this);
			Form2.show(mf);

		} else if (c == Commands.select) {
			// Cards load asynchronously with this as the callback, and the list screen is built
			// after they arrive.
			VirtualCardList.getInstance().loadCards(this);

		}else if (c == buyCommand) {
			// A new card is bought as an ordinary payment to provider 944, run by Executor.
			Provider p = new PaymentFactory().createProvider(944);
			Payment pa = new Payment(p);
			Executor.start(pa);
		}
	}
	/**
	 * Инициализирует экран управления виртуальными Visa картами
	 * Пользователь может осуществлять управление картами и их финансовыми операциями.
	 *
	 * @param f - форма с отображением перечня карт
	 * @param c - производимая команда
	 */
	private void showOwnCards(Form2 f, Command c) {
		if (f == null) {
			Form2 mf = new Form2(350, "Ваши карты");
			if (mf.screenId == 350) {
				mf.clear();
				Vector cards = VirtualCardList.getInstance();
				int size = cards.size();

				if (size == 0) {
					MenuItem mi = new MenuItem("У вас отсутствуют купленные\n QIWI Visa Virtual ", 1);
					mf.append(mi);
				} else {
					for (int i = 0; i < size; i ++) {
						CardInfo ci = (CardInfo)cards.elementAt(i);
						// Each row has three lines: the card number, the expiry and the balance in
						// roubles.
						Item mi = MenuItem.createImageItem( ci.getPan() + "\n" + ci.getExpiryFormatted() + "\n" + ci.getBalance() + " руб.", cardIcon);
						// The card object is stored on the row so that a later selection can get
						// it back.
						mi.data = ci;
						mi.setItemCommand(Commands.select);
						mf.append(mi);
					}
				}

				// Select is offered only when there are cards; with none, only the notice and the
				// back commands remain.
				if (size > 0)
					((Item) mf.menu).addCommand(Commands.select);
				else
					((Item) mf.menu).removeCommand(Commands.select);

				((Item) mf.menu).addCommand( Commands.back );
				((Item) mf.menu).addCommand(backCommand);
				((Item) mf.menu).setCommandListener(this);
				mf.refresh();
			}
			Form2.show(mf);

		} else {
			// With no row selected, ci is null.
			CardInfo ci = (f.getSelectedItem() == null)? null : (CardInfo)f.getSelectedItem().data;

			if ( c == Commands.select )
				showCardActions(null, null, ci);
			else
			if ( c == backCommand )
				VirtualCardList.getInstance().loadCards(this);
		}
	}

	/**
	 * Инициализация экрана списка возможностей
	 * По выбору пользователем пункта из перечня возможностей происходит соответствующий запуск процесса
	 * @param f - форма с отображением перечня карт
	 * @param c - производимая команда
	 * @param ci - карта
	 */
	private void showCardActions(Form2 f, Command c, CardInfo ci) {
		if (f == null) {
			// Stored because the later select call passes no card; the switch below works on this
			// field.
			this.currentCard = ci;
			String sum = ci.getBalance();
			Form2 mf = new Form2(370, "Ваши возможности");
			MenuItem mi = new MenuItem("баланс: " + sum + " руб.");

			mf.append(mi);
			// These ids come back as the item tag and choose the branch of the switch below.
			mi = MenuItem.createImageItemWithId("Получить реквизиты карты", null, 130);
			mf.append(mi);
			mi = MenuItem.createImageItemWithId("Выписка по счету", null, 100);
			mf.append(mi);

			mi = MenuItem.createImageItemWithId("Пополнить карту", null, 110);
			mf.append(mi);
			// The transfer item is hidden only for the exact strings "0" and "0.00"; a zero
			// written any other way still shows it.
			if ( !sum.equals( "0" ) && !sum.equals( "0.00") ) {
				mi = MenuItem.createImageItemWithId("Перевести в QIWI Кошелек", null, 120);
				mf.append(mi);
			}

			((Item) mf.menu).setListener( this );
			((Item) mf.menu).addCommand( Commands.back );
			mf.menu.setItemCommand( Commands.select );
			Form2.show( mf );

		} else if ( c == Commands.select ) {
			switch (f.getSelectedItem().tag) {
				case 100:
					CardOperations hcops = CardOperations.forCard(this.currentCard);
					hcops.load(this);
					break;
				case 110:
					// Top-up is a payment to provider 20082 named by the card number, with rate
					// rule "3.5", rounding 1 and a timeout of 25 * 60000 = 1,500,000 ms, which is
					// 25 minutes.
					Provider i = new Provider(20082);
					i.name = this.currentCard.getPan();
					i.rateRule = "3.5";
					i.rounding = 1;
					i.timeout = 25 * 60000;
					Executor.start(new Payment(i));
					break;
				case 120:
					transferToWallet(null, null, this.currentCard);
					break;
				case 130:
					// The SMS confirmation is handled by a CardActions object, not by this
					// controller.
					Form2.confirm(370, "SMS", AlertType.CONFIRMATION, "Хотите получить SMS с реквизитами карты?", new Command[] {yesCommand, noCommand }, new CardActions(this) );
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Перевод средств с карты на счёт QIWI Кошелька
	 * @param f - форма с отображением баланса
	 * @param c - производимая команда
	 * @param ci - карта
	 */
	private void transferToWallet(Form2 f, Command c, CardInfo ci) {
		if (f == null) {

			Form2 mf = new Form2(360, "Списание");
			MenuItem mi = new MenuItem("баланс: " + ci.getBalance() + " руб.");

			mf.append(mi);
			mi = new MenuItem( "Укажите сумму, которую Вы хотите перевести с карты " + ci.getPan() + " на счет Вашего QIWI Кошелька", 1 );

			mf.append(mi);
			// The input accepts up to ten digits and is filled in with the whole balance.
			InputForm ff = new InputForm( "\\d{10}", 10 );
			ff.setText(ci.getBalance());
			mf.append(ff);
			((Item) mf.menu).addCommand( Commands.back );
			((Item) mf.menu).addCommand( continueCommand );
			mi = MenuItem.createFromCommand(continueCommand);
			mf.append(mi);
			((Item) mf.menu).setListener( this );
			Form2.show( mf );
		} else 	if ( c == continueCommand ) {
				// Item 2 is the input field (0 is the balance line and 1 the prompt); its trimmed
				// text is kept in amount for the yes step.
				amount = f.getItem( 2 ).getText().trim();
				// An empty sum or exactly "0" returns without any message; a value such as "00"
				// still goes on to confirmation.
				if (amount.length() == 0 || amount.equals("0") ) {
					return;
				}
				// This controller is the confirm handler, so yesCommand comes back here and
				// reaches the branch below.
				Form2.confirm( 360, "Подтверждение", AlertType.CONFIRMATION, "Вы действительно хотите перевести указанную сумму на счёт вашего QIWI Кошелька?\n ВНИМАНИЕ! Выполнение операции займет несколько минут.", new Command[] { yesCommand, noCommand }, this );
		} else if (c == yesCommand) {

				// The transfer uses the amount saved at the continue step and the card passed in
				// by the caller.
				VirtualCardList.getInstance().loadPayment(this, amount, ci);
				Form2.show(this.form);
				Form2.dismiss(f);
		}
	}

	/**
	 * Инициализация списка детальной выписки по карте
	 * @param f - форма с отображением выписки
	 * @param c - производимая команда
	 */
	private void showStatement(Form2 f, Command c) {
		if (f == null) {
			Form2 mf = new Form2(380, "Выписка по счету");

			// Filling is a separate method so that the same form can be cleared and filled again
			// when the operations reload.
			fillStatement(mf);

			Form2.show( mf );

		} else if (c == backCommand) {
			// Back reloads the operations of the current card, which fills the statement again.
			CardOperations hcops = CardOperations.forCard(currentCard);
			hcops.load(this);
		}  else if (c == detailsCommand) {
			// The selected row holds the PaymentDetails set by fillStatement.
			PaymentDetails pd = (PaymentDetails)f.getSelectedItem().data;

			Form2 mf = new Form2("Транзакция");

			MenuItem mi = MenuItem.createLabeledField("Дата создания платежа", pd.getCreatedDate());
			mf.append(mi);

			mi = MenuItem.createLabeledField("Дата проведения платежа", pd.getProcessedDate());
			mf.append(mi);

			mi = MenuItem.createLabeledField("Получатель", pd.getRecipient());
			mf.append(mi);

			mi = MenuItem.createLabeledField("Комментарий", pd.getComment());
			mf.append(mi);

			mi = MenuItem.createLabeledField("Сумма платежа в рублях", pd.getAmountRub());
			mf.append(mi);

			mi = MenuItem.createLabeledField("Сумма платежа в валюте платежа", pd.getAmountInCurrency());
			mf.append(mi);

			mi = MenuItem.createLabeledField("Валюта платежа", pd.getCurrency());
			mf.append(mi);

			mi = MenuItem.createLabeledField("Валюта карты", pd.getCardCurrency());
			mf.append(mi);

			((Item) mf.menu).setListener(this);
			((Item) mf.menu).addCommand( Commands.back );

			Form2.show(mf);

		}
	}
	/**
	 * Прорисовка списка детальной выписки платежных операций по карте
	 * @param mf - форма выписки
	 */
	private void fillStatement(Form2 mf) {

		// Only a statement form with id 380 is filled, and it is cleared first so that a reload
		// does not duplicate rows.
		if (mf != null && mf.screenId == 380) {
			mf.clear();
			Vector at = CardOperations.getOperations();
			int size = at.size();

			// An empty list is shown as a load failure, not as a statement with no operations.
			if (size == 0) {
				MenuItem mi = new MenuItem("Не удалось загрузить список операций по карте. Попробуйте повторить позднее.", 1);
				mf.append(mi);
			} else {
				for (int i = 0; i < size; i++) {


						PaymentDetails pd = (PaymentDetails)at.elementAt(i);
						// Every operation row is followed by a separator, so operation i sits at
						// item 2i.
						Item mi = MenuItem.createImageItem(pd.getSummary(), (Image) null);
						mi.data = pd;
						mi.setItemCommand(detailsCommand);
					mf.append(mi);
					mi = MenuItem.createSeparator();
					mf.append(mi);
			}
				}

			((Item) mf.menu).setListener(this);
			((Item) mf.menu).addCommand( Commands.back );
			// The details command is added only when there are operations to open.
			if (size > 0)
				((Item) mf.menu).addCommand(detailsCommand);
			else
				((Item) mf.menu).removeCommand(detailsCommand);
			((Item) mf.menu).addCommand( backCommand );

			mf.refresh();
		}
	}

}
