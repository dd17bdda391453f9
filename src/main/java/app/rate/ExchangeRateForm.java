/*
 * A payment form that, for providers of three parent types, shows a reference exchange rate and
 * the amount converted into that provider's currency. addCommissionRows picks the currency and the
 * insert position. display either uses a cached rate or asks CurrencyRateList to fetch it, and the
 * reply arrives in the check methods as a source of type 485. checkPayment inserts the rate rows,
 * while the other check methods alert the user and remove them. After that, amount-field events of
 * type 0 recompute the converted amount.
 */
package app.rate;

import app.util.Encoder;

import app.dialog.Form2;
import app.dialog.InputForm;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.payment2.AccountRequest;
import app.payment2.ExtraSource;
import app.payment2.Payment;
import app.payment2.ParamList;
import app.payment2.ParamRecord;
import app.payment2.PaymentForm;
import app.payment2.Provider;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

public final class ExchangeRateForm extends PaymentForm {
   private CurrencyRateList currencies;
   private final MenuItem referenceLabel = new MenuItem("Справочный курс: ");
   private InputForm codeField = null;
   private final MenuItem resultLabel = new MenuItem("К перечислению: ");
   private InputForm amountField2 = null;
   private String currencyCode = null;
   private int baseIndex;

   protected final void addCommissionRows(Provider provider, int index) {
      // Any other parent type leaves currencyCode unset, so display skips the rate rows.
      switch(provider.parentType) {
      case 1980:
         this.currencyCode = "UAH";
         break;
      case 20511:
         this.currencyCode = "KZT";
         break;
      case 20857:
         this.currencyCode = "BYR";
      }

      // The four rate rows go right after this position, at baseIndex + 1 through baseIndex + 4.
      this.baseIndex = index + 2;
      super.addCommissionRows(provider, index);
   }

   public final void display() {
      super.display();
      if(this.currencyCode != null) {
         this.amountField2 = InputForm.createWithSuffix(this.currencyCode);
         this.codeField = InputForm.create("\\w*", 30, null, false);
         ExchangeRateForm self = this;
         CurrencyRateList list = this.currencies = CurrencyRateList.getInstance();
         // When the rate is not cached yet, the rows are built later by checkPayment once the
         // request returns.
         if(this.currencies.findRate(this.currencyCode) == null) {
            list = self.currencies;
            String code = self.currencyCode;
            list.updateCurrencies(new String[]{code}, self);
            return;
         }

         self.buildMethodChoice();
      } else {
         this.applyFavoriteName();
      }

   }

   protected final void addFieldGroups() {
      // The account field comes first, then every other selectable, unsaved record except
      // curr_rate and rec_amount.
      ParamList params = this.order.getCatalog();
      Vector vector = params;
      ParamRecord account;
      if((account = params.findAccount()) != null) {
         this.addField(account);
      }

      int count = vector.size();

      for(int i = 0; i < count; ++i) {
         ParamRecord record;
         if((record = (ParamRecord)vector.elementAt(i)) != account && record.isSelectable() && !record.saved && !record.name.equals("curr_rate") && !record.name.equals("rec_amount")) {
            this.addField(record);
         }
      }

   }

   public final boolean checkPayment(ExtraSource source, String message, AccountRequest request, int code) {
      // Type 485 is the type CurrencyRateList reports, so this is the rate reply. Any other source
      // goes to the usual payment check.
      if(source.getType() == 485) {
         this.buildMethodChoice();
         return true;
      } else {
         return super.checkPayment(source, message, request, code);
      }
   }

   public final boolean checkService(ExtraSource source, String message, AccountRequest request) {
      // A failed rate reply alerts the user and removes the rate rows instead of going through the
      // usual check.
      if(source.getType() == 485) {
         Form2.showAlert(this.order.getProviderName(), AlertType.INFO, "Не удалось получить обменный курс для данного провайдера.");
         this.applyFavoriteName();
         return true;
      } else {
         return super.checkService(source, message, request);
      }
   }

   public final boolean checkAccount(ExtraSource source, String message, AccountRequest request) {
      if(source.getType() == 485) {
         Form2.showAlert(this.order.getProviderName(), AlertType.INFO, "Не удалось получить обменный курс для данного провайдера.");
         this.applyFavoriteName();
         return true;
      } else {
         return super.checkAccount(source, message, request);
      }
   }

   public final boolean checkLimit(ExtraSource source, String message, int code) {
      if(source.getType() == 485) {
         Form2.showAlert(this.order.getProviderName(), AlertType.INFO, "Не удалось получить обменный курс для данного провайдера.");
         this.applyFavoriteName();
         return true;
      } else {
         return super.checkLimit(source, message, code);
      }
   }

   public final void onEvent(Item item, short type) {
      super.onEvent(item, type);
      // Only amount-field events trigger a new conversion. The listener on that field is attached
      // in buildMethodChoice.
      if(type == 0 && item == this.amountField) {
         this.addCommissionInfo();
      }

   }

   private void buildMethodChoice() {
      ((Item)this.amountField2).editable = false;
      ((Item)this.codeField).editable = false;
      this.form.add(this.referenceLabel, this.baseIndex + 1);
      this.form.add(this.codeField, this.baseIndex + 2);
      this.form.add(this.resultLabel, this.baseIndex + 3);
      this.form.add(this.amountField2, this.baseIndex + 4);
      ((Item)this.amountField).addListener(this);
      // The reference field shows the rate text exactly as received.
      this.codeField.setText(this.currencies.findRate(this.currencyCode));
      this.addCommissionInfo();
      this.form.refresh();
   }

   // Converts the entered amount at the rate given as "whole.fraction".
   private void addCommissionInfo() {
      String rate = this.currencies.findRate(this.currencyCode);
      long amount = this.amountField.getAmountKopecks();
      int whole;
      String fractionText;
      if((rate.indexOf(".") != -1) ? true : false) {
         String wholeText;
         // A rate such as ".5" has an empty whole part, which is read as 0.
         if((wholeText = rate.substring(0, rate.indexOf("."))).length() == 0) {
            whole = 0;
         } else {
            whole = Integer.parseInt(wholeText);
         }

         fractionText = rate.substring(rate.indexOf(".") + 1).trim();
      } else {
         // A rate without a point gets fraction 0 with one fraction digit.
         fractionText = "0";
         whole = Integer.parseInt(rate);
      }

      int fraction = Integer.parseInt(fractionText);
      int scale = (int)Encoder.power(10, fractionText.length());
      // The rate is scaled to an integer so the division stays in long arithmetic. For rate "2.5",
      // whole is 2 and fraction is 5; if scale is 10 the divisor is 25, so 1000 kopecks become
      // 1000 * 10 / 25 = 400. Integer division drops any remainder.
      long converted = amount * scale / (long)(whole * scale + fraction);
      this.amountField2.setAmount(Payment.getRubles(converted), Payment.getKopecks(converted));
   }

   private void applyFavoriteName() {
      // Removes the four rate rows. This runs when no currency applies or when the rate could not
      // be fetched.
      this.form.remove(this.referenceLabel);
      this.form.remove(this.codeField);
      this.form.remove(this.resultLabel);
      this.form.remove(this.amountField2);
   }
}
