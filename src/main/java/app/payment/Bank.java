/*
 * Describes one bank as a payment provider. loadBanks reads the bank's header and record files
 * from classpath resources under /banks/ into the inherited catalog, and validate checks entered
 * card, account and BIC values against what the header supplied. loadCatalog is the entry point:
 * it loads once, guarded by loaded, and then adds two fixed saved nodes. readHeader must run
 * before the record files are read, because it fills bankFiles, bins, prefixes and checksEnabled,
 * which the later steps and validate depend on. BankLoader, returned by ensureDefaultRule, creates
 * the Bank instances and sets the type that names the header resource.
 */
package app.payment;

import app.util.Encoder;

import app.payment2.ParamList;
import app.payment2.Payment;
import app.payment2.PaymentCallback;
import app.payment2.ParamRecord;
import app.payment2.Provider;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final public class Bank extends Provider {
   /**
    * Read from the header; when false, validate skips both the BIC list check and the account
    * check digit test for type "2" nodes.
    */
   private boolean checksEnabled;
   
   /**
    * Set when the header's BIC count is -1; the mfo node is then added even though bins is empty.
    */
   private boolean acceptAnyBin;
   /**
    * Card number prefixes from the header; when non-empty, the first six digits of a card number
    * must start with one of them.
    */
   private String[] prefixes;
   /**
    * BIC strings from the header, each an int with "0" put in front; a single entry lets loadBanks
    * preset the mfo value and makes that node applicable.
    */
   private String[] bins;
   private String[] bankFiles;
   /** Признак того, что каталог банка уже загружен */
   private boolean loaded;
   public int dailyLimit;
	public int creditDays;
   
	public Bank() {
		checksEnabled	= true;
		
		acceptAnyBin	= false;
		
		// Matches the provider id that BankLoader registers, so each bank is listed under that
		// provider.
		parentType	= 929;
		
		prefixes		= null;
		bins			= null;
		
		loaded		= false;
	}
	
	/**
	 * Builds the catalog only while it is null, so later calls return the same list without
	 * rereading resources.
	 */
	public ParamList loadCatalog() {
		if (catalog == null) {
			try {
				loadBanks();
				
				PaymentNode r = new PaymentNode();
				r.saved		= true;
				r.name	= "pay_type";
				r.type2		= 0;
				r.id		= r.hashCode();
				r.parentId	= 0;
				r.allNodes	= (NodeList)catalog;
				catalog.addElement(r);
				
				r = new PaymentNode();
				r.saved		= true;
				r.name	= "pfp";
				r.type2		= 0;
				r.id		= r.hashCode();
				r.parentId	= 0;
				r.allNodes	= (NodeList)catalog;
				catalog.addElement(r);
			}
			catch (Exception ex) {
	            loaded = false;
			}
		}
		return catalog;
	}
	
   /**
    * Saved nodes always apply; the index 2 node (the mfo node built in loadBanks) applies only
    * when exactly one BIC is known, which is the case where its value is preset.
    */
   public boolean isApplicable(PaymentNode r) {
      if (r.saved || (r.index == 2 && bins != null && bins.length == 1))
         return true;
      else
         return false;
   }
   
	public boolean validate(Payment session, PaymentNode param, String value, StringBuffer buff) {
		if (param.isAccount()) {
			ParamRecord f = session.getCatalog().findParam("mfo");
			String type = param.getParent().name;
			
			if ("1".equals(type)) {
				// Card numbers must have at least six characters and only digits here, or
				// substring and parseInt below throw.
				String bin = value.substring(0, 6);
				
				if (prefixes != null && prefixes.length > 0) {
					boolean valid = false;
					for (int i = 0; i < prefixes.length; i++) {
						if (bin.startsWith(prefixes[i])) {
							valid = true;
							break;
						}
					}
					
					if (!valid) {
						buff.append("\u041e\u0448\u0438\u0431\u043a\u0430 \u0432 \u043d\u043e\u043c\u0435\u0440\u0435 \u043a\u0430\u0440\u0442\u044b (\u043d\u0435 \u043f\u0440\u043e\u0439\u0434\u0435\u043d\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u0430 \u0411\u0418\u041d)");
						return false;
	                }
					
				}
				// Проверка на ключевание
				boolean ban = false;
				StringBuffer sb = new StringBuffer(value.length());
				int c;
				// Luhn weighting: counting from the rightmost digit, every second digit is
				// doubled. For "18", c is 2 for the 1 and 1 for the 8, so sb becomes "28".
				for (int i = 0; i < value.length(); i++) {
					c = 1 + (value.length() - 1 - i) % 2;
					sb.append(Integer.parseInt(value.substring(i, i + 1)) * c);
				}
				String v = sb.toString();
				
				int i = 0;
				// Sums the digits of the weighted products, so a doubled 7 contributes 1 + 4; for
				// "28" the sum is 10, which passes.
				for (int j = 0; j < v.length(); j++) {
					i += Integer.parseInt(v.substring(j, j + 1));
            	}
            	
				if (i % 10 == 0)
					ban = true;
				
				if (!ban) {
					buff.append("\u041e\u0448\u0438\u0431\u043a\u0430 \u0432 \u043d\u043e\u043c\u0435\u0440\u0435 \u043a\u0430\u0440\u0442\u044b (\u043d\u0435 \u043f\u0440\u043e\u0439\u0434\u0435\u043d\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u0430 \u043a\u043b\u044e\u0447\u0435\u0432\u0430\u043d\u0438\u0435)");
					return false;
				}
			}
			else if ("2".equals(type) && checksEnabled && f != null) {
				// Uses the value already entered for the mfo node of the same session, so the BIC
				// must be filled in before the account is checked.
				String bic = f.value;
				// Проверка контрольного разряда счёта по БИК
				boolean ban = checkBankAccount(bic, value);
				if (!ban) {
					buff.append("\u041e\u0448\u0438\u0431\u043a\u0430 \u0432 \u043d\u043e\u043c\u0435\u0440\u0435 \u0441\u0447\u0435\u0442\u0430 (\u043d\u0435 \u043f\u0440\u043e\u0439\u0434\u0435\u043d\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u0430 \u043a\u043b\u044e\u0447\u0435\u0432\u0430\u043d\u0438\u0435)");
					return false;
				}
			}
			
		}

		// The BIC node is checked against the bank's list only when checks are on; the prefix
		// check from the node's options then runs for every parameter.
		if (param.index == 2 && checksEnabled && !checkBin(value, buff))
			return false;
		return checkPrefix(param, value, buff);
	}
	
	/**
	 * Сверяет контрольный (девятый) разряд счёта с суммой цифр
	 * трёх последних разрядов БИК и остальных разрядов счёта, взятых с весами 7, 1, 3.
	 */
	private static boolean checkBankAccount(String bic, String account) {
		// The account needs at least 20 digits and the BIC at least 9. The ninth account digit is
		// the key, and the other nineteen, together with the BIC's last three digits, are weighted
		// 7, 1, 3 in turn.
		int key = Integer.parseInt(account.substring(8, 9));
		int[] weights = {7, 1, 3};
		int sum = 0;
		for (int i = 0; i < 3; i++) {
			sum += weights[i] * Integer.parseInt(bic.substring(6 + i, 7 + i));
		}
		for (int i = 0; i < 20; i++) {
			if (i == 8)
				continue;
			sum += weights[i % 3] * Integer.parseInt(account.substring(i, i + 1));
		}
		// Evaluated as ((sum % 10) * 3) % 10; for sum = 123 this gives 9, so the key digit must be
		// 9.
		return sum % 10 * 3 % 10 == key;
	}
	
	private static boolean checkPrefix(PaymentNode param, String value, StringBuffer buff) {
		// A node with no options accepts any value; otherwise the value must start with one of
		// them.
		if (param.options != null && param.options.length > 0) {
			for (int i = 0; i < param.options.length; i++) {
				if (value.startsWith(param.options[i]))
					return true;
			}
			buff.append("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u0440\u0435\u043a\u0432\u0438\u0437\u0438\u0442\u0430");
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Проверяет, что БИК принадлежит банку.
	 */
   private boolean checkBin(String bin, StringBuffer buff) {
      // Compares the whole entered value with each BIC; an empty or null list accepts anything,
      // which covers the acceptAnyBin case.
      if (bins!=null && bins.length>0) {
         for (int i=0; i<bins.length; i++)
            if (bins[i].equals(bin)) 
               return true;
         buff.append("\u0414\u0430\u043d\u043d\u044b\u0439 \u0411\u0418\u041a \u043d\u0435 \u043f\u0440\u0438\u043d\u0430\u0434\u043b\u0435\u0436\u0438\u0442 \u0431\u0430\u043d\u043a\u0443");
         return false;
      }
      else
         return true;
   }

	public static PaymentCallback ensureDefaultRule() {
		return new BankLoader();
	}
	
   /////////////////////////////////////////////////////////////////////////////////////
   // Вспомогательные методы 
   ///////////////////////////////////////////////////////////////////////////////////// 
	
   /**
    * Загружает заголовок банка и реквизиты из ресурсов.
    */
   public void loadBanks() {
      if (loaded)
         return;
      
      InputStream is = null;
      try {
         is = getClass().getResourceAsStream(new StringBuffer("/banks/").append(type).toString());
         DataInputStream dis = new DataInputStream(is);
         readHeader(dis);
      }
      catch (Exception ex) {}
      finally {
         Encoder.close(is);
      }
      
      catalog = new NodeList();
      catalog.clear();
      
      for (int i = 0; i < bankFiles.length; i++) {
         String file = bankFiles[i];
         try {
            is = getClass().getResourceAsStream(new StringBuffer("/banks/").append(file).toString());
            DataInputStream dis = new DataInputStream(is);
            
            // Each bank file starts with its record count, followed by that many records read by
            // readFrom2.
            int size  = dis.readInt();
        for (int j = 0; j < size; j++) {
          PaymentNode element = new PaymentNode();
               element.readFrom2(dis);
               catalog.addElement(element);
        }
         }
         catch (Exception ex) {
            // Stops at the first unreadable file without setting loaded, so the catalog keeps only
            // the records read so far.
            return;
         }
         finally {
            Encoder.close(is);
         }
      }
      // The mfo node is appended after sorting, so it stays at the end of the catalog.
      Encoder.sort(catalog);
      if (acceptAnyBin || (bins != null && bins.length != 0)) {
        PaymentNode bicElement = new PaymentNode();
        bicElement.name		= "mfo";
        bicElement.title	= "\\d{9}";
        bicElement.description	= "\u0411\u0418\u041a \u0431\u0430\u043d\u043a\u0430";
        bicElement.type	= 9;
        bicElement.index	= 2;
        bicElement.id		= bicElement.hashCode();
        bicElement.parentId	= 0;
        bicElement.type2	= 0;
        bicElement.allNodes	= (NodeList)catalog;

         // With a single known BIC the field is prefilled, and isApplicable treats the node as
         // applicable.
         if (bins.length == 1)
            bicElement.value = bins[0];
         catalog.addElement(bicElement);
      }
      loaded = true;
   }
   
   /**
    * Читает заголовок банка
    * 
    * @param dis поток ресурса банка
    */
   private void readHeader(DataInputStream dis) throws IOException {
      // Fields must be read in exactly this order, which is the layout of the header resource.
      rateRule		= dis.readUTF();
      // Stored times 100, so a header value of 50 becomes 5000.
      minFee	= dis.readInt() * 100;
      dailyLimit		= dis.readInt();
      maxAmount	= dis.readInt() * 100;
      creditDays		= dis.readInt();

      checksEnabled	= dis.readBoolean();
      int size		= 0;
      // This boolean is read only to keep the stream position; its value is dropped.
      dis.readBoolean();
      
      size      = dis.readInt();
      // -1 means the BIC is not restricted: no BICs follow and bins becomes an empty array.
      if (size == -1) {
         size         = 0;
         acceptAnyBin = true;
      }
      bins = new String[size];
      for (int i = 0; i < size; i++) {
        // Only one zero is put back, so the int 12345678 becomes "012345678".
        String bic = "0" + dis.readInt();
        bins[i] = bic;
      }
      
      // Читаем вспомогательные префиксы
      size	= dis.readInt();
      prefixes = new String[size];
      for (int i = 0; i < size; i++) {
         prefixes[i] = "" + dis.readInt();
      }
      
      // Читаем имена файлов банков
      size	= dis.readInt();
      bankFiles = new String[size];
      for (int i = 0; i < size; i++) {
         bankFiles[i] = dis.readUTF();
      }
   }
}
