package app.payment2;

/**
 * Описание операции по карте для отображения пользователю
 */
public final class PaymentDetails
{
	/**
	 * Комментарий к операции
	 */
	private String comment;
	/**
	 * Категория операции
	 */
	private String category;
	/**
	 * Визуальное представление суммы имевшей место в операции
	 */
	private String amount;
	/**
	 * Идентификатор ссылки
	 */
	private String reference;
	/**
	 * Номер карты
	 */
	private String card;
	/**
	 * Статус операции
	 */
	private String status;
	/**
	 * Описание операции
	 */
	private String description;
	/**
	 * метка времени
	 */
	private String timestamp;
	/**
	 * Дата проведения операции
	 */
	private String processedDate;
	/**
	 * Сумма в валюте операции
	 */
	private String amountInCurrency;
	/**
	 * Валюта операции
	 */
	private String currency;
	/**
	 * Валюта карты
	 */
	private String cardCurrency;

	/**
	 * Краткое описание: сумма, описание и комментарий
	 */
	public final String getSummary()
	{
		return (amount + " \u0440\u0443\u0431." +"\n"+description+"\n"+comment);
	}

	/**
	 * Комментарий к операции
	 * @see PaymentDetails#comment
	 */
	public final String getComment()
	{
		return comment;
	}

	/**
	 * Комментарий к операции
	 * @see PaymentDetails#comment
	 */
	public final void setComment(final String comment)
	{
		this.comment = comment;
	}

	/**
	 * Категория операции
	 * @see PaymentDetails#category
	 */
	public final String getCategory()
	{
		return this.category;
	}

	/**
	 * Категория операции; служебные названия заменяются понятными пользователю
	 * @see PaymentDetails#category
	 */
	public final void setCategory(final String category)
	{
		if (category.equals("Insurance") || category.equals("INSURANCE"))
		{
			this.category = "\u041f\u043e\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435 \u043a\u0430\u0440\u0442\u044b Monetra Visa Virtual";
		}
		else if (category.equals("SV2SV retail EPOS"))
		{
			this.category = "\u041f\u043e\u043a\u0443\u043f\u043a\u0430";
		}
		else if (category.equals("Void payment from envelope"))
		{
			this.category = "\u041f\u0440\u0438\u043e\u0431\u0440\u0435\u0442\u0435\u043d\u0438\u0435 \u043a\u0430\u0440\u0442\u044b Monetra Visa Virtual";
		}
		else if (category.equals("SV2SV refund"))
		{
			this.category = "\u0412\u043e\u0437\u0432\u0440\u0430\u0442 \u0441\u0440\u0435\u0434\u0441\u0442\u0432 \u043d\u0430 \u043a\u0430\u0440\u0442\u0443";
		}
		else if (category.equals("Debit Account with Presentment EPOS"))
		{
			this.category = "\u0412\u043e\u0437\u0432\u0440\u0430\u0442 \u0441\u0440\u0435\u0434\u0441\u0442\u0432 \u0432 Monetra \u041a\u043e\u0448\u0435\u043b\u0451\u043a";
		}
		else
		{
			this.category = category;
		}
	}


	/**
	 * Визуальное представление суммы имевшей место в операции
	 * @see PaymentDetails#amount
	 */
	public final String getAmount()
	{
		return this.amount;
	}

	/**
	 * Визуальное представление суммы имевшей место в операции
	 * @see PaymentDetails#amount
	 */
	public final void setAmount(final String amount)
	{
		this.amount = amount;
	}

	/**
	 * Идентификатор ссылки
	 * @see PaymentDetails#reference
	 */
	public final String getReference()
	{
		return this.reference;
	}

	/**
	 * Идентификатор ссылки
	 * @see PaymentDetails#reference
	 */
	public final void setReference(final String reference)
	{
		this.reference = reference;
	}

	/**
	 * Номер карты
	 * @see PaymentDetails#card
	 */
	public final String getCard()
	{
		return this.card;
	}

	/**
	 * Номер карты
	 * @see PaymentDetails#card
	 */
	public final void setCard(final String card)
	{
		this.card = card;
	}

	/**
	 * Статус операции
	 * @see PaymentDetails#status
	 */
	public final String getStatus()
	{
		return this.status;
	}

	/**
	 * Статус операции
	 * @see PaymentDetails#status
	 */
	public final void setStatus(final String status)
	{
		this.status = status;
	}


	/**
	 * Описание операции
	 * @see PaymentDetails#description
	 */
	public final String getDescription()
	{
		return this.description;
	}

	/**
	 * Описание операции
	 * @see PaymentDetails#description
	 */
	public final void setDescription(final String description)
	{
		this.description = description;
	}

	/**
	 * метка времени
	 * @see PaymentDetails#timestamp
	 */
	public final String getTimestamp()
	{
		return this.timestamp;
	}

	/**
	 * метка времени
	 * @see PaymentDetails#timestamp
	 */
	public final void setTimestamp(final String timestamp)
	{
		this.timestamp = timestamp;
	}

	public final String getProcessedDate()
	{
		return this.processedDate;
	}

	public final void setProcessedDate(final String processedDate)
	{
		this.processedDate = processedDate;
	}

	public final String getAmountInCurrency()
	{
		return this.amountInCurrency;
	}

	public final void setAmountInCurrency(final String amountInCurrency)
	{
		this.amountInCurrency = amountInCurrency;
	}

	public final String getCurrency()
	{
		return this.currency;
	}

	public final void setCurrency(final String currency)
	{
		this.currency = currency;
	}

	public final String getCardCurrency()
	{
		return this.cardCurrency;
	}

	public final void setCardCurrency(final String cardCurrency)
	{
		this.cardCurrency = cardCurrency;
	}
}
