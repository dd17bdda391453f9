/*
 * Handles events from a payment form: a chosen command either sends the form's order as an SMS
 * payment or goes back, and a toggled menu item stores its checked state as the short-number
 * setting, refreshes favourites on form 60 when that form exists, and saves the configuration.
 */
package app.payment2;

import javax.microedition.lcdui.Command;

import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.Item;
import app.dialog.MenuItem;

final class CommandHandler implements CommandListener {

    private final PaymentForm _this;

    private CommandHandler(PaymentForm parent, byte unused) {
        _this = parent;
    }

    public final void onEvent(Item item, short eventType) {
        // 3 - выбрана команда
        if(eventType == 3) {
	        Command cmd = item.getCommand();
	        if(PaymentForm.smsPayCommand == cmd) {
                PaymentBatch.getInstance().sendSmsPayment(_this.order, _this);
	        }
            else
            if(cmd == Commands.cancel) {
                Form2.back();
            }
        }
        else
        // 1 - изменено состояние пункта меню
        if(eventType == 1) {
            AppConfig.getInstance().showShortNumbers = ((MenuItem)item).isChecked();
            Form2 form = Form2.getForm(60);
            // When form 60 does not exist, only the setting changes and is saved.
            if(form != null) {
                AppController.instance.populateFavorites(form);
            }
            AppConfig.instance.getStore().save();
        }
    }

    CommandHandler(PaymentForm parent) {
        this(parent, (byte) 0);
    }

}
