/*
 * Builds a read-only detail view of one Payment on a Form2. create picks a subclass by provider
 * type and sets the title and amount labels from the payment's status and progress bucket. It then
 * calls addStatusItems, addAccountItems and addExtras in that order, so a subclass can override
 * any step. The back command acts only while this form is showing. setSelected shows or hides a
 * note that the payment will be added to favourites.
 */
package app.payment2;

import javax.microedition.lcdui.Command;

import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.Item;
import app.dialog.MenuItem;
import screens.charge.ChargeScreen;
import screens.group.GroupScreen;
import app.payment.ui.PayTypeHandler;
import app.transfers.TransferResultScreen;

public class PaymentScreen implements CommandListener {
	protected Payment payment;
	private String title;
	private String subtitle;
	private boolean selected;
	private final MenuItem favoriteItem;
	protected final Form2 form = new Form2((String) null);

	public static PaymentScreen create(Payment payment) {
		PaymentScreen screen = null;
		// some provider types have their own screen
		if (payment.getProvider() != null) {
			// Provider types 859, 1472, 1715 and 1895 get their own subclasses; any other type, or
			// no provider, uses this class.
			switch (payment.getProvider().type) {
				case 859: {
					screen = new PayTypeHandler();
					break;
				}
				case 1472: {
					screen = new GroupScreen();
					break;
				}
				case 1715: {
					screen = new ChargeScreen();
					break;
				}
				case 1895: {
					screen = new TransferResultScreen();
					break;
				}
				default:
					break;
			}
		}

		if (screen == null) {
			screen = new PaymentScreen();
		}

		Payment source = payment;
		PaymentScreen target = screen;
		screen.payment = source;
		target.title = target.payment.getSumLabel();
		Payment current;
		String amountLabel;
		// A second amount line appears only for a pending payment. With status 2 its label follows
		// the progress bucket: 3 gives Списано, 4 gives Зачислено, and any other bucket gives
		// Сумма. Any other status gives Сумма к списанию.
		if (!(current = target.payment).isPending()) {
			amountLabel = null;
		} else {
			switch (current.status) {
				case 2: {
					int bucket;
					if ((bucket = current.getProgressBucket()) == 3) {
						amountLabel = "Списано:";
					} else if (bucket == 4) {
						amountLabel = "Зачислено:";
					} else {
						amountLabel = "Сумма:";
					}
					break;
				}
				default: {
					amountLabel = "Сумма к списанию:";
				}
			}
		}

		target.subtitle = amountLabel;
		target.form.setTitle("QIWI");
		target.form.current.addCommand(Commands.back);
		target.form.current.setListener(target);
		screen.addStatusItems();
		PaymentScreen view = screen;
		// The first line always shows paidAmount under the sum label; the second shows amount, but
		// only when subtitle is set.
		screen.form.append(MenuItem.createLabeledField(view.title, new StringBuffer().append(view.payment.paidAmount).append(" руб.").toString()));
		if (view.subtitle != null) {
			view.form.append(MenuItem.createLabeledField(view.subtitle, new StringBuffer().append(view.payment.amount).append(" руб.").toString()));
		}

		screen.addAccountItems();
		screen.addExtras();
		return screen;
	}

	protected void addStatusItems() {
		// For status 2, a top-up heading appears only when imageKind is 0, followed by a status
		// line from the progress bucket; bucket 1 and unknown values fall to the default label.
		if (this.payment.status == 2 && this.payment.imageKind == 0) {
			this.form.append(new MenuItem("Пополнение баланса", 1, null, Item.headingFont));
		}

		if (this.payment.status == 2) {
			String statusLabel;
			switch (this.payment.getProgressBucket()) {
				case 0: {
					statusLabel = "Платеж ожидает подтверждения";
					break;
				}
				case 2: {
					statusLabel = "В обработке";
					break;
				}
				case 3: {
					statusLabel = "Проведен";
					break;
				}
				case 4: {
					statusLabel = "Не проведен";
					break;
				}
				default: {
					statusLabel = "Не обработан";
				}
			}

			MenuItem statusItem;
			(statusItem = MenuItem.createLabeledField("Статус:", statusLabel)).setImage(this.payment.getIcon());
			this.form.append(statusItem);
			String errorDescription;
			// A nonzero count is shown as an error, using its text from AccountRequest's table, or
			// the raw code when the table has none.
			if (this.payment.count != 0) {
				if ((errorDescription = AccountRequest.errorText(this.payment.count)) == null) {
					errorDescription = new StringBuffer().append("Код ошибки: ").append(this.payment.count).toString();
				}

				this.form.append(MenuItem.createLabeledField("Ошибка", errorDescription));
			}
		}

		MenuItem providerField = MenuItem.createLabeledField("Провайдер", this.payment.getProviderName());
		this.form.append(providerField);
	}

	protected void addExtras() {
		if (this.payment.note != null && this.payment.note.length() != 0) {
			this.form.append(MenuItem.createLabeledField("Комментарий:", this.payment.note));
		}

		// The payment-method line is hidden only when the provider's current rule id is 1771.
		if (this.payment.getProvider() == null || this.payment.getProvider().currentRuleId != 1771) {
			this.form.append(MenuItem.createLabeledField("Способ оплаты", this.payment.getServiceName()));
		}

		if (this.payment.timestamp != 0L) {
			this.form.append(MenuItem.createLabeledField("Транзакция", String.valueOf(this.payment.timestamp)));
		}
	}

	protected void addAccountItems() {
		ParamRecord param;
		// Status 2 shows description and cardNumber under the account and date labels. Other
		// statuses list the catalog parameters, with the account field first.
		if (this.payment.status == 2) {
			this.form.append(MenuItem.createLabeledField("Номер счета:", this.payment.description));
			this.form.append(MenuItem.createLabeledField("Дата:", this.payment.cardNumber));
		} else {
			ParamRecord accountField;
			if ((accountField = this.payment.getCatalog().findAccount()) != null) {
				this.addParam(accountField);
			}

			// Provider types 1963 and 21013 show only the account field.
			if (this.payment.getProvider().type == 1963 || this.payment.getProvider().type == 21013) {
				return;
			}

			for (int i = 0; i < this.payment.getCatalog().size(); ++i) {
				// Skips the account record so it is not listed twice.
				if ((param = (ParamRecord) this.payment.getCatalog().elementAt(i)) != this.payment.getCatalog().findAccount() && param.isSelectable()) {
					this.addParam(param);
				}
			}
		}
	}

	protected void addParam(ParamRecord param) {
		// rec_country is left out for provider types 1960 and 21012. Any other param, the account
		// field included, is shown only outside status 2 and only when it is selectable and not
		// saved.
		if (this.payment.getProvider().type != 1960 || !"rec_country".equals(param.name)) {
			if (this.payment.getProvider().type == 21012 && "rec_country".equals(param.name)) {
				return;
			}

			if (this.payment.status != 2 && param.isSelectable() && !param.saved) {
				this.form.append(MenuItem.createLabeledField(param.description, param.getValue()));
			}
		}
	}

	public final void onEvent(Item item, short command) {
		Command binding = item.getCommand();
		// Only the back command acts, and only while this form is the one on screen.
		if (command == 3 && binding == Commands.back && Form2.getCurrent() == this.form) {
			Form2.back();
		}
	}

	public PaymentScreen() {
		this.favoriteItem = new MenuItem("Платеж будет добавлен в избранные", AppController.favoriteIcon);
	}

	/**
	 * The favourites note is appended once even if selected is set repeatedly; clearing it removes
	 * the note.
	 */
	public final void setSelected(boolean selected) {
		this.selected = selected;
		if (this.selected) {
			if (!this.form.items.contains(this.favoriteItem)) {
				this.form.append(this.favoriteItem);
			}
		} else {
			this.form.remove(this.favoriteItem);
		}
	}

	public final Form2 getForm() {
		return this.form;
	}

	public final void showForm() {
		if (Form2.getCurrent() != this.form) {
			Form2.show(this.form);
		}

	}
}
