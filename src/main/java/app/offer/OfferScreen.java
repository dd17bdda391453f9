/*
 * Payment screen for money transfers that wraps the base layout in explanatory text and ends it
 * with an offer command. addNameField puts an intro line before the base name field.
 * addFavoriteAction appends a separator, notes, a footnote label and the command item after the
 * base action. When that command fires, onEvent asks the platform to open the offer document.
 */
package app.offer;

import app.dialog.Item;
import app.dialog.MenuItem;

import app.payment2.AppController;
import app.payment2.PaymentForm;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;

public final class OfferScreen extends PaymentForm {

	private final Command offerCommand;
	
	public OfferScreen() {
		this.offerCommand = new Command("Оферта", Command.ITEM, 1);
	}

	protected void addNameField() {
		this.form.addText("Переводы QIWI Кошелек позволяют отправить деньги друзьям и знакомым: достаточно знать номер мобильного телефона*");
		super.addNameField();
	}

	protected void addFavoriteAction() {
		super.addFavoriteAction();
		this.form.append(MenuItem.createSeparator());
		this.form.addText("QIWI Кошелек направит получателю SMS-уведомление о поступлении перевода.");
		this.form.addText("Чтобы воспользоваться деньгами получателю достаточно войти в QIWI Кошелек или зарегистрироваться.");
		this.form.append(MenuItem.createLabel("* Переводы осуществляются на номера российских операторов сотовой связи. Переводы осуществляются через АКБ \"1-й Процессинговый\" (ЗАО).Услуга оказывается на основании Оферты."));
		this.form.append(MenuItem.createFromCommand(this.offerCommand));
	}

	public void onEvent(Item item, short eventType) {
		if (eventType == 3 && item.getCommand() == this.offerCommand) {
			try {
				// In MIDP, platformRequest returns true when the MIDlet must exit before the
				// request can be handled, so the app then destroys itself. A
				// ConnectionNotFoundException is ignored, and the screen stays as it was.
				if (AppController.midlet.platformRequest("http://w.qiwi.ru/doc/oferta_pfp.pdf")) {
					AppController.midlet.notifyDestroyed();
				}
			} catch (ConnectionNotFoundException e) {
			}
		} else {
			super.onEvent(item, eventType);
		}
	}
}
