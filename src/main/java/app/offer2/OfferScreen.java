/*
 * Specialises PaymentForm for a card offer. Empty account fields are prefilled with the user's
 * phone number and followed by an informational label. The favourite action gets an extra offer
 * command and a notice label. When that command arrives, the offer document is opened through the
 * MIDlet.
 */
package app.offer2;

import app.dialog.Item;
import app.dialog.MenuItem;
import app.payment2.AppController;
import app.payment2.ParamRecord;
import app.payment2.PaymentForm;
import app.payment2.UserAccount;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;

public final class OfferScreen extends PaymentForm {
	private final Command offerCommand;

	public OfferScreen() {
		// Type 8 is Command.ITEM in MIDP, with priority 10.
		offerCommand = new Command("Оферта", 8, 10);
	}

	protected final void addField(ParamRecord field) {
		if(field.isAccount() && (field.value == null || field.value.length() == 0) ) {
			field.value = UserAccount.getInstance().getPhone();
		}
		super.addField(field);
		if( field.isAccount() ) {
			this.form.append( MenuItem.createLabel("На данный номер телефона будет выслано SMS-сообщение с реквизитами карты.") );
		}
	}
	protected final void addFavoriteAction() {
		super.addFavoriteAction();
		this.form.current.addCommand(offerCommand);
		this.form.append( MenuItem.createLabel("Услуга предоставляется согласно оферте. Подробнее на http://card.example") );
	}
	public final void onEvent(Item item, short command) {
		// Only the offer command is handled here; every other event goes on to PaymentForm.
		if( command == 3 && item.getCommand() == offerCommand ) {
			try {
				// In MIDP, a true result from platformRequest means the MIDlet must exit before
				// the request can be served, so it destroys itself.
				if(AppController.midlet.platformRequest("http://offer.example/doc/oferta_visa_v5.pdf")) {
					AppController.midlet.notifyDestroyed();
				}
			}
			catch (ConnectionNotFoundException e) {
			}
			return;
		}
		super.onEvent(item,command);
	}
}
