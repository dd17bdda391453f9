/*
 * Acts as both a list of Payments and an XML command. Each start method sets state to an action
 * code, stores what that action needs (payment, period or option), and passes this object with the
 * callback to engine.execute. getAction, appendXml and parseResponse all switch on the same state,
 * so state must stay unchanged between building a request and parsing its reply. Replies either
 * fill this list (favorites book, account list, report) or update the stored Payment, and each
 * shows a message through the engine. The book, save and delete branches persist the list through
 * storage. finish sorts the list by localTxnId.
 */
package core;

import java.util.Enumeration;
import java.util.Vector;

import lcdui.QiwiMidlet;

public final class PaymentList extends Vector implements XmlCommand, Section {

	/**
	 * The action code for the operation in flight. period, payment and option are its arguments.
	 */
	private int state = 0;
	private int period = 0;
	private Payment payment;
	private int option = 0;

	public final void startAuth(Callback callback) {
		// Picks 10 when logged in with a non-empty password and 39 otherwise. Both codes build and
		// parse the same way, and the payment sent is this list's first element.
		state = (QiwiMidlet.settings.loggedIn && !"".equals(QiwiMidlet.settings.password)) ? 10 : 39;
		QiwiMidlet.engine.execute(this, callback);
	}

	public final void startReport(int period, Callback callback) {
		// Cleared first because parsing the reply appends one Payment per report row.
		removeAllElements();
		this.state = 54;
		this.period = period;
		QiwiMidlet.engine.execute(this, callback);
	}

	public final void startBookLoad(Callback callback) {
		removeAllElements();
		this.state = 36;
		QiwiMidlet.engine.execute(this, callback);
	}

	public final void startDelete(Payment pay, Callback callback) {
		this.state = 37;
		this.payment = pay;
		QiwiMidlet.engine.execute(this, callback);
	}

	public final void startSave(Payment pay, Callback callback) {
		this.state = 38;
		this.payment = pay;
		QiwiMidlet.engine.execute(this, callback);
	}

	public final void startAccountLoad(Callback callback) {
		removeAllElements();
		this.state = 47;
		QiwiMidlet.engine.execute(this, callback);
	}

	public final void startAlarm(Payment payment, int option, Callback callback) {
		this.state = 30;
		this.payment = payment;
		this.option = option;
		QiwiMidlet.engine.execute(this, callback);
	}

	public final void startConfirm(Payment pay, Callback callback) {
		this.state = 48;
		this.payment = pay;
		QiwiMidlet.engine.execute(this, callback);
	}

	public final void startBillCheck(Payment payment, Callback callback) {
		this.state = 53;
		this.payment = payment;
		QiwiMidlet.engine.execute(this, callback);
	}

	//#
	//# XML implementation
	//#
	public final int getAction() {
		return state;
	}

	/**
	 * Actions 36 and 47 add nothing to the request body.
	 */
	public final void appendXml(StringBuffer sb) {
		switch (state) {
		case 10:
		case 39:
			// Vector.firstElement throws NoSuchElementException on an empty list. The payment also
			// needs a recipient whose fields include an account field.
			Payment pay = (Payment) firstElement();
			// A fresh transaction number is set here, and parseResponse only accepts a reply
			// carrying this same number.
			pay.updateTimestamp();

			sb.append("<auth count=\"1\" to-amount=\"").append(pay.toAmount).append("\">");
			sb.append("<payment>");
			sb.append("<transaction-number>").append(Long.toString(pay.transactionNumber)).append("</transaction-number>");

			sb.append("<from>");
			sb.append("<amount>").append(pay.fromAmount).append("</amount>");
			sb.append("<service-id>").append(7).append("</service-id>");
			sb.append("</from>");

			sb.append("<to>");
			sb.append("<amount>").append(pay.toAmount).append("</amount>");
			sb.append("<service-id>").append(pay.getRecipient().id).append("</service-id>");
			// The account is sent in its own element, so the loop below skips the field named
			// "account" to avoid sending it twice.
			sb.append("<account-number>").append(escapeXml(pay.getFields2().findAccount().value)).append("</account-number>");
			sb.append("</to>");
			Enumeration extraFields = pay.getFields2().elements();
			while (extraFields.hasMoreElements()) {
				InputField f = (InputField) extraFields.nextElement();
				if (!f.name.equals("account")) {
					// Only the value is escaped; the field name is written as is.
					sb.append("<extra name=\"").append(f.name).append("\">").append(escapeXml(f.value)).append("</extra>");
				}
			}

			if (pay.comment != null) {
				sb.append("<extra name=\"comment\">").append(escapeXml(pay.comment)).append("</extra>");
			}

			sb.append("</payment>");
			sb.append("</auth>");
			break;
		case 36:
			break;
		case 37:
			sb.append("<item-list>");
			sb.append("<item>").append(payment.localTxnId).append("</item>");
			sb.append("</item-list>");
			break;
		case 38:
			sb.append("<item-list>");
			sb.append("<item>");
			sb.append("<title>").append(escapeXml(payment.title)).append("</title>");
			sb.append("<id>").append(payment.localTxnId).append("</id>");
			sb.append("<prv>").append(payment.getRecipient().id).append("</prv>");
			// A save sends only fromAmount, while an auth sends both amounts.
			sb.append("<amount>").append(payment.fromAmount).append("</amount>");
			sb.append("<account>").append(escapeXml(payment.getFields2().findAccount().value)).append("</account>");

			Enumeration els = payment.getFields2().elements();
			while (els.hasMoreElements()) {
				InputField field = (InputField) els.nextElement();
				if (!field.name.equals("account")) {
					sb.append("<extra name=\"").append(field.name).append("\">").append(escapeXml(field.value)).append("</extra>");
				}
			}

			if (payment.comment != null) {
				sb.append("<extra name=\"comment\">").append(escapeXml(payment.comment)).append("</extra>");
			}

			sb.append("</item>");
			sb.append("</item-list>");
			break;
		case 47:
			break;
		case 48:
			sb.append("<").append("bill-list").append(">");
			sb.append("<id>").append(payment.localTxnId).append("</id>");
			sb.append("</").append("bill-list").append(">");
			break;
		case 53:
			sb.append("<").append("b-list").append(">");
			sb.append("<id>").append(payment.localTxnId).append("</id>");
			sb.append("</").append("b-list").append(">");
			break;
		case 30:
			payment.updateTimestamp();
			sb.append("<extra name=\"to-account\">").append(payment.terminalId).append("</extra>");
			sb.append("<extra name=\"amount\">").append(payment.toAmount).append("</extra>");
			// Option 1 adds ALARM_SMS, option 2 adds ACCEPT_CALL, and any other value adds
			// neither.
			if (option == 1) {
				sb.append("<extra name=\"ALARM_SMS\">1</extra>");
			} else if (option == 2) {
				sb.append("<extra name=\"ACCEPT_CALL\">1</extra>");
			}
			sb.append("<extra name=\"trm-id\">").append(payment.transactionNumber).append("</extra>");
			if (payment.comment != null) {
				sb.append("<extra name=\"comment\">").append(escapeXml(payment.comment)).append("</extra>");
			}
			break;
		case 54:
			sb.append("<period>");
			// Periods 0, 1 and 2 map to today, yesterday and week. Any other value leaves the
			// period element empty.
			switch (period) {
			case 0:
				sb.append("today");
				break;
			case 1:
				sb.append("yesterday");
				break;
			case 2:
				sb.append("week");
				break;
			}
			sb.append("</period>");
			break;
		}
	}

	/** Escapes characters that are special in XML text and attribute values */
	private static String escapeXml(String text) {
		// Null is returned unchanged, and StringBuffer.append writes a null String as the text
		// "null".
		if (text == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
			switch (ch) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			default: out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * Every branch ends by returning -1.
	 */
	public final int parseResponse(int statusCode, kxml.a reader) throws Exception {

		kxml.c elem = reader.a();

		switch (state) {

		case 10:
		case 39:
			Payment pay;

			// Besides a null elem, the loop stops once reader.i is true, which this branch sets
			// after the closing payment element.
			while (elem != null && !reader.i) {
				if ("payment".equals(elem.b()) && elem.d() == 64) {
					pay = (Payment) firstElement();

					long txn = Long.parseLong(elem.a("transaction-number").a());

					// A payment element with any other transaction number is skipped, so only the
					// reply matching the number set in appendXml updates the payment.
					if (pay.transactionNumber != txn) {
						QiwiMidlet.logger.log(2, "No such txn found. Looking for:"+pay.transactionNumber+" but received:"+txn, null);
						elem = reader.a();
						continue;
					}

					pay.statusId    = Integer.parseInt(elem.a("status").a());
					pay.resultCode  = Integer.parseInt(elem.a("result-code").a());
					pay.isFinal     = elem.a("final-status").a().equals("true");
					pay.isFatal     = elem.a("fatal-error").a().equals("true");
				}
				if ("payment".equals(elem.b()) && elem.d() == 16) {
					pay = (Payment) firstElement();
					QiwiMidlet.logger.log("end tag on pay");
					QiwiMidlet.logger.log(""+(pay == null));

					if (pay != null) {
						String msg = "";
						// A nonzero result or a fatal error gives "not processed" plus the error
						// text. Otherwise group 0 asks the user to wait for the call, group 2
						// reports it sent, and any other group shows an empty message. Example:
						// resultCode 0 with statusId 9 gives group 0.
						if (pay.resultCode != 0 || pay.isFatal) {
							String resultMsg = "";
							if (pay.resultCode != 0) {
								resultMsg = pay.getResultText();
							}
							msg = "Платеж не проведен. " + resultMsg;
						} else {
							if (pay.getStatusGroup() == 0) {
								msg = "Дождитесь подтверждающего звонка";
							} else if (pay.getStatusGroup() == 2) {
								msg = "Платеж успешно отправлен";
							}
						}
						QiwiMidlet.logger.log("msg"+msg);
						QiwiMidlet.engine.showMessage(msg);						
					}
					reader.i = true;
					break;
				}
				elem = reader.a();
			}
			break;
		case 30:
			QiwiMidlet.engine.showMessage("Счет выставлен");
			reader.i = true;
			break;
		case 36:
			while (elem != null) {
				if ("book-item".equals(elem.b()) && elem.d() == 64) {
					// Book items start with no recipient. Only items whose prv-id resolves to a
					// provider are kept at the item's end.
					Payment tmpPay = new Payment(null);
					while (elem != null) {
						if ("id".equals(elem.b()) && elem.d() == 64) {
							tmpPay.localTxnId = Integer.parseInt(reader.c());
						}
						if ("title".equals(elem.b()) && elem.d() == 64) {
							tmpPay.title = reader.c();
						}
						if ("account".equals(elem.b()) && elem.d() == 64) {
							tmpPay.account = reader.c();
						}
						if ("amount".equals(elem.b()) && elem.d() == 64) {
							tmpPay.toAmount = reader.c();
						}
						if ("prv-id".equals(elem.b()) && elem.d() == 64) {
							try {
								if (tmpPay.loadRecipient(Integer.parseInt(reader.c()))) {
									// Copies the account read earlier into the recipient's account
									// field. An account element that arrives after prv-id stays
									// only in tmpPay.account.
									tmpPay.getFields2().findAccount().value = tmpPay.account;
								}
							} catch (Exception e) {}
						}
						if ("extra".equals(elem.b()) && elem.d() == 64) {
							try {
								kxml.e attr = elem.a("name");
								if (attr != null) {
									String fieldName = attr.a();
									// An extra is applied only when the recipient is already
									// resolved and has a field with that name; otherwise it is
									// dropped.
									if (tmpPay.getRecipient() != null && tmpPay.getFields2().findByName(fieldName) != null) {
										tmpPay.getFields2().findByName(fieldName).value = reader.c();
									}
								}
							} catch (Exception e) {}
						}
						if ("book-item".equals(elem.b()) && elem.d() == 16) {
							if (tmpPay.getRecipient() != null) {
								addElement(tmpPay);
							}
							break;
						}
						elem = reader.a();
					}
				}
				if ("book-list".equals(elem.b()) && elem.d() == 16) {
					QiwiMidlet.engine.showMessage("Избранные платежи загружены");
					break;
				}
				elem = reader.a();
			}
			// The list is sorted and then saved in full.
			sort();
			QiwiMidlet.storage.save(this);
			break;
		case 37:
			// Removes and saves locally without reading the reply.
			removeElement(payment);
			QiwiMidlet.storage.save(this);
			QiwiMidlet.engine.showMessage("Платеж удален");
			break;
		case 38:
			// A localTxnId of 0 marks a new payment, so it is added before the server assigns its
			// id. An existing payment stays where it is.
			if (payment.localTxnId == 0) {
				addElement(payment);
			}
			// узнать какой у нас localTxn_id
			while (elem != null) {
				if (elem.b().equals("add-list") && elem.d() == 64) {
					// Reads ids until the closing add-list; if there are several, the last one
					// wins.
					while (true) {
						if (!elem.b().equals("add-list") || elem.d() != 16) {
							if (elem.b().equals("id") && elem.d() == 64) {
								payment.localTxnId = Integer.parseInt(reader.c());
								QiwiMidlet.logger.debug("PaymentList", "localTxn_id = " + payment.localTxnId);
							}
						} else {
							break;
						}
						elem = reader.a();
					}
				}
				if (elem.b().equals("add-list") && elem.d() == 16) {
					QiwiMidlet.engine.showMessage("Платеж сохранен");
					break;
				}
				elem = reader.a();
			}
			QiwiMidlet.storage.save(this);
			break;
		case 47:
			while (elem != null) {
				if ("account".equals(elem.b()) && elem.d() == 64) {
					// Each entry is added as soon as it starts, so the fields it gets are only
					// those parsed before the loop ends.
					Payment tmpPay = new Payment(null);
					addElement(tmpPay);
					while (elem != null) {
						if ("id".equals(elem.b()) && elem.d() == 64) {
							tmpPay.localTxnId = Integer.parseInt(reader.c());
						}
						// The tag is matched exactly as spelled here.
						if ("term-ransaction".equals(elem.b()) && elem.d() == 64) {
							tmpPay.transactionNumber = Long.parseLong(reader.c());
						}
						if ("from".equals(elem.b()) && elem.d() == 64) {
							while (elem != null) {
								if ("trm-id".equals(elem.b()) && elem.d() == 64) {
									tmpPay.terminalId = reader.c();
								}
								if ("from".equals(elem.b()) && elem.d() == 16) {
									break;
								}
								elem = reader.a();
							}
						}
						if ("to".equals(elem.b()) && elem.d() == 64) {
							while (elem != null) {
								if ("trm-id".equals(elem.b()) && elem.d() == 64) {
									// The trm-id inside "to" is read and discarded; only the one
									// inside "from" becomes terminalId.
									reader.c();
								}
								if ("to".equals(elem.b()) && elem.d() == 16) {
									break;
								}
								elem = reader.a();
							}
						}
						if ("amount".equals(elem.b()) && elem.d() == 64) {
							tmpPay.toAmount = reader.c();
						}
						if ("bill-date".equals(elem.b()) && elem.d() == 64) {
							tmpPay.billDate = reader.c();
						}
						if ("comment".equals(elem.b()) && elem.d() == 64) {
							tmpPay.comment = reader.c();
						}
						if ("direct".equals(elem.b()) && elem.d() == 64) {
							tmpPay.direction = Integer.parseInt(reader.c());
						}
						if ("account".equals(elem.b()) && elem.d() == 16) {
							break;
						}
						elem = reader.a();
					}
				}
				if ("account-list".equals(elem.b()) && elem.d() == 16) {
					QiwiMidlet.engine.showMessage("Список счетов обновлен");
					break;
				}
				elem = reader.a();
			}
			break;
		case 48:
		case 53:
			while (elem != null) {
				if ("bill".equals(elem.b()) && elem.d() == 64) {
					// Bills with other ids are skipped; the one matching the stored payment sets
					// its statusId.
					int id     = Integer.parseInt(elem.a("id").a());
					int status = Integer.parseInt(elem.a("status").a());
					if (payment.localTxnId != id) {
						elem = reader.a();
						continue;
					}
					payment.statusId = status;
				}
				if (("bill-list".equals(elem.b()) || "b-list".equals(elem.b())) && elem.d() == 16) {
					String msg = "";

					// Confirm (48) picks its message from the login state. Bill check (53) removes
					// the payment from this list. Neither branch saves to storage.
					if (state == 48) {
						msg = QiwiMidlet.settings.loggedIn && !"".equals(QiwiMidlet.settings.password) ? "Счет оплачен" : "Дождитесь голосовое уведомление и подтвердите оплату";
					} else {
						removeElement(payment);
						msg = "Счет отклонен";
					}

					QiwiMidlet.engine.showMessage(msg);
					break;
				}
				elem = reader.a();
			}
			break;
		case 54:
			while (elem != null) {
				if ("p".equals(elem.b()) && elem.d() == 64) {
					QiwiMidlet.logger.log("PaymentList", "Parse payment");
					Payment p = new Payment(null);
					// "+" gives direction 0 and anything else gives 1. The rs attribute is
					// optional, so toAmount keeps "0" when it is absent.
					p.direction = elem.a("d").a().equals("+") ? 0 : 1;
					p.billDate = elem.a("t").a();
					p.paymentRef = elem.a("p").a();
					p.account = elem.a("a").a();
					p.fromAmount = elem.a("s").a();
					p.statusId = Integer.parseInt(elem.a("st").a());
					p.resultCode = Integer.parseInt(elem.a("e").a());
					kxml.e attr = elem.a("rs");
					if (attr != null) {
						p.toAmount = attr.a();
					}
					addElement(p);
					QiwiMidlet.logger.log();
				}
				if ("p-list".equals(elem.b()) && elem.d() == 16) {
					QiwiMidlet.engine.showMessage("Отчет загружен");
					break;
				}
				elem = reader.a();
			}
			break;
		}
		return -1;
	}

	/** Returns the section name */
	public final String getSectionName() {
		return "favorites";
	}

	//#
	//# LIST methods
	//#
	/** Insertion sort by localTxnId */
	private void sort() {
		// A stable insertion sort in ascending localTxnId. For example, ids 5, 2, 9, 2 become 2,
		// 2, 5, 9, and the two 2s keep their original order.
		int count = size();
		for (int i = 0; i < count; i++) {
			Payment value = (Payment) elementAt(i);
			int hole;
			for (hole = i - 1; hole >= 0 && ((Payment) elementAt(hole)).localTxnId > value.localTxnId; hole--) {
				setElementAt((Payment) elementAt(hole), hole + 1);
			}
			setElementAt(value, hole + 1);
		}
	}

	/**
	 * Linear scan that returns the first match, or null when there is none.
	 */
	public final Payment findById(int localTxn) {
		for (int i = 0; i < this.size(); i++) {
			Payment p = (Payment) elementAt(i);
			if (p.localTxnId == localTxn) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Replaces the contents with n Payments that have no recipient.
	 */
	public final void populate(int n) {
		removeAllElements();
		for (int i = 0; i < n; i++) {
			addElement(new Payment(null));
		}
	}

	public final Enumeration enumerate() {
		return elements();
	}

	public final void finish() {
		sort();
	}
}
