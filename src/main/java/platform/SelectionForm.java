/*
 * Builds a three-step drill-down that picks a region, then a city, then a bank. On each Select,
 * the field parent gets the screen for the next level, and that screen's ProviderList is asked for
 * entries filtered by the prefix of the highlighted row. onResult turns the returned Bank entries
 * into button rows on that screen and shows it. At the bank level, the choice is written into the
 * shared static record and itemLabel, and the app returns to mainScreen. Those three statics must
 * be set before a bank is chosen.
 */
package platform;

import app.payment.Bank;
import app.payment.Callback;
import app.payment.PaymentTask;
import app.payment.ProviderList;
import app.payment.RecordBase;
import app.payment.XmlSerializable;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;

import ui.AppDisplay;
import ui.BaseItem;
import ui.ListItem;
import ui.MenuListener;

public final class SelectionForm extends AppDisplay implements MenuListener, Callback {
    /**
     * Shared targets that the bank-level selection fills in.
     */
    public static RecordBase record;
    public static ListItem itemLabel;
    public static AppDisplay mainScreen;
    /** 0 - регион, 1 - город, 2 - банк */
    public int level;
    /**
     * The screen that receives the next level's list; it is created when a row is selected.
     */
    public SelectionForm parent;
    public ProviderList items;

    public SelectionForm(int level) {
        super("");
        fullScreen = false;
        this.level = level;
        this.items = new ProviderList(20);
        parent = null;
        switch (level) {
            case 0:
                setTitle("Регион"); break;
            case 1:
                setTitle("Город"); break;
            case 2:
                setTitle("Банк"); break;
        }
        menu.addCommand2(Actions.backCommand);
        menu.setDefaultCommand(Actions.selectCommand);
        menu.setListener(this);
    }

    public final void onMenuEvent(BaseItem src, short eventType) {
        // 3: a command was chosen
        if (eventType == 3) {
            Command selectedCommand = src.getSelectedCommand();
            if (selectedCommand == PaymentForm.bankCommand) {
                // When the list was already loaded, bankCommand just shows this screen again;
                // otherwise it restarts at level 0 and continues as a Select.
                if (parent != null) {
                    AppDisplay.show(SelectionForm.this);
                    return;
                }
                level = 0;
            }
            if (selectedCommand == Actions.selectCommand || selectedCommand == PaymentForm.bankCommand) {
                String prefix;
                switch (level) {
                    //Ели уровень 0 (регион)
                    case 0:
                        // On the first pass the target is this screen itself, so the level-0
                        // request fills this screen's own list, and onResult shows it.
                        if (parent == null) {
                            parent = SelectionForm.this;
                            break;
                        }
                        parent = new SelectionForm(level + 1);
                        break;
                    //Если уровен 1 (город)
                    case 1:
                        parent = new SelectionForm(level + 1);
                        break;
                    //Если уровень 2 (банк)
                    case 2:
                        // The highlighted row carries its Bank as data; a row without one ends the
                        // selection.
                        Bank bankInfo = (Bank) getCurrentItem().data;
                        if (bankInfo == null) {
                            return;
                        }

                        prefix = bankInfo.prefix;
                        String info = bankInfo.suffix;
                        record.label = prefix;
                        SelectionForm.itemLabel.setText(info);
                        mainScreen.changed = true;
                        AppDisplay.show(mainScreen);
                        return;
                }
                // The prefix of the highlighted row, sent along with the target's level so the
                // request fetches only its children.
                prefix = currentValue();
                parent.items.requestFiltered(parent.level, prefix, this);
            } else if (selectedCommand == Actions.backCommand) {
                AppDisplay.goBack();
            }
        }
    }

    private String currentValue() {
        // An empty list yields "0" as the filter prefix.
        String p = "0";
        if (items != null && items.size() != 0) {
            Bank prov = (Bank) getCurrentItem().data;
            p = prov.prefix;
        }
        return p;
    }

    public final boolean onError(XmlSerializable src, String msg, PaymentTask task) {
        // Errors, cancels and progress are passed straight to the shared Actions.handler.
        return Actions.handler.onError(src, msg, task);
    }

    public final boolean onCancel(XmlSerializable src, String info, PaymentTask task) {
        return Actions.handler.onCancel(src, info, task);
    }

    public final boolean onProgress(XmlSerializable task, String action, int progress) {
        return Actions.handler.onProgress(task, action, progress);
    }

    public final boolean onResult(XmlSerializable src, String info, PaymentTask task) {
        // Each returned Bank becomes a button row showing its suffix and keeping the Bank as data,
        // which the next selection reads.
        Enumeration e = parent.items.elements();
        while (e.hasMoreElements()) {
            Bank bank = (Bank) e.nextElement();
            ListItem item = ListItem.ofIcon(bank.suffix, null);
            item.data = bank;
            parent.addItem(item);
        }
        AppDisplay.show(parent);
        return true;
    }
}
