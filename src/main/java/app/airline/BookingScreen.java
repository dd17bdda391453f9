/*
 * Drives the ticket-payment form for an Airline order in two phases. At first the amount, charge
 * and comment inputs are stripped, and a command asks the server for booking details using the
 * code typed into the account field. When a response of type 70 arrives, route, passenger and
 * flight rows are added, the amount is filled in read-only, and the cancel-payment command and
 * item appear. A type-70 response passed to onActionIndex removes all of that again, which returns
 * the form to its first phase.
 */
package app.airline;

import app.ExtraField;
import app.ListHolder;
import app.NetworkRequest;
import app.Payment;
import app.PaymentScreen;
import app.WalletScreen;

import ui.CommandEvent;
import ui.FormItem;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public final class BookingScreen extends PaymentScreen {
    private final BookingResponse bookingResponse;
    /**
     * Built from the static getInfoCommand. Static fields are set when the class loads, before any
     * instance field, so the command is never null here even though it is declared below.
     */
    private final FormItem accountItem = FormItem.fromCommand(getInfoCommand);
    private final FormItem routeItem = FormItem.createLabeled("Маршрут", (String) null);
    private final FormItem passengersItem = FormItem.createLabeled("Число пассажиров", (String) null);

    /**
     * In MIDP, command type 1 is Command.SCREEN; the priority is 10.
     */
    private static Command getInfoCommand = new Command("Получить информацию",
            1, 10);
    private final FormItem commentItem = FormItem.createLabeled("Комментарий:", (String) null);
    private FormItem statusItem;

    public BookingScreen() {
        this.bookingResponse = new BookingResponse();
    }

    protected final void addCommands() {
        // The cancel-payment command is removed here and only put back in onActionWithIndex once
        // booking details arrive.
        super.addCommands();
        ((CommandEvent) this.form.menu).addMenuCommand(getInfoCommand);
        ((CommandEvent) this.form.menu).removeMenuCommand(WalletScreen.cancelPaymentCommand);
    }


    protected final void onAccountLoaded(ExtraField field) {
        super.onAccountLoaded(field);
        // The get-info item is appended only after the field named account.
        if (field.name.equals("account")) {
            this.form.append(this.accountItem);
        }
    }


    protected final void createAmountFields() {
        super.createAmountFields();
        // The amount inputs stay hidden until the server supplies the sum. onActionWithIndex
        // restores them by calling super.createAmountFields directly, which skips this override's
        // removals.
        this.form.remove(this.amountLabel);
        this.form.remove(this.chargeLabel);

        this.form.remove(this.chargeField);
        this.form.remove(this.amountField);
    }


    protected final void createCommentFields() {
        super.createCommentFields();
        this.form.remove(this.commentField);
        this.form.remove(this.commentLabel);
    }

    
    protected final void createTitleField() {
        super.createTitleField();
        // The cast assumes the order's provider is an Airline; any other provider throws
        // ClassCastException here.
        Airline airline = (Airline) this.order.getProvider();
        this.form.appendText("Забронировать билет Вы можете на сайте компании " + airline.website);
        this.form.appendText("При успешной оплате на Ваш номер придёт SMS с уведомлением.");
    }


    protected final void addFavouriteItem() {
        // Once a lookup has found a booking, the cancel-payment item is created on first use and
        // appended at the end of the form. An item already on the form is left where it is.
        // Without a lookup result, the item is removed.
        if (this.bookingResponse.isFound()) {
            if (!this.form.items.contains(this.statusItem)) {
                if (this.statusItem == null) {
                    this.statusItem = FormItem.fromCommand(WalletScreen.cancelPaymentCommand);
                }
                this.form.insert(this.statusItem, this.form.items.size());
                return;
            }
        } else {
            this.form.remove(this.statusItem);
        }
    }


    public final void commandAction(CommandEvent event, short commandType) {
        // Command type 3 with getInfoCommand starts a lookup. An invalid first field just returns,
        // and neither branch passes the event on to super.
        if (commandType == 3 && event.getCommand() == getInfoCommand) {
            BookingScreen screen = this;
            ExtraField field = screen.order.getFields().getFirstField();
            if (screen.validateField(field)) {
                Airline airline = (Airline) screen.order.getProvider();
                // The entered booking code becomes ticketSum, which toXml sends inside the a
                // element.
                screen.bookingResponse.ticketSum = field.value;
                screen.bookingResponse.request(airline, screen);
                return;
            } else {
                return;
            }
        }

        super.commandAction(event, commandType);
    }


    public final boolean onActionWithIndex(ListHolder response, String value, NetworkRequest request, int commandIndex) {
        // Show the booking details returned by the server
        if (response.getType() == 70) {
            BookingScreen screen = this;
            // routeItem also serves as a marker. If it is already on the form, the rows and amount
            // fields from an earlier lookup are reused and only their values change.
            if (!screen.form.items.contains(this.routeItem)) {
                screen.form.append(this.routeItem);
                screen.form.append(this.passengersItem);
                screen.form.append(this.commentItem);
                super.createAmountFields();
            }
            // The amount comes from the sum attribute stored in routeName. It is split into whole
            // and fractional parts for the amount field.
            long amount = Payment.parseAmount(this.bookingResponse.routeName);
            screen.amountField.setAmount(Payment.wholePart(amount), Payment.fractionPart(amount));
            this.routeItem.setValue(this.bookingResponse.ticketRoute);
            this.passengersItem.setValue(String.valueOf(this.bookingResponse.passengerCount));
            this.commentItem.setValue(this.bookingResponse.flightInfo);
            ((CommandEvent) screen.amountField).editable = false;
            ((CommandEvent) screen.form.menu).addMenuCommand(WalletScreen.cancelPaymentCommand);
            // This runs after the cancel command is added and the response is marked found, so the
            // status item lands at the end of the form.
            screen.addFavouriteItem();
            ((Canvas) screen.form).repaint();
        }
        return super.onActionWithIndex(response, value, request, commandIndex);
    }


    public final boolean onActionIndex(ListHolder response, String value, int commandIndex) {
        // Hide the booking details again
        if (response.getType() == 70) {
            // Undoes everything onActionWithIndex added, including the amount and charge items, so
            // the next lookup starts from the stripped form.
            this.form.remove(this.routeItem);
            this.form.remove(this.passengersItem);
            this.form.remove(this.commentItem);
            this.form.remove(this.statusItem);
            this.form.remove(this.chargeField);
            this.form.remove(this.amountField);
            this.form.remove(this.amountLabel);
            this.form.remove(this.chargeLabel);
            ((CommandEvent) this.form.menu).removeMenuCommand(WalletScreen.cancelPaymentCommand);
        }
        return super.onActionIndex(response, value, commandIndex);
    }
}
