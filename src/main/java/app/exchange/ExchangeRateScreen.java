/*
 * Adds a currency exchange block to the payment form for certain providers. addFeeLabels picks a
 * currency code from the account's parent id and records where to insert the block. showForm then
 * either uses a rate already cached in the shared ExchangeRateRequest or requests one, with this
 * screen as callback. A response from holder id 485 inserts a reference rate field and a payout
 * field after the fee items; the other callbacks show an alert and remove them. Once the block is
 * shown, changes to the amount field recompute the payout from the amount and the rate.
 */
package app.exchange;

import app.Account;
import app.Dispatcher;
import app.ExtraField;
import app.ExtraFieldList;
import app.ListHolder;
import app.NetworkRequest;
import app.Payment;

import ui.CommandEvent;
import ui.Form;
import ui.FormItem;
import ui.PatternField;

import util.TextEncoder;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/**
 * Payment screen for money transfer services that exchange currencies.
 * It loads the exchange rate and displays it together with the amount to be paid out.
 */
public final class ExchangeRateScreen extends Dispatcher
{
    private ExchangeRateRequest rateList;
    private final FormItem referenceRateLabel = new FormItem("Справочный курс: ");
    private PatternField amountField2 = null;
    private final FormItem payoutLabel = new FormItem("К перечислению: ");
    private PatternField resultField = null;
    private String currencyCode = null;
    private int itemIndex;


    protected final void addFeeLabels(Account account, int fee)
    {
        // Only parent ids 1980, 20511 and 20857 leave currencyCode non-null, and that is what
        // turns on the rate block in showForm.
        switch (account.parentId) {
            case 1980:
            case 20511:
                currencyCode = "";
                break;
            case 20857:
                currencyCode = "";
                break;
        }
        // buildPaymentMethods inserts its four items at itemIndex + 1 to itemIndex + 4, so this
        // sets their position relative to the fee argument.
        this.itemIndex = fee + 2;
        super.addFeeLabels(account, fee);
    }

    public final void showForm()
    {
        super.showForm();
        if (currencyCode != null) {
            resultField = PatternField.label(currencyCode);
            amountField2 = PatternField.create("", 30, null, false);
            rateList = ExchangeRateRequest.getInstance();
            // A rate loaded earlier by any screen is reused without a network call.
            if (rateList.findRate(currencyCode) != null) {
                buildPaymentMethods();
            } else {
                // The answer comes back through the onAction callbacks below, which either build
                // or remove the rate block.
                rateList.addFilter(currencyCode, this);
            }
        } else {
            validateTitle();
        }
    }

    protected final void addRequisites()
    {
        ExtraField first;
        ExtraFieldList fields;
        Vector list = fields = order.getFields();
        if ((first = fields.getFirst()) != null) {
            addExtraItem(first);
        }
        int i = 0;
        int size = list.size();
        for (; i < size; ++i) {
            ExtraField requisite;
            // The first field was already added before the loop and is skipped here so it is not
            // shown twice. Fields named curr_rate and rec_amount are also left out.
            if ((requisite = (ExtraField) list.elementAt(i)) != first) {
                if (requisite.isVisible()) {
                    if (!requisite.hidden) {
                        if (!requisite.name.equals("curr_rate")) {
                            if (!requisite.name.equals("rec_amount")) {
                                addExtraItem(requisite);
                            }
                        }
                    }
                }
            }
        }

    }

    public final boolean onActionWithIndex(ListHolder holder, String action, NetworkRequest request, int holderId)
    {
        // 485 is the id ExchangeRateRequest.getId returns, so only the rate request is handled
        // here; other holders go to the base class.
        if (holder.getId() == 485) {
            buildPaymentMethods();
            return true;
        }
        return super.onActionWithIndex(holder, action, request, holderId);
    }

    public final boolean onActionAlt(ListHolder holder, String action, NetworkRequest request)
    {
        // This callback and the next two treat the rate request the same way: an alert saying the
        // exchange rate could not be obtained, then removal of the rate items.
        if (holder.getId() == 485) {
            Form.showAlert(order.getDisplay(), AlertType.INFO, "Не удалось получить обменный курс для данного провайдера.");
            validateTitle();
            return true;
        }
        return super.onActionAlt(holder, action, request);
    }

    public final boolean onActionWithFlag(ListHolder holder, String action, NetworkRequest request)
    {
        if (holder.getId() == 485) {
            Form.showAlert(order.getDisplay(), AlertType.INFO, "Не удалось получить обменный курс для данного провайдера.");
            validateTitle();
            return true;
        }
        return super.onActionWithFlag(holder, action, request);
    }

    public final boolean onActionIndex(ListHolder holder, String action, int holderId)
    {
        if (holder.getId() == 485) {
            Form.showAlert(order.getDisplay(), AlertType.INFO, "Не удалось получить обменный курс для данного провайдера.");
            validateTitle();
            return true;
        }
        return super.onActionIndex(holder, action, holderId);
    }

    public final void commandAction(CommandEvent event, short action)
    {
        super.commandAction(event, action);
        // Action 0 from the amount field recalculates the payout. The screen becomes that field's
        // listener only in buildPaymentMethods.
        if (action == 0) {
            if (event == amountField) {
                updateFeeLabels();
            }

        }
    }

    private void buildPaymentMethods()
    {
        // Both inserted fields are display-only; the rate field shows the cached rate text as it
        // came from the server.
        resultField.enabled = false;
        amountField2.enabled = false;
        form.insert(referenceRateLabel, itemIndex + 1);
        form.insert(amountField2, itemIndex + 2);
        form.insert(payoutLabel, itemIndex + 3);
        form.insert(resultField, itemIndex + 4);
        amountField.setListener(this);
        amountField2.setValue(rateList.findRate(currencyCode));
        updateFeeLabels();
        form.show();
    }

    private void updateFeeLabels()
    {
        String rate = rateList.findRate(currencyCode);
        long amount = amountField.getValue();
        long payout;
        String tail = "0";
        int whole, fraction;
        // Worked example: rate "1.25" with amount 1000 gives whole 1, tail "25", fraction 25 and
        // denominator 100, so payout is 1000 × 100 / 125 = 800, which getRubles and getKopecks
        // split for the result field. A rate without a dot keeps tail "0", giving denominator 10
        // and fraction 0, so payout is amount / whole.
        if (rate.indexOf(".") != -1) {
            String intPart = rate.substring(0, rate.indexOf("."));
            whole = intPart.length() == 0 ? 0 : Integer.parseInt(intPart);
            tail = rate.substring(rate.indexOf(".") + 1).trim();
        } else {
            whole = Integer.parseInt(rate);
        }
        fraction = Integer.parseInt(tail);
        int tailLength = tail.length();
        int denominator = (int) TextEncoder.pow(10, tailLength);
        // amount divided by the rate, with the rate scaled to an integer by its fraction length
        payout = amount * denominator;
        payout = payout / (long) (whole * denominator + fraction);
        resultField.setParts(Payment.getRubles(payout), Payment.getKopecks(payout));
    }

    private void validateTitle()
    {
        // Removes the four rate items. It is used after an unsuccessful rate request and when no
        // currency code applies.
        form.remove(referenceRateLabel);
        form.remove(amountField2);
        form.remove(payoutLabel);
        form.remove(resultField);
    }
}
