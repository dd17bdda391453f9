/*
 * Walks the user through a card payment's field tree, one form per page. start loads the banks and
 * calls showPage(null), which pushes every invalid top-level field onto the history stack and pops
 * one to show; if nothing is queued, it opens the payment screen instead. Each page stores {shown
 * field, field to open next} in Form.data, and a choice selection overwrites the second slot and
 * sets the parent's value. Next validates and stores every input, then descends into the chosen
 * field, pops the next queued field, or opens the payment screen. Back re-queues the page's
 * top-level field, and depth counts open pages so that only the first page gets the fee and limit
 * texts.
 */
package app.banks;

import app.ExtraField;
import app.Payment;
import app.PaymentScreen;
import app.WalletScreen;

import ui.CommandEvent;
import ui.CommandListener;
import ui.Commands;
import ui.Form;
import ui.FormItem;
import ui.PatternField;

import util.TextEncoder;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class PaymentController implements CommandListener {
	private Payment context;
	private PaymentFieldList providers;

	private CardPaymentType registry;
	
	/**
	 * Starts at -1 so that the first showPage raises it to 0, the value that marks the first page;
	 * showPage raises it and Back lowers it.
	 */
	private int depth = -1;	
	/**
	 * Top-level fields still to be filled, shared by showPage, Next and Back; every push is
	 * guarded by contains, so a field is queued at most once.
	 */
	private final Stack history = new Stack();

	/**
	 * The context must carry a CardPaymentType and a PaymentFieldList, or the casts throw; banks
	 * are loaded before any page is built.
	 */
	public final void start(Payment context) {
		this.context = context; 
		this.registry = (CardPaymentType) context.getPaymentType();
		this.registry.loadBanks();
		
		// start filling the form
		providers = (PaymentFieldList) context.getFields();
		showPage(null);
	}


	/***************
	 * Index page
	 ***************/
	private void showPage(PaymentField parentField) {
		depth++;		
		Vector subFields = (parentField == null) ? providers : parentField.getChildren();

		// The queue is refilled only on the root call; fields with a parent, fields already queued
		// and fields that registry.isFieldValid accepts are skipped.
		if (subFields != null && parentField == null) {
			for (int i = 0; i < subFields.size(); ++i) {
				PaymentField pf = (PaymentField) subFields.elementAt(i);
				boolean isNotValid = !this.registry.isFieldValid(pf);
				if (isNotValid && pf.getParent() == null && !this.history.contains(pf)) {
					history.push(pf);
				}
			}
		}

		if (parentField == null) {
			// With nothing queued, the payment screen opens directly, as Next does on an empty queue.
			if (history.isEmpty()) {
				depth--;
				PaymentScreen.createScreen(context);
				return;
			}
			// Stack order is last in, first out: if A and B are invalid in that order, B is shown
			// first and A after it.
			parentField = (PaymentField) history.pop();
		}
		
		Form frm = new Form(310, this.registry.title);
		FormItem selectedItem = null;
		subFields = parentField.getChildren();

		int subFieldsCount = 0;
		
		//if subfields exist -> show them
		if (subFields != null && parentField.kind != 0) {

			// Kind 2 pages show the field's own title as a label above its children.
			if (parentField.kind == 2) {
				String txt = parentField.title;
				if (txt != null && txt.length() > 0) {
					FormItem label = new FormItem(TextEncoder.encode(txt));
					frm.append(label);
				}
			}

			FormItem _selectedItem = null;
			// Children of kind 1 become choice items and kind 0 children become inputs; any other
			// kind adds nothing.
			for (int i = 0; i < subFields.size(); ++i) {
				PaymentField subField = (PaymentField) subFields.elementAt(i);

				if (subField.kind == 1) {
					boolean _selected = subField.isChosen();					
					FormItem item = FormItem.createChoice(subField.title, _selected, 0);					
					item.data = subField;
					item.setItemListener(this);
					frm.append(item);
					subFieldsCount++;

					if (_selected) {
						selectedItem = item;
					}

					//save default selection
					if (i == 0) {
						_selectedItem = item;
					}
				} else if (subField.kind == 0){//show name && input
					addProviderField(frm, subField);
				}
			}

			// if no subfield selected -> select first field
			if (selectedItem == null && _selectedItem != null) {
				selectedItem = _selectedItem;
				_selectedItem.setSelected(true);
			}			
		} else if (parentField.groupId != 0) {
				//add fields by group id
				Vector v = this.providers.getByGroup(parentField.groupId);
				
				for (int k = 0; k < v.size(); ++k) {
					PaymentField f = (PaymentField) v.elementAt(k);
					addProviderField(frm, f);
					this.history.removeElement(f);
				}
		} else {	// show name && input
			addProviderField(frm, parentField);
		}

		// data[0] lets Back re-queue this page, and data[1] tells Next where to go; the item
		// listener overwrites data[1] on each selection.
		PaymentField nextField = (selectedItem == null) ? null : (PaymentField) selectedItem.data;
		PaymentField[] data = {parentField, nextField};
		frm.data = data;
		
		//next command
		FormItem nextItem = FormItem.createButton(WalletScreen.nextCommand);
		frm.append(nextItem);
		boolean _needSelectionHere = false;
		// In input mode 1, focus goes to Next; if that focus call returns false and the page has
		// exactly one choice, focus is tried again below.
		if (this.context.inputMode == 1) {
			// add next button and select here
			_needSelectionHere = frm.focus(nextItem);
		}
		
		if (!_needSelectionHere && subFieldsCount == 1) {
			// if one field -> select this command
			frm.focus(nextItem);
		}

		// Only the page shown at depth 0 gets the commission, maximum payment, daily limit,
		// crediting time and currency notes.
		if (depth == 0) {
			// first page
			String rub = " руб.";
			String days = " дн.";
			String percent = "% от суммы платежа";
			
			// The minimum fee clause is appended only when minCommission is nonzero.
			if (this.registry.minCommission != 0) {
				String min = Payment.formatAmount(this.registry.minCommission);
				percent += ", но не менее " + min + rub;
			}
			
			FormItem itComission = FormItem.createText("Комиссия АКБ \"Северный Расчётный\": " + this.registry.commission + percent);
			
			frm.append(itComission);
			
			String max = Payment.formatAmount(this.registry.maxPayment); 
			FormItem itMax = FormItem.createText("Максимальная сумма одного платежа с учетом комиссии: " + max+rub);
			
			frm.append(itMax);
			
			FormItem itLimit = FormItem.createText("Суточный лимит на номер карты, счета или договора: "+this.registry.dailyLimit+rub);
			
			frm.append(itLimit);

			// A transferDays of 0 shows the "instant" text; otherwise a value such as 3 shows as
			// "3 дн.".
			String date = this.registry.transferDays==0 ? "моментально" : this.registry.transferDays+days;
			FormItem itDate = FormItem.createText("Срок зачисления платежа: "+date);
			
			frm.append(itDate);

			FormItem itDrugs = FormItem.createText("Возможно погашать кредиты только в рублях и пополнить только рублевые кошельки");
			
			frm.append(itDrugs);
		}
				
		((CommandEvent) frm.root).addCommandListener(this);
		((CommandEvent) frm.root).addCommand(WalletScreen.nextCommand);
		((CommandEvent) frm.root).addCommand(Commands.BACK);

		Form.show(frm);
	}

	/**
	 * Adds a label and an input for one field; the input's data points back at the field so that
	 * Next can write the entered value into it.
	 */
	private void addProviderField(Form frm, PaymentField subField) {
		FormItem label = new FormItem(TextEncoder.encode(subField.title));
		frm.append(label);

		// Only this exact pattern string gets the dedicated date field; any other pattern builds a
		// generic PatternField with the field's input type.
		PatternField it = (subField.pattern.equals("\\d{2}.\\d{2}.\\d{4}")) ? PatternField.createDateField() : new PatternField(subField.pattern, subField.inputType);
		
		it.setValue(subField.value, this.registry.fieldMode);		
		it.data = subField;
		frm.append(it);
	}

	/****************************
	 * Commands handling
	 ******************************/
	public final void onCommand(CommandEvent dialog, final short type) {
		// Type 3 is a command from a form or button, and type 1 is a selection on a choice item.
		if (type == 3) {
			Command cmd = dialog.getCommand();
			if (cmd == Commands.BACK) {
				// Before leaving a page, its top-level field is pushed back, so pressing Next on
				// the previous page reaches it again.
				depth--;
				Form parentForm = Form.getCurrent();
				if (parentForm.kind == 310) {
					PaymentField[] data = (PaymentField[]) parentForm.data;
					PaymentField parentField = data[0];
					if (parentField.getParent() == null && !this.history.contains(parentField)) {
						history.push(parentField);
					}
				}
				Form.back();
			} else {
				Form frm = dialog.getForm();

				switch (frm.kind) {
					case 310:						
						// move to next
						if (dialog instanceof Commands && cmd == WalletScreen.nextCommand) {
							boolean inputError = false;

							String errMessage = "Неверно введено поле: ";
							Vector items = frm.items;
							int sz = items.size();
							// Checks inputs in form order and stops at the first bad one, showing
							// an alert and focusing it; values of the fields before it are already
							// stored.
							for (int i = 0; i < sz; ++i){
								Object obj = items.elementAt(i);
								if (obj instanceof PatternField) {
								
									PatternField pattern = (PatternField) obj;
									PaymentField field = (PaymentField) pattern.data;
									String val = pattern.getText();
									
									// Fields marked skipValidation are stored without either
									// check.
									if (!field.skipValidation) {
										//try to validate
										if (!pattern.isValid()) {
											errMessage += field.title;
											
											Form.alert("Walletix", AlertType.ERROR, errMessage);
											//и сфокусироваться на этом поле
											frm.focus(pattern);
											
											inputError = true;
											break;
										}
								
										//shared validation
										StringBuffer buf = new StringBuffer();
										String errMessage2 = errMessage+".\n";
										// The registry's own rules run after the pattern check and
										// write their message into buf, which becomes the alert
										// text.
										if (!this.registry.validate(this.context, field, val, buf)) {
											//show error
											Form.alert("Walletix", AlertType.ERROR, buf.toString());
											//и сфокусироваться на этом поле
											frm.focus(pattern);
											
											inputError = true;
											break;
										}
									}
									
									field.value = val;
								}
							}
							
							if (inputError) {
								break;
							}
														
							
							//next - часть формы, инициализированная при добавлении item-a, перехватывающего это событие
							PaymentField[] data = (PaymentField[]) frm.data;
							// A chosen field with children opens as a deeper page; otherwise the
							// next queued field is shown, or the payment screen once the queue is
							// empty.
							PaymentField next = data[1];
							if (next != null && next.hasChildren()) {
								showPage(next);
							} else if (history.isEmpty()) {
								PaymentScreen.createScreen(context);
							} else {
								PaymentField field = (PaymentField) history.pop();
								showPage(field);
							}
						}

						break;
					}
				}
			} else if (type == 1) {
				// Only choice items reach this branch; choosing one writes its code into the
				// parent's value and makes it the target of Next.
				FormItem selectedItem = (FormItem) dialog;
				
				try {
					// each item has PaymentField.
					PaymentField field = (PaymentField) selectedItem.data;

					// update values
					if (field.kind == 1) {
						ExtraField parent = field.getParent();
						if (parent != null) {
							parent.value = field.code;
						}
					}

					Form frm = selectedItem.getForm();

					PaymentField[] objs = (PaymentField[]) frm.data;
					objs[1] = (PaymentField) selectedItem.data;
					
				} catch (Exception e) {
				}
			}
		}
}
