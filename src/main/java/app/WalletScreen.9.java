/*
 * Builds the wallet's phone-call, prank ("розыгрыш") and SMS screens and reacts to their commands.
 * Each handler is called with a null form to build and show its screen, and called again with that
 * form and a command to act on it. Screens carry numeric ids, and later steps look earlier ones up
 * with Form.findById: the prank phone step reads the list selection from form 220, and the SMS
 * sender list writes into the CardAction held by form 250. A CardAction carries the chosen variant
 * and phone from one step to the next until it is submitted or sent.
 */
package app;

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

public final class WalletScreen implements ScreenListener, CommandListener, Runnable{
	public static final Command nextCommand;
	public static final Command cancelCommand;
	private static Command okCommand;
	private static Command checkCommand;
	private static Command changePasswordCommand;
	private static Command transferCommand;
	private static Command allFeaturesCommand;
	private static Command playCommand;
	private static Command callsCommand;
	private static Command helpCommand;
	public static Image PROVIDER_IMAGE;
	private static Image itemIcon;

/**
 * With a null form this builds call form 210, whose item 0 is a label and item 1 the number field
 * that the callsCommand branch reads. The early return stops a freshly built form from reaching
 * the command checks.
 */
private void handleCall(final Form form,final Command command) {
	if(form==null) {
		final Form f = new Form(210, "Звонок");
		f.append(new FormItem("Номер телефона:"));
		InputField inputField;
		(inputField = new InputField(25, 1)).setFocused(true);
		f.append(inputField);
		f.append(FormItem.forCommand(callsCommand));
		f.append(FormItem.spacer());
		f.append(FormItem.forCommand(helpCommand));
		f.append(new FormItem("  Стоимость звонка в минуту с НДС (посекундная тарификация):"));
		f.append(new FormItem("в Россию, США, Канаду и Китай: 5 руб."));
		f.append(new FormItem("в страны бывшего СССР: 8 руб."));
		f.append(new FormItem("в другие страны: 11 руб."));
		f.append(new FormItem(" Услуги связи предоставлены оператором COMUTATOR",1));
		((CommandEvent)f.menu).addCommand(Commands.BACK);
		((CommandEvent)f.menu).setListener(this);
		Form.show(f);
		return;
	} else if(command==callsCommand) {
		String phone;
		// The rule counts characters, not digits. For example, "79031234567" has 11 and passes,
		// while "9031234567" has 10 and raises the warning, leaving the form open.
		if ((phone = ((InputField)form.getItem(1)).getText()).length() <11) {
			Form.alert("Звонок", AlertType.WARNING,
			"Номер телефона должен содержать минимум 11 цифр");
			return;
		}
		// This is an exact string match against the session phone, so the same number written in
		// another format is not caught.
		if(phone.equals(Session.getInstance().getPhone())) {
			Form.alert("Звонок", AlertType.WARNING,
			"Номер абонента не может совпадать с Вашим номером");
			return;
		}
		// This screen is passed along with the number.
		CardAction.instance.sendCall(phone, this);
	}

	// This check sits outside the if/else chain, so it runs for any non-null form whose command is
	// helpCommand.
	if(command==helpCommand) {
		showCallHelp();
	}
}

private void showCallHelp() 
{
	final Form f;
	(f = new Form(215, "Как позвонить?")).append(new FormItem("  Введите номер абонента, которому хотите позвонить и ждите, пока робот СOMUTATOR позвонит Вам (номер скрывается) и соединит с указанным абонентом."));
	f.append(new FormItem("  Звонок для Вас и вызываемого абонента всегда входящий, поэтому баланс Вашего сотового оператора не расходуется. После заказа звонка, весь баланс Вашего QIWI кошелька резервируется до окончания разговора"));
	f.append(new FormItem("  В течение минуты после окончания разговора с баланса списывается потраченная на разговор сумма, и остаток возвращается на счёт."));
	f.append(new FormItem("  Потраченную сумму и длительность звонка Вы можете всегда посмотреть в отчёте о платежах."));
	f.append(new FormItem("Номер телефона необходимо вводить без пробелов и знаков препинания:"));
	f.append(new FormItem("код страны, код города (или код сети), номер абонента", CommandEvent.EMPHASIS));
	f.append(new FormItem("Например, для звонка на сотовый телефон в сети Билайн необходимо набрать:"));
	f.append(new FormItem("7 (код России) 903 (код сети) 1234567 (номер абонента)", CommandEvent.EMPHASIS));
	f.append(new FormItem("Для звонка в Санкт-Петербург необходимо набрать:"));
	f.append(new FormItem(" 7 (код России) 812 (код сети) 1234567 (номер абонента)", CommandEvent.EMPHASIS));
	f.append(new FormItem("Для звонка в Киев необходимо набрать:"));
	f.append(new FormItem("38 (код Украины) 044 (код сети) 1234567 (номер абонента)", CommandEvent.EMPHASIS));
	((CommandEvent)f.menu).addCommand(Commands.BACK);
	((CommandEvent)f.menu).setOwner(this);
	Form.show(f);
}
/**
 * One list entry is appended per description, in order, so the list's selected index equals the
 * description's index.
 */
private void handleGame(final Form form,final Command command){
	if(form==null) {
		final Form f = new Form(220, "Розыгрыш");
		String[] descriptions;
		for (int length = (descriptions = CardAction.getDescriptions()).length, i = 0; i < length; ++i) {
			f.append(FormItem.listEntry(descriptions[i], WalletScreen.itemIcon));
		}
		((CommandEvent)f.menu).addCommand(Commands.BACK);
		f.menu.setSelectCommand(Commands.SELECT);
		((CommandEvent)f.menu).setListener(this);
		Form.show(f);
	} else if(command==Commands.SELECT) {
		// The selection is not passed on; handleGamePhone reads it from form 220 when the user
		// plays.
		handleGamePhone(null,null);
	}
}
private void handleGamePhone(final Form form,final Command command){
	if(form==null) {
		final Form f = new Form(230, "Розыгрыш");
		f.append(new FormItem("Введите телефон человека, которого Вы хотите разыграть:"));
		// The pattern holds ten digits in a 3-3-2-2 layout, which matches the 10 passed with it.
		f.append(new PatternField("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10));
		f.append(new FormItem("Стоимость розыгрыша: 10 руб."));
		f.append(FormItem.forCommand(playCommand));
		((CommandEvent)f.menu).addCommand(Commands.BACK);
		((CommandEvent)f.menu).addCommand(playCommand);
		((CommandEvent)f.menu).setListener(this);
		Form.show(f);
	} else if(command==playCommand) {
		final PatternField pf;
		// Item 1 is the pattern field; an incomplete number shows an error and keeps the user on
		// this form.
		if (!(pf = (PatternField)form.getItem(1)).isComplete()) {
			Form.alert("Ошибка", AlertType.ERROR,
			"Номер телефона указан неверно");
			return;
		}
		// This needs list form 220 to still exist. Its selected index goes into the new CardAction
		// along with the phone.
		final int j = Form.findById(220).getSelectedIndex();
		this.showGameConfirm(null, null, CardAction.create(pf.getValue(), j));
	}
}
private void showGameConfirm(final Form form, final Command command, final CardAction action) {
	if (form == null) {
		final Form f;
		(f = new Form(240, "Розыгрыш")).data = action;
		f.append(new FormItem("Вы выбрали розыгрыш:"));
		// action.variant indexes the same description array the list was built from, so it must be
		// in range for it.
		f.append(new FormItem(CardAction.getDescriptions()[action.variant], CommandEvent.EMPHASIS));
		f.append(new FormItem("Розыгрыш будет отправлен на номер:"));
		f.append(new FormItem(action.phone, CommandEvent.EMPHASIS));
		f.append(new FormItem("Стоимость: " + action.getPrice() + " руб."));
		f.append(FormItem.spacer());
		((CommandEvent)f.menu).setListener(this);
		((CommandEvent)f.menu).addCommand(Commands.BACK);
		((CommandEvent)f.menu).addCommand(playCommand);
		Form.show(f);
	} else if (command == playCommand) {
		((CardAction)form.data).submit(this);
	}
}

/**
 * Items 0 to 2 are sender choices and item 3 is the price label. A select value of 1 signals that
 * the choice changed. The label starts at prices[0] because the first choice is preset as
 * selected.
 */
private void handleSmsForm(final Form form, final Command command, final int select) {
	Form form2;
	if (form == null) {
		(form2 = new Form(250, "Отправить SMS")).data = new CardAction();
		FormItem ownNumberItem;
		(ownNumberItem = FormItem.presetChoice("От номера: " + Session.getInstance().getPhone(), true, 10)).setListener(this);
		form2.append(ownNumberItem);
		FormItem anonymousItem;
		(anonymousItem = FormItem.choice("Анонимно", 10)).setListener(this);
		form2.append(anonymousItem);
		FormItem customItem;
		(customItem = FormItem.choice("От... :)", 10)).setListener(this);
		form2.append(customItem);
		form2.append(new FormItem("Стоимость: " + CardAction.prices[0] + " руб."));
		((CommandEvent)form2.menu).setListener(this);
		((CommandEvent)form2.menu).addCommand(Commands.BACK);
		((CommandEvent)form2.menu).addCommand(nextCommand);
		Form.show(form2);
	} else if(command==nextCommand) {
		// 0: from own number, 1: anonymous, 2: custom sender
		int variant = 0;
		// The first selected choice wins; if none is selected, variant stays 0.
		if (((FormItem)form.getItem(0)).isSelected()) {
			variant = 0;
		} else if (((FormItem)form.getItem(1)).isSelected()) {
			variant = 1;
		} else if (((FormItem)form.getItem(2)).isSelected()) {
			variant = 2;
		}
		((CardAction)form.data).variant = variant;
		// Variant 2 goes through the sender-name list (260) before the message form; the other
		// variants go straight to form 270. Each screen is built only if no form with its id
		// exists yet.
		if (variant == 2) {
			if (Form.findById(260) == null) {
				this.handleSmsSend(null, null);
			}
		} else if (Form.findById(270)==null) {
			this.showSmsForm(null, null);
		}
	} else if(select==1) {
		// Choice index maps directly to price index; for example, picking "Анонимно" (item 1)
		// shows prices[1].
		if (((FormItem)form.getItem(0)).isSelected()) {
			form.getItem(3).setText("Стоимость: " + CardAction.prices[0] + " руб.");
		} else if (((FormItem)form.getItem(1)).isSelected()) {
			form.getItem(3).setText("Стоимость: " + CardAction.prices[1] + " руб.");
		} else if (((FormItem)form.getItem(2)).isSelected()) {
			form.getItem(3).setText("Стоимость: " + CardAction.prices[2] + " руб.");
		}
		// A refresh is needed so the changed label is redrawn.
		form.refresh();
	}
}
private void handleSmsSend(final Form form,final Command command){
	if(form==null) {
		final Form f = new Form(260, "Отправить SMS");
		for(int length = CardAction.getNames().length,i = 0;i<length;++i)
			f.append(FormItem.listEntry(CardAction.getNames()[i],WalletScreen.itemIcon));
		((CommandEvent)f.menu).addCommand(Commands.BACK);
		f.menu.setSelectCommand(Commands.SELECT);
		((CommandEvent)f.menu).setListener(this);
		Form.show(f);
	} else if(command==Commands.SELECT) {
		((CardAction)Form.findById(250).data).extraType = form.getSelectedIndex();
		this.showSmsForm(null, null);
	}
}
}
