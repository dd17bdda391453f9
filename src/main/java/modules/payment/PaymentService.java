/*
 * Builds a provider whose parameter catalog holds a country code field, three sender name fields,
 * three receiver name fields and three preset values, and which also acts as the callback that
 * registers a provider. init lazily creates one shared instance for use as the callback, and
 * onResult adds a separate new instance to ItemRepository. Countries come from CountryLoader's
 * shared vector, which findCountry searches by code.
 */
package modules.payment;

import app.countries.Country;
import app.countries.CountryLoader;
import app.payment2.ItemRepository;
import app.payment2.ParamList;
import app.payment2.ParamRecord;
import app.payment2.PaymentCallback;
import app.payment2.ProgressDisplay;
import app.payment2.Provider;
import app.payment2.UserAccount;

import java.util.Vector;

/**
 * Money-transfer provider (1472) defined in code, which is also its own start-up loader. It holds
 * the sender and receiver name fields; its destination countries are CountryLoader's.
 */
public final class PaymentService extends Provider implements PaymentCallback {
	
	public static String remSenderSurnameKey = "rem-sname";
	public static String remSenderNameKey = "rem-fname";
	public static String remSenderPatronymicKey = "rem-pname";
	public static String recSurnameKey = "rec-sname";
	public static String recNameKey = "rec-fname";
	public static String recPatronymicKey = "rec-pname";

	/**
	 * Surname and name patterns need at least one word character, while patronymic patterns use
	 * \\w* and so accept an empty value; the fourth argument is 1 for sender fields and 2 for
	 * receiver fields.
	 */
	private static ParamRecord senderSurnameField = new ParamRecord(remSenderSurnameKey, "\\w+", "Фамилия отправителя", 1, (byte) 0);
	private static ParamRecord senderNameField = new ParamRecord(remSenderNameKey, "\\w+", "Имя отправителя", 1, (byte) 0);
	private static ParamRecord senderPatronymicField = new ParamRecord(remSenderPatronymicKey, "\\w*", "Отчество отправителя", 1, (byte) 0);
	private static ParamRecord receiverSurnameField = new ParamRecord(recSurnameKey, "\\w+", "Фамилия получателя", 2, (byte) 0);
	private static ParamRecord receiverNameField = new ParamRecord(recNameKey, "\\w+", "Имя получателя", 2, (byte) 0);
	private static ParamRecord receiverPatronymicField = new ParamRecord(recPatronymicKey, "\\w*", "Отчество получателя", 2, (byte) 0);

	private static PaymentService instance;

	/**
	 * Only the first call runs the constructor; every later call returns that same instance.
	 */
	public static PaymentCallback init() {
		if (instance == null)
			instance = new PaymentService();

		return instance;
	}

	private PaymentService() {
		name = "Юнистрим";

		parentType = 1652;
		sortOrder = 2;
		rateRule = "2.5";
		minFee = 5000;
		type = 1472;

		// The addElement order is the catalog order, with the country code field first, and
		// releaseCatalog runs only after all ten entries are added.
		catalog = new ParamList();
		// The first field carries a country code. GroupScreen resolves it through
		// findCountry to show the country name.
		catalog.addElement(new ParamRecord("uni-key", "\\w+", null, 0, (byte) 0));
		catalog.addElement(senderSurnameField);
		catalog.addElement(senderNameField);
		catalog.addElement(senderPatronymicField);
		catalog.addElement(receiverSurnameField);
		catalog.addElement(receiverNameField);
		catalog.addElement(receiverPatronymicField);

		catalog.addElement(ParamRecord.ofValue("pfp", null));
		catalog.addElement(ParamRecord.ofValue("pay_type", null));
		// The phone is read once, when the instance is built, so each instance keeps the value
		// current at that moment.
		catalog.addElement(ParamRecord.ofValue("account", UserAccount.getInstance().getPhone()));

		releaseCatalog();
	}

	public final Vector getCountries() {
		return CountryLoader.countries;
	}

	/**
	 * Returns the first country whose code equals the argument; a null argument, countries with a
	 * null code, or no match give null.
	 */
	public final Country findCountry(String code) {
		if (code == null)
			return null;

		for (int i = 0; i < getCountries().size(); i++) {
			Country c = (Country) getCountries().elementAt(i);
			if (c.getCode() != null && c.getCode().equals(code))
				return c;
		}
		return null;
	}

	/**
	 * A null listener skips only the message; the provider is still registered.
	 */
	public final void onResult(ProgressDisplay progressListener) {
		if (progressListener != null)
			progressListener.showMessage("Загрузка провайдера Юнистрим");
		// registers a fresh instance, not the shared singleton
		ItemRepository.addItem(new PaymentService());
	}
}
