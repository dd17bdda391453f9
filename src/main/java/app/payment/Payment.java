/*
 * Models one payment to a bank: the amount as entered, the total with fee, the status codes
 * returned by the server and a private copy of the bank's input fields. The Bank is resolved
 * lazily from ProviderList by its code, and getFields copies that bank's field list on first use.
 * writeTo and readFrom persist a payment in a fixed binary order. requestSummary or requestPayment
 * set the request kind, which decides the XML that writeXml builds and readXml parses for
 * PaymentTask. Static helpers turn amount text into kopecks and back.
 */
package app.payment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Payment implements StreamSerializable, Scorer, XmlSerializable
{
	/**
	 * Request kinds stored in kind; writeXml and readXml switch on them.
	 */
	static final int KIND_CHECK = 40;
	static final int KIND_PAYMENT = 60;

	/**
	 * Display groups derived from statusCode by getStatusGroup.
	 */
	private static final int ST_WRONG_ERROR = 0;
	private static final int ST_ENABLED = 1;
	private static final int ST_ACCOUNT_ERROR = 2;
	private static final int ST_SERVER_ERROR = 3;
	private static final int ST_OTHER_ERROR = 4;

	/**
	 * Lifecycle state; the code branches on the values 0, 2 and 3.
	 */
	public byte state = 0;
	public long time = 0;
	public int order = 0;
	public int statusCode = 0;
	/**
	 * Amounts are decimal text, e.g. "100.50"; parseAmount converts such text to kopecks.
	 */
	public String amount = "0";
	public String totalAmount = "0";
	public String note = null;
	public int count = 0;
	public int typeCode = 0;
	public boolean checked;
	public boolean active;
	public int attempts = 0;
	public String label;
	public String subtitle;
	public String description;
	public String reference;
	public String receipt;
	public String code;
	public String timestampText;
	public String infoText = null;
	public String statement = "";
	private FieldList fields = null;
	protected Bank bank = null;
	/**
	 * Bank code kept so that getBank can resolve the bank again while the reference is null.
	 */
	private int bankId = 0;
	public String insuranceCode;
	private boolean verified = false;
	/**
	 * Set by requestSummary or requestPayment; it is zero before either call, and in that case
	 * writeXml and readXml do nothing.
	 */
	private int kind;
	private String errorMessage;

	public Payment(Bank bank)
	{
		this.bank = bank;
		if (bank != null)
		{
			this.bankId = bank.code;
		}
	}

	/**
	 * Returns null if the bank cannot be resolved or has no field list. Otherwise each payment
	 * edits its own FieldList, made once and then cached.
	 */
	public final FieldList getFields()
	{
		if (getBank() == null)
		{
			return null;
		}

		if ((fields == null) && (bank.getFieldList() != null))
		{
			fields = bank.getFieldList().copy();
		}
		return fields;
	}

	/**
	 * This and getPeriod assume the fields and the named record exist; otherwise they throw
	 * NullPointerException.
	 */
	public String getAccountValue()
	{
		return getFields().getAccount().label;
	}

	public final String getPeriod()
	{
		return getFields().findField("period").label;
	}

	public final String getTypeText()
	{
		return PaymentTask.getResultDescription(this.typeCode);
	}

	/**
	 * Checks 9 first, so code 9 maps to ST_WRONG_ERROR even though it lies in 0 to 49. For
	 * example, 55 gives ST_ACCOUNT_ERROR, 120 gives ST_OTHER_ERROR, and negative codes fall
	 * through to ST_ENABLED.
	 */
	public final int getStatusGroup()
	{
		if (this.statusCode == 9)
		{
			return ST_WRONG_ERROR;
		}

		if ((this.statusCode >= 0) && (this.statusCode < 50))
		{
			return ST_ENABLED;
		}

		if ((this.statusCode >= 50) && (this.statusCode <= 59))
		{
			return ST_ACCOUNT_ERROR;
		}

		if ((this.statusCode >= 60) && (this.statusCode <= 99))
		{
			return ST_SERVER_ERROR;
		}

		if (this.statusCode >= 100)
		{
			return ST_OTHER_ERROR;
		}
		return ST_ENABLED;
	}

	public final String getStatusText()
	{
		switch (getStatusGroup())
		{
			case ST_WRONG_ERROR:
				return "Платеж ожидает подтверждения";

			case ST_OTHER_ERROR:
				return "Не проведен";

			case ST_ACCOUNT_ERROR:
				return "В обработке";

			case ST_SERVER_ERROR:
				return "Проведен";
		}
		return "Не обработан";
	}

	public String getSuccessText()
	{
		return "Платеж успешно отправлен";
	}

	/**
	 * Null unless isConfirmable. In state 2 the wording follows the status group, and every other
	 * state gets the amount-to-debit label.
	 */
	public final String getSumLabel()
	{
		if (!isConfirmable())
		{
			return null;
		}

		switch (this.state)
		{
			case 2:
				int group = getStatusGroup();
				if (group == ST_SERVER_ERROR)
				{
					return "Списано:";
				}
				if (group == ST_OTHER_ERROR)
				{
					return "Зачислено:";
				}
				return "Сумма:";
		}
		return "Сумма к списанию:";
	}

	public final String getTotalLabel()
	{
		switch (this.state)
		{
			case 2:
				int group = getStatusGroup();
				if (group == ST_SERVER_ERROR)
				{
					return "Зачислено:";
				}
				if (!isConfirmable())
				{
					return "Сумма:";
				}
				return "Сумма к зачислению:";
		}
		// Outside state 2 the label depends on the bank's fixed fee: a missing bank, an empty fee
		// or "0" choose the first label, and any other fixed fee chooses the second.
		if ((this.bank == null) || (this.bank.fixedFee.length() == 0) || ("0".equals(this.bank.fixedFee)))
		{
			return "Сумма к зачислению:";
		}
		return "Сумма к списанию:";
	}

	/**
	 * Caches the provider found for bankId; if none is found the field stays null and the next
	 * call looks it up again.
	 */
	public final Bank getBank()
	{
		if (this.bank != null)
		{
			return this.bank;
		}
		this.bank = ProviderList.getInstance().getProvider(this.bankId);
		return this.bank;
	}

	/**
	 * Without a resolvable bank, a state 2 payment shows its own label instead.
	 */
	public final String getBankName()
	{
		Bank bank = getBank();
		if (bank != null)
		{
			return bank.title;
		}
		if (this.state == 2)
		{
			return this.label;
		}
		return "";
	}

	/**
	 * In state 0 a payment whose bank cannot be resolved has no fee, as in getTotalLabel. In
	 * other states it compares amount and totalAmount as text, so "100"
	 * and "100.00" count as different.
	 */
	public final boolean isConfirmable()
	{
		if (this.state == 0)
		{
			Bank bank = getBank();
			return bank != null && bank.hasPercentFee();
		}
		if (!this.amount.equals(this.totalAmount))
		{
			return true;
		}
		return false;
	}

	/**
	 * bankId is updated even when no provider matches; the result tells the caller whether one
	 * did.
	 */
	public final boolean loadBank(int bankId)
	{
		this.bank = ProviderList.getInstance().getProvider(bankId);
		this.bankId = bankId;
		return this.bank != null;
	}

	/**
	 * A negative clock value is made positive with Math.abs; only state 3 also records the time as
	 * text.
	 */
	public final void stamp()
	{
		this.time = System.currentTimeMillis();
		if (this.time < 0L)
		{
			this.time = Math.abs(this.time);
		}
		if (this.state == 3)
		{
			this.timestampText = String.valueOf(this.time);
		}
	}

	/**
	 * Login followed by the current milliseconds, e.g. login "u" at 1700 ms gives "u1700"; calls
	 * in the same millisecond return the same id.
	 */
	public static String generateId()
	{
		return new StringBuffer().append(Account.getInstance().login).append(System.currentTimeMillis()).toString();
	}

	public final String getBankLabel()
	{
		if (getBank() != null)
		{
			return getBank().getName();
		}
		return Bank.defaultName;
	}

	public final void requestSummary(Callback callback)
	{
		// kind must be set before execute, because writeXml and readXml choose their branch from
		// it.
		this.kind = KIND_CHECK;
		new PaymentTask().execute(this, callback);
	}

	public final boolean getVerified()
	{
		return this.verified;
	}

	public final void requestPayment(Callback callback)
	{
		this.kind = KIND_PAYMENT;
		new PaymentTask().execute(this, callback);
	}

	/**
	 * Returns kopecks. For amount "100.00" and percentFee "1.5", the result is 10150 before the
	 * fee limits are applied; an amount of zero short-circuits to 0.
	 */
	public final long calculateAmount(String amountText) throws NumberFormatException
	{
		String fee = this.bank == null ? "0" : this.bank.percentFee;
		long amount = parseAmount(amountText);
		if (amount == 0L)
		{
			return 0L;
		}

		// The fee text is split into integer and fraction digits so that no floating point is
		// used: "1.5" gives intPart 1, fracValue 5 and factor 10, which means 15 per 1000.
		boolean hasDot = fee.indexOf(".") != -1;
		int intPart = 0;
		String fracPart;
		if (hasDot)
		{
			String str = fee.substring(0, fee.indexOf("."));
			intPart = str.length() == 0 ? 0 : Integer.parseInt(str);
			fracPart = fee.substring(fee.indexOf(".") + 1).trim();
		}
		else
		{
			fracPart = "0";
			intPart = Integer.parseInt(fee);
		}

		int fracValue = Integer.parseInt(fracPart);
		fracPart.length();
		int factor = (int) MathUtil.power(10, fracPart.length());

		// amount plus the percentage fee, clamped to the bank's fee limits
		long total = amount + amount * (intPart * factor + fracValue) / (factor * 100);

		// A limit of zero is skipped. maxFee is applied before minFee, so minFee decides when both
		// limits bind.
		if (bank != null)
		{
			if ((bank.maxFee != 0) && (total - amount > bank.maxFee))
			{
				total = amount + bank.maxFee;
			}
			if ((bank.minFee != 0) && (total - amount < bank.minFee))
			{
				total = amount + bank.minFee;
			}
		}

		// A negative computed fee never lowers the total below the amount.
		if (total < amount)
		{
			return amount;
		}
		return total;
	}

	/**
	 * Reads values in the same order that writeTo writes them.
	 */
	public final void readFrom(DataInputStream input) throws IOException
	{
		this.order = input.readInt();
		this.amount = input.readUTF();
		this.totalAmount = input.readUTF();
		this.statement = input.readUTF();
		// -1 means no bank. If the code names no known provider, the method returns at once and
		// leaves the field pairs, info text and attempts unread in the stream.
		int provCode = input.readInt();
		if (provCode != -1)
		{
			if (!loadBank(provCode))
			{
				return;
			}
			FieldList fields = getFields();
			int count = input.readInt();
			for (int i = 0; i < count; i++)
			{
				// Each pair is read even when the key matches no field, which keeps the stream
				// aligned.
				String key = input.readUTF();
				String value = input.readUTF();
				RecordBase fld = fields.findField(key);
				if (fld != null)
				{
					if (fld.kind.equals("account"))
					{
						fields.setAccountValue(value);
					}
					else
					{
						fld.label = value;
					}
				}
			}
		}
		else
		{
			this.bank = null;
		}
		// Info text and attempts are optional at the end of a record; a failed read leaves their
		// current values in place.
		try
		{
			this.infoText = input.readUTF();
		}
		catch (IOException e)
		{
		}
		try
		{
			this.attempts = input.readInt();
			return;
		}
		catch (Exception e)
		{
		}
	}

	public final void writeTo(DataOutputStream output) throws IOException
	{
		// writeUTF throws on null, so a null statement is stored as an empty string.
		if (this.statement == null)
		{
			this.statement = "";
		}
		output.writeInt(this.order);
		output.writeUTF(this.amount);
		output.writeUTF(this.totalAmount);
		output.writeUTF(this.statement);
		if (this.bank != null)
		{
			output.writeInt(this.bank.code);
			Vector flds = getFields();
			// Valid fields are counted first because the count comes before them in the stream;
			// both loops must apply the same isValid test.
			int numFld = 0;
			for (int i = 0; (flds != null) && (i < flds.size()); i++)
			{
				RecordBase fld = (RecordBase) flds.elementAt(i);
				if (fld.isValid())
				{
					numFld++;
				}
			}

			output.writeInt(numFld);
			for (int i = 0; (flds != null) && (i < flds.size()); i++)
			{
				RecordBase fld = (RecordBase) flds.elementAt(i);
				if (fld.isValid())
				{
					output.writeUTF(fld.kind);
					output.writeUTF(fld.label);
				}
			}
		}
		else
		{
			// Marks the no-bank case that readFrom checks for.
			output.writeInt(-1);
		}
		output.writeUTF(this.infoText == null ? "" : this.infoText);
		int i = 0;
		output.writeInt(this.attempts);
	}

	/**
	 * The bank reference is shared, and the fields go into a new list made by FieldList.copy.
	 * description, receipt, insuranceCode, verified, kind and errorMessage are not copied, so a
	 * copy starts with kind zero.
	 */
	public final Payment copy()
	{
		Payment payment = new Payment(this.bank);
		payment.time = this.time;
		payment.order = this.order;
		payment.statusCode = this.statusCode;
		payment.typeCode = this.typeCode;
		payment.note = this.note;
		payment.amount = this.amount;
		payment.totalAmount = this.totalAmount;
		payment.infoText = this.infoText;
		payment.active = this.active;
		payment.checked = this.checked;
		payment.attempts = this.attempts;
		payment.statement = this.statement;
		payment.reference = this.reference;
		payment.code = this.code;
		payment.count = this.count;
		payment.timestampText = this.timestampText;
		payment.subtitle = this.subtitle;
		payment.label = this.label;
		payment.state = this.state;
		payment.fields = (getFields() != null ? getFields().copy() : null);
		return payment;
	}

	/**
	 * Converts text to kopecks: "12.3" gives 1230, and "12.345" is cut to 1234. A result below
	 * zero is rejected with NumberFormatException.
	 */
	public static long parseAmount(String text) throws NumberFormatException
	{
		long fraction = 0;
		long integer = 0;
		String fractionStr;
		if (text.indexOf(".") != -1)
		{
			integer = Long.parseLong(text.substring(0, text.indexOf(".")));
			fractionStr = text.substring(text.indexOf(".") + 1);
			if (fractionStr.length() == 1)
			{
				fractionStr = new StringBuffer().append(fractionStr).append("0").toString();
			}
			else if (fractionStr.length() > 2)
			{
				fractionStr = fractionStr.substring(0, 2);
			}
			fraction = Integer.parseInt(fractionStr);
			// Long.parseLong keeps the sign only on the integer part, so the fraction is negated
			// by hand; for example "-1.5" gives -150, which is then rejected.
			if (text.startsWith("-"))
			{
				fraction = -fraction;
			}
		}
		else
		{
			integer = Long.parseLong(text);
		}

		long value = integer * 100L + fraction;
		if (value < 0L)
		{
			throw new NumberFormatException(new StringBuffer().append("value overflow: ").append(value).toString());
		}

		return value;
	}

	/**
	 * Drops only a fraction of "0" or "00": "12.00" gives "12", while "12.50" stays unchanged.
	 */
	public static String trimZeros(String text)
	{
		try
		{
			int pos;
			if ((pos = text.indexOf(".")) == -1)
			{
				return text;
			}
			String intPart = text.substring(0, pos);
			String fractPart = text.substring(pos + 1);
			if (("0".equals(fractPart)) || ("00".equals(fractPart)))
			{
				return intPart;
			}
			return text;
		}
		catch (Exception e)
		{
		}
		return text;
	}

	/**
	 * Works on the decimal text, e.g. 12345 gives 123; any value below 100 gives 0.
	 */
	public static long getRubles(long value)
	{
		String str = Long.toString(value);
		if (value >= 100L)
		{
			return Long.parseLong(str.substring(0, str.length() - 2));
		}
		return 0L;
	}

	/**
	 * 12345 gives 45; a value under 100 is returned as it is, e.g. 7 gives 7.
	 */
	public static int getKopecks(long value)
	{
		String str = Long.toString(value);
		return Integer.parseInt(value >= 100L ? str.substring(str.length() - 2) : str);
	}

	/**
	 * 1205 gives "12.05" and 1200 gives "12"; the kopeck part is padded to two digits.
	 */
	public static String formatAmount(long amount)
	{
		long rub = getRubles(amount);
		int kop = getKopecks(amount);
		StringBuffer buff = new StringBuffer();
		buff.append(rub);
		if (kop != 0)
		{
			String str = kop < 10 ? new StringBuffer().append("0").append(kop).toString() : Integer.toString(kop);
			buff.append(".").append(str);
		}
		return trimZeros(buff.toString());
	}

	/**
	 * For example, "12.5" becomes 1250 kopecks and then "12.50".
	 */
	public static String normalizeAmount(String amount)
	{
		return formatAmount(parseAmount(amount));
	}

	protected boolean appendExtra(StringBuffer buff)
	{
		return false;
	}

	/**
	 * Orders payments by the order field in ascending order; the argument must be a Payment.
	 */
	public final int score(Object obj)
	{
		Payment p = (Payment) obj;
		if (this.order > p.order)
		{
			return 1;
		}
		if (this.order < p.order)
		{
			return -1;
		}
		return 0;
	}

	// Escapes XML special characters; null stays null
	private static String escapeXml(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			switch (ch)
			{
				case '&':
					result.append("&amp;");
					break;
				case '<':
					result.append("&lt;");
					break;
				case '>':
					result.append("&gt;");
					break;
				case '"':
					result.append("&quot;");
					break;
				case '\'':
					result.append("&apos;");
					break;
				default:
					result.append(ch);
			}
		}
		return result.toString();
	}

	public void writeXml(StringBuffer buff)
	{
		// A kind other than KIND_CHECK or KIND_PAYMENT writes nothing.
		switch (this.kind)
		{
			case KIND_CHECK:
				buff.append("<sum>");
				buff.append("<acc>").append(escapeXml(getAccountValue())).append("</acc>");
				buff.append("<peroid>").append(escapeXml(getPeriod())).append("</peroid>");
				buff.append("</sum>");
				break;
			case KIND_PAYMENT:
			{
				FieldList flds = getFields();
				buff.append("<acc-l>");
				buff.append("<acc>");
				buff.append("<prv>").append(getBank().code).append("</prv>");
				buff.append("<a>").append(escapeXml(flds.getAccount().label)).append("</a>");
				buff.append("<sum>").append(escapeXml(this.amount)).append("</sum>");
				int count = flds.size();
				for (int i = 0; i < count; i++)
				{
					RecordBase fld = (RecordBase) flds.elementAt(i);
					// The account has its own element, so only the other valid fields become extra
					// entries.
					if ((fld.isAccount()) || (!fld.isValid()))
					{
						continue;
					}
					buff.append("<extra name=\"").append(escapeXml(fld.kind)).append("\">").append(escapeXml(fld.label)).append("</extra>");
				}

				buff.append("<extra name=\"pay_type\">").append("4444").append("</extra>");
				// A new id from generateId is written on every call.
				buff.append("<extra name=\"pfp\">").append(generateId()).append("</extra>");
				buff.append("</acc>");
				buff.append("</acc-l>");
				break;
			}
		}
	}

	public int getKind()
	{
		return this.kind;
	}

	public String getMessage()
	{
		return this.errorMessage;
	}

	public void readXml(XmlReader parser) throws Throwable
	{
		switch (this.kind)
		{
			case KIND_CHECK:
			{
				while (true)
				{
					// Stops on returning to depth 1 or at a period element. The message is rebuilt
					// on each step from whatever sum and st values have been read so far.
					if (parser.depth() == 1)
					{
						break;
					}
					if (("sum".equals(parser.name())) && (parser.depth() == 2))
					{
						this.totalAmount = parser.text();
					}
					else if (("st".equals(parser.name())) && (parser.depth() == 2))
					{
						this.insuranceCode = parser.text();
					}
					else if ("period".equals(parser.name()))
					{
						break;
					}
					this.errorMessage = new StringBuffer()
							.append("Задолженность составляет ").append(this.totalAmount)
							.append(" руб.\nСтрахование ").append(this.insuranceCode).append(" руб.").toString();
					parser.next();
				}
				break;
			}
			case KIND_PAYMENT:
			{
				// Reads until an acc-l element at depth 3. It uses the fields member directly, so
				// getFields must have filled it earlier. The reply's account id must match this
				// payment's account label, or an exception stops the parsing.
				while (!"acc-l".equals(parser.name()) || (parser.depth() != 3))
				{
					if (("acc".equals(parser.name())) && (parser.depth() == 2))
					{
						String id = parser.attribute("id");
						if (!this.fields.getAccount().label.equals(id))
						{
							throw new Exception();
						}
						// Only status 1 marks the payment verified. Status 4 takes its message
						// from the msg attribute, and unknown codes get a generic message
						// containing the code.
						this.statusCode = Integer.parseInt(parser.attribute("st"));
						if (this.statusCode == 0)
						{
							this.errorMessage = "Платеж на данный номер невозможен. Возможно, Вы ввели неправильный номер.";
						}
						else if (this.statusCode == 1)
						{
							this.verified = true;
							this.errorMessage = "Реквизиты банковского платежа проверены";
						}
						else if (this.statusCode == 2)
						{
							this.errorMessage = "Платеж на данный номер невозможен. Вы превысили суточный лимит оплаты на этот номер.";
						}
						else if (this.statusCode == 3)
						{
							this.errorMessage = "Нет ответа от сервера. Пожалуйста, повторите запрос позднее.";
						}
						else if (this.statusCode == 4)
						{
							this.errorMessage = parser.attribute("msg");
						}
						else
						{
							this.errorMessage = new StringBuffer()
									.append("Неизвестный код ответа при проверке реквизитов :")
									.append(this.statusCode).toString();
						}
					}
					parser.next();
				}
				break;
			}
		}
	}

	public boolean isXmlEnabled()
	{
		return true;
	}
}
