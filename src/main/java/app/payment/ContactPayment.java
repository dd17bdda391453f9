/*
 * Registers one fixed payment provider, type 501 under parent 1652, whose field list asks for a
 * four-character account followed by first, last and middle name. Each call to ensureDefaultOption
 * replaces the stored instance and adds the new one to the registry.
 */
package app.payment;

import app.ExtraField;
import app.FieldList;
import app.Provider;
import app.ProviderRegistry;

public final class ContactPayment extends Provider
{
  private static ContactPayment instance;

  public static void ensureDefaultOption()
  {
    instance = new ContactPayment();
    ProviderRegistry.addProvider(instance);
  }

  protected ContactPayment()
  {
    type = 501;
    parentId = 1652;
    name = "Контакт (Contact)";
    sortOrder = 2;
    tariff = "4.0";
    maxSum = 7500;
    processor = new FieldList();
    processor.flags = 19;
    processor.addElement(new ExtraField("account", "\\w{4}", "Банк", 4));
    processor.addElement(new ExtraField("fname", "\\w+", "Имя получателя", 20));
    processor.addElement(new ExtraField("lname", "\\w+", "Фамилия", 20));
    processor.addElement(new ExtraField("mname", "\\w+", "Отчество", 20));
    setHandlerActive(false);
  }
}
