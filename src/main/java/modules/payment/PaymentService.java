package app.transfer;

import app.AccountSession;
import app.ExtraField;
import app.FieldList;
import app.PaymentSource;
import app.Provider;
import app.ProviderRegistry;
import app.ProgressListener;

import java.util.Vector;

/**
 * Singleton transfer provider that is also a PaymentSource. It holds the sender and receiver name
 * fields and a fixed list of destination countries.
 */
public final class UnistreamProvider extends Provider implements PaymentSource {
	
	public static String remSenderSurnameKey = "rem-sname";
	public static String remSenderNameKey = "rem-fname";
	public static String remSenderPatronymicKey = "rem-pname";
	public static String recSurnameKey = "rec-sname";
	public static String recNameKey = "rec-fname";
	public static String recPatronymicKey = "rec-pname";

	/**
	 * Surname and name need at least one word character (\w+). Patronymic uses \w*, so it may be
	 * left empty.
	 */
	private static ExtraField senderSurnameField = new ExtraField(remSenderSurnameKey, "\\w+", "Фамилия отправителя", 255, 1);
	private static ExtraField senderNameField = new ExtraField(remSenderNameKey, "\\w+", "Имя отправителя", 255, 1);
	private static ExtraField senderPatronymicField = new ExtraField(remSenderPatronymicKey, "\\w*", "Отчество отправителя", 255, 1);
	private static ExtraField receiverSurnameField = new ExtraField(recSurnameKey, "\\w+", "Фамилия получателя", 255, 2);
	private static ExtraField receiverNameField = new ExtraField(recNameKey, "\\w+", "Имя получателя", 255, 2);
	private static ExtraField receiverPatronymicField = new ExtraField(recPatronymicKey, "\\w*", "Отчество получателя", 255, 2);

	private final Vector countries = new Vector(8);

	private static UnistreamProvider instance;

	/**
	 * Created on the first call; every later call returns the same object.
	 */
	public static UnistreamProvider getInstance() {
		if (instance == null)
			instance = new UnistreamProvider();

		return instance;
	}

	private UnistreamProvider() {
		name = "Юнистрим";

		parentId = 1652;
		sortOrder = 2;
		tariff = "2.5";
		maxSum = 5000;
		type = 1472;

		processor = new FieldList();
		processor.type = 76;
		// The first field carries a country code. ProviderFormHandler resolves it through
		// findCountry to show the country name.
		processor.addElement(new ExtraField("uni-key", "\\w+", null, 255, 0));
		processor.addElement(senderSurnameField);
		processor.addElement(senderNameField);
		processor.addElement(senderPatronymicField);
		processor.addElement(receiverSurnameField);
		processor.addElement(receiverNameField);
		processor.addElement(receiverPatronymicField);

		processor.addElement(ExtraField.create("pfp", null));
		processor.addElement(ExtraField.create("pay_type", null));
		// The account value is read from the session once, when this provider is constructed.
		processor.addElement(ExtraField.create("account", AccountSession.getInstance().getAccount()));

		UnistreamProvider up = this;
		// Insertion order is the order getCountries returns. Codes are strings and are matched
		// exactly, so "572" finds Казахстан but 572 with padding does not.
		up.countries.addElement(new Country("Россия", "Адрес кассы или офиса получения перевода можно узнать в справочной службе ЮНИСТРИМ 8 800 333-22-44(бесплатный звонок по России) и +7 (495)744-55-55, по телефону банка-партнера (указан в СМС) или на сайте http://www.unistream.ru.", "27"));
		up.countries.addElement(new Country("Армения", "Адрес кассы или офиса получения перевода можно узнать в справочной службе ЮНИСТРИМ 8 800 333-22-44(бесплатный звонок по России) и +7 (495)744-55-55, по телефону банка-партнера (указан в СМС) или на сайте http://www.unistream.ru.", "32"));
		up.countries.addElement(new Country("Грузия", "Адрес кассы или офиса получения перевода можно узнать в справочной службе ЮНИСТРИМ 8 800 333-22-44(бесплатный звонок по России) и +7 (495)744-55-55, по телефону банка-партнера (указан в СМС) или на сайте http://www.unistream.ru.", "95"));
		up.countries.addElement(new Country("Казахстан", "Адрес кассы или офиса получения перевода можно узнать в справочной службе ЮНИСТРИМ 8 800 333-22-44(бесплатный звонок по России) и +7 (495)744-55-55, по телефону банка-партнера (указан в СМС) или на сайте http://www.unistream.ru.", "572"));
		up.countries.addElement(new Country("Киргизия", "Адрес кассы или офиса получения перевода можно узнать в справочной службе ЮНИСТРИМ 8 800 333-22-44(бесплатный звонок по России) и +7 (495)744-55-55, по телефону банка-партнера (указан в СМС) или на сайте http://www.unistream.ru.", "481"));
		up.countries.addElement(new Country("Молдавия", "Адрес кассы или офиса получения перевода можно узнать в справочной службе ЮНИСТРИМ 8 800 333-22-44(бесплатный звонок по России) и +7 (495)744-55-55, по телефону банка-партнера (указан в СМС) или на сайте http://www.unistream.ru.", "227"));
		up.countries.addElement(new Country("Таджикистан", "Адрес кассы или офиса получения перевода можно узнать в справочной службе ЮНИСТРИМ 8 800 333-22-44(бесплатный звонок по России) и +7 (495)744-55-55, по телефону банка-партнера (указан в СМС) или на сайте http://www.unistream.ru.", "1507"));
		up.countries.addElement(new Country("Украина", "Адрес кассы или офиса получения перевода можно узнать в справочной службе ЮНИСТРИМ 8 800 333-22-44(бесплатный звонок по России) и +7 (495)744-55-55, по телефону банка-партнера (указан в СМС) или на сайте http://www.unistream.ru.", "133"));

		setHandlerActive(false);
	}

	public final Vector getCountries() {
		return countries;
	}

	/**
	 * Returns the first country whose code equals the argument. A null code or no match gives
	 * null.
	 */
	public final Country findCountry(String code) {
		if (code == null)
			return null;

		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country) countries.elementAt(i);
			if (c.getCode() != null && c.getCode().equals(code))
				return c;
		}
		return null;
	}

	public final void initProvider(ProgressListener progressListener) {
		if (progressListener != null)
			progressListener.setMessage("Загрузка провайдера Юнистрим");
		// registers a fresh instance, not the shared singleton
		ProviderRegistry.addProvider(new UnistreamProvider());
	}
}
