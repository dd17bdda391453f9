/*
 * Takes the user through a bank's credit-payment fields one screen at a time, then hands the
 * filled session to PaymentForm. init copies the payment, loads the bank's items and calls
 * rememberChoice, which builds a screen with id 310 for one CreditItem: radio options for its
 * option children, input fields for its value children, or every catalog entry that shares its
 * level. The pending stack holds the top-level items still to be shown. OK validates the screen,
 * then opens the chosen option's children, the next pending item or the form, while Back pops the
 * screen and puts its item back in pending. depth counts screens opened minus screens popped, and
 * the fee lines are added only to a screen built when it is 0.
 */
package app.credits;

import app.payment.IoUtil;
import app.payment.Payment;
import platform.Actions;
import platform.PaymentForm;
import ui.AppDisplay;
import ui.BaseItem;
import ui.CommandMenu;
import ui.ListItem;
import ui.MenuListener;
import ui.field.InputField;
import ui.field.T9Editor;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class PaymentScreen implements MenuListener {

    private Payment session;
    private CreditList catalog;
    private Bank tariff;
    /**
     * Starts at -1 so that the first rememberChoice, called from init, raises it to 0, the level
     * that gets the fee lines.
     */
    private int depth = -1;
    /**
     * Holds top-level catalog items not yet shown, in last-in-first-out order: if catalog entries
     * A, B and C all qualify, C is shown first, then B, then A.
     */
    private Stack pending = new Stack();

    private PaymentScreen() {
    }

    public static PaymentScreen create() {
        return new PaymentScreen();
    }

    public final void init(Payment payment) {
        session = payment.copy();
        tariff = (Bank) session.getBank();
        tariff.loadItems();
        catalog = (CreditList) session.getFields();
        rememberChoice(null);
    }

    private void rememberChoice(CreditItem item) {
        depth++;
        Vector vector;

        // Only the first call, with item null, fills pending from the catalog, skipping entries
        // that need a bank code, entries with a parent and entries already queued.
        if ((vector = (item == null) ? catalog : item.getChildren()) != null) {
            if (item == null) {
                for (int index = 0; index < vector.size(); index++) {
                    CreditItem child = (CreditItem) vector.elementAt(index);
                    boolean required;
                    if (!(required = tariff.requiresBankCode(child))
                            && child.getParent() == null
                            && !pending.contains(child)) {
                        pending.push(child);
                    }
                }
            }
        }

        if (item == null) {
            // pending must not be empty here, because Stack.pop throws EmptyStackException on an
            // empty stack.
            item = (CreditItem) pending.pop();
        }

        AppDisplay display = new AppDisplay(310, tariff.title);
        BaseItem defaultItem = null;
        Vector children = item.getChildren();
        int radioCount = 0;

        // For an item with children and a nonzero kind2, children with kind2 1 become checkable
        // options and children with kind2 0 become input fields. A kind2 of 2 also puts the item's
        // name above them as a caption.
        if (children != null && item.kind2 != 0) {
            if (item.kind2 == 2 && item.name != null && item.name.length() > 0) {
                display.add(new ListItem(IoUtil.wrapLines(item.name)));
            }

            ListItem first = null;
            for (int index = 0; index < children.size(); index++) {
                CreditItem child;
                if ((child = (CreditItem) children.elementAt(index)).kind2 == 1) {
                    boolean selected = child.matchesValue();
                    ListItem listItem;
                    (listItem = ListItem.createItem(child.name, selected, 0)).data = child;
                    listItem.setListener(this);
                    display.add(listItem);
                    radioCount++;

                    if (selected) {
                        defaultItem = listItem;
                    }
                    if (index == 0) {
                        first = listItem;
                    }
                } else if (child.kind2 == 0) {
                    addField(display, child);
                }
            }

            // Checks the first option when none matches its stored value. first is set only when
            // the child at index 0 is an option, so if index 0 is a field no option gets checked
            // and selection[1] stays null.
            if (defaultItem == null && first != null) {
                defaultItem = first;
                first.setChecked(true);
            }
        } else if (item.level != 0) {
            // Puts every catalog entry of this level on one screen and removes each from pending,
            // so none of them comes up again on its own screen.
            Vector group = new Vector();
            for (int i = 0; i < catalog.size(); i++) {
                CreditItem entry = (CreditItem) catalog.elementAt(i);
                if (entry.level == item.level) {
                    group.addElement(entry);
                }
            }
            for (int index = 0; index < group.size(); index++) {
                CreditItem child = (CreditItem) group.elementAt(index);
                addField(display, child);
                pending.removeElement(child);
            }
        } else {
            addField(display, item);
        }

        CreditItem second = (defaultItem == null) ? null : (CreditItem) defaultItem.data;
        // [0] is the item shown on this screen, [1] the chosen option
        display.selection = new CreditItem[]{item, second};

        ListItem actionItem = ListItem.createItem(Actions.okCommand);
        display.add(actionItem);

        boolean added = false;
        // OK gets focus when session.state is 1, or else when the screen has exactly one option.
        if (session.state == 1) {
            added = display.focusItem(actionItem);
        }
        if (!added && radioCount == 1) {
            display.focusItem(actionItem);
        }

        // On the first screen, the percent-fee line adds a minimum amount when minFee is nonzero,
        // and the crediting-time line reads as immediate when rateType is 0 and as rateType days
        // otherwise.
        if (depth == 0) {
            String s1 = " руб.";
            String s2 = " дн.";
            String s3 = "Комиссия АКБ \"1-й Процессинговый\": ";
            String s4 = "% от суммы платежа";
            String s5 = "Максимальная сумма одного платежа с учетом комиссии: ";
            String s6 = "Суточный лимит на номер карты, счета или договора: ";
            String s7 = "Срок зачисления платежа: ";
            String s8 = "Возможно погашать кредиты только в рублях и пополнять только рублевые кошельки";

            if (tariff.minFee != 0) {
                s4 = s4 + ", но не менее " + Payment.formatAmount(tariff.minFee) + s1;
            }

            display.add(ListItem.createItem(s3 + tariff.percentFee + s4));
            display.add(ListItem.createItem(s5 + Payment.formatAmount(tariff.limit) + s1));
            display.add(ListItem.createItem(s6 + tariff.termMonths + s1));
            display.add(ListItem.createItem(s7 + ((tariff.rateType == 0)
                    ? "моментально" : tariff.rateType + s2)));
            display.add(ListItem.createItem(s8));
        }

        display.menu.addListener(this);
        display.menu.addCommand(Actions.okCommand);
        display.menu.addCommand(Actions.backCommand);
        AppDisplay.show(display);
    }

    private void addField(AppDisplay display, CreditItem item) {
        display.add(new ListItem(IoUtil.wrapLines(item.name)));
        // The exact date pattern gets a field from InputField.createToday, and any other pattern
        // gets a field built from the item's pattern and constraints. item.pattern must not be
        // null, since equals is called on it.
        InputField field = item.pattern.equals("\\d{2}.\\d{2}.\\d{4}")
                ? InputField.createToday()
                : new InputField(item.pattern, item.constraints);
        BaseItem baseItem = field;
        PaymentForm.fillField(field, item, tariff);
        // Links the field back to its CreditItem; validateFields reads this link to name the field
        // in alerts and to store the entered text.
        baseItem.data = item;
        display.add(baseItem);
    }

    private void popScreen() {
        depth--;
        AppDisplay display;
        CreditItem item;
        // Puts the departing screen's item back in pending when it is top level and not already
        // queued, so pressing OK on the previous screen shows it again.
        if ((display = AppDisplay.getCurrent()).screenId == 310
                && (item = ((CreditItem[]) display.selection)[0]).getParent() == null
                && !pending.contains(item)) {
            pending.push(item);
        }
        AppDisplay.pop();
    }

    public final void onMenuEvent(BaseItem item, short event) {
        // Event 3 carries a command. Back always pops the screen, and other commands reach
        // handleCommand only from the menu of a 310 screen. Event 1 records a choice of list item.
        if (event == 3) {
            Command command;
            if ((command = item.getSelectedCommand()) != Actions.backCommand) {
                AppDisplay display;
                int screenId;
                switch (screenId = (display = item.getOwner()).screenId) {
                    case 310:
                        if (item instanceof CommandMenu) {
                            handleCommand(display, command);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                popScreen();
            }
        } else if (event == 1) {
            selectItem((ListItem) item);
        }
    }

    private final void handleCommand(AppDisplay display, Command command) {
        if (command != Actions.okCommand) {
            return;
        }

        if (!validateFields(display)) {
            return;
        }

        CreditItem item;
        // A chosen option with children opens a nested screen. Otherwise the next pending item is
        // shown, and when none is left the session goes to PaymentForm.
        if ((item = ((CreditItem[]) display.selection)[1]) != null && item.hasChildren()) {
            rememberChoice(item);
        } else if (!pending.isEmpty()) {
            rememberChoice((CreditItem) pending.pop());
        } else {
            AppDisplay.show(new PaymentForm(session));
        }
    }

    private boolean validateFields(AppDisplay display) {
        String s1 = "Неверно введено поле: ";
        Vector items;
        int size = (items = display.items).size();

        // Stops at the first field that is incomplete or rejected, showing an alert and focusing
        // that field; fields before it have already stored their values in their items.
        for (int index = 0; index < size; index++) {
            Object o1;
            if ((o1 = items.elementAt(index)) instanceof InputField) {
                final InputField field;
                CreditItem item = (CreditItem) (field = (InputField) o1).data;
                String value = ((T9Editor) field).getText();

                if (!field.isComplete()) {
                    AppDisplay.showAlert("QIWI", AlertType.ERROR, s1 + item.name);
                    display.focusItem(field);
                    return false;
                }

                StringBuffer buffer = new StringBuffer();

                new StringBuffer().append(s1).append(item.name).append(".\n").toString();
                // Whatever buffer holds after the call becomes the text of the alert.
                if (!tariff.validate(session, item, value, buffer)) {
                    AppDisplay.showAlert("QIWI", AlertType.ERROR, buffer.toString());
                    display.focusItem(field);
                    return false;
                }

                item.value = value;
            }
        }

        return true;
    }

    private static void selectItem(ListItem item) {
        CreditItem selected;
        try {
            selected = (CreditItem) item.data;
            // Applies the option's value and stores the option as selection[1] for handleCommand.
            // When data is not a CreditItem, the cast fails first and selection is left as it was.
            selected.applyValue();
            ((CreditItem[]) item.getOwner().selection)[1] = (CreditItem) item.data;
        } catch (Exception e) {
            // ignored
        }
    }
}
