/*
 * One parsed rate: a currency name and its rate, kept as the text received and read through
 * getCurrencyName and getRate.
 */
package app.rate;

final class RateEntry {
   private String currencyName;
   private String rate;

   public RateEntry(String currencyName, String rate) {
      this.currencyName = currencyName;
      this.rate = rate;
   }

   public final String getCurrencyName() {
      return this.currencyName;
   }

   static String getRate(RateEntry entry) {
      return entry.rate;
   }
}
