/*
 * Payment screen for a ticket reservation. The user enters a booking code and triggers the info
 * command, and a type-70 reply shows the route, passenger count, fare info and a read-only amount.
 * The add hooks strip the inherited amount and comment items from the first layout. checkPayment
 * appends the info items and restores the amount items when reservation data arrives, and
 * checkLimit removes them again for a type-70 source. One ReservationResponse carries the account
 * number out and the parsed data back.
 */
package app.booking;

import app.dialog.Item;
import app.dialog.MenuItem;

import app.payment2.AppController;
import app.payment2.AccountRequest;
import app.payment2.ExtraSource;
import app.payment2.Payment;
import app.payment2.ParamRecord;
import app.payment2.PaymentForm;

import javax.microedition.lcdui.Command;

public final class TripInfoScreen extends PaymentForm {

	private static Command infoCommand;
	private final MenuItem accountField;
	private final MenuItem routeField;
	private final MenuItem passengersField;
	private final MenuItem commentField2;
	/**
	 * Created lazily by addFavoriteAction and reused after that. It may still be null when it is
	 * removed.
	 */
	private MenuItem extraField;
	private final ReservationResponse reservation;

	public TripInfoScreen() {
		// infoCommand is already set here, because the static initializer runs when the class
		// loads, before any instance is built.
		this.accountField = MenuItem.createFromCommand(infoCommand);
		this.routeField = MenuItem.createLabeledField("Маршрут", null);
		this.passengersField = MenuItem.createLabeledField("Число пассажиров", null);
		this.commentField2 = MenuItem.createLabeledField("Комментарий:", null);
		this.reservation = new ReservationResponse();
	}

	static {
		infoCommand = new Command("Получить информацию", Command.SCREEN, 10);
	}

	protected void addCommands() {
		super.addCommands();
		this.form.current.addCommand(infoCommand);
		this.form.current.setDefaultCommand(AppController.payCommand);
	}

	protected void addField(ParamRecord r) {
		super.addField(r);
		// The fetch button is appended only for the account record, so it follows whatever
		// super.addField added for that record.
		if (r.name.equals("account")) {
			this.form.append(this.accountField);
		}
	}

	protected void addAmountFields() {
		super.addAmountFields();
		// These amount items are dropped from the first layout and come back in checkPayment once
		// a reservation supplies the sum.
		this.form.remove(this.amountLabel);
		this.form.remove(this.totalLabel);
		this.form.remove(this.totalField);
		this.form.remove(this.amountField);
	}

	protected void addCommentField() {
		super.addCommentField();
		this.form.remove(this.commentField);
		this.form.remove(this.commentLabel);
	}

	protected void addNameField() {
		super.addNameField();
		// The cast requires the order's provider to be a BookingForm, otherwise a
		// ClassCastException is thrown.
		BookingForm booking = (BookingForm)this.order.getProvider();
		this.form.addText(new StringBuffer().append("Забронировать билет Вы можете на сайте компании ").append(booking.siteName).toString());
		this.form.addText("При успешной оплате на Ваш номер придёт SMS с уведомлением.");
	}

	protected void addFavoriteAction() {
		// While reservation data is loaded, one pay item is kept at the end of the form, and the
		// contains check stops repeated replies from adding it twice. Without data, the item is
		// removed.
		if (this.reservation.isLoaded()) {
			if (!this.form.items.contains(this.extraField)) {
				if (this.extraField == null) {
					this.extraField = MenuItem.createFromCommand(AppController.payCommand);
				}
				this.form.add(this.extraField, this.form.items.size());
			}
		} else {
			this.form.remove(this.extraField);
		}
	}

	public void onEvent(Item item, short eventType) {
		// For event type 3 from the info command, the account field is validated first. Only then
		// is the number copied into the reservation and the request started, with this screen
		// passed as the validator that receives the reply.
		if (eventType == 3 && item.getCommand() == infoCommand) {
			ParamRecord account = this.order.getCatalog().findAccount();
			if (validateField(account)) {
				BookingForm booking = (BookingForm)this.order.getProvider();
				this.reservation.accountNo = account.value;
				this.reservation.start(booking, this);
			}
		} else {
			super.onEvent(item, eventType);
		}
	}

	public boolean checkPayment(ExtraSource source, String next, AccountRequest request, int errorCode) {
		if (source.getType() == 70) {
			// routeField acts as a marker, so the info items and the amount fields are appended
			// only on the first reply. Later replies just update their values.
			if (!this.form.items.contains(this.routeField)) {
				this.form.append(this.routeField);
				this.form.append(this.passengersField);
				this.form.append(this.commentField2);
				// the base layout, without this screen's removals
				super.addAmountFields();
			}
			// The parsed sum is split by getRubles and getKopecks into the two parts the amount
			// field takes.
			long amount = Payment.parseAmount(this.reservation.sum);
			this.amountField.setAmount(Payment.getRubles(amount), Payment.getKopecks(amount));
			this.routeField.setSubtitle(this.reservation.route);
			this.passengersField.setSubtitle(String.valueOf(this.reservation.passengers));
			this.commentField2.setSubtitle(this.reservation.fareInfo);
			((Item)this.amountField).editable = false;
			this.form.current.addCommand(AppController.payCommand);
			addFavoriteAction();
			this.form.repaint();
		}
		// Sources that are not type 70 go straight to the base, and type-70 ones reach it after
		// the form is updated.
		return super.checkPayment(source, next, request, errorCode);
	}

	public boolean checkLimit(ExtraSource valueSource, String next, int errorCode) {
		if (valueSource.getType() == 70) {
			// Takes out the items checkPayment added, plus the amount items, giving the layout the
			// form had before any reply.
			this.form.remove(this.routeField);
			this.form.remove(this.passengersField);
			this.form.remove(this.commentField2);
			this.form.remove(this.extraField);
			this.form.remove(this.totalField);
			this.form.remove(this.amountField);
			this.form.remove(this.amountLabel);
			this.form.remove(this.totalLabel);
			this.form.current.setDefaultCommand(AppController.payCommand);
		}
		return super.checkLimit(valueSource, next, errorCode);
	}
}
