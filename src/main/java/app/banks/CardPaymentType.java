/*
 * Payment provider for one bank transfer type, whose settings and input fields come from bundled
 * binary resources under /banks/. loadBanks reads the config named by type, then the field records
 * of each listed bank file, sorts them and may add a nine-digit BIK field. getProcessor builds
 * that list lazily and adds two system fields. validate checks entered values against the BIN
 * prefixes, the Luhn sum, the account control digit, the allowed BIK list and each field's allowed
 * prefixes. Until loadBanks has read the config, bins and allowedBanks are null and their checks
 * pass every value.
 */
package app.banks;

import app.ExtraField;
import app.FieldList;
import app.Payment;
import app.PaymentSource;
import app.Provider;

import util.TextEncoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CardPaymentType extends Provider
{
  /**
   * Gates the account-key and allowed-BIK checks; true until readConfig sets it from the config.
   */
  private boolean validationEnabled;
  public int limit;
  /**
   * Decimal BIN prefixes from the config; a null or empty array lets every card number pass the
   * BIN check.
   */
  private String[] bins;
  public int fee2;
  /**
   * Set when the config's bank count is -1; it makes loadBanks add the BIK field even though
   * allowedBanks is then empty.
   */
  private boolean allBanksAllowed;
  private String[] allowedBanks;
  private String[] bankFiles;
  /**
   * Makes loadBanks run only once; getProcessor clears it on failure so the next call loads again.
   */
  private boolean loaded2;

  public CardPaymentType()
  {
    validationEnabled = true;
    allBanksAllowed = false;
    bins = null;
    allowedBanks = null;
    loaded2 = false;
    parentId = 929;
  }

  public final boolean validate(Payment payment, PaymentField field, String value, StringBuffer errorMsg)
  {
    // Card and account checks run only for fields that report needsCheck; which one applies
    // depends on the name of the field's parent, "1" for card numbers and "2" for accounts.
    if (field.needsCheck())
    {
      ExtraField mfoField = payment.getSource().getByName("mfo");
      String parentNum = field.getParent().name;
      if ("1".equals(parentNum))
      {
        if (!checkBIN(value, errorMsg))
        {
          return false;
        }
        if (!luhnCheck(value, errorMsg))
        {
          return false;
        }
      }
      else if ("2".equals(parentNum))
      {
        // The account key also needs the BIK, so the check is skipped when the source has no field
        // named mfo.
        if (validationEnabled)
        {
          if (mfoField != null && !checkAccountKey(value, mfoField.value, errorMsg))
          {
            return false;
          }
        }
      }
    }
    // Fields with inputType 2, such as the BIK field loadBanks adds, must match one of the
    // configured banks.
    if (field.inputType == 2)
    {
      if (validationEnabled)
      {
        if (!checkAllowedBank(value, errorMsg))
        {
          return false;
        }
      }
    }
    // Reached only when every earlier check passed; the prefix check applies to any field.
    return checkPrefix(field, value, errorMsg);
  }

  public final FieldList getProcessor()
  {
    if (processor == null)
    {
      try
      {
        loadBanks();
        PaymentField field1 = new PaymentField();
        field1.system = true;
        field1.name = "pay_type";
        field1.fieldType = 0;
        // Each system field gets its identity hash as key and parentKey 0, the same parent key
        // given to the BIK field.
        field1.key = field1.hashCode();
        field1.parentKey = 0;
        field1.owner = (PaymentFieldList) processor;
        processor.addElement(field1);
        PaymentField field2 = new PaymentField();
        field2.system = true;
        field2.name = "pfp";
        field2.fieldType = 0;
        field2.key = field2.hashCode();
        field2.parentKey = 0;
        field2.owner = (PaymentFieldList) processor;
        processor.addElement(field2);
      }
      catch (Exception e)
      {
        // On failure loaded2 and processor are reset so the next call rebuilds from scratch, while
        // this call still returns the list as far as it had been filled.
        loaded2 = false;
        FieldList partial = processor;
        processor = null;
        return partial;
      }
    }
    return processor;
  }

  public final boolean isFieldValid(PaymentField field)
  {
    // System fields, and the BIK field when exactly one bank is configured and loadBanks has
    // prefilled it, count as valid without input; every other field returns false.
    if (field.system)
    {
      return true;
    }
    if (field.inputType == 2 && allowedBanks != null && allowedBanks.length == 1)
    {
      return true;
    }
    return false;
  }

  private static boolean checkPrefix(PaymentField field, String value, StringBuffer errorMsg)
  {
    // An absent or empty list accepts any value; otherwise the value must start with one entry,
    // e.g. allowed "40817" accepts "40817810".
    if (field.allowedValues != null && field.allowedValues.length > 0)
    {
      for (int i = 0; i < field.allowedValues.length; i++)
      {
        if (value.startsWith(field.allowedValues[i]))
        {
          return true;
        }
      }
      errorMsg.append("Некорректное значение реквизита");
      return false;
    }
    return true;
  }

  private boolean checkAllowedBank(String value, StringBuffer errorMsg)
  {
    if (allowedBanks != null && allowedBanks.length > 0)
    {
      for (int i = 0; i < allowedBanks.length; i++)
      {
        // readConfig stores each BIK with a leading zero, so a configured int 12345678 is matched
        // only by the text "012345678".
        if (allowedBanks[i].equals(value))
        {
          return true;
        }
      }
      errorMsg.append("Данный БИК не принадлежит банку");
      return false;
    }
    return true;
  }

  private boolean checkBIN(String value, StringBuffer errorMsg)
  {
    boolean valid = true;
    // The value needs at least six characters or substring throws; a bin "4276" accepts a number
    // whose first six digits are "427612".
    String prefix = value.substring(0, 6);
    if (bins != null && bins.length > 0)
    {
      valid = false;
      for (int i = 0; i < bins.length; i++)
      {
        if (prefix.startsWith(bins[i]))
        {
          valid = true;
          break;
        }
      }
      if (!valid)
      {
        errorMsg.append("Ошибка в номере карты (не пройдена проверка на БИН)");
      }
    }
    return valid;
  }

  // Luhn check: every second digit from the right is doubled, then all digits of the products are summed
  private static boolean luhnCheck(String value, StringBuffer errorMsg)
  {
    // Doubling counts from the right (second-to-last digit, then every other one). Products are appended as text, so 14
    // adds 1 + 4. Example: "18" gives 2 + 8 = 10, which is valid.
    StringBuffer products = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      // Every character must be a decimal digit, otherwise parseInt throws NumberFormatException.
      products.append(Integer.parseInt(value.substring(i, i + 1)) * (1 + (value.length() - 1 - i) % 2));
    }
    String digits = products.toString();
    int sum = 0;
    for (int i = 0; i < digits.length(); i++)
    {
      sum += Integer.parseInt(digits.substring(i, i + 1));
    }
    boolean valid = sum % 10 == 0;
    if (!valid)
    {
      errorMsg.append("Ошибка в номере карты (не пройдена проверка на ключевание)");
    }
    return valid;
  }

  // Control digit (9th digit of the account) from weights 7-1-3 over the last three BIK digits and the account
  private static boolean checkAccountKey(String account, String bik, StringBuffer errorMsg)
  {
    // Both strings must be all digits, the account at least 20 and the BIK at least 9 long, or
    // substring and parseInt throw; the weights keep cycling 7, 1, 3, with the key digit's turn
    // skipped.
    int key = Integer.parseInt(account.substring(8, 9));
    int sum = 7 * Integer.parseInt(bik.substring(6, 7)) + 1 * Integer.parseInt(bik.substring(7, 8))
        + 3 * Integer.parseInt(bik.substring(8, 9)) + 7 * Integer.parseInt(account.substring(0, 1))
        + 1 * Integer.parseInt(account.substring(1, 2)) + 3 * Integer.parseInt(account.substring(2, 3))
        + 7 * Integer.parseInt(account.substring(3, 4)) + 1 * Integer.parseInt(account.substring(4, 5))
        + 3 * Integer.parseInt(account.substring(5, 6)) + 7 * Integer.parseInt(account.substring(6, 7))
        + 1 * Integer.parseInt(account.substring(7, 8)) + 7 * Integer.parseInt(account.substring(9, 10))
        + 1 * Integer.parseInt(account.substring(10, 11)) + 3 * Integer.parseInt(account.substring(11, 12))
        + 7 * Integer.parseInt(account.substring(12, 13)) + 1 * Integer.parseInt(account.substring(13, 14))
        + 3 * Integer.parseInt(account.substring(14, 15)) + 7 * Integer.parseInt(account.substring(15, 16))
        + 1 * Integer.parseInt(account.substring(16, 17)) + 3 * Integer.parseInt(account.substring(17, 18))
        + 7 * Integer.parseInt(account.substring(18, 19)) + 1 * Integer.parseInt(account.substring(19, 20));
    // The key must equal the last digit of three times the sum's last digit: a sum of 143 gives 3
    // * 3 = 9, so the key digit must be 9.
    boolean valid = sum % 10 * 3 % 10 == key;
    if (!valid)
    {
      errorMsg.append("Ошибка в номере счета (не пройдена проверка на ключевание)");
    }
    return valid;
  }

  /**
   * Returns a new loader on each call; nothing is registered until its load runs.
   */
  public static PaymentSource ensureDefaultOption()
  {
    return new BankListLoader();
  }

  public final void loadBanks()
  {
    // Once loaded, the existing processor list is kept and no resource is read again.
    if (loaded2)
    {
      return;
    }
    InputStream inputStream = null;
    try
    {
      // The config resource is named by this provider's numeric type; its read errors are
      // swallowed, leaving whatever readConfig had set before failing.
      inputStream = getClass().getResourceAsStream("/banks/" + type);
      DataInputStream dataInputStream = new DataInputStream(inputStream);
      readConfig(dataInputStream);
    }
    catch (Exception e)
    {
    }
    finally
    {
      TextEncoder.close(inputStream);
    }
    processor = new PaymentFieldList();
    processor.setEnabled(false);
    // bankFiles is set only by readConfig, so this loop relies on the config having been read up
    // to its file list.
    for (int i = 0; i < bankFiles.length; i++)
    {
      String bankOption = bankFiles[i];
      try
      {
        inputStream = getClass().getResourceAsStream("/banks/" + bankOption);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        int fieldCount = dataInputStream.readInt();
        for (int j = 0; j < fieldCount; j++)
        {
          PaymentField field = new PaymentField();
          field.readFrom(dataInputStream);
          processor.addElement(field);
        }
      }
      catch (Exception e)
      {
        // Unlike config errors, a failing bank file aborts the load as a RuntimeException, which
        // getProcessor catches.
        throw new RuntimeException(e.toString());
      }
      finally
      {
        TextEncoder.close(inputStream);
      }
    }
    // The sort uses PaymentField.compareTo, which orders fields by inputType.
    TextEncoder.sort(processor);
    // The BIK field is added when all banks are allowed or a list is configured; with exactly one
    // configured BIK it is prefilled, which isFieldValid relies on.
    if (allBanksAllowed || (allowedBanks != null && allowedBanks.length != 0))
    {
      PaymentField pf = new PaymentField();
      pf.name = "mfo";
      pf.regex = "\\d{9}";
      pf.label = "БИК банка";
      pf.length = 9;
      pf.inputType = 2;
      pf.key = pf.hashCode();
      pf.parentKey = 0;
      pf.fieldType = 0;
      PaymentField mfoField = pf;
      mfoField.owner = (PaymentFieldList) processor;
      if (allowedBanks.length == 1)
      {
        mfoField.value = allowedBanks[0];
      }
      processor.addElement(mfoField);
    }
    loaded2 = true;
  }

  private void readConfig(DataInputStream stream) throws IOException
  {
    tariff = stream.readUTF();
    // Amounts and times are stored divided by 100: a stored 150 gives 15000.
    maxSum = stream.readInt() * 100;
    limit = stream.readInt();
    timeoutMillis = stream.readInt() * 100;
    fee2 = stream.readInt();
    validationEnabled = stream.readBoolean();
    // This flag is read only to advance past it in the stream.
    stream.readBoolean();
    int bankCount = stream.readInt();
    // A count of -1 carries no list and allows all banks, leaving allowedBanks empty.
    if (bankCount == -1)
    {
      bankCount = 0;
      allBanksAllowed = true;
    }
    allowedBanks = new String[bankCount];
    for (int i = 0; i < bankCount; i++)
    {
      allowedBanks[i] = "0" + stream.readInt();
    }
    int binCount = stream.readInt();
    bins = new String[binCount];
    for (int i = 0; i < binCount; i++)
    {
      bins[i] = "" + stream.readInt();
    }
    int fileCount = stream.readInt();
    bankFiles = new String[fileCount];
    for (int i = 0; i < fileCount; i++)
    {
      bankFiles[i] = stream.readUTF();
    }
  }
}
