/*
 * Runs a four-step wizard for paying a fine: the user types the decree number, may be asked for an
 * OKATO code, picks one of the recipient records the server returns, then fills in payer details
 * before the payment menu opens. showStep builds each screen from the shared catalog (profile),
 * onEvent routes Next, OK and Back, and submit validates text fields, writes their text into the
 * catalog records and either sends a PaymentRequest or advances. Server replies come back through
 * the PaymentValidator callbacks, which store the returned records in details and call
 * advanceStep, so step must still hold the step that sent the request.
 */
package app.fines;

import app.util.Encoder;

import app.dialog.Commands;
import app.dialog.CommandListener;
import app.dialog.Form2;
import app.dialog.InputForm;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.OptionPicker;
import app.dialog.TextField2;

import app.payment.PaymentNode;

import app.payment2.AccountRequest;
import app.payment2.AppController;
import app.payment2.ExtraSource;
import app.payment2.PaymentValidator;
import app.payment2.ParamList;
import app.payment2.ParamRecord;
import app.payment2.Payment;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class PaymentForm implements CommandListener, PaymentValidator {

	/**
	 * Screen id given to every form built here; onEvent only submits from forms carrying it.
	 */
	private final static int FORM_PAYMENT = 310;

	private Payment app;
	private ParamList profile;

	/**
	 * Current wizard step, 1 to 4; showStep sets it, Back decrements it, and submit and the reply
	 * callbacks read it to choose what happens next.
	 */
	private int step;
	private final static int SHOW_SUBDIVISIONS = 1;
	private final static int SHOW_PAYMENTS = 2;
	private final static int SHOW_PROFILE = 3;

	/**
	 * Decides whether step 1 goes on to the OKATO step (true) or straight to the recipient list
	 * (false); checkPayment clears it and checkLimit sets it when a step-1 request is answered.
	 */
	private boolean firstStep = true;

	/**
	 * Records from the last PaymentRequest reply, each a Hashtable of string attributes, offered
	 * as the choices on step 3.
	 */
	private Vector details;
	/**
	 * Record picked with OK on step 3; step 4 copies its entries into the catalog.
	 */
	private Hashtable formValues;
	
	public PaymentForm() {
		new MenuItem("");
		new MenuItem("Сумма к списанию:");
		InputForm.createMoney();
		InputForm.createMoney();
		step = 1;
	}

	/**
	 * Must be called before any step is shown, since every later step reads app and profile.
	 */
	public final void init(Payment controller) {
		app = controller;
		profile = app.getCatalog();
		showStep(SHOW_SUBDIVISIONS);
	}

	private void showStep(int step) {
		this.step = step;
		Form2 form = new Form2(FORM_PAYMENT, app.getProviderName());
		switch (step) {
			case SHOW_SUBDIVISIONS:
			{
				Item item = new MenuItem("Введите номер постановления. Вы можете найти этот номер в заголовке вашего штрафа.");
				form.append(item);
				addField(form, profile.findAccount());
				break;
			}
			case SHOW_PAYMENTS:
				addField(form, profile.findParam("okato"));
				break;
			case SHOW_PROFILE:
				// One selectable item per record, listing only the keys that record has; a null
				// details gives an empty list.
				for (int i = 0; details!=null && i < details.size(); i++) {
					StringBuffer buf = new StringBuffer();
					Hashtable data = (Hashtable) details.elementAt(i);
					if (data.containsKey("to_name_f"))
						buf.append("Получатель платежа: ").append(data.get("to_name_f")).append("\n");
					if (data.containsKey("subdivision"))
						buf.append("Подразделение: ").append(data.get("subdivision")).append("\n");
					if (data.containsKey("cre"))
						buf.append("Счет получателя: ").append(data.get("cre")).append("\n");
					if (data.containsKey("rec_bik"))
						buf.append("Бик банка получателя: ").append(data.get("rec_bik")).append("\n");
					if (data.containsKey("kbk"))
						buf.append("КБК: ").append(data.get("kbk")).append("\n");
					if (data.containsKey("inn"))
						buf.append("ИНН: ").append(data.get("inn")).append("\n");
					if (data.containsKey("kpp"))
						buf.append("КПП: ").append(data.get("kpp")).append("\n");
					if (data.containsKey("okato"))
						buf.append("ОКАТО: ").append(data.get("okato")).append("\n");
					Item item = MenuItem.createImageItem(buf.toString(), null);
					// The record rides on the item so that OK can read it back through
					// getSelectedItem in onEvent.
					item.data = data;
					item.setDefaultCommand(Commands.ok);
					form.append(item);				
				}				
				break;
				
			// Step 4 has no named constant; it collects the payer's name and address.
			case 4:
				addField(form, profile.findParam("from_name_f"));
				addField(form, profile.findParam("from_name"));
				addField(form, profile.findParam("from_name_p"));
				addField(form, profile.findParam("from_address_reg"));
				addField(form, profile.findParam("from_address_city"));
				addField(form, profile.findParam("from_address_street"));
				addField(form, profile.findParam("from_address_house_1"));
				addField(form, profile.findParam("from_address_house_3"));
				addField(form, profile.findParam("from_address_flat"));
				break;
		}
		
		// add buttons
		if (step != SHOW_PROFILE) {
			// Every step except the recipient list gets a Next item and command; the list instead
			// relies on each item's default OK command, so choosing an entry submits it.
			Item item2 = MenuItem.createFromCommand(AppController.nextCommand);
			form.append(item2);
			
			boolean success = false;
			if (app.status==1)
				success = form.focus(item2);
			if (!success)
				form.focus(item2);
	
			form.current.addCommand(AppController.nextCommand);
		} else {
			form.current.addCommand(Commands.ok);
		}
		form.current.setListener(this);
		form.current.addCommand(Commands.back);
		
		Form2.show(form);
	}
	
	/**
	 * Adds nothing for records that are not selectable or already saved; otherwise adds the
	 * encoded description and either a text input or, when the record has keys, a picker whose
	 * labels come from values and whose data come from the parallel keys vector. The record is
	 * attached as the item's data so submit can write the entered text back into it.
	 */
	private void addField(Form2 form, ParamRecord param) {
		boolean isList = (param.keys != null && param.keys.size() > 0);
		if (!param.isSelectable() || param.saved) ;
		else if (!isList) {
			form.addText(Encoder.encode(param.description));
			param.isAccount();
			Item item = InputForm.create(param.title,
					param.type, param.value,
					app.getProvider().hidden);
			form.append(item);
			item.data = param;
		} else {
			form.addText(Encoder.encode(param.description));
			Vector options = new Vector(param.keys.size());
			for (int i = 0; i < param.keys.size(); i++)
				options.addElement(MenuItem.createWithData((String) param.values.elementAt(i), param.keys.elementAt(i)));

			OptionPicker picker = new OptionPicker(param.description, options);
			// A picker with no preset value is given a null selection.
			if (param.value!=null && param.value.length()>0)
				picker.selectByValue(param.value);
			else
				picker.selectByValue((Object) null);
			
			picker.setListener(this);
			form.append(picker);
			picker.data = param;
		}
	}

	public final void onEvent(Item item, short type) {
		// 3: a command was invoked, 1: a picker selection changed
		switch (type) {
			case 3:
			{
				Command cmd = item.getCommand();
				if (cmd == Commands.back) {
					// On step 1 Form2.back() runs here and again below, so two screens are popped;
					// on any other step only one.
					switch (step) {
						case SHOW_SUBDIVISIONS:
							Form2.back();
							break;
					}
					step--;
					Form2.back();
				} else 
				if (cmd == Commands.ok) {
					Form2 form = item.getForm();
					// On step 3 the selected item's data is the record Hashtable attached in
					// showStep.
					PaymentForm.this.formValues = (Hashtable) form.getSelectedItem().data;
					submit(form, cmd);
				} else {
					Form2 form = item.getForm();
					switch (form.screenId) {
						case FORM_PAYMENT:
							// Only items that are Commands trigger submit here; other items on
							// this form do nothing.
							if (item instanceof Commands) {
								submit(form, cmd);
							}
					}
				} 
				
				break;
			}
			case 1:
			{
				MenuItem source = (MenuItem) item;
				try {
					((PaymentNode) source.data).applyValue();
					((PaymentNode[]) source.getForm().data)[1] = (PaymentNode) source.data;
				}  catch (Exception e) {/* ignored */} 
				break;
			}
		}
	}

	/**
	 * Maps the step that has just finished to the next screen. With firstStep false, step 1 falls
	 * through into the step-2 case, so a checkPayment reply on step 1 jumps from 1 straight to 3.
	 */
	private final void advanceStep(int step) {
		switch (step) {
			case SHOW_SUBDIVISIONS:
				if (this.firstStep) {
					showStep(SHOW_PAYMENTS);
					break;
				}
			case SHOW_PAYMENTS:
				showStep(SHOW_PROFILE);
				break;
			case SHOW_PROFILE:
				showStep(4);
				break;
			case 4:
				// Each entry of the chosen record becomes a catalog parameter before the menu
				// opens, so the payment menu sees fields such as kbk and inn; formValues must
				// already have been set by OK on step 3.
				Enumeration keys = this.formValues.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					String value = (String) this.formValues.get(key);
					ParamRecord field = ParamRecord.ofValue(key, value);
					profile.addElement(field);
				}
				PaymentMenu.show(app);
				break;
		}
	}

	/**
	 * Stops at the first invalid text field with an alert and focus on it, and sends nothing;
	 * valid fields have their text written into their records as they are passed, so earlier
	 * fields keep their new values even when a later one fails.
	 */
	private final void submit(Form2 form, Command cmd) {
		if (cmd != AppController.nextCommand && cmd != Commands.ok) {
			return;
		}

		boolean validForm = true;
		for (int i = 0, size = form.items.size(); i < size; i++) {
			Object obj = form.items.elementAt(i);
			if (obj instanceof InputForm) {
				InputForm field = (InputForm) obj;
				ParamRecord record = (ParamRecord) field.data;
				String value = ((TextField2) field).getText();
				if (!field.isValid()) {
					Form2.showAlert("WalletApp", AlertType.ERROR, "Неверно введено поле: "+record.description);
					form.focus(field);
					validForm = false;
					break;
				}
				record.value = value;

				continue;
			}
		}
		if (validForm == false)
			return;
		// Steps 1 and 2 need the server: the request carries the number typed on step 1, plus the
		// OKATO code on step 2, and the reply returns through checkPayment or checkLimit. Later
		// steps advance at once.
		switch (this.step) {
			case SHOW_SUBDIVISIONS:
				PaymentRequest details = new PaymentRequest();
				details.send(profile.findAccount().value, this);
				break;
			case SHOW_PAYMENTS:
				PaymentRequest d = new PaymentRequest();
				d.sendWithOkato(profile.findAccount().value, profile.findParam("okato").value, this);
				break;
			default:
				advanceStep(this.step);
				break;
		}
	}

	/**
	 * Stores the returned records and moves on from the current step; on step 1 it first clears
	 * firstStep so the OKATO step is skipped.
	 */
	public final boolean checkPayment(ExtraSource details, String alias, AccountRequest acc, int validStatus) {
		if (step==SHOW_SUBDIVISIONS)
			this.firstStep = false;
		this.details = (PaymentRequest) details;
		advanceStep(this.step);
		return true;
	}

	/**
	 * Passed unchanged to the shared controller, as checkService is.
	 */
	public final boolean checkAccount(ExtraSource details, String alias, AccountRequest account) {
		return AppController.instance.checkAccount(details, alias, account);
	}

	public final boolean checkService(ExtraSource details, String alias, AccountRequest s) {
		return AppController.instance.checkService(details, alias, s);
	}

	public final boolean checkLimit(ExtraSource details, String alias, int max) {
		// A reply with max 800 on step 1 sets firstStep and sends the wizard to step 2 to ask for
		// the OKATO code; any other limit is left to the application controller.
		if (max == 800 && step == SHOW_SUBDIVISIONS) {
			this.firstStep = true;
			advanceStep(this.step);
			return true;
		}
		return AppController.instance.checkLimit(details, alias, max);
	}
}
