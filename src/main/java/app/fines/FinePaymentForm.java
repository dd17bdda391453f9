package app.fines;

import app.payment2.ItemRepository;
import app.payment2.ParamList;
import app.payment2.ParamRecord;
import app.payment2.PaymentCallback;
import app.payment2.ProgressDisplay;
import app.payment2.Provider;

/**
 * The fines provider (1973) that PaymentForm and PaymentMenu of this package handle, defined in
 * code, and its start-up loader. Its fields are the ones those screens ask for: the number of the
 * decree, the OKATO code of the office that issued it, and the payer's name and address.
 */
public final class FinePaymentForm extends Provider implements PaymentCallback {

	public static PaymentCallback ensureDefaultRule() {
		return new FinePaymentForm();
	}

	private FinePaymentForm() {
		super(1973);
		name = "Оплата штрафов";
		parentType = 910;
		catalog = new ParamList();
		catalog.addElement(new ParamRecord("account", "\\w+", "Номер постановления", 25));
		catalog.addElement(new ParamRecord("okato", "\\d+", "ОКАТО", 11));
		catalog.addElement(new ParamRecord("from_name_f", "\\w+", "Фамилия плательщика", 255));
		catalog.addElement(new ParamRecord("from_name", "\\w+", "Имя плательщика", 255));
		catalog.addElement(new ParamRecord("from_name_p", "\\w*", "Отчество плательщика", 255));
		catalog.addElement(new ParamRecord("from_address_reg", "\\w+", "Регион", 255));
		catalog.addElement(new ParamRecord("from_address_city", "\\w+", "Город", 255));
		catalog.addElement(new ParamRecord("from_address_street", "\\w+", "Улица", 255));
		catalog.addElement(new ParamRecord("from_address_house_1", "\\w+", "Дом", 255));
		catalog.addElement(new ParamRecord("from_address_house_3", "\\w*", "Строение", 255));
		catalog.addElement(new ParamRecord("from_address_flat", "\\w*", "Квартира", 255));
		releaseCatalog();
	}

	public final void onResult(ProgressDisplay display) {
		if (display != null) {
			display.showMessage("Загрузка провайдера штрафов");
		}
		ItemRepository.addItem(this);
	}
}
