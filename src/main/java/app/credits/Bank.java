/*
 * Registers credit-repayment banks as payment providers and validates the card, account and
 * bank-code fields entered for them. loadBanks builds the provider table from a packaged index and
 * loads the shared generic card items. Each bank builds its own field list lazily on the first
 * getFieldList call: it reads its own resource, then adds the generic items and a bank-code item.
 * validate picks BIN and Luhn checks for cards, or a weighted checksum against the entered bank
 * code for accounts, and appends one message to the caller's buffer on the first failing check.
 */
package app.credits;

import app.payment.FieldList;
import app.payment.IoUtil;
import app.payment.Payment;
import app.Provider;
import app.payment.ProviderList;
import app.payment.RecordBase;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Bank extends Provider
{
	public int rateType;
	public int termMonths;
	/**
	 * When true, loadItems leaves out the shared generic card items.
	 */
	public boolean exclusiveCards;

	/**
	 * Both arrays are filled by readFrom; when either is null or empty, its check in validate
	 * accepts any value.
	 */
	public String[] binPrefixes = null;
	public String[] bankCodes = null;
	private boolean loaded = false;
	/**
	 * Filled once by loadBanks and shared by all banks; loadItems needs it non-null unless
	 * exclusiveCards is set.
	 */
	public static CreditList genericCards;

	public Bank()
	{
		// 929 is the umbrella provider that loadBanks registers.
		parentId = 929;
	}

	public final FieldList getFieldList()
	{
		if (fields == null)
			loadItems();
		return fields;
	}

	public final boolean requiresBankCode(CreditItem cif)
	{
		// True only for level-2 items when the bank has exactly one code, the same case in which
		// loadItems prefills that code as the item's label.
		if (cif.level == 2 && bankCodes != null && bankCodes.length == 1)
			return true;
		return false;
	}

	public final boolean validate(Payment payment, CreditItem field, String value, StringBuffer validationError)
	{
		// Parent kind "1" means a card number, checked by BIN and Luhn; kind "2" means an account,
		// checked against the BIC in the "mfo" field, skipped when there is no such field. The
		// field must have a parent here.
		if (field.isAccount()) {
			final RecordBase mfoField = payment.getFields().findField("mfo");
			String parent = field.getParent().kind;
			if ("1".equals(parent)) {
				if (!checkBinPrefix(value, validationError))
					return false;
				if (!checkLuhn(value, validationError))
					return false;
			}
			else if ("2".equals(parent)) {
				if (mfoField != null && !checkAccountChecksum(value, mfoField.label, validationError))
					return false;
			}
		}
		// Checks stop at the first failure, so the buffer receives at most one message.
		if (field.level == 2 && !checkBankCode(value, validationError))
			return false;
		return checkPrefix(field, value, validationError);
	}

	private static boolean checkPrefix(CreditItem field, String value, StringBuffer validationError)
	{
		if (field.prefixes != null && field.prefixes.length > 0) {
			for (int i = 0; i < field.prefixes.length; i++) {
				if (value.startsWith(field.prefixes[i]))
					return true;
			}
			validationError.append("Некорректное значение реквизита");
			return false;
		}
		return true;
	}

	private boolean checkBankCode(String value, StringBuffer validationError)
	{
		if (bankCodes != null && bankCodes.length > 0) {
			for (int i = 0; i < bankCodes.length; i++) {
				if (bankCodes[i].equals(value))
					return true;
			}
			validationError.append("Данный БИК не принадлежит банку");
			return false;
		}
		return true;
	}

	private boolean checkBinPrefix(String value, StringBuffer validationError)
	{
		// The first six characters are taken before the array is checked, so the value must be at
		// least six long even when the bank has no BIN prefixes.
		final String prefix = value.substring(0, 6);
		if (binPrefixes != null && binPrefixes.length > 0) {
			for (int i = 0; i < binPrefixes.length; i++) {
				// A stored prefix may be shorter than six digits, e.g. 1234 matches 123456.
				if (prefix.startsWith(binPrefixes[i]))
					return true;
			}
			validationError.append("Ошибка в номере карты (не пройдена проверка на БИН)");
			return false;
		}
		return true;
	}

	private static boolean checkLuhn(String value, StringBuffer validationError)
	{
		final StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			// Digits at even positions from the left are doubled and the others kept, and each
			// product is written out in decimal, e.g. "18" gives 2 and 8, and a doubled 7 gives
			// "14".
			final int c = Integer.parseInt(value.substring(i, i + 1))
					* (2 - ((i + 2) % 2));
			sb.append(c);
		}
		String value2 = sb.toString();
		int total = 0;
		// Digits of the products are summed: "28" gives 10, which passes. Any non-digit makes
		// parseInt throw.
		for (int i2 = 0; i2 < value2.length(); i2++) {
			total += Integer.parseInt(value2.substring(i2, i2 + 1));
		}
		final boolean result = total % 10 == 0;
		if (!result)
			validationError.append("Ошибка в номере карты (не пройдена проверка на ключевание)");
		return result;
	}

	private static boolean checkAccountChecksum(String value, String bic, StringBuffer validationError)
	{
		// Index 8 holds the control digit; the value needs at least 20 digits and the BIC at least
		// 9, or substring throws.
		final int lastDigit = Integer.parseInt(value.substring(8, 9));
		// Weights 7, 1, 3 repeat over the last three BIC digits and then the account digits,
		// skipping the control digit.
		final int len = 7 * Integer.parseInt(bic.substring(6, 7))
				+ Integer.parseInt(bic.substring(7, 8))
				+ 3 * Integer.parseInt(bic.substring(8, 9))
				+ 7 * Integer.parseInt(value.substring(0, 1))
				+ Integer.parseInt(value.substring(1, 2))
				+ 3 * Integer.parseInt(value.substring(2, 3))
				+ 7 * Integer.parseInt(value.substring(3, 4))
				+ Integer.parseInt(value.substring(4, 5))
				+ 3 * Integer.parseInt(value.substring(5, 6))
				+ 7 * Integer.parseInt(value.substring(6, 7))
				+ Integer.parseInt(value.substring(7, 8))
				+ 7 * Integer.parseInt(value.substring(9, 10))
				+ Integer.parseInt(value.substring(10, 11))
				+ 3 * Integer.parseInt(value.substring(11, 12))
				+ 7 * Integer.parseInt(value.substring(12, 13))
				+ Integer.parseInt(value.substring(13, 14))
				+ 3 * Integer.parseInt(value.substring(14, 15))
				+ 7 * Integer.parseInt(value.substring(15, 16))
				+ Integer.parseInt(value.substring(16, 17))
				+ 3 * Integer.parseInt(value.substring(17, 18))
				+ 7 * Integer.parseInt(value.substring(18, 19))
				+ Integer.parseInt(value.substring(19, 20));
		// For a sum of 124: 4 times 3 is 12, so the control digit must be 2.
		final int checksum = len % 10 * 3 % 10;
		final boolean result = checksum == lastDigit;
		if (!result)
			validationError.append("Ошибка в номере счета (не пройдена проверка на ключевание)");
		return result;
	}

	public static void loadBanks()
	{
		// A repeat call keeps the existing umbrella provider.
		if (ProviderList.getInstance().getProvider(929) == null) {
			final Provider credits = new Provider(929);
			credits.noFieldList = true;
			credits.title = "Погашение кредитов";
			credits.sortOrder = 6;
			ProviderList.getInstance().put(new Integer(929), credits);
		}
		InputStream index = null;
		try {
			// Index format: an int count, then that many pairs of int code and UTF title; file
			// position becomes the sort order.
			index = new Object().getClass().getResourceAsStream("/banks/banks");
			final DataInputStream is = new DataInputStream(index);
			final int count = is.readInt();
			final Hashtable table = ProviderList.getInstance();
			for (int i = 0; i < count; i++) {
				final Provider b = new Bank();
				b.code = is.readInt();
				b.title = is.readUTF();
				b.sortOrder = i;
				table.put(new Integer(b.code), b);
			}
		} catch (final Exception ex) {
		} finally {
			// Read errors are swallowed, so banks read before a failure stay registered and the
			// generic cards still load.
			IoUtil.close(index);
		}
		loadGenericCards();
	}

	private static void loadGenericCards()
	{
		InputStream index = null;
		try {
			index = new Object().getClass().getResourceAsStream("/banks/generic");
			final DataInputStream is = new DataInputStream(index);
			final int count = is.readInt();
			// Created only after the count is read, so if that read fails genericCards keeps its
			// previous value.
			genericCards = new CreditList();
			for (int i = 0; i < count; i++) {
				final CreditItem item = new CreditItem();
				item.readFrom(is);
				genericCards.addElement(item);
			}
		} catch (final Exception ex) {
			return;
		} finally {
			IoUtil.close(index);
		}
	}

	private static CreditItem createBankItem()
	{
		final CreditItem bankItem = new CreditItem();
		bankItem.kind = "mfo";
		// The nine-digit pattern goes in subtitle; parentKey 0 and kind2 0 make this a top-level
		// input field.
		bankItem.subtitle = "\\d{9}";
		bankItem.description = "БИК банка";
		bankItem.version = 9;
		bankItem.level = 2;
		bankItem.key = bankItem.hashCode();
		bankItem.parentKey = 0;
		bankItem.kind2 = 0;
		return bankItem;
	}

	public final void loadItems()
	{
		// A failed read still sets loaded, keeping whatever was read.
		if (loaded)
			return;
		fields = new CreditList();
		InputStream index = null;
		try {
			index = getClass().getResourceAsStream("/banks/" + code);
			final DataInputStream dis = new DataInputStream(index);
			readFrom(dis);
		} catch (final Exception ex) {
		} finally {
			IoUtil.close(index);
		}
		if (!exclusiveCards) {
			// Walking backwards and inserting at 0 keeps the generic items in their own order
			// ahead of the bank's items. They are the shared static objects, not copies, so their
			// tree points at the list of the bank that loaded last.
			for (int i = genericCards.size() - 1; i >= 0; i--) {
				final CreditItem item = ((CreditItem) genericCards.elementAt(i));
				item.tree = (CreditList) fields;
				item.level = 1;
				item.key = item.hashCode();
				item.parentKey = 0;
				item.kind2 = 0;
				fields.insertElementAt(item, 0);
			}
		}
		if (bankCodes != null && bankCodes.length != 0) {
			final CreditItem bankItem = createBankItem();
			bankItem.tree = (CreditList) fields;
			if (bankCodes.length == 1)
				bankItem.label = bankCodes[0];
			fields.addElement(bankItem);
		}
		loaded = true;
	}

	public final void readFrom(DataInputStream in) throws IOException
	{
		// Stream order: percentFee, minFee, termMonths, limit, rateType, exclusiveCards, bank
		// codes, BIN prefixes, items; minFee and limit are stored times 100.
		percentFee = in.readUTF();
		minFee = in.readInt() * 100;
		termMonths = in.readInt();
		limit = in.readInt() * 100;
		rateType = in.readInt();
		exclusiveCards = in.readBoolean();
		int n = in.readInt();
		bankCodes = new String[n];
		for (int i = 0; i < n; i++)
			bankCodes[i] = "0" + in.readInt();
		n = in.readInt();
		binPrefixes = new String[n];
		for (int i = 0; i < n; i++)
			binPrefixes[i] = "" + in.readInt();
		n = in.readInt();
		for (int i = 0; i < n; i++) {
			// Items are bound to fields, which loadItems creates before calling this.
			CreditItem item = new CreditItem((CreditList) fields);
			item.readFrom(in);
			fields.addElement(item);
		}
	}
}
