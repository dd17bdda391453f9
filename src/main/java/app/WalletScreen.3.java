/*
 * Builds the card wallet screens and handles their commands: a card list, a card action menu, a
 * report-period form, a transaction list with per-transaction details, a passport form for getting
 * or reissuing a card, and a help list. Each show method has two modes. Called with a null form,
 * it builds and displays the screen with this object as command listener. Called with an existing
 * form and a command, it handles that command. The selected card index in CardRegistry links the
 * screens: the card list sets it, and the period, transaction and menu screens read it. Network
 * results go to the shared ResponseHandler listener rather than back to these methods.
 */
package app;

import app.faq.CardItem;
import app.faq.CardRegistry;
import app.faq.FaqContent;
import app.faq.Transaction;
import app.faq.TransactionList;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import ui.CommandEvent;
import ui.CommandListener;
import ui.Commands;
import ui.Form;
import ui.FormItem;
import ui.InputField;
import ui.PatternField;

/**
 * Visa Card wallet screen.
 */
public final class WalletScreen implements ScreenListener, CommandListener, Runnable {
	
    /**
     * Yes/no pair offered, in that order, in the close-card confirmation alert of the card menu.
     */
    public static final Command yesCommand = new Command("Да", Command.OK, 2);
    public static final Command noCommand = new Command("Нет", Command.CANCEL, 1);
	private static Command cardDetailsCommand;
	private static Command closeCardCommand;
	private static Command activateCommand;
    public static Image PROVIDER_IMAGE;
	public static final Command nextCommand;
	private static Command cardListCommand;
	private static Command EXIT_COMMAND;
	public static final Command editCommand;
	public static final Command DELETE_COMMAND;
	private static Command reissueCardAltCommand;
	public static final Command addCommand2;
	
	/**
	 * Receives the asynchronous results of detail loading, transaction loading, card requests and
	 * payment sending started from these screens.
	 */
	public final ScreenListener listener = new ResponseHandler(this);

	/**
	 * Lists every registered card, one item per card, and on OK records the chosen index as the
	 * selected card before opening the period form.
	 */
	private void showCardList(Form screen, Command cmd) {
		int index;
		if (screen == null)
        {
            screen = new Form(513, "QIWI Visa Card");
 
            for (int i = 0; i < CardRegistry.cards().size(); i++) {
                // Status 0 marks the active card, which shows its expiry date on a green
                // background. Any other status shows the card number and closing date.
                if (((CardItem) CardRegistry.cards().elementAt(i)).status == 0) {
        			FormItem item = FormItem.ofImage(((CardItem) CardRegistry.cards().elementAt(i)).title + "\nВаша активная карта\nИстекает: "
        					+ ((CardItem) CardRegistry.cards().elementAt(i)).expires, (Image) null);
        			item.color = 0xaaffaa;
                	screen.append(item);
                }
                else {
                	screen.append(FormItem.ofImage(((CardItem) CardRegistry.cards().elementAt(i)).title + "\n"
        					+ ((CardItem) CardRegistry.cards().elementAt(i)).number + "\nЗакрыта: "
        					+ ((CardItem) CardRegistry.cards().elementAt(i)).closed, (Image) null));
                }
            }
 
            ((CommandEvent) screen.commands).setListener(this);
			((CommandEvent) screen.commands).addCommand(Commands.OK);
			((CommandEvent) screen.commands).addCommand(Commands.BACK);
            Form.show(screen);
 
			return;
 
		}	
		if (cmd == Commands.OK) {

			index = screen.getSelectedIndex();
			// The bounds check stops a negative index (no selection) or a stale index from being
			// stored as the selection.
			if (index >= 0 && index < CardRegistry.cards().size()) {
				CardRegistry.cards().selected = index;
				showPeriodForm(null, null);
			}
		}
	}
	
	/**
	 * Card action menu. Each command item is followed by its explanatory text, and the item
	 * selected by default triggers the details request.
	 */
	private void showCardMenu(Form screen, Command cmd) {
		CardItem card;
		if (screen == null) {
			screen = new Form(516, "QIWI Visa Card");
			
			screen.append(FormItem.ofCommand(cardDetailsCommand));
			screen.append(FormItem.text("Получить реквизиты вашей карты через SMS (не более 1 раза в день). Услуга бесплатна."));
			
			screen.append(FormItem.ofCommand(EXIT_COMMAND));
			screen.append(FormItem.text("Вы можете перевыпустить вашу QIWI Visa Card в любой момент. При этом старая карта будет удалена из QIWI Кошелька, а новая - открыта."));
			
			screen.append(FormItem.ofCommand(closeCardCommand));
			screen.append(FormItem.text("Если вы хотите отказаться от использования QIWI Visa Card, вы можете закрыть её в любой момент. После этого дальнейшее использование счета QIWI Кошелька по реквизитам этой карты будет невозможно."));

			((CommandEvent) screen.commands).setListener(this);
			screen.commands.setDefault(cardDetailsCommand);
			((CommandEvent) screen.commands).addCommand(Commands.BACK);
            Form.show(screen);
            
        }
        else {
        	if (cmd == cardDetailsCommand) {

				// When no card is selected, each branch falls through without any feedback.
				card = CardRegistry.cards().selectedCard();
				if (card != null) {
					card.loadDetails(listener);
					return;
				}
        	}
        	else if (cmd == closeCardCommand) {
				card = CardRegistry.cards().selectedCard();
				if (card != null) {
					// The answer to this confirmation goes to a BalanceRefresher bound to this
					// screen, not to this method.
					Form.alertWithCommands(
							516,
							"QIWI Visa Card", 
							AlertType.CONFIRMATION,
							"Вы действительно хотите закрыть карту?",
							new Command[] { noCommand, yesCommand },
							new BalanceRefresher(this));
					return;
				}		
        	}
        	else if (cmd == EXIT_COMMAND) {
				// This command reopens the passport form, which is prefilled from the selected
				// card and so offers reissue rather than activation.
				showPassportForm(null, null);
					return;
        	}
		}
	}
	
	/**
	 * Shows the selected card's transactions loaded by the period form. On OK it opens a detail
	 * screen for the chosen entry.
	 */
	public final void showTransactions(Form screen, Command cmd) {
		Transaction t;
		if (screen == null) {
            screen = new Form(515, "QIWI Visa Card");
 
			Vector list = ((CardItem) CardRegistry.cards().elementAt(
					CardRegistry.cards().selected)).transactions;
			
			// A null list and an empty list both produce a single message item, and the list gets
			// only a BACK command.
			if (list == null || list.size() == 0) {
				screen.append(new FormItem("Нет отчетов за выбранный период времени", 1));
			}
			else {

			((CommandEvent) screen.commands).addCommand(Commands.OK);
			
			// Each transaction becomes a choice item titled with its account and amount, with its
			// description as subtitle.
			for (int i = 0; i < list.size(); i++) {
				CommandEvent choice = FormItem.choice(
						((Transaction)list.elementAt(i)).account,
						((Transaction)list.elementAt(i)).amount);
	            choice.subtitle = ((Transaction)list.elementAt(i)).getDescription();
	            choice.selected = true;
	            
		        screen.append(choice);
			}
			
			screen.commands.setDefault(Commands.OK);
			((CommandEvent) screen.commands).addCommand(Commands.OK);
			}
            ((CommandEvent) screen.commands).setListener(this);
 			((CommandEvent) screen.commands).addCommand(Commands.BACK);
            Form.show(screen);			
		}
		else {
			if (cmd == Commands.OK) {
				int index = screen.getSelectedIndex();
				// The selected index addresses the same transactions vector the list was built
				// from, so list order and vector order must match.
				t = (Transaction) ((CardItem) CardRegistry.cards().elementAt(CardRegistry.cards().selected)).transactions.elementAt(index);
				if (t != null) {
					screen = new Form(517, "QIWI Visa Card");
					
		            String status = "Не обработан";
		            // Codes 0, 2, 3 and 4 have their own labels. Any other code, 1 included, keeps
		            // the default "not processed" text.
		            switch(t.getStatus()) {
		            case 0:
		            	status = "Платеж ожидает подтверждения"; 
		                break;
		            case 4:
		            	status = "Не проведен";
		                break;
		            case 2:
		            	status = "В обработке";
		            	break;
		            case 3:
		            	status = "Проведен";
		                break;
		            }
		            FormItem item = FormItem.labeled("Статус:", status);
		            item.setText(t.getDescription());				
		        	screen.append(item);
		        	
		        	if (t.errorCode != 0) {
		        		// A nonzero error code is shown as text when NetworkRequest knows it.
		        		// Otherwise the raw code is shown.
		        		String et = NetworkRequest.errorText(t.errorCode);
		        		if (et == null) et = "Код ошибки: " + t.errorCode;
		        		screen.append(FormItem.labeled("Ошибка", et));
		        	}
		        	
		        	// Type 0 is labelled as an amount to be credited. Every other type is labelled
		        	// as an amount to be debited.
		        	if (t.type == 0)
		        		screen.append(FormItem.labeled("Сумма к зачислению:", t.amount + " руб."));
		        	else
		        		screen.append(FormItem.labeled("Сумма к списанию:", t.amount + " руб."));
		        	// Optional fields appear only when present. Currency, auth code and comment
		        	// are also skipped when empty, but the reference is skipped only when null.
		        	if (t.currency != null && t.currency.length() > 0)
		        		screen.append(FormItem.labeled("Сумма в валюте платежа:", t.currency));
		        	if (t.authCode != null && t.authCode.length() > 0)
		        		screen.append(FormItem.labeled("Код авторизации:", t.authCode));
		        	screen.append(FormItem.labeled("Номер счета:", t.account));
		        	screen.append(FormItem.labeled("Дата:", t.date));
		        	if (t.comment != null && t.comment.length() != 0)
		        		screen.append(FormItem.labeled("Комментарий:", t.comment));
		        	if (t.reference != null)
		        		screen.append(FormItem.labeled("Транзакция", t.reference));

		            ((CommandEvent) screen.commands).setListener(this);
					((CommandEvent) screen.commands).addCommand(Commands.BACK);
		            Form.show(screen);
				}
			}
		}
	}

	/**
	 * Asks for a report period for the selected card and starts loading its transactions.
	 */
	private void showPeriodForm(Form screen, Command cmd) {
        if (screen == null) {
            screen = new Form(514, "QIWI Visa Card");
            
            // Default report period: from a week ago up to tomorrow
            Date curTime = new Date(System.currentTimeMillis() - (24 * 60 * 60 * 1000 * 7));
            
            // Labels and date fields alternate, which puts the date fields at indexes 1 and 3, the
            // positions read back on the next command.
            screen.append(new FormItem("c:"));
            screen.append(PatternField.ofDate(curTime));
            screen.append(new FormItem("по:"));
            // 24*60*60*1000 = 86,400,000 ms, one day. The week offset above is 604,800,000 ms,
            // which still fits in int arithmetic.
            screen.append(PatternField.ofDate(new Date(System.currentTimeMillis() + (24 * 60 * 60 * 1000))));

			((CommandEvent) screen.commands).addCommand(Commands.BACK);
			screen.commands.setDefault(nextCommand);
            ((CommandEvent) screen.commands).setListener(this);
            Form.show(screen);

		}
		else 
		if (cmd == nextCommand) {
			long timeFrom = 0;
			long timeTo = 0;
			PatternField pfFrom = (PatternField)screen.getItem(1);
			PatternField pfTo = (PatternField)screen.getItem(3);
			
			timeFrom = pfFrom.getDate().getTime();
			timeTo = pfTo.getDate().getTime();
			
			// Equal dates give a delta of 0 and are accepted. Only an end date before the start
			// date is rejected.
			long delta = timeTo - timeFrom;
				
			if (delta < 0) {
				Form.alert("QIWI", AlertType.ERROR, "Период указан неверно");
			}
			else {
				// The server gets the fields' formatted text, not the millisecond values used for
				// the check.
				String periodFrom = pfFrom.getValue();
				String periodTo = pfTo.getValue();
				
				CardItem card = (CardItem) CardRegistry.cards().elementAt(CardRegistry.cards().selected);

				// A fresh list replaces the card's previous transactions before the load starts,
				// so old results are discarded even if the load fails.
				card.transactions = new TransactionList();
				card.transactions.load(periodFrom, periodTo, card.title, listener);
			}
		}
	}

	/**
	 * Collects name, passport and address. With no selected card it offers activation, otherwise
	 * reissue.
	 */
	private void showPassportForm(Form screen, Command cmd) {
		if (screen == null) {
            screen = new Form(518, "QIWI Visa Card");
            
            
            screen.append(new FormItem("Введите ваши действительные паспортные данные. Передача этих данных строго конфиденциальна и защищена. Данные вводятся латинскими буквами."));
            
            // The two intro texts take indexes 0 and 1, so the four input fields land at 3, 5, 7
            // and 9, after their labels.
            screen.append(new FormItem("Стоимость выпуска: 10 рублей.\nПлатежи по карте: " +
            										 "1,5% от суммы платежа."));
            InputField inf;
            CardItem card = CardRegistry.cards().selectedCard();
           
            
            screen.append(new FormItem("Фамилия:"));
            inf = new InputField(65535);
            ((CommandEvent) inf).name = "from_name_f";
            // The holder is split at the first space: the text before it fills the first name and
            // the text after it fills the surname, so "AB CD" gives surname "CD" and name "AB". A
            // holder with no space, or one starting with a space, leaves both fields empty.
            if (card != null && card.holder.indexOf(" ") > 0)
            	inf.setText(card.holder.substring(card.holder.indexOf(" ") + 1).trim()); 
            screen.append(inf);
            
            
            screen.append(new FormItem("Имя:"));
            inf = new InputField(65535);
            ((CommandEvent) inf).name = "from_name";
            if (card != null && card.holder.indexOf(" ") > 0)
            	inf.setText(card.holder.substring(0, card.holder.indexOf(" ")).trim());
            screen.append(inf);
            
            screen.append(new FormItem("Паспорт:"));
            inf = new InputField(65535);
            ((CommandEvent) inf).name = "document_number";
            if (card != null)
            	inf.setText(card.documentNumber);
            screen.append(inf);
            
            screen.append(new FormItem("Адрес:"));
            inf = new InputField(65535) ;
            ((CommandEvent) inf).name = "from_address";
            if (card != null)
            	inf.setText(card.address);
            screen.append(inf);
            
            
            if (card == null) {
            	screen.append(FormItem.ofCommand(activateCommand));
            }
            else {
            	screen.append(FormItem.ofCommand(reissueCardAltCommand));
            }

            ((CommandEvent) screen.commands).setListener(this);
        	((CommandEvent) screen.commands).addCommand(Commands.BACK);			
            Form.show(screen);

		}
		else {
			if  (cmd == activateCommand || cmd == reissueCardAltCommand) {
				boolean cont = true;
	           
				// Checks the fields in form order and alerts only for the first blank one.
				// Whitespace-only text counts as blank.
				if (screen.getItem(3).getText() == null 
						|| screen.getItem(3).getText().trim().length() == 0) {
					cont = false;
					Form.alert("QIWI Visa Card", AlertType.WARNING,
							"Не заполнено поле \"фамилия\"!");
				}
				else if (screen.getItem(5).getText() == null 
						|| screen.getItem(5).getText().trim().length() == 0) {
					cont = false;
					Form.alert("QIWI Visa Card", AlertType.WARNING,
							"Не заполнено поле \"имя\"!");
				}
				else if (screen.getItem(7).getText() == null 
						|| screen.getItem(7).getText().trim().length() == 0) {
					cont = false;
					Form.alert("QIWI Visa Card", AlertType.WARNING,
							"Не заполнено поле \"паспорт\"!");
				}
				else if (screen.getItem(9).getText() == null 
						|| screen.getItem(9).getText().trim().length() == 0) {
					cont = false;
					Form.alert("QIWI Visa Card", AlertType.WARNING,
							"Не заполнено поле \"адрес\"!");
				}
				
				if (cont) {
					// Reissue sends trimmed values through the registry's card request.
					if (cmd == reissueCardAltCommand) {
	           		
						CardRegistry.cards().requestCard(screen.getItem(3).getText().trim(),
								screen.getItem(5).getText().trim(),
								screen.getItem(7).getText().trim(),
								screen.getItem(9).getText().trim(),
								listener);
					}
					else {
						// A new card is issued through a paid payment carrying the passport fields
						Provider p = new Provider(20244);
						// The payment carries a fixed amount and one extra field per input. Each
						// field is keyed by the input's name, as set when the form was built, and
						// carries its untrimmed text.
						Payment pm = new Payment(p);
						pm.amount = "10.00";
				        pm.extraFields = new ExtraFieldList();
				        
				        ExtraField field1 = new ExtraField((String)screen.getItem(3).name, null, 0);
			        	field1.value = screen.getItem(3).getText();	        	
				        pm.extraFields.addElement(field1);
				        
				        ExtraField field2 = new ExtraField((String)screen.getItem(5).name, null, 0);
			        	field2.value = screen.getItem(5).getText();	        	
				        pm.extraFields.addElement(field2);
				        
				        ExtraField field3 = new ExtraField((String)screen.getItem(7).name, null, 0);
			        	field3.value = screen.getItem(7).getText();	        	
				        pm.extraFields.addElement(field3);			
				        
				        ExtraField field4 = new ExtraField((String)screen.getItem(9).name, null, 0);
			        	field4.value = screen.getItem(9).getText();	        	
				        pm.extraFields.addElement(field4);			
						
				        // The single payment is wrapped in a FavoritesList, and that list sends
				        // it, with the result going to the shared listener.
				        FavoritesList fl = new FavoritesList();
				        fl.addElement(pm);
				        fl.sendPayment(listener);
					}
				}
			}
		}
	}
	/**
	 * Lists the help questions. On OK it opens the matching answer.
	 */
	private void showHelp(Form screen, Command cmd) {
		int index;
		if (screen == null)
        {
            screen = new Form(511, "Помощь");
            screen.scrollable = true;

            for (int i = 0; i < FaqContent.faqQuestions.length; i++) {
            	screen.append(FormItem.ofImage(FaqContent.faqQuestions[i], (Image) null));
            }

            ((CommandEvent) screen.commands).setListener(this);
			((CommandEvent) screen.commands).addCommand(Commands.OK);
			((CommandEvent) screen.commands).addCommand(Commands.BACK);
            Form.show(screen);

			return;

		}	
		if (cmd == Commands.OK) {
			index = screen.getSelectedIndex();
			// An index outside the answers array, or a question with a null answer, leaves the
			// list screen shown.
			if (index < FaqContent.faqAnswers.length && index >= 0 && FaqContent.faqAnswers[index] != null) {
				// The answer screen turns scrolling off, while the question list turns it on. It
				// shows the question as a label above the answer text.
				screen = new Form(512, "Помощь");
				screen.scrollable = false;
				screen.append(new FormItem(FaqContent.faqQuestions[index], CommandEvent.LABEL_STYLE));
				screen.append(new FormItem(FaqContent.faqAnswers[index]));
				((CommandEvent) screen.commands).setListener(this);
				((CommandEvent) screen.commands).addCommand(Commands.BACK);
				Form.show(screen);	
			}
		}		
	}
}
