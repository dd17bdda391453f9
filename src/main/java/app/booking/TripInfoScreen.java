package app.booking;

import app.dialog.Item;
import app.dialog.MenuItem;

import app.payment2.AppController;
import app.payment2.AccountRequest;
import app.payment2.ExtraSource;
import app.payment2.Payment;
import app.payment2.ParamRecord;
import app.payment2.PaymentForm;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public final class TripInfoScreen extends PaymentForm {

	private static Command infoCommand;
	private final MenuItem accountField;
	private final MenuItem routeField;
	private final MenuItem passengersField;
	private final MenuItem commentField2;
	private MenuItem extraField;
	private final ReservationResponse reservation;

	public TripInfoScreen() {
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
		((Item)MessageBox.display).addCommand(infoCommand);
		((Item)MessageBox.display).setDefaultCommand(AppController.payCommand);
	}

	protected void addField(ParamRecord r) {
		super.addField(r);
		if (r.name.equals("account")) {
			MessageBox.add(this.accountField);
		}
	}

	protected void addAmountFields() {
		super.addAmountFields();
		MessageBox.remove(this.amountLabel);
		MessageBox.remove(this.totalLabel);
		MessageBox.remove(this.totalField);
		MessageBox.remove(this.amountField);
	}

	protected void addCommentField() {
		super.addCommentField();
		MessageBox.remove(this.commentField);
		MessageBox.remove(this.commentLabel);
	}

	protected void addNameField() {
		super.addNameField();
		BookingForm booking = (BookingForm)SessionContext.getProvider();
		MessageBox.info(new StringBuffer().append("Забронировать билет Вы можете на сайте компании ").append(booking.siteName).toString());
		MessageBox.info("При успешной оплате на Ваш номер придёт SMS с уведомлением.");
	}

	protected void addFavoriteAction() {
		if (this.reservation.isLoaded()) {
			if (!MessageBox.items.contains(this.extraField)) {
				if (this.extraField == null) {
					this.extraField = MenuItem.createFromCommand(AppController.payCommand);
				}
				MessageBox.add(this.extraField, MessageBox.items.size());
			}
		} else {
			MessageBox.remove(this.extraField);
		}
	}

	public void onEvent(Item item, short eventType) {
		if (eventType == 3 && item.getCommand() == infoCommand) {
			ParamRecord account = SessionContext.getParams().findAccount();
			if (validateField(account)) {
				BookingForm booking = (BookingForm)SessionContext.getProvider();
				this.reservation.accountNo = account.value;
				this.reservation.start(booking, this);
			}
		} else {
			super.onEvent(item, eventType);
		}
	}

	public boolean checkPayment(ExtraSource source, String next, AccountRequest request, int errorCode) {
		if (source.getType() == 70) {
			if (!MessageBox.items.contains(this.routeField)) {
				MessageBox.add(this.routeField);
				MessageBox.add(this.passengersField);
				MessageBox.add(this.commentField2);
				// the base layout, without this screen's removals
				super.addAmountFields();
			}
			long amount = Payment.parseAmount(this.reservation.sum);
			this.amountField.setAmount(Payment.getRubles(amount), Payment.getKopecks(amount));
			this.routeField.setSubtitle(this.reservation.route);
			this.passengersField.setSubtitle(String.valueOf(this.reservation.passengers));
			this.commentField2.setSubtitle(this.reservation.fareInfo);
			((Item)this.amountField).editable = false;
			((Item)MessageBox.display).addCommand(AppController.payCommand);
			addFavoriteAction();
			((Canvas)MessageBox).repaint();
		}
		return super.checkPayment(source, next, request, errorCode);
	}

	public boolean checkLimit(ExtraSource valueSource, String next, int errorCode) {
		if (valueSource.getType() == 70) {
			MessageBox.remove(this.routeField);
			MessageBox.remove(this.passengersField);
			MessageBox.remove(this.commentField2);
			MessageBox.remove(this.extraField);
			MessageBox.remove(this.totalField);
			MessageBox.remove(this.amountField);
			MessageBox.remove(this.amountLabel);
			MessageBox.remove(this.totalLabel);
			((Item)MessageBox.display).setDefaultCommand(AppController.payCommand);
		}
		return super.checkLimit(valueSource, next, errorCode);
	}
}
