/*
 * Drives the payment report screens: a period picker, a list of payments for the chosen period, a
 * statistics summary and a support-call page. Each handler is first called with a null screen to
 * build and show its form, with this controller as the command listener. Later it is called with
 * that form and the pressed command so it can react. The period picker starts a PaymentBatch
 * request with this controller as callback. The list form keeps the returned batch in its payments
 * field so the resend and statistics commands can reach it, and form ids tell the handlers which
 * form a call belongs to.
 */
package app.payment2;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.InputForm;
import app.dialog.Item;
import app.dialog.MenuItem;

public final class AppController implements CommandListener, Listener, Runnable {
	public static final Command noCommand;
	public static final Command yesCommand;
	public final Listener listener = new ActionHandler(this);

	private static Command backCommand;
	private static Command detailsCommand;
	private static Command mainCallCommand;
	private static Command cancelCommand2;
	private static Command loginCommand;
	private static Command payCommand;

	public static Image iconImage;
	public static boolean active;

	static {
		// MIDP command types 3 and 4 are CANCEL and OK, so the device places No and Yes as the
		// cancel and accept actions.
		noCommand = new Command("Нет", 3, 1);
		yesCommand = new Command("Да", 4, 2);
	}

	/**
	 * Builds the period picker when screen is null; otherwise it reacts only to the OK command,
	 * and every other command is ignored here.
	 */
	private void showReportMenu(Form2 screen, Command command) {
		if (screen == null) {
			screen = new Form2(110, "Отчет");
			screen.append(MenuItem.createWithData("За сегодня", Commands.selectable));
			screen.append(MenuItem.createWithData("За вчера", Commands.selectable));
			screen.append(MenuItem.createWithData("За неделю", Commands.selectable));
			screen.append(MenuItem.createSeparator());
			screen.append(MenuItem.createWithData("За период", Commands.selectable));
			screen.append(new MenuItem("c:"));
			// The range defaults to seven days ago (604800000 ms) through one day ahead (86400000
			// ms).
			screen.append(InputForm.createDate(new Date(System.currentTimeMillis() - 604800000L)));
			screen.append(new MenuItem("по:"));
			screen.append(InputForm.createDate(new Date(System.currentTimeMillis() + 86400000L)));

			((Item) screen.target).addCommand(Commands.backCommand2);
			screen.target.setDefaultCommand(Commands.okCommand);
			((Item) screen.target).setCommandListener(this);

			Form2.show(screen);
			return;
		}

		if (command == Commands.okCommand) {
			int itemCount = screen.itemCount();
			// Values above 2 select the custom period with its two date fields
			if (itemCount > 2) {
				// These indices follow the append order above: 0 to 2 are the presets, 3 the
				// separator, 4 the custom entry, 5 the "c:" label, 6 the from-date, 7 the "по:"
				// label and 8 the to-date, so reordering the appends breaks these casts.
				InputForm fromField = (InputForm) screen.getItem(6);
				InputForm toField = (InputForm) screen.getItem(8);
				long fromTime = fromField.getDate2().getTime();
				long diff = toField.getDate2().getTime() - fromTime;

				// Only a to-date earlier than the from-date is rejected; equal dates give a diff
				// of 0 and pass, and the alert leaves the picker open for correction.
				if (diff < 0L) {
					Form2.showAlert("PayApp", AlertType.ERROR, "Период указан неверно");
					return;
				}

				String fromDate = fromField.getDateDotted();
				String toDate = toField.getDateDotted();
				new PaymentBatch((byte) 0).sendCustomPeriod(fromDate, toDate, this);
				return;
			}

			// For two or fewer, itemCount itself is passed as the period selector.
			new PaymentBatch((byte) 0).sendPeriod(itemCount, this);
		}
	}

	/**
	 * Routes list events: a null screen builds form 120 from batch, a null command refills the
	 * existing form with a new batch, and the named commands resend, open details or show
	 * statistics for the batch stored on the form.
	 */
	private void handlePaymentCommand(Form2 screen, PaymentBatch batch, Command command) {
		if (screen == null) {
			screen = new Form2(120, "Отчет");
			fillPaymentList(screen, batch);
			Form2.show(screen);
			return;
		}

		if (command == backCommand) {
			((PaymentBatch) screen.payments).resend(this);
			return;
		}

		if (command == detailsCommand) {
			// Rows added by fillPaymentList carry their Payment as payload, which the cast relies
			// on; with nothing selected the command does nothing.
			Item selected = screen.getSelectedItem();
			if (selected != null) {
				Payment payment = (Payment) selected.payload;
				PaymentScreen detailsScreen = PaymentScreen.create(payment);
				detailsScreen.showForm();
			}
			return;
		}

		if (command == null) {
			fillPaymentList(screen, batch);
			return;
		}

		if (command == payCommand) {
			showStatistics(null, (PaymentBatch) screen.payments);
		}
	}

	/**
	 * Returns without change for any form other than the list form 120 or for a null batch, so
	 * stray callbacks leave the screen as it was.
	 */
	private void fillPaymentList(Form2 screen, PaymentBatch batch) {
		if (screen == null) {
			return;
		}

		if (screen.formId != 120 || batch == null) {
			return;
		}

		// Clearing first lets a refill replace the rows instead of appending duplicates.
		screen.clear();
		int count = batch.size();
		// Stored on the form so the resend and statistics commands can reach the batch later.
		screen.payments = batch;
		// More than two payments are grouped by operator
		boolean groupByOperator = count > 2;
		Hashtable groups = null;
		if (groupByOperator) {
			groups = new Hashtable(1);
		}

		for (int i = 0; i < count; i++) {
			Payment payment = (Payment) batch.elementAt(i);
			Image icon = payment.getIcon();
			MenuItem row = MenuItem.createImageItem(payment.getProviderName(), icon);
			row.trailingText = payment.paidAmount;
			row.payload = payment;

			if (groupByOperator) {
				String operatorName = payment.getOperatorName();
				if (groups.containsKey(operatorName)) {
					Vector children = (Vector) groups.get(operatorName);
					children.addElement(row);
				} else {
					Vector children = new Vector(2);
					children.addElement(row);
					groups.put(operatorName, children);
				}
				// Grouped rows are appended later under their operator header, not here.
				continue;
			}

			screen.append(row);
		}

		if (groupByOperator) {
			// Hashtable key order is unspecified, so groups need not appear in batch order, though
			// rows inside a group keep it.
			for (Enumeration e = groups.keys(); e.hasMoreElements();) {
				String operatorName = (String) e.nextElement();
				MenuItem operatorItem = MenuItem.createExpandableGroup(operatorName);
				screen.append(operatorItem);
				long paidSum = 0L;
				Vector children = (Vector) groups.get(operatorName);
				int childCount = children.size();

				for (int i = 0; i < childCount; i++) {
					MenuItem child = (MenuItem) children.elementAt(i);
					screen.append(child);
					Payment payment = (Payment) child.payload;
					// Only payments in progress bucket 3 add to the group total: three rows of
					// which one is in bucket 2 total just the other two.
					if (payment.getProgressBucket() == 3) {
						paidSum += Payment.getKopecks(payment.paidAmount);
					}
					operatorItem.children.addElement(child);
				}

				operatorItem.trailingText = Payment.formatAmount(paidSum);
			}
		}

		// The statistics command is offered only when there are rows to summarize; an empty period
		// instead gets a spacer of 30 followed by a notice.
		if (count > 0) {
			((Item) screen.target).addCommand(payCommand);
		} else {
			MenuItem emptyText = MenuItem.createLabel("Нет платежей в указанный период");
			emptyText.layout = 1;
			screen.append(MenuItem.createSpacer(30));
			screen.append(emptyText);
		}

		((Item) screen.target).addCommand(Commands.backCommand2);
		((Item) screen.target).addCommand(backCommand);
		// With no rows there is nothing to open, so no default command is set.
		screen.target.setDefaultCommand(count > 0 ? detailsCommand : null);
		((Item) screen.target).setCommandListener(this);
		screen.endUpdate();
	}

	/**
	 * Builds form 105 only when called with a null screen and a non-null batch; an existing screen
	 * is never rebuilt.
	 */
	private void showStatistics(Form2 screen, PaymentBatch batch) {
		if (screen != null) {
			return;
		}

		if (batch == null) {
			return;
		}

		screen = new Form2(105, "Статистика");
		int topupCount = 0;
		long topupAmount = 0L;
		int successCount = 0;
		long successAmount = 0L;
		int failedCount = 0;
		int processingCount = 0;
		int count = batch.size();

		for (int i = 0; i < count; i++) {
			Payment payment = (Payment) batch.elementAt(i);
			// imageKind 0 counts as a balance top-up and is kept out of the success, processing
			// and failed tallies.
			if (payment.imageKind == 0) {
				topupCount++;
				topupAmount += Payment.getKopecks(payment.paidAmount);
				continue;
			}

			if (payment.getProgressBucket() == 3) {
				successCount++;
				successAmount += Payment.getKopecks(payment.paidAmount);
				Payment.parseAmount(payment.amount);
				continue;
			}

			// Payments in buckets other than 2, 3 and 4 are counted in no tally.
			if (payment.getProgressBucket() == 2) {
				processingCount++;
			} else if (payment.getProgressBucket() == 4) {
				failedCount++;
			}
		}

		// Only period 3 shows its from and to dates.
		if (batch.period == 3) {
			String periodText = new StringBuffer().append("Период c ")
					.append(batch.fromDate).append(" по ")
					.append(batch.toDate).toString();
			screen.append(new MenuItem(periodText, 1, null, Item.layoutMode));
		}

		String successText = new StringBuffer().append("Успешно проведено ")
				.append(successCount).append(" платежей на сумму ")
				.append(Payment.formatAmount(successAmount)).append(" руб. ")
				.toString();
		screen.append(new MenuItem(successText));

		if (processingCount > 0) {
			String processingText = new StringBuffer().append("В обработке ")
					.append(processingCount).append(" платежей.").toString();
			screen.append(new MenuItem(processingText));
		}

		if (failedCount > 0) {
			String failedText = new StringBuffer().append("Не проведено ")
					.append(failedCount).append(" платежей.").toString();
			screen.append(new MenuItem(failedText));
		}

		if (topupCount > 0) {
			String topupText = new StringBuffer()
					.append("Баланс пополнялся ").append(topupCount)
					.append(" раз(a) на сумму ")
					.append(Payment.formatAmount(topupAmount))
					.append(" руб.").toString();
			screen.append(new MenuItem(topupText));
		}

		screen.cancelable = false;
		((Item) screen.target).addCommand(Commands.backCommand2);
		((Item) screen.target).setCommandListener(this);
		Form2.show(screen);
	}

	/**
	 * Support page: a null screen builds form 509; later calls answer its three call commands.
	 */
	private void callSupport(Form2 screen, Command command) {
		if (screen == null) {
			screen = new Form2(509, "Позвонить в поддержку");
			screen.append(new MenuItem("Обращаем ваше внимание, что для максимально качественного и оперативного решения любых вопросов, связанных с работой сервиса, наиболее предпочтительным является письменное обращение в службу поддержки через форму обратной связи."));
			screen.append(MenuItem.createSeparator());
			screen.append(MenuItem.createFromCommand(mainCallCommand));
			screen.append(MenuItem.createFromCommand(cancelCommand2));
			screen.append(MenuItem.createLabel("Звонок по России бесплатный"));
			screen.append(MenuItem.createFromCommand(loginCommand));
			screen.append(MenuItem.createLabel("Для Москвы и Московской области"));

			((Item) screen.target).setCommandListener(this);
			((Item) screen.target).addCommand(mainCallCommand);
			((Item) screen.target).addCommand(cancelCommand2);
			((Item) screen.target).addCommand(loginCommand);
			((Item) screen.target).addCommand(Commands.backCommand2);
			screen.prepare();
			Form2.show(screen);
			return;
		}

		// This and loginCommand ask for confirmation with the same text in dialog 550 but hand it
		// different listeners, which decide what happens on Yes.
		if (command == cancelCommand2) {
			Form2.showConfirm(550, "Звонок", AlertType.CONFIRMATION,
					"Завершить работу приложения и позвонить?",
					new Command[]{yesCommand, noCommand},
					new HotlineConfirmListener());
			return;
		}

		if (command == loginCommand) {
			Form2.showConfirm(550, "Звонок", AlertType.CONFIRMATION,
					"Завершить работу приложения и позвонить?",
					new Command[]{yesCommand, noCommand},
					new DialConfirmListener());
			return;
		}

		// Closes the support form before calling openSupportChat with no screen or command, the
		// call that builds it.
		if (command == mainCallCommand) {
			Form2.dispose(screen);
			openSupportChat(null, null);
		}
	}
}
