/*
 * Provider whose parameter catalog holds one entry: an account code matched by the pattern of one
 * or more word characters.
 */
package app.booking;

import app.payment2.ParamList;
import app.payment2.ParamRecord;
import app.payment2.Provider;

public final class BookingForm extends Provider {

	public static Provider current;
	public String siteName;

	public BookingForm() {
		this.catalog = new ParamList();
		this.catalog.addElement(new ParamRecord("account", "\\w+", "Код брони", 15));
		releaseCatalog();
	}
}
