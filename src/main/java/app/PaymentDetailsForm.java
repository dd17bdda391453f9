/*
 * Builds a read-only details screen for one Payment. The static create picks a subclass of this
 * form by the account's type code, or this class when there is no account or the code is
 * unmatched. It stores the payment and works out the amount caption, then fills the form by
 * calling addStatusItems, addAccountItems and addDetailItems in that order, so a subclass that
 * overrides one of them changes only its own section. setFavorite toggles one extra row, show
 * makes the form current, and onCommand leaves the screen on the close command.
 */
package app;

import javax.microedition.lcdui.Command;
import providers.biline.BilineDetailsForm;
import app.fine.RecipientFormFiller;
import app.ticketinfo.TransferResultScreen;
import app.transfer.ProviderFormHandler;
import providers.wallet.WalletDetailsForm;
import ui.CommandEvent;
import ui.CommandListener;
import ui.Commands;
import ui.Form;
import ui.FormItem;

public class PaymentDetailsForm
    implements CommandListener
{

    public PaymentDetailsForm()
    {
        form = new Form();
        favoriteItem = new FormItem("Платеж будет добавлен в избранные", WalletScreen.PAYMENT_IMAGE);
    }

    public static PaymentDetailsForm create(Payment payment)
    {
        Object obj1 = null;
        // Only these five type codes get a dedicated form; any other code, or a null account,
        // falls through to the plain form below.
        if (payment.getAccount() != null)
        {
            switch (payment.getAccount().type)
            {
            case 859:
                obj1 = new BilineDetailsForm();
                break;

            case 1715:
                obj1 = new WalletDetailsForm();
                break;

            case 657:
                obj1 = new RecipientFormFiller();
                break;

            case 1472:
                obj1 = new ProviderFormHandler();
                break;

            case 1895:
                obj1 = new TransferResultScreen();
                break;
            }
        }
        Object obj = obj1;
        if (obj1 == null)
        {
            obj = new PaymentDetailsForm();
        }
        ((PaymentDetailsForm) (obj)).payment = payment;
        ((PaymentDetailsForm) (obj)).description = ((PaymentDetailsForm) (obj)).payment.getName();
        // Without an amount the second amount row is dropped. For kind 2 the caption follows the
        // payment status: 3 gives the first caption, 4 the second, and any other status the
        // generic one. Every other kind gets the default caption.
        if(!payment.hasAmount())
        { 
        	((PaymentDetailsForm) (obj)).amountCaption = null;
        } else {
        	switch (payment.kind)
        	{
            case 2:
            	int paymentStatus = payment.getPaymentStatus();
            	if (paymentStatus == 3)
            		((PaymentDetailsForm) (obj)).amountCaption = "Списано:";
            	else if (paymentStatus == 4)
            		((PaymentDetailsForm) (obj)).amountCaption = "Зачислено:";
            	else
            		((PaymentDetailsForm) (obj)).amountCaption = "Сумма:";
                break;

            default:
                ((PaymentDetailsForm) (obj)).amountCaption = "Сумма к списанию:";
        	}
        }
        ((PaymentDetailsForm) (obj)).form.setTitle("QIWI");
        ((CommandEvent) ((PaymentDetailsForm) (obj)).form.eventHandler).addCommand(Commands.CLOSE);
        ((CommandEvent) ((PaymentDetailsForm) (obj)).form.eventHandler).setListener(((CommandListener) (obj)));
        ((PaymentDetailsForm) (obj)).addStatusItems();
        ((PaymentDetailsForm) (obj)).form.addItem(FormItem.of(((PaymentDetailsForm) (obj)).description, (new StringBuffer()).append(((PaymentDetailsForm) (obj)).payment.amount).append(" руб.").toString()));
        // The first amount row always shows payment.amount with a rouble suffix, so 100 gives "100
        // руб.". totalAmount gets its own row only when a caption was chosen above, that is when
        // the payment has an amount.
        if (((PaymentDetailsForm) (obj)).amountCaption != null)
	        ((PaymentDetailsForm) (obj)).form.addItem(FormItem.of(((PaymentDetailsForm) (obj)).amountCaption, (new StringBuffer()).append(((PaymentDetailsForm) (obj)).payment.totalAmount).append(" руб.").toString()));
        ((PaymentDetailsForm) (obj)).addAccountItems();
        ((PaymentDetailsForm) (obj)).addDetailItems();
        return ((PaymentDetailsForm) (obj));
    }

    /**
     * Adds the top rows. For kind 2 this is an action row when direction is 0, then a status row
     * styled by the payment, then an error row when errorCode is non-zero. Every kind ends with
     * the provider row.
     */
    protected void addStatusItems()
    {
        FormItem formitem;
        if (payment.kind == 2 && payment.direction == 0)
        {
            form.addItem(new FormItem("Пополнение баланса", 1, null, CommandEvent.ACTION));
        }
        if (payment.kind == 2)
        {
            Object obj;
            switch (payment.getPaymentStatus())
            {
            case 0:
                obj = "Платеж ожидает подтверждения";
                break;

            case 2:
                obj = "В обработке";
                break;

            case 3:
                obj = "Проведен";
                break;

            case 4:
                obj = "Не проведен";
                break;

            // Status 1 and any unknown value share the same default text.
            case 1:
            default:
                obj = "Не обработан";
                break;
            }
            formitem = FormItem.of("Статус:", ((String) (obj)));
            formitem.setStyle(payment.getStyle());
            form.addItem(formitem);
            if (payment.errorCode != 0)
            {
                // When errorText has nothing for the code, the raw number is shown instead, so 17
                // gives the code label followed by 17.
                if ((obj = NetworkRequest.errorText(payment.errorCode)) == null)
                {
                    obj = (new StringBuffer()).append("Код ошибки: ").append(payment.errorCode).toString();
                }
                form.addItem(FormItem.of("Ошибка", ((String) (obj))));
            }
        }
        formitem = FormItem.of("Провайдер", payment.getProvider());
        form.addItem(formitem);
    }

    protected void addDetailItems()
    {
        if (payment.comment != null && payment.comment.length() != 0)
        {
            form.addItem(FormItem.of("Комментарий:", payment.comment));
        }
        // getAccount may be null here; 0x6eb is 1771, and that source type hides the method
        // line.
        if (payment.getAccount() == null || payment.getAccount().sourceType != 0x6eb)
        {
            form.addItem(FormItem.of("Способ оплаты", payment.getMethod()));
        }
        // A zero transactionId is treated as absent and adds no row.
        if (payment.transactionId != 0L)
        {
            form.addItem(FormItem.of("Транзакция", String.valueOf(payment.transactionId)));
        }
    }

    /**
     * Kind 2 shows the account number and the date. Other kinds list extra fields with the first
     * one always offered first. For account type 0x7ab (1963) only that first field is offered.
     * Otherwise the rest follow in order, skipping the first by identity and any field that is not
     * shown.
     */
    protected void addAccountItems()
    {
        if (payment.kind == 2)
        {
            form.addItem(FormItem.of("Номер счета:", payment.accountNumber));
            form.addItem(FormItem.of("Дата:", payment.date));
        } else
        {
            Object obj;
            // A null first element adds nothing here.
            if ((obj = (ExtraField)payment.getExtras().first()) != null)
            {
                addExtraItem(((ExtraField) (obj)));
            }
            if (payment.getAccount().type != 0x7ab)
            {
                for (int i = 0; i < payment.getExtras().size(); i++) {
                	obj = (ExtraField)payment.getExtras().elementAt(i);
                    if (obj != payment.getExtras().first() && ((ExtraField) (obj)).isShown())
                        addExtraItem(((ExtraField) (obj)));
	            }
            }
        }
    }

    /**
     * Filters one extra field. For account type 0x7a8 (1960) the field named rec_country is never
     * shown. Otherwise the field is added as a label and value row only for non-kind-2 payments
     * whose field is shown and not hidden.
     */
    protected void addExtraItem(ExtraField extrafield)
    {
        if (payment.getAccount().type == 0x7a8 && "rec_country".equals(extrafield.name))
        {
            return;
        }
        if (payment.kind != 2 && extrafield.isShown() && !extrafield.hidden)
        {
            form.addItem(FormItem.of(extrafield.label, extrafield.getValue()));
        }
    }

    /**
     * The contains check keeps the favorite row from being added twice when this is set true
     * repeatedly; false removes it.
     */
    public final void setFavorite(boolean flag)
    {
        favorite = flag;
        if (favorite)
        {
            if (!form.items.contains(favoriteItem))
                form.addItem(favoriteItem);
            return;
        } else
        {
            form.removeItem(favoriteItem);
            return;
        }
    }

    public final Form getForm()
    {
        return form;
    }

    /**
     * Skips setCurrent when this form is already on screen.
     */
    public final void show()
    {
        if (Form.getCurrent() != form)
        {
            Form.setCurrent(form);
        }
    }

    /**
     * Goes back only for the close command with event code 3 while this form is current, so a
     * close on another screen or with another code is ignored.
     */
    public final void onCommand(CommandEvent commandevent, short word0)
    {
        Command command = commandevent.getCommand();
        if (word0 == 3 && command == Commands.CLOSE && Form.getCurrent() == form)
        {
            Form.goBack();
        }
    }

    /**
     * Set by create before any item builder runs; every builder reads it.
     */
    protected Payment payment;
    private String description;
    private String amountCaption;
    private boolean favorite;
    /**
     * Created in the constructor so create and subclasses can add items before the form is shown.
     */
    protected final Form form;
    /**
     * Built once, so setFavorite can find and remove the same instance.
     */
    private final FormItem favoriteItem;
}
