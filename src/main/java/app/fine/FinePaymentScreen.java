/*
 * Payment form for traffic fines that lets the user pick the fine's recipient and confirm its bank
 * requisites before paying. addExtraItem turns the ev_recipient_id field into a recipient list
 * built from FinePaymentService's static lists. A second, department list appears only when the
 * recipient entry with id 0 is chosen, and the chosen id is written back into that field. The
 * first submit sends the chosen PaymentRequisites as a request. Its response, id 444, opens a
 * confirmation form, and the confirm command there sets confirmPending so the next submit passes
 * the payment to the base class.
 */
package app.fine;

import app.ListHolder;
import app.NetworkRequest;
import app.Payment;
import app.Dispatcher;

import ui.ChoiceField;
import ui.CommandEvent;
import ui.Commands;
import ui.Form;
import ui.FormItem;
import ui.PatternField;

import util.TextEncoder;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Payment screen for traffic fine payments to the State traffic inspectorate.
 */
public final class FinePaymentScreen extends Dispatcher
{
    /**
     * Shared by every instance; commandAction compares against it to recognize confirmation on the
     * requisites form.
     */
    private static Command confirmCommand = new Command("", 1, 10);
    private ChoiceField recipientList;
    private ChoiceField departmentList;
    private FormItem receiptLabel;
    private FormItem selectedRecipientItem;
    private FormItem selectedDepartmentItem;
    private FormItem defaultItem;
    /**
     * The ev_recipient_id field. List selections store the recipient id in its value, and
     * validateField lets it pass unchecked.
     */
    private app.ExtraField request;
    private boolean itemsAdded = false;
    private PaymentRequisites recipient = null;
    private boolean confirmPending = false;

    protected final void createTitleField()
    {
        form.setTitle("Постановление о наложении штрафа должно быть выписано в Москве");
        super.createTitleField();
    }

    protected final void addExtraItem(app.ExtraField requisite)
    {
        PatternField patternField;
        int comboBoxField;
        // The account field gets a pattern input, and its label becomes the form title.
        if ("account".equals(requisite.name)) {
            form.setTitle(TextEncoder.encode(requisite.label));
            patternField = new PatternField(requisite.hint, requisite.maxLength);
            patternField.setPattern(requisite.value, requisite.getFormat());
            patternField.setConstraints(1, 1024);
            requisite.item = patternField;
            form.add(patternField);
        } else if (requisite.name.equals("ev_recipient_id")) {
            this.request = requisite;
            // Preselection falls back to the first bank's id when the field value is not a number.
            comboBoxField = ((PaymentRequisites) FinePaymentService.banks.elementAt(0)).recipientId;
            try {
                comboBoxField = Integer.parseInt(requisite.value);
            } catch (Exception e1) {
            }
            Vector bankItems = this.createItems(FinePaymentService.banks, comboBoxField);
            Vector taxItems = this.createItems(FinePaymentService.taxOffices, comboBoxField);
            // When the stored id matched a department, the recipient list is set to the id-0 entry
            // and the department list is shown with that department selected.
            if (this.selectedDepartmentItem != null) {
                this.selectedRecipientItem = this.defaultItem;
            }
            this.receiptLabel = new FormItem(TextEncoder.encode(""));
            this.recipientList = new ChoiceField("", bankItems);
            this.departmentList = new ChoiceField("", taxItems);
            this.departmentList.setListener(this);
            this.recipientList.setListener(this);
            form.setTitle(TextEncoder.encode(""));
            form.add(this.recipientList);
            if (this.selectedDepartmentItem != null) {
                this.addReceiptFields(form);
                this.departmentList.select(this.selectedDepartmentItem);
            }
            this.recipientList.select(this.selectedRecipientItem);
        } else {
            super.addExtraItem(requisite);
        }

    }

    /**
     * Wraps each requisite in a FormItem whose data points back to it, and records the item
     * matching id as that list's selection. If an id appears twice, as 4152 and 4030 do among the
     * tax offices, the later item wins. Any entry with id 0 becomes defaultItem.
     */
    private Vector createItems(Vector vector, int id)
    {
        int size = vector.size();
        Vector vector1 = new Vector(size);
        int i = 0;
        while (i < size) {
            PaymentRequisites requisite = (PaymentRequisites) vector.elementAt(i);
            FormItem item = FormItem.create(requisite.name, (Image) null);
            item.data = requisite;
            vector1.addElement(item);
            if (requisite.recipientId == id) {
                if (vector == FinePaymentService.banks) {
                    this.selectedRecipientItem = item;
                } else if (vector == FinePaymentService.taxOffices) {
                    this.selectedDepartmentItem = item;
                }
            }
            if (requisite.recipientId == 0) {
                this.defaultItem = item;
            }
            ++i;
        }
        return vector1;
    }

    private void addReceiptFields(Form form)
    {
        // The guard keeps the label and department list from being inserted twice; they go
        // directly below the recipient list.
        if (!form.items.contains(this.departmentList)) {
            int index = form.items.indexOf(this.recipientList);
            form.insert(this.receiptLabel, index + 1);
            form.insert(this.departmentList, index + 2);
            this.itemsAdded = true;
        }
    }

    public final void commandAction(CommandEvent event, short action)
    {
        Form form = event.getForm();
        if (action == 1) {
            if (event == this.recipientList || event == this.departmentList) {
                PaymentRequisites record;
                ChoiceField choice;
                CommandEvent selected;
                if (event == this.recipientList) {
                    record = (PaymentRequisites) this.recipientList.getSelected().data;
                    // Choosing the id-0 recipient shows the department list; any other recipient
                    // hides it and clears itemsAdded.
                    if (record.recipientId == 0) {
                        this.addReceiptFields(form);
                    } else {
                        form.remove(this.departmentList);
                        form.remove(this.receiptLabel);
                        this.itemsAdded = false;
                    }
                } else if (event == this.departmentList) {
                    this.addReceiptFields(form);
                }
                // The id comes from the department list while it is shown and otherwise from the
                // recipient list. If nothing is selected, the first item is selected and the field
                // value is left unchanged.
                choice = this.itemsAdded ? this.departmentList : this.recipientList;
                if ((selected = choice.getSelected()) == null) {
                    choice.select((CommandEvent) choice.getItems().elementAt(0));
                    return;
                }
                this.recipient = (PaymentRequisites) selected.data;
                this.request.value = Integer.toString(this.recipient.recipientId);
                return;
            }
        }
        // Only this command sets confirmPending before calling submit, which switches submit to
        // its payment branch.
        if (event.getCommand() == confirmCommand) {
            this.confirmPending = true;
            this.submit();
        } else if (event.getCommand() == Commands.BACK) {
            Form.back();
        } else {
            super.commandAction(event, action);
        }

    }

    public final void submit()
    {
        // With confirmPending false, submit sends the chosen recipient as a request for its
        // requisites, so it depends on a list selection having set recipient. The confirmed branch
        // writes the Payment.getSession value into a field looked up by name, then hands off to
        // the base class.
        if (this.confirmPending) {
            app.ExtraField field;
            (field = this.order.getFields().findByName("")).value = Payment.getSession();
            super.submit();
        } else {
            PaymentRequisites requisite;
            new NetworkRequest().execute(requisite = this.recipient, this);
        }
    }

    public final boolean onActionWithIndex(ListHolder holder, String action, NetworkRequest request,
            int id)
    {
        // 444 is the id PaymentRequisites.getId returns, so this handles the requisites response.
        // Clearing confirmPending means only the confirm command on the new form leads to payment.
        if (holder.getId() == 444) {
            this.confirmPending = false;
            Form form;
            (form = new Form(this.recipient.name)).add(new FormItem("Подтвердите реквизиты указанные в квитанции"));
            form.add(FormItem.separator());
            form.add(FormItem.text("Получатель платежа", this.recipient.payee));
            form.add(FormItem.text("", this.recipient.inn));
            form.add(FormItem.text("", this.recipient.kpp));
            form.add(FormItem.text("Расчетный счет №", this.recipient.settlementAccount));
            form.add(FormItem.text("", this.recipient.bic));
            form.add(FormItem.text("", this.recipient.corrAccount));
            form.add(FormItem.text("", this.recipient.okato));
            form.add(FormItem.text("", this.recipient.bank));
            form.commandItem.addCommand(Commands.BACK);
            form.commandItem.addCommand(confirmCommand);
            form.commandItem.setCommandListener(this);
            Form.display(form);
            return true;
        }
        return super.onActionWithIndex(holder, action, request, id);
    }

    protected final boolean validateField(app.ExtraField field)
    {
        if (field == this.request) {
            return true;
        }
        return super.validateField(field);
    }
}
