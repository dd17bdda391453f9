/*
 * Holds the latest exchange rates as RateEntry items in one shared Vector and builds the request
 * that fetches them. The list of currency codes to ask for starts with five and only grows.
 * appendXml sends those codes as a comma-separated filter, and parse replaces the whole list with
 * the rate elements of the reply. findRate then looks up a rate by currency code.
 */
package app.rate;

import app.util.XmlParser;

import app.payment2.AccountRequest;
import app.payment2.ExtraSource;
import app.payment2.PaymentValidator;

import java.util.Vector;

public final class CurrencyRateList extends Vector implements ExtraSource {
   private static CurrencyRateList instance;
   private String[] currencyCodes = new String[]{"BYR", "UAH", "USD", "EUR", "KZT"};

   public static CurrencyRateList getInstance() {
      if(instance == null) {
         instance = new CurrencyRateList();
      }

      return instance;
   }

   public final boolean isSupported() {
      return true;
   }

   /**
    * Adds each code not yet known, compared without case, as an upper-case entry and then sends a
    * rate request. For {"usd","rub"} only RUB is added, giving six codes. A code repeated in the
    * input is added once, because the second copy matches the first.
    */
   public final void updateCurrencies(String[] codes, PaymentValidator validator) {
      for(int i = 0; i < codes.length; ++i) {
         boolean missing = true;

         for(int j = 0; j < this.currencyCodes.length; ++j) {
            if(this.currencyCodes[j].toUpperCase().equals(codes[i].toUpperCase())) {
               missing = false;
            }
         }

         if(missing) {
            String[] oldCodes = this.currencyCodes;
            this.currencyCodes = new String[this.currencyCodes.length + 1];
            System.arraycopy(oldCodes, 0, this.currencyCodes, 0, oldCodes.length);
            this.currencyCodes[this.currencyCodes.length - 1] = codes[i].toUpperCase();
         }
      }

      (new AccountRequest()).send(this, validator);
   }

   public final int getType() {
      return 485;
   }

   public final void appendXml(StringBuffer buffer) {
      String filter = "";

      for(int i = 0; i < this.currencyCodes.length; ++i) {
         // With the default codes this gives "BYR,UAH,USD,EUR,KZT".
         filter = filter + this.currencyCodes[i];
         if(i != this.currencyCodes.length - 1) {
            filter = filter + ",";
         }
      }

      buffer.append(AccountRequest.tag("filter", filter));
   }

   public final void parse(XmlParser parser) {
      this.ensureCapacity(this.currencyCodes.length);
      // Old rates are dropped, so only currencies in the latest reply remain.
      this.removeAllElements();

      while(parser.getEventType() != XmlParser.END_DOCUMENT) {
         if("rate".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
            this.addElement(new RateEntry(parser.getAttribute("name"), parser.getAttribute("rate_1pb")));
         }

         parser.next();
      }

   }

   /**
    * Returns the rate text of the first entry whose name matches without case, or null when the
    * currency is not in the list.
    */
   public final String findRate(String code) {
      for(int i = 0; i < this.size(); ++i) {
         if(((RateEntry)this.elementAt(i)).getCurrencyName().toUpperCase().equals(code.toUpperCase())) {
            return RateEntry.getRate((RateEntry)this.elementAt(i));
         }
      }

      return null;
   }

   public final String getValue() {
      return "Информация о курсе валюты успешно получена";
   }
}
