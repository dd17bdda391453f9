/*
 * Payment screen that looks up a debt before payment. A learn command sends the account and period
 * through DebtData, and a checkbox toggles whether insurance is included in the read-only amount.
 * checkPayment handles the type-40 reply by showing an alert and recomputing the amount.
 * checkLimit handles error code 331 by showing an alert and zeroing the amount.
 */
package app.debt;

import app.dialog.Form2;
import app.dialog.Item;
import app.dialog.MenuItem;

import app.payment2.AccountRequest;
import app.payment2.ExtraSource;
import app.payment2.ParamRecord;
import app.payment2.Payment;
import app.payment2.PaymentForm;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class DebtScreen extends PaymentForm {

	private final Command learnCommand;
	private final MenuItem learnCmdField;
	private final MenuItem insuranceField;
	private final DebtData debtData;

	public DebtScreen() {
		this.learnCommand = new Command("Узнать задолженность", Command.ITEM, 10);
		this.learnCmdField = MenuItem.createFromCommand(this.learnCommand);
		this.insuranceField = MenuItem.createCheckBoxOff("Страховка");
		this.debtData = new DebtData();
	}

	protected void addAmountFields() {
		super.addAmountFields();
		((Item)this.amountField).editable = false;
	}

	protected void addFieldGroups() {
		super.addFieldGroups();
		this.form.append(this.learnCmdField);
		this.form.append(this.insuranceField);
		// Both items report to this screen's onEvent.
		this.learnCmdField.setListener(this);
		this.insuranceField.setListener(this);
	}

	public void onEvent(Item item, short eventType) {
		// Event 3 from the learn command validates all fields and starts the lookup. It returns
		// even when validation fails, so the base handler never sees it. Event 1 from the checkbox
		// only recomputes the amount.
		if (eventType == 3) {
			if (item.getCommand() == this.learnCommand) {
				if (validateFields()) {
					String account = this.order.getAccountValue();
					// The result is used without a null check, so the catalog must contain a
					// period parameter.
					ParamRecord r = this.order.getCatalog().findParam("period");
					this.debtData.start(account, r.value, this);
				}
				return;
			}
		} else if (eventType == 1 && item == this.insuranceField) {
			buildMethodChoice();
			return;
		}
		super.onEvent(item, eventType);
	}

	private void buildMethodChoice() {
		String debt = this.debtData.getDebtSum();
		String insurance = this.debtData.getInsurance();
		// Nothing changes until a debt sum has arrived. With the box unchecked the insurance sum
		// is subtracted, so a parsed debt of 500 and insurance of 50 put 450 in the field.
		if (!(debt == null || debt.length() == 0)) {
			long amount = Payment.parseAmount(debt);
			if (!this.insuranceField.isChecked()) {
				amount -= Payment.parseAmount(insurance);
			}
			this.amountField.setAmount(Payment.getRubles(amount), Payment.getKopecks(amount));
		}
	}

	public boolean checkPayment(ExtraSource valueSource, String next, AccountRequest request, int errorCode) {
		if (valueSource.getType() == 40) {
			// For the debt reply the base checkPayment is not called, and the amount is refreshed
			// using the current checkbox state.
			Form2.showAlert(this.order.getProviderName(), AlertType.INFO, next);
			buildMethodChoice();
			return true;
		}
		return super.checkPayment(valueSource, next, request, errorCode);
	}

	public boolean checkLimit(ExtraSource valueSource, String next, int errorCode) {
		// Code 331 is handled for any source type, without calling the base handler.
		if (errorCode == 331) {
			Form2.showAlert("QIWI", AlertType.INFO, next);
			this.amountField.setAmount(0L, 0);
			return true;
		}
		return super.checkLimit(valueSource, next, errorCode);
	}
}
