/*
 * Registers the traffic fine provider and defines the fields its payment form asks for. The
 * instance is created once, on the first getInstance call, and added to ProviderRegistry at that
 * moment. Its constructor also fills the static banks and taxOffices lists, which
 * FinePaymentScreen and RecipientFormFiller read to build and resolve recipient choices.
 */
package app.fine;

import app.Account;
import app.ExtraField;
import app.ExtraFieldList;
import app.PaymentSource;
import app.ProgressListener;
import app.ProviderRegistry;

import java.util.Vector;

/**
 * Provider registration for traffic fine payment service, including static lists of recipients.
 */
public final class FinePaymentService extends Account implements PaymentSource
{
    public static int pendingCount = 0;
    public static final Vector banks = new Vector(10);
    public static final Vector taxOffices = new Vector(15);
    private static FinePaymentService instance;

    /**
     * Lazily created singleton; registration with ProviderRegistry happens only here, on first
     * creation.
     */
    public static FinePaymentService getInstance()
    {
        if (instance == null) {
            ProviderRegistry.addProvider(instance = new FinePaymentService());
        }
        return instance;
    }

    protected FinePaymentService()
    {
        this.type = 657;
        this.parentId = 910;
        this.name = "Оплата штрафа ГИБДД";
        // fee is set to 3000, while the hint text and the ev_commission default both read 30.
        this.fee = 3000;
        this.hint = "Плата за информационно-технологические услуги: 30 руб.";
        this.processor = new ExtraFieldList();
        this.processor.addElement(new ExtraField("account", "", "Номер постановления", 11));
        // A maximum length of 4 fits the recipient ids below, which are four-digit numbers or 0.
        this.processor.addElement(new ExtraField("ev_recipient_id", "", "", 4));
        this.processor.addElement(new ExtraField("ev_date", "", "Дата выдачи", 10));
        this.processor.addElement(new ExtraField("", "", "Ф. И. О. (полностью)", 255));
        this.processor.addElement(new ExtraField("ev_address", "", "Адрес регистрации", 255));
        this.processor.addElement(ExtraField.create("", null));
        this.processor.addElement(ExtraField.create("ev_commission", "30"));
        this.setHandlerActive(false);
        // The lists are static, so this size check fills them only once, even if more instances
        // are constructed.
        if (banks.size() == 0) {
            banks.removeAllElements();
            banks.addElement(new PaymentRequisites("Зеленоградский АО", 4042));
            banks.addElement(new PaymentRequisites("", 4036));
            banks.addElement(new PaymentRequisites("", 4040));
            banks.addElement(new PaymentRequisites("", 4020));
            banks.addElement(new PaymentRequisites("", 4044));
            banks.addElement(new PaymentRequisites("", 4048));
            banks.addElement(new PaymentRequisites("", 4038));
            banks.addElement(new PaymentRequisites("", 4031));
            banks.addElement(new PaymentRequisites("", 4046));
            banks.addElement(new PaymentRequisites("", 4050));
            // FinePaymentScreen treats this id-0 entry as the choice that opens the department
            // list.
            banks.addElement(new PaymentRequisites("", 0));
            taxOffices.removeAllElements();
            // Department ids 4152 and 4030 each appear twice in this list.
            taxOffices.addElement(new PaymentRequisites("", 4152));
            taxOffices.addElement(new PaymentRequisites("1 отдел ДПС", 4161));
            taxOffices.addElement(new PaymentRequisites("2 отдел ДПС", 4153));
            taxOffices.addElement(new PaymentRequisites("3 отдел ДПС", 4163));
            taxOffices.addElement(new PaymentRequisites("4 отдел ДПС", 4155));
            taxOffices.addElement(new PaymentRequisites("5 отдел ДПС", 4160));
            taxOffices.addElement(new PaymentRequisites("6 отдел ДПС", 4030));
            taxOffices.addElement(new PaymentRequisites("7 отдел ДПС", 4159));
            taxOffices.addElement(new PaymentRequisites("8 отдел ДПС", 4156));
            taxOffices.addElement(new PaymentRequisites("", 4162));
            taxOffices.addElement(new PaymentRequisites("", 4157));
            taxOffices.addElement(new PaymentRequisites("Спец полк ДПС 1 бат", 4152));
            taxOffices.addElement(new PaymentRequisites("Спец полк ДПС 2 бат", 4154));
            taxOffices.addElement(new PaymentRequisites("Спец полк ДПС 3 бат", 4158));
            taxOffices.addElement(new PaymentRequisites("УГИБДД г. Москва", 4030));
        }
    }

    /**
     * Ignores the listener and only makes sure the instance exists and is registered.
     */
    public final void setProgressListener(ProgressListener listener)
    {
        getInstance();
    }
}
