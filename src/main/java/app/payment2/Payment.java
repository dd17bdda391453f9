/*
 * Holds one payment record: amounts kept as decimal strings, status and progress codes, and a
 * Provider bound lazily by id through ItemRepository, together with a catalogue of parameters
 * taken from it. Money is worked in kopecks: parseAmount turns text into a long, computeFee adds
 * the provider's percent, bounds and fixed charge, and formatAmount turns the result back into
 * text. writeTo and readFrom share one field order, and readFrom rebinds the provider and refills
 * the catalogue values from the stored pairs. Payments sort by number.
 */
package app.payment2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.util.Encoder;
import app.util.Sortable;

public class Payment implements Sortable, Storable {

    public long timestamp;
    public int progress;
    public int number;    
    public String amount;
    public String paidAmount;
    public String fee;
    public String reference;
    public String phone;
    public String email;
    public int count;
    public String extra;
    public String cardNumber;
    public String sum;
    public int rank;
    public String total;
    public String lastUpdate;
    public String message;
    public boolean confirmed;
    public boolean sent;
    public String description;
    public int attempts;
    public String comment;
    public String note;
    public byte status;
    public byte imageKind;
    protected Provider provider;
    /**
     * Kept next to provider so getProvider can look the provider up again by id whenever provider
     * is null.
     */
    private int providerId;
    protected String receipt;
    protected ParamList catalog;
    public String account;

	/**
	 * Amount fields start as "0" so parseAmount and the string comparison in isPending work before
	 * any value is set.
	 */
	protected Payment() {
		status = 0;
		timestamp = 0;
		number = 0;
		progress = 0;
		amount = "0";
		paidAmount = "0";
		fee = "0";
		total = "0";
		sum = "0";
		count = 0;
		attempts = 0;
	    message = null;
	    note = null;
	    extra = "";
	    imageKind = 0;
	    cardNumber = null;
	    catalog = null;
	    provider = null;
	    providerId = 0;
	}

	public Payment(Provider provider) {
		this();
		this.provider = provider;
		if(provider != null) {
			providerId = provider.type;
		}
	}
	
	/**
	 * Null without a provider; otherwise the provider's catalogue is loaded once and what its
	 * copy() returns is cached. A null catalogue is not cached, so the next call tries again.
	 */
	public final ParamList getCatalog() {
		if(getProvider() == null) {
			return null;
		}
		if(catalog == null) {
			ParamList params = provider.loadCatalog();
			if(params != null) {
				catalog = params.copy();
			}
		}
		return catalog;
	}

	public String getAccountValue() {
        ParamList params = getCatalog();
        ParamRecord account = params != null ? params.findAccount() : null;

    	return account != null ? account.value : "";
	}

	/**
	 * Buckets for getIcon and getSumLabel: 9 gives 0 before any range is tested, 0 to 49 gives 1,
	 * 50 to 59 gives 2, 60 to 99 gives 3, 100 and up gives 4, and negatives fall through to 1.
	 */
	public final int getProgressBucket() {

		if(progress == 9) {
			return 0;
		}
		
		if(progress >= 0 && progress < 50) {
			return 1;
		} else
		if(progress >= 50 && progress <= 59) {
			return 2;
		} else
		if(progress >= 60 && progress <= 99) {
			return 3;
		} else
		if(progress >= 100) {
			return 4;			
		}

		return 1;
	}

	public String getSuccessMessage() {
		return "Платеж успешно отправлен. \n Результат операции можно узнать в \"отчетах\".";
    }

	/**
	 * Status 2 picks by progress bucket and by whether amount differs from paidAmount; any other
	 * status shows the debit label only for a non-empty tariff other than "0".
	 */
	public final String getSumLabel() {
		switch(status) {
			case 2: {
				if(getProgressBucket() == 3) {
					return "Зачислено:";
				}
				return (!isPending() ? "Сумма:" : "Сумма к зачислению:");
			}
		}

		if(provider != null && provider.tariff != null && provider.tariff.length() != 0 && !"0".equals(provider.tariff)) {
			return "Сумма к списанию:";
		}
		
		return "Сумма к зачислению:";
		
	}
	
	/**
	 * Writes extras of its own into the payment request; false lets the request write the fields
	 * of the catalogue instead.
	 */
	protected boolean writeExtras(StringBuffer out) {
		return false;
	}

	/**
	 * A failed lookup is not cached, so each call repeats it.
	 */
	public final Provider getProvider() {
		if(provider != null) {
			return provider;
		}
		
		ItemRepository site = new ItemRepository();
		provider = site.findById(providerId);
		return provider;
	}

    public final String getProviderName() {
        Provider provider = getProvider();
        if(provider != null) {
        	return provider.name;
        }
        
        if(status == 2) {
        	return comment;
        }
        
        return "";
    }

    /**
     * Status 2 returns receipt; otherwise a rule title is given only when the provider has rules
     * beyond the default rule 7.
     */
    public final String getServiceName() {
    	
    	if(status == 2) {
    		return receipt;
    	}
    	
        Provider provider = getProvider();
        if(provider != null && !provider.hasOnlyDefaultRule()) {
        	return provider.getCurrentRule().getTitle();
        }
        
		return null;
    }

    /**
     * Status 0 asks the provider whether it charges a fee; other statuses compare the strings, so
     * "10" and "10.00" count as different.
     */
    public final boolean isPending() {
        if(status == 0) {
            return getProvider().hasFee();
        }
        else {
            return !amount.equals(paidAmount);
        }
    }

	/**
	 * providerId is set even when nothing is found, so writeTo then writes -1 while getProvider
	 * keeps retrying that id.
	 */
	public final boolean selectProvider(int providerType) {
		ItemRepository site = new ItemRepository();
		provider = site.findById(providerType);
		providerId = providerType;
		return provider != null;
	}

    public final void updateTimestamp() {
        timestamp = System.currentTimeMillis();
        if(timestamp < 0) {
            timestamp = Math.abs(timestamp);
        }
        if(status == 3) {
            lastUpdate = String.valueOf(timestamp);
        }
    }

  	public static String generateId() {
		return UserAccount.getInstance().getPhone() + System.currentTimeMillis();
	}

    public final String getOperatorName() {
        if(getProvider() != null) {
            return getProvider().getDisplayName();
        }

        return Provider.getUnknownName();
    }

	public final Image getIcon() {
		Image icon;

		if(imageKind == 0) {
			icon = AppController.iconImage;
		} else {
			// Bucket 0 or 2 gives gray, 3 the second banner, 1 or 4 red.
			switch(getProgressBucket()) {
				case 0: case 2:
					icon = AppController.dotGrayIcon;
					break;
				case 3:
					icon = AppController.bannerImage2;
					break;
				default:
					icon = AppController.dotRedIcon;
			}
		}

		return icon;
	}

    /**
     * Returns the amount plus fees in kopecks. Example on the default path: "100" is 10000,
     * rateRule "2.5" gives 10250, maxFee 200 trims it to 10200, fixedFee 30 gives 10230.
     */
    public final long computeFee(String amount) {
        Provider saved = provider;
        long value2 = parseAmount(amount);
        
        long value3;
        switch(saved.getCurrentRule().getId()) {
        	case 1004:
        	case 1800: {
        		// Rule ids 1004 and 1800 take percent, bounds and fixed part from the Account
        		// under rule 7, then apply the provider's rateRule to that total.
        		long value = applyPercent(value2, ((Account)saved.rules.get(new Integer(7))).percent);
        		Account fee_1 = (Account) saved.rules.get(new Integer(7));
        		if(fee_1.max != 0) {
        			if(value - value2 > fee_1.max) {
        				value = (value2 + fee_1.max);
        			}
        		}
        		
        		if(fee_1.minimum != 0) { 
	        		if((value - value2) < fee_1.minimum) {
	        			value = (value2 + fee_1.minimum);
	        		}
        		}
        		
        		long value4 = value + fee_1.fixed;
        		if(value4 < value2) value4 = value2;
        		
        		value3 = applyPercent(value4, saved.rateRule);
        		break;
        	}
        	default: {
		        long value = applyPercent(value2, saved == null ? "0" : saved.rateRule);
		        // A zero bound is no bound; the minimum is tested after the maximum, so it wins
		        // when both apply.
		        if(saved.maxFee != 0) {
			        if((value - value2) > saved.maxFee) {
			            value = (value2 + saved.maxFee);
			        }
		        }
		        
		        if(saved.minFee != 0) {
			        if((value - value2) < saved.minFee) {
			            value = (value2 + saved.minFee);
			        }
		        }
		        
		        value3 = value + saved.fixedFee;
		        // The total never drops below the bare amount, even with a negative fixed fee.
		        if(value3 < value2) {
		        	value3 = value2;
		        }
        		break;
        	}
        }
        
        return value3;
    }

    /**
     * Adds a percent written as decimal text using integer math: "2.5" splits into 2 and 5 with
     * base 10, so 10000 gains 10000*25/1000 = 250 and becomes 10250. Division truncates; value 0
     * or percent "0" is returned as is.
     */
    private static long applyPercent(long value, String percent) {

        int fractionPart = 0;
        int percentValue = 0;
        int percentBase;

        if(value == 0) {
        	return 0;
        }
        
        if("0".equals(percent)) {
            return value;
        }
        
        boolean dot = percent.indexOf(".") != -1;

        if(dot) {
        	String integer = percent.substring(0, percent.indexOf("."));
        	percentValue = integer.length() == 0 ? 0 : Integer.parseInt(integer);
 	        percent = percent.substring(percent.indexOf(".") + 1).trim();
        } else {
	        percentValue = Integer.parseInt(percent);
        	percent = "0";
        }
        
        fractionPart = Integer.parseInt(percent);
        
        int place = percent.length();
        percentBase = (int)Encoder.power(10, place);

        value += value * ((percentValue * percentBase + fractionPart)) / (percentBase * 100);
        
        return value;
    }

	/**
	 * If the stored provider id is unknown, the batch's waiting flag is set and reading stops
	 * before the pairs, note and attempts.
	 */
	public final void readFrom(DataInputStream istream) throws IOException {

		number = istream.readInt();
		amount = istream.readUTF();
		paidAmount = istream.readUTF();
		extra = istream.readUTF();

		int providerType = istream.readInt();

		if(providerType != -1) {
			if(!selectProvider(providerType)) {
				PaymentBatch batch = PaymentBatch.getInstance();
				batch.waiting = true;
				return;
			}

			ParamList params = getCatalog();
            
			int size = istream.readInt();

			// Each pair is read even without a matching record, which keeps the stream aligned;
			// the account record goes through setAccount.
			for(int i = 0; i < size; i++) {
				String paramName = istream.readUTF();
                String paramValue = istream.readUTF();
                ParamRecord paramVector = params.findParam(paramName);
				if(paramVector != null) {
                    if(paramVector.name.equals("account")) {
					    params.setAccount(paramValue);
                    } else {
                        paramVector.value = paramValue;
                    }
				}
			}
		} else {
			provider = null;
		}

		note = istream.readUTF();
		attempts = istream.readInt();
	}
	
	
	/**
	 * Order: number, amount, paidAmount, extra, provider type or -1, then with a provider the
	 * count and name/value pairs of selectable records, and last note and attempts.
	 */
	public final void writeTo(DataOutputStream ostream) throws IOException {
		if(extra == null) extra = "";

		ostream.writeInt(number);
		ostream.writeUTF(amount);
		ostream.writeUTF(paidAmount);
		ostream.writeUTF(extra);
		if(provider == null) {
			ostream.writeInt(-1);
		} else {
		    // здесь мы сохраняем необходимые для восстановления платежа параметры
			ostream.writeInt(provider.type);
			Vector params = getCatalog();

			// Counted first so readFrom knows how many pairs follow.
			int count = 0;
			for(int i = 0; params != null && i < params.size(); i++) {
				ParamRecord param = (ParamRecord)params.elementAt(i);
				if(param.isSelectable()) count++;
			}
			
			ostream.writeInt(count);
			for(int i = 0; params != null && i < params.size(); i++) {
				ParamRecord param = (ParamRecord)params.elementAt(i);
				if(param.isSelectable()) {
					ostream.writeUTF(param.name);
					ostream.writeUTF(param.value);
				}
			}
		}
		ostream.writeUTF(note == null ? "" : note);
		ostream.writeInt(attempts);
	}

	/**
	 * Always a plain Payment with a fresh timestamp; fee, total, sum, reference, rank, receipt and
	 * account are not carried over.
	 */
	public final Payment copy() {
		Payment payment = new Payment();
		payment.provider = this.provider;
        payment.providerId = this.providerId;
		payment.timestamp = this.timestamp;
		payment.number = this.number;
		payment.progress = this.progress;
		payment.count = this.count;
		payment.cardNumber = this.cardNumber;
		payment.amount = this.amount;
		payment.paidAmount = this.paidAmount;
		payment.note = this.note;
		payment.sent = this.sent;
		payment.confirmed = this.confirmed;
		payment.catalog = (this.getCatalog() != null) ? this.getCatalog().copy() : null;
		payment.attempts = this.attempts;
		payment.extra = this.extra;
		payment.message = this.message;
		payment.phone = this.phone;
		payment.email = this.email;
		payment.imageKind = this.imageKind;
		payment.lastUpdate = this.lastUpdate;
		payment.description = this.description;
		payment.comment = this.comment;
		payment.status = this.status;
		
		payment.updateTimestamp(); 
		return payment;
	}

	/**
	 * Text to kopecks: "12.5" gives 1250, "12.345" is cut to 1234, "7" gives 700. Any result below
	 * zero, as from a leading minus, throws NumberFormatException.
	 */
	public static long parseAmount(String amount) {
		long value;
		int kopeks = 0;
		
		if(amount.indexOf(".") != -1) {
			value = Long.parseLong(amount.substring(0, amount.indexOf(".")));
			boolean negative = amount.startsWith("-");
			amount = amount.substring(amount.indexOf(".") + 1);
			if(amount.length() == 1) {
				amount = amount + "0";
			} else
			if(amount.length() > 2) {
				amount = amount.substring(0, 2);
			}
			kopeks = Integer.parseInt(amount);
			if(negative) kopeks = -kopeks;
		} else {
			value = Long.parseLong(amount);
			kopeks = 0;
		}
		
		value = (value * 100 + kopeks);
		if(value < 0) {
			throw new NumberFormatException("value overflow: " + value);
		}
		
		return value;
	}
	
	/**
	 * "12.00" or "12.0" gives "12"; "12.50" stays.
	 */
	public static String trimZeros(String amount) {
		try {
			int pos = amount.indexOf(".");
			if(pos == -1) {
				return amount;
			}
			
			String left = amount.substring(0, pos);
			String right = amount.substring(pos + 1);
			
			if("0".equals(right) || "00".equals(right)) {
				return left;
			}
		} catch(Exception e) {
		}

		return amount;
	}

	/**
	 * Drops the last two digits: 1250 gives 12; anything below 100 gives 0.
	 */
	public static long getRubles(long value) {
		String number = Long.toString(value);
		if(value >= 100) {
			number = number.substring(0, number.length() - 2);
			value = Long.parseLong(number);
		} else {
			value = 0;
		}

		return value;
	}

	/**
	 * 1205 gives 5; values below 100 come back whole.
	 */
	public static int getKopecks(long value) { 
		String number = Long.toString(value);
		if(value >= 100) {
			value = Integer.parseInt(number.substring(number.length() - 2)); 
		} else {
			value = Integer.parseInt(number);
		}

		return (int)value;
	}

	/**
	 * 1205 gives "12.05", 1250 "12.50", 1200 "12".
	 */
	public static String formatAmount(long currency) {
		long rub = getRubles(currency);
		int kop = getKopecks(currency);

		StringBuffer buf = new StringBuffer();
		buf.append(rub);
		if(kop != 0) {
    		buf.append(".").append((kop < 10) ? "0" + kop : Integer.toString(kop));
		}

		return trimZeros(buf.toString());
	}	

	protected boolean isXmlAppended(StringBuffer buf) {
		return false;
	}

	public final int compareTo(Object o) {
		Payment another = (Payment)o;
		return number > another.number ? +1 : (number < another.number) ? -1 : 0;
	}

}
