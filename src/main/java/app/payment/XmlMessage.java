/*
 * Builds XML request bodies and parses XML responses for several message requests: sending an SMS,
 * loading the inbox, deleting marked messages and ordering a call to a phone. Each action method
 * sets the private type, then passes this object and a callback to PaymentTask. writeXml and
 * readXml switch on that same type. Inbox results are kept in the shared static messages vector,
 * which the delete request then reads and edits. submit instead prices the object by mode and
 * variant and authorizes it in a one-element PaymentList.
 */
package app.payment;

import java.util.Vector;

public final class XmlMessage extends Payment implements XmlSerializable {
	/**
	 * Mode 1 takes the price and tariff from the tables by variant. Any other mode uses "10" and
	 * defaultTariff, and mode 0 also changes the success text and the extras written.
	 */
	public int mode;
	public String phone;
	public long messageId;
	public boolean unread;
	public String sender;
	public String text;
	public String recipient;
	public int status;
	public int extraType;
	/**
	 * Used as an index into prices and tariffs when mode is 1, so it must then be 0 to 2. In mode
	 * 0 appendExtra increments it before sending.
	 */
	public int variant;
	/**
	 * SMS содержимое
	 */
	public String smsText;
	/**
	 * Only entries in messages with this flag set have their ids written into a delete request.
	 */
	private boolean marked = false;
	/**
	 * Тип запроса: 49 - SMS, 50 - загрузка входящих, 51 - удаление, 61 - заказ звонка
	 */
	private int type;
	private String message;
	/**
	 * Загруженные входящие сообщения
	 */
	public static Vector messages;
	public static final XmlMessage DEFAULT = new XmlMessage();
	/**
	 * Parallel to tariffs by index. For example, variant 1 gives price "5" and Bank(469).
	 */
	public static final String[] prices = {"1.50", "5", "10"};
	public static final Bank[] tariffs = {
			new Bank(199), new Bank(469), new Bank(470)
	};
	public static final Bank defaultTariff = new Bank(471);
	private static String[] callNames;
	private static String[] nicknames;

	public XmlMessage() {
		super(null);
	}

	public final void sendToPhone(String phone, Callback provider) {
		this.type = 61;
		this.phone = phone;
		new PaymentTask().execute(this, provider);
	}

	/**
	 * Price and bank are fixed here from mode and variant before the single-element list is
	 * authorized.
	 */
	public final void submit(Callback provider) {
		PaymentList target = new PaymentList();
		totalAmount = amount = getPrice();
		bank = getTariff();
		target.addElement(this);
		target.authorize(provider);
	}

	/**
	 * The type argument is stored in variant, not in the request type. With mode 0, getPrice
	 * returns "10".
	 */
	public static XmlMessage create(String phone, int type) {
		XmlMessage result = new XmlMessage();
		result.mode = 0;
		result.phone = phone;
		result.variant = type;
		return result;
	}

	/**
	 * For example, mode 1 with variant 0 gives "1.50", while mode 0 gives "10" whatever variant
	 * is.
	 */
	public final String getPrice() {
		if (mode == 1) {
			return prices[variant];
		} else
			return "10";
	}

	private Bank getTariff() {
		if (mode == 1) {
			return tariffs[variant];
		} else
			return defaultTariff;
	}

	public final void sendSms(Callback callback) {
		this.type = 49;
		new PaymentTask().execute(this, callback);
	}

	public final void fetchInbox(Callback callback) {
		this.type = 50;
		new PaymentTask().execute(this, callback);
	}

	public final void deleteMessages(Callback callback) {
		this.type = 51;
		// Flags this object so that writeXml lists its id, and readXml later removes it from
		// messages.
		this.marked = true;
		new PaymentTask().execute(this, callback);
	}

	public final String getSuccessText() {
		if (mode == 0) {
			return "Розыгрыш отправлен";
		} else
			return "Сообщение SMS отправлено";
	}

	public final int getKind() {
		return type;
	}

	public final String getMessage() {
		return message;
	}

	/**
	 * Экранирует спецсимволы XML
	 */
	private static String escapeXml(String value) {
		// A null value is returned as null, and StringBuffer.append then writes the text "null".
		// For example, a<b becomes a&lt;b.
		if (value == null)
			return null;
		StringBuffer result = new StringBuffer(value.length());
		for (int index = 0; index < value.length(); index++) {
			char ch = value.charAt(index);
			switch (ch) {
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
			default:
				result.append(ch);
				break;
			}
		}
		return result.toString();
	}

	public final void writeXml(StringBuffer output) {
		// Clears the result text so that a message from an earlier request is not shown for this
		// one.
		message = null;
		switch (type) {
		case 49:
			output.append("<msg-list>");
			output.append("<msg>");
			output.append("<to>");
			output.append(escapeXml(recipient));
			output.append("</to>");
			output.append("<text>");
			output.append(escapeXml(text));
			output.append("</text>");
			output.append("</msg>");
			output.append("</msg-list>");
			break;
		case 50:
			// An inbox load sends an empty body.
			break;
		case 51:
			output.append("<id-list>");
			for (int index = 0; index < messages.size(); index++) {
				XmlMessage entity = (XmlMessage) messages.elementAt(index);
				if (entity.marked) {
					output.append("<id>");
					output.append(entity.messageId);
					output.append("</id>");
				}
			}
			output.append("</id-list>");
			break;
		case 61:
			output.append("<phone>").append(escapeXml(phone)).append("</phone>");
			break;
		default:
			break;
		}

	}
	/**
	 * In mode 1 it writes the SMS text, plus extraType when variant is 2. In mode 0 each call
	 * increments variant before writing it, so variant 0 is sent as 1, and a second call would
	 * send 2. It always returns true.
	 */
	protected final boolean appendExtra(StringBuffer output) {
		if (mode == 1) {
			output.append("<extra name=\"sms_text\">").append(escapeXml(smsText))
					.append("</extra>");
			if (variant == 2) {
				output.append("<extra name=\"type\">").append(extraType)
						.append("</extra>");
			}
		} else if (mode == 0) {
			variant++;
			output.append("<extra name=\"sms_text\">").append(variant)
					.append("</extra>");
		}
		return true;
	}

	// Тип события: 3 - закрывающий тег, 2 - открывающий тег
	public final void readXml(XmlReader input) throws Throwable {
		// Each loop steps through reader events with next() until it reaches the closing msg-list
		// tag, or the closing response tag for a call order. It acts only on opening msg or call
		// tags.
		switch (type) {
		case 49:
			while (true) {
				if (!((input.getEventType() == 3) && "msg-list"
						.equals(input.getName()))) {
					if ("msg".equals(input.getName())
							&& input.getEventType() == 2) {
						this.status = Integer.parseInt(input.getAttribute("status"));
						// The status is copied into statusCode. Zero means success, and any other
						// value takes its text from getTypeText.
						this.statusCode = this.status;
						if (this.status == 0)
							this.message = "Сообщение отправлено";
						else
							this.message = getTypeText();
					}
					input.next();
				} else {
					break;
				}
			}
			break;
		case 50:
			if (messages == null)
				messages = new Vector(10);
			// The vector is cleared, so each load replaces the earlier inbox instead of adding to
			// it.
			messages.removeAllElements();
			while (true) {
				if (!((input.getEventType() == 3) && "msg-list"
						.equals(input.getName()))) {
					if ("msg".equals(input.getName())
							&& input.getEventType() == 2) {
						XmlMessage entity = new XmlMessage();
						entity.sender = input.getAttribute("from");
						entity.unread = "1".equals(input.getAttribute("new"));
						// The date attribute is read but its value is discarded.
						input.getAttribute("date");
						entity.messageId = Long.parseLong(input.getAttribute("id"));
						entity.text = input.getText();
						entity.text = entity.text.trim();
						messages.addElement(entity);
					}
					input.next();
				} else {
					break;
				}
			}
			this.message = "Сообщения загружены";
			break;
		case 51:
			// Vector.removeElement drops only the first element equal to this object. Other marked
			// entries stay in the list.
			messages.removeElement(this);
			this.message = "Сообщение удалено";
			break;
		case 61:
			while (true) {
				if (!((input.getEventType() == 3) && "response"
						.equals(input.getName()))) {
					if ("call".equals(input.getName())
							&& input.getEventType() == 2) {
						this.state = Integer.parseInt(input.getAttribute("status"));
						this.statusCode = Integer.parseInt(input.getAttribute("error"));
						// The call counts as ordered only when getStatusGroup() is 2 and the error
						// attribute is 0. Otherwise the text is "Ошибка. " followed by getTypeText
						// when it is not null.
						if (getStatusGroup() == 2 && this.statusCode == 0) {
							this.message = "Звонок заказан. Приятного общения";
						} else {
							this.message = "Ошибка. ";
							String errorText = getTypeText();
							if (errorText != null)
								this.message += errorText;
						}
					}
					input.next();
				} else {
					break;
				}
			}
			break;
		}
	}

	public final String getAccountValue() {
		return this.phone;
	}

	public static String[] getCallNames() {
		// Built on first use and then reused. The array itself is returned, so callers share it
		// and can change it.
		if (callNames == null) {
			callNames = new String[] {
					"33 богатыря (муж. голос)", // 0
					"Балдею от тебя (жен. голос)", // 1
					"Бъется сердце (жен. голос)", // 2
					"Виброзвонок Эро", // 3
					"Зарядка для поцелуев (муж.голос)", // 4
					"Звонок из военкомата", // 5
					"Звонок от МОЗГА", // 6
					"Звонок с Клуба", // 7
					"Звонок с Пляжа", // 8
					"Звонок с Радио", // 9
					"Звонок с Ямайки", // 10
					"Котёнок мой (жен.голос)", // 11
					"Люблю тебя (жен. голос)", // 12
					"Мой ангел (муж.голос)", // 13
					"Ошибка", // 14
					"С днём рождения", // 15
					"Ты АЛКОГОЛИК", // 16
					"Улыбнись (муж.голос)", // 17
					"Чтобы елось и пилось!", // 18
					"Я беременна", // 19
					"Я люблю тебя (муж.голос)", // 20
					"Я люблю тебя (жен.голос)", // 21
					"Эвакуация машины", // 22
					"Хочу сочувствия (муж.голос)", // 23
					"Ты у меня одна (муж.голос)", // 24
					"Ты мой вирус (жен.голос)", // 25
					"Стишок пионера", // 26
					"Сосед-вампир(муж.голос)", // 27
					"Солнышко моё (муж.голос)", // 28
					"Поздравляем (муж.голос)", // 29
					"Поздравления (жен.голос)", // 30
					"Капля никотина", // 31
					"Злой бывший одноклассник (муж.голос)", // 32
					"Звонок маме от пьяного сына", // 33
					"Жаба душит", // 34
					"Доставка из секшопа (жен.голос)", // 35
					"Дай списать (муж.голос)", // 36
					"Встреча у подъезда (жен.голос)", // 37
					"Будильник", // 38
					"Армия ждет" // 39
			};
		}
		return callNames;
	}

	public static String[] getNicknames() {
		// Created lazily like callNames, and the same array is returned on every call.
		if (nicknames == null) {
			nicknames = new String[] { "ot Druga", "ot Podrugi", "Lubovnik",
					"Lubovni\u0441a", "Zayka", "Krevedko", "Neznakomka",
					"Neznakomec", "Medved", "Ded Moroz", "Ktulhu", "nevazhno" };
		}
		return nicknames;
	}

	public final boolean isXmlEnabled() {
		// Only type 10 turns XML off, and none of the action methods here set type to 10.
		if (type == 10) {
			return false;
		} else
			return true;
	}

}
