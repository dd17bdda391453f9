/*
 * Payment form whose fields depend on the mode given at construction; the default mode 0 shows no
 * card line, no groups and no fields.
 */
package app.payment2;

import app.dialog.MenuItem;

public final class CardFormScreen extends PaymentForm {

	public CardFormScreen(int formId) {
		mode = formId;
	}
	
	public CardFormScreen() {
		this(0);
	}
	
	private int mode;

	protected final void addNameField() {
		// The card number line appears only for these four modes, placed before the usual name
		// field.
		if (mode == 1960 || mode == 1963 || mode == 21012 || mode == 21013)
			form.append(new MenuItem("Номер карты:\n" + order.getAccountValue(), 0));
		
		super.addNameField();
	}

	protected final void addFieldGroups() {
		if (mode == 1960 || mode == 1963 || mode == 21012 || mode == 21013)
			super.addFieldGroups();
	}

	protected final void addField(ParamRecord param) {
		if ("account".equals(param.name) || "rec_country".equals(param.name))
			return;

		// Account and country are never added; modes 1960 and 21012 add every other field, 21013
		// adds only exp_date, and any other mode, 1963 included, adds none.
		switch (mode) {
		case 1960:
		case 21012:
			super.addField(param);
			break;
			
		case 21013:
			if ("exp_date".equals(param.name))
				super.addField(param);
			break;
		}
	}
	
	protected final void addFavoriteAction() {
		// Mode 20082 gets a pay button in place of the favorite action.
		if (mode == 20082)
			form.append(MenuItem.createFromCommand(AppController.payCommand));
		else
			super.addFavoriteAction();
	}

}
