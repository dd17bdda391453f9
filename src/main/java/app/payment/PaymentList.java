/*
 * Holds a list of Payment entries and serves as the request and reply model for server calls about
 * them. Each request method stores a request kind in requestType, plus a target Payment in item, a
 * period or dates where needed, then hands the list to a new PaymentTask. writeXml builds the
 * request body and readXml applies the reply, and both switch on that same requestType. message
 * then holds the result text for the user. The same list also acts as a Storable store named
 * "favorites", whose entries come from createEntry and are added through putEntry. requestType and
 * item are shared by all requests, so they must stay unchanged between the writing and the reading
 * of one request.
 */
package app.payment;

import java.util.Enumeration;
import java.util.Vector;

import app.credits.Bank;
import app.credits.CreditList;

public final class PaymentList extends Vector implements XmlSerializable, Storable {

	/**
	 * Static, so it is shared by every list. It is cleared once an account list reply (kind 47)
	 * has been parsed.
	 */
	private static boolean accountsDirty = false;
	/**
	 * Request kind set by the last request method; getKind, writeXml and readXml all switch on it.
	 * Kinds used here are 10, 30, 36, 37, 38, 47, 48, 53 and 54, and 0 on a fresh list.
	 */
	private int requestType = 0;
	/**
	 * Report period for kind 54: 0 today, 1 yesterday, 2 week, 3 custom with fromDate and toDate.
	 * writeXml writes any other value as an empty period element.
	 */
	public int period = 0;
	public String fromDate, toDate;
	/**
	 * The single Payment that kinds 30, 37, 38, 48 and 53 write into the request and then update
	 * or remove when the reply is read.
	 */
	private Payment item;
	/**
	 * Result text for the last reply. It is reset to null at the start of both writeXml and
	 * readXml, so it stays null for kinds that set none.
	 */
	private String message;
	/**
	 * Created only by getInstance, so getSaver returns null on any other list, such as
	 * defaultList.
	 */
	private RecordSaver notifier;
	private static PaymentList instance;
	/**
	 * A separate list from the singleton, made with initial capacity 1; putEntry leaves the state
	 * of its entries as read.
	 */
	public static PaymentList defaultList = new PaymentList(1);
	/**
	 * 1 adds ALARM_SMS and 2 adds ACCEPT_CALL to a transfer request; any other value adds neither.
	 */
	private int alarmMode = 0;
	/**
	 * Cleared after a book list reply has been stored.
	 */
	public boolean needsReload = false;

	/**
	 * Creates the singleton on the first call and attaches its RecordSaver with format version 2.
	 * Later calls return the same object.
	 */
	public static PaymentList getInstance() {
		if (instance == null) {
			instance = new PaymentList();
			instance.notifier = new RecordSaver(instance);
			instance.notifier.formatVersion = 2;
		}
		return instance;
	}

	public PaymentList() {
	}

	public PaymentList(int size) {
		super(size);
	}

	/**
	 * Kind 10 takes the first element as the payment to authorize, so the list must not be empty
	 * by the time writeXml runs.
	 */
	public final void authorize(Callback cb) {
		requestType = 10;
		new PaymentTask().execute(this, cb);
	}

	/**
	 * Builds SMS text from the first element and sends it to 4443. For example, attempts 12 and
	 * totalAmount "150" give "AD12*150". firstElement throws NoSuchElementException on an empty
	 * list.
	 */
	public final void sendAdCode(Callback cb) {
		Payment p = (Payment) firstElement();
		StringBuffer sb = new StringBuffer().append("AD").append(p.attempts).append("*").append(p.totalAmount);
		new PaymentTask().sendSms("4443", sb.toString(), cb);
	}

	/**
	 * Passing 3 here would write a custom period with whatever fromDate and toDate remain from an
	 * earlier custom request.
	 */
	public final void requestPeriod(int period, Callback cb) {
		requestType = 54;
		this.period = period;
		new PaymentTask().execute(this, cb);
	}

	/**
	 * The dates are escaped but otherwise sent as given; nothing here checks their format.
	 */
	public final void requestCustomPeriod(String fromDate, String toDate, Callback cb) {
		requestType = 54;
		period = 3;
		this.fromDate = fromDate;
		this.toDate = toDate;
		new PaymentTask().execute(this, cb);
	}

	/**
	 * Leaves requestType unchanged, so it repeats whatever kind was set last. On a fresh list that
	 * kind is 0, and writeXml and readXml then do nothing.
	 */
	public final void send(Callback cb) {
		new PaymentTask().execute(this, cb);
	}

	public final void requestBookList(Callback cb) {
		requestType = 36;
		new PaymentTask().execute(this, cb);
	}

	/**
	 * Removal sends only item.order. readXml then drops item from this list and saves the store.
	 */
	public final void removeFavorite(Payment p, Callback cb) {
		requestType = 37;
		item = p;
		new PaymentTask().execute(this, cb);
	}

	/**
	 * A favorite whose item.order is 0 counts as new. readXml appends it and then gives it the id
	 * from the reply.
	 */
	public final void addFavorite(Payment p, Callback cb) {
		requestType = 38;
		item = p;
		new PaymentTask().execute(this, cb);
	}

	public final void requestAccountList(Callback cb) {
		requestType = 47;
		new PaymentTask().execute(this, cb);
	}

	/**
	 * writeXml sends item.code and item.timestampText, which are the values the account list reply
	 * (kind 47) fills in.
	 */
	public final void sendTransfer(Payment p, int alarmMode, Callback cb) {
		requestType = 30;
		item = p;
		this.alarmMode = alarmMode;
		new PaymentTask().execute(this, cb);
	}

	/**
	 * Pay and hide both send only item.order, and readXml removes item from the list in either
	 * case.
	 */
	public final void payBill(Payment bill, Callback cb) {
		requestType = 48;
		item = bill;
		new PaymentTask().execute(this, cb);
	}

	public final void hideBill(Payment bill, Callback cb) {
		requestType = 53;
		item = bill;
		new PaymentTask().execute(this, cb);
	}

	/**
	 * Replaces the five XML special characters with entities and copies every other character;
	 * null gives null. For example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
	 */
	static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Linear scan that returns the first entry whose order equals id, or null if none matches.
	 */
	private Payment findById(int id) {
		Payment p;
		int size = size();

		for (int idx = 0; idx < size; ++idx) {
			p = (Payment) this.elementAt(idx);
			if (p.order == id) {
				return p;
			}
		}
		return null;
	}

	// ========
	// XML Request/Response
	// ========

	public final int getKind() {
		return requestType;
	}

	/**
	 * false only for kind 10; true for every other kind, including 0.
	 */
	public final boolean isXmlEnabled() {
		return requestType != 10;
	}

	public final void writeXml(StringBuffer output) {
		RecordBase f;
		message = null;
		Payment p;

		switch (requestType) {
		default:
			break;

		// Authorization body for the first element. amount leaves service 7, and totalAmount goes
		// to the bank's code and account.
		case 10:
			p = (Payment) firstElement();
			// The transaction-number written below is p.time. readXml for kind 10 compares the
			// reply's transaction-number with it, so stamp is called before p.time is read.
			p.stamp();
			{
				output.append("<auth count=\"1\" to-amount=\"").append(p.totalAmount).append("\">");
				{
					output.append("<payment>");
					{
						output.append("<transaction-number>").append(Long.toString(p.time)).append("</transaction-number>");
						output.append("<from>");
						{
							output.append("<amount>").append(p.amount).append("</amount>");
							output.append("<service-id>").append(7).append("</service-id>");
						}
						output.append("</from>");
						output.append("<to>");
						{
							output.append("<amount>").append(p.totalAmount).append("</amount>");
							output.append("<service-id>").append(p.getBank().code).append("</service-id>");
							output.append("<account-number>").append(p.getAccountValue()).append("</account-number>");
						}
						output.append("</to>");

						// When appendExtra returns false, each field except the account field and
						// any field failing isValid is sent as an extra named by its kind.
						if (!p.appendExtra(output)) {
							for (Enumeration fields = p.getFields().elements(); fields.hasMoreElements();) {
								f = (RecordBase) fields.nextElement();
								if (f.isAccount() || !f.isValid()) {
									continue;
								}
								output.append("<extra name=\"").append(f.kind).append("\">").append(escapeXml(f.label)).append("</extra>");
							}
						}

						output.append("<extra name=\"pay_type\">").append("3005").append("</extra>");
						// A new value from Payment.generateId is sent with each authorization.
						output.append("<extra name=\"pfp\">").append(Payment.generateId()).append("</extra>");

						if (p.infoText != null) {
							output.append("<extra name=\"comment\">").append(escapeXml(p.infoText)).append("</extra>");
						}
					}
					output.append("</payment>");
				}
				output.append("</auth>");
			}
			break;

		case 30:
			// Marks the transfer with state 3 while the request is being built, before any reply
			// arrives.
			item.state = 3;
			{
				item.stamp();
				output.append("<extra name=\"to-account\">").append(escapeXml(item.code)).append("</extra>");
				output.append("<extra name=\"amount\">").append(item.totalAmount).append("</extra>");
				if (alarmMode == 1) {
					output.append("<extra name=\"ALARM_SMS\">1</extra>");
				} else if (alarmMode == 2) {
					output.append("<extra name=\"ACCEPT_CALL\">1</extra>");
				}
				output.append("<extra name=\"trm-id\">").append(escapeXml(item.timestampText)).append("</extra>");
				if (item.infoText != null) {
					output.append("<extra name=\"comment\">").append(escapeXml(item.infoText)).append("</extra>");
				}
			}
			break;

		case 37:
			{
				output.append("<item-list>");
				{
					output.append("<item>").append(item.order).append("</item>");
				}
				output.append("</item-list>");
			}
			break;

		case 38:
			{
				output.append("<item-list>");
				{
					output.append("<item>");
					{
						output.append("<title>").append(escapeXml(item.statement)).append("</title>");
						output.append("<id>").append(item.order).append("</id>");
						output.append("<prv>").append(item.getBank().code).append("</prv>");
						output.append("<amount>").append(item.totalAmount).append("</amount>");
						output.append("<account>").append(item.getAccountValue()).append("</account>");
						// Unlike kind 10, invalid fields are sent too. Only the account field is
						// skipped, since it already goes in the account element.
						for (Enumeration fields = item.getFields().elements(); fields.hasMoreElements();) {
							f = (RecordBase) fields.nextElement();
							if (f.isAccount()) {
								continue;
							}
							output.append("<extra name=\"").append(f.kind).append("\">").append(escapeXml(f.label)).append("</extra>");
						}
						// The comment is sent only when it is not empty, while kinds 10 and 30
						// send any comment that is not null.
						if (item.infoText != null && item.infoText.length() != 0) {
							output.append("<extra name=\"comment\">").append(escapeXml(item.infoText)).append("</extra>");
						}
					}
					output.append("</item>");
				}
				output.append("</item-list>");
			}
			break;

		case 54:
			{
				output.append("<period>");
				switch (period) {
				case 3:
					output.append("custom");
					break;
				case 2:
					output.append("week");
					break;
				case 1:
					output.append("yesterday");
					break;
				case 0:
					output.append("today");
					break;
				}
				output.append("</period>");
				if (period == 3) {
					output.append("<from-date>").append(escapeXml(fromDate)).append("</from-date>");
					output.append("<to-date>").append(escapeXml(toDate)).append("</to-date>");
				}
				output.append("<full>1</full>");
			}
			break;

		// Account and book lists send no body; all their data comes in the reply.
		case 47:
			break;

		case 48:
			// Pay uses the element bill-list and hide uses b-list; readXml for both kinds stops at
			// either name.
			output.append("<").append("bill-list").append(">");
			{
				output.append("<id>").append(item.order).append("</id>");
			}
			output.append("</").append("bill-list").append(">");
			break;

		case 53:
			output.append("<").append("b-list").append(">");
			{
				output.append("<id>").append(item.order).append("</id>");
			}
			output.append("</").append("b-list").append(">");
			break;

		case 36:
			break;
		}
	}

	/**
	 * Applies the reply for requestType. Each loop advances resp until event type 3 on the named
	 * element, and reads values only at event type 2 on a matching name. Parse failures outside
	 * the try blocks pass to the caller.
	 */
	public final void readXml(XmlReader resp) throws Throwable {
		message = null;
		Payment p;
		int i, idx;
		long t;

		switch (requestType) {
		default:
			break;

		case 10:
			// A nonzero result-code stops reading at once, leaving the rest of the reply unread,
			// and message gets PaymentTask's description of that code.
			for (; resp.eventType() != 3 || !"response".equals(resp.name()); resp.next()) {
				if ("result-code".equals(resp.name()) && resp.eventType() == 2) {
					i = Integer.parseInt(resp.text());
					if (i != 0) {
						message = PaymentTask.getResultDescription(i);
						return;
					}
				}

				if ("payment".equals(resp.name()) && resp.eventType() == 2) {
					p = (Payment) this.firstElement();
					t = Long.parseLong(resp.attribute("transaction-number"));
					// Replies for other transactions are skipped; continue still advances resp
					// through the loop's next().
					if (p.time != t) {
						continue;
					}
					p.statusCode = Integer.parseInt(resp.attribute("status"));
					p.typeCode = Integer.parseInt(resp.attribute("result-code"));
					p.checked = "true".equals(resp.attribute("final-status"));
					p.active = "true".equals(resp.attribute("fatal-error"));
					// Success needs typeCode 0, no fatal error and status group 2. Otherwise, for
					// example with typeCode 5, message is the failure prefix followed by
					// getTypeText's text when that is not null.
					if (p.typeCode == 0 && !p.active && p.getStatusGroup() == 2) {
						message = p.getSuccessText();
					} else {
						message = "Платеж не отправлен. ";
						String err;
						if (p.typeCode != 0 && (err = p.getTypeText()) != null) {
							message = new StringBuffer().append(message).append(err).toString();
						}
					}
				}

				if (("configuration-id".equals(resp.name()) || "cfg-id".equals(resp.name()))
						&& resp.eventType() == 2) {
					ProviderList.setConfigId(Long.parseLong(resp.text()));
				}

				if ("last-ver".equals(resp.name()) && resp.eventType() == 2) {
					PaymentTask.lastVersion = resp.text();
				}

				if ("extra".equals(resp.name()) && resp.eventType() == 2) {
					if ((resp.attribute("name")) != null && resp.attribute("name").equals("BALANCE")) {
						Account.getInstance().setBalance(resp.text());
					}
				}
			}
			break;

		case 30:
			message = "Счет выставлен";
			break;

		case 54:
			// A report reply replaces the whole list.
			removeAllElements();
			for (; resp.eventType() != 3 || !"p-list".equals(resp.name()); resp.next()) {
				if ("p".equals(resp.name()) && resp.eventType() == 2) {
					p = new Payment(null);
					// A d of "+" gives count 0; any other value, or a missing d, gives 1.
					p.count = "+".equals(resp.attribute("d")) ? 0 : 1;
					p.note = resp.attribute("t");
					p.label = resp.attribute("p");
					p.subtitle = resp.attribute("a");
					p.totalAmount = resp.attribute("s");
					p.statusCode = Integer.parseInt(resp.attribute("st"));
					p.typeCode = Integer.parseInt(resp.attribute("e"));

					// rs becomes amount when present; otherwise amount copies s. Both values are
					// normalized afterwards.
					p.amount = (resp.attribute("rs") != null) ? resp.attribute("rs") : p.totalAmount;

					p.amount = Payment.normalizeAmount(p.amount);
					p.totalAmount = Payment.normalizeAmount(p.totalAmount);

					{
						String val;
						// A missing or unparsable id leaves time unchanged. Likewise, a bad p-id
						// leaves the bank unloaded without stopping the report.
						if ((val = resp.attribute("id")) != null) {
							try {
								p.time = Long.parseLong(val);
							} catch (Exception e) {
							}
						}
					}

					{
						String val;
						if ((val = resp.attribute("p-id")) != null) {
							try {
								p.loadBank(Integer.parseInt(val));
							} catch (Exception e) {
							}
						}
					}

					p.description = resp.attribute("from");
					p.state = 2;
					addElement(p);
				}
			}
			message = "Отчет загружен";
			break;

		case 53:
		case 48:
			for (; (!"bill-list".equals(resp.name()) && !"b-list".equals(resp.name()))
					|| resp.eventType() != 3; resp.next()) {
				if ("bill".equals(resp.name()) && resp.eventType() == 2) {
					int status;
					int id = Integer.parseInt(resp.attribute("id"));
					status = Integer.parseInt(resp.attribute("status"));
					// Only the bill whose id equals item.order updates item.statusCode; other
					// bills are read and ignored.
					if (item.order == id) {
						item.statusCode = status;
					}
				}
			}
			// item is removed once the reply has been read, whatever status it got.
			removeElement(item);
			message = (requestType == 48) ? "Счет оплачен" : "Счет отклонен";
			break;

		case 38:
			String text = "Платеж сохранен";
			// order 0 marks a new favorite, which is appended before the reply supplies its id.
			if (item.order == 0) {
				addElement(item);
				text = "Платеж добавлен в избранные";
			}
			for (; !"add-list".equals(resp.name()) || resp.eventType() != 3; resp.next()) {
				if ("id".equals(resp.name()) && resp.eventType() == 2) {
					item.order = Integer.parseInt(resp.text());
					// The first entry holding the returned id is replaced in place by item, and
					// item gets state 1. For a new favorite that entry is item itself.
					p = findById(item.order);

					if (p != null) {
						item.state = 1;
						idx = indexOf(p);
						setElementAt(item, idx);
					}
				}
			}
			message = text;
			getSaver().startSave();
			break;

		case 36:
			removeAllElements();
			for (; !"book-list".equals(resp.name()) || resp.eventType() != 3; resp.next()) {
				if ("book-item".equals(resp.name()) && resp.eventType() == 2) {
					// This local item hides the field item within this loop.
					Payment item = new Payment(null);
					for (; !"book-item".equals(resp.name()) || resp.eventType() != 3; resp.next()) {
						if ("id".equals(resp.name()) && resp.eventType() == 2) {
							item.order = Integer.parseInt(resp.text());
						} else if ("title".equals(resp.name()) && resp.eventType() == 2) {
							item.statement = resp.text();
						} else if ("account".equals(resp.name()) && resp.eventType() == 2) {
							item.subtitle = resp.text();
						} else if ("amount".equals(resp.name()) && resp.eventType() == 2) {
							item.totalAmount = resp.text();
						} else if ("prv-id".equals(resp.name()) && resp.eventType() == 2) {
							// An entry is appended only when prv-id appears, so a book-item
							// without one is parsed and then dropped. The account label is copied
							// from subtitle, so account must come before prv-id to take effect. A
							// bank whose parentId is 929 loads its items instead.
							try {
								item.state = 1;
								addElement(item);
								if (item.loadBank(Integer.parseInt(resp.text()))) {
									if (item.getBank().parentId != 929) {
										item.getFields().getAccount().label = item.subtitle;
									} else {
										((Bank) item.getBank()).loadItems();
									}
								}
							} catch (Exception e) {
							}
						} else if ("extra".equals(resp.name()) && resp.eventType() == 2) {
							try {
								String val = resp.attribute("name");
								String fld = resp.text();
								if ("comment".equals(val)) {
									item.infoText = fld;
								} else if (item.getFields() != null) {
									RecordBase fi = item.getFields().findField(val);
									if (fi != null) {
										fi.label = fld;
									}
								}
							} catch (Exception e) {
							}
						}
						// An unparsable sms-pay-id gives attempts 0.
						if ("sms-pay-id".equals(resp.name()) && resp.eventType() == 2) {
							try {
								String code = resp.text();
								item.attempts = Integer.parseInt(code);
							} catch (Exception e) {
								item.attempts = 0;
							}
						}
					}
				}
			}

			{
				// Drops entries that have no bank and attempts 0. For example, with size 3 and
				// index 1 removed, i goes back to 1 and idx becomes 2.
				for (i = 0, idx = size(); i < idx; ++i) {
					p = (Payment) elementAt(i);
					if (p.bank == null && p.attempts == 0) {
						removeElement(p);
						// stay on the same index, the list got shorter
						--i;
						--idx;
						continue;
					}
					// For Bank providers the account value is set from subtitle through the
					// CreditList fields.
					if (p.getBank() instanceof Bank) {
						CreditList fields = (CreditList) p.getFields();
						fields.setAccountValue(p.subtitle);
					}
				}
			}

			needsReload = false;
			// The book list is stored both through IoUtil.save and through the singleton's
			// RecordSaver.
			IoUtil.save(this);
			getSaver().startSave();
			break;

		case 37:
			// The reply content is not read; item is removed and the store is saved.
			removeElement(item);
			getSaver().startSave();
			message = "Избранный платеж удален";
			break;

		case 47:
			removeAllElements();
			for (; !"account-list".equals(resp.name()) || resp.eventType() != 3; resp.next()) {
				if ("account".equals(resp.name()) && resp.eventType() == 2) {
					// Each account entry is appended with state 3 as soon as its element opens,
					// then filled from its child elements.
					p = new Payment(null);
					p.state = 3;
					addElement(p);
					for (; !"account".equals(resp.name()) || resp.eventType() != 3; resp.next()) {
						if ("id".equals(resp.name()) && resp.eventType() == 2) {
							p.order = Integer.parseInt(resp.text());
						}

						if ("term-ransaction".equals(resp.name()) && resp.eventType() == 2) {
							p.timestampText = resp.text();
						}

						if ("from".equals(resp.name()) && resp.eventType() == 2) {
							// trm-id fills different fields by section: inside from it fills
							// reference, and inside to it fills code, which sendTransfer later
							// sends as to-account.
							for (; !"from".equals(resp.name()) || resp.eventType() != 3; resp.next()) {
								if ("trm-id".equals(resp.name()) && resp.eventType() == 2) {
									p.reference = resp.text();
								}
								if ("prv".equals(resp.name()) && resp.eventType() == 2) {
									p.receipt = resp.text();
								}
							}
						}

						if ("to".equals(resp.name()) && resp.eventType() == 2) {
							for (; !"to".equals(resp.name()) || resp.eventType() != 3; resp.next()) {
								if ("trm-id".equals(resp.name()) && resp.eventType() == 2) {
									p.code = resp.text();
								}
							}
						}

						if ("amount".equals(resp.name()) && resp.eventType() == 2) {
							p.totalAmount = resp.text();
						}
						if ("bill-date".equals(resp.name()) && resp.eventType() == 2) {
							p.note = resp.text();
						}
						if ("comment".equals(resp.name()) && resp.eventType() == 2) {
							p.infoText = resp.text();
						}

						if ("status".equals(resp.name()) && resp.eventType() == 2) {
							p.statusCode = Integer.parseInt(resp.text());
						}

						if ("direct".equals(resp.name()) && resp.eventType() == 2) {
							p.count = Integer.parseInt(resp.text());
						}
					}
				}
			}
			accountsDirty = false;
			message = "Список счетов обновлен";
			break;
		}
	}

	// ======
	// Storage interface
	// ======

	public final String getMessage() {
		return message;
	}

	public final String getStoreName() {
		return "favorites";
	}

	public final RecordSaver getSaver() {
		return notifier;
	}

	public final StreamSerializable createEntry() {
		return new Payment(null);
	}

	/**
	 * Entries loaded into the singleton get state 1, like saved favorites; other lists keep the
	 * state that was read.
	 */
	public final void putEntry(StreamSerializable entry) {
		addElement(entry);
		if (this == instance) {
			((Payment) entry).state = 1;
		}
	}

	public final Enumeration enumerateEntries() {
		return elements();
	}

	public final void onLoaded(byte slot, boolean success) {
		if (success) {
			this.removeAllElements();
			return;
		}
		IoUtil.save(this);
	}

	public static void setAccountsDirty(boolean isDirty) {
		if (accountsDirty != isDirty) {
			accountsDirty = isDirty;
		}
	}

	public static boolean isAccountsDirty() {
		return accountsDirty;
	}
}
