/*
 * Runs a step-by-step wizard over the payment node tree, one form per step. start loads the bank
 * settings and the node list, then showNode queues pending top-level nodes on a stack and shows
 * one. Each form stores a pair: the shown node and the chosen option. onEvent updates that pair on
 * radio clicks and re-queues the node on back. On next it saves and validates the fields, then
 * processSelection opens the chosen option's children or the next queued node. When nothing is
 * queued, PaymentForm takes over.
 */
package app.payment;

import app.dialog.CommandListener;
import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.InputForm;
import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.TextField2;
import app.payment2.AppController;
import app.payment2.ParamRecord;
import app.payment2.Payment;
import app.payment2.PaymentForm;

import app.util.Encoder;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

// PaymentController.java - Controller for editing payment parameter form
public final class PaymentController implements CommandListener {

  private Payment host;
  private NodeList rootNodes;
  private Bank settings;
  /**
   * Nesting level of the open screen; starting at -1 makes the first screen level 0, the only
   * level that lists the bank's fee and limit lines. Each showNode raises it, while back and the
   * empty-queue exit lower it.
   */
  private int depth;
  /**
   * Top-level nodes still to be shown; seeding and back push them, finished steps pop them, so the
   * last pushed node comes next.
   */
  private final Stack history;

  public PaymentController() {
    this.depth = -1;
    this.history = new Stack();
  }

  public final void start(Payment host) {
    this.host = host;
    this.settings = (Bank) (this.host.getProvider());
    this.settings.loadBanks();
    this.rootNodes = (NodeList) (this.host.getCatalog());
    this.showNode((PaymentNode) null);
  }

  private void showNode(PaymentNode node) {
    this.depth++;

    // Get child nodes — either from node or root node list
    PaymentNode child;
    Vector vector = node == null ? this.rootNodes : (node.getChildren());
    int i;
    // Seeding runs only on a null call: parentless nodes for which isApplicable is false are
    // pushed, and contains keeps repeated calls from queuing one twice.
    if (vector != null && node == null) {
      for (i = 0; i < vector.size(); ++i) {
        child = (PaymentNode) (vector.elementAt(i));
        if (!(this.settings.isApplicable(child))
            && child.getParent() == null
            && !(this.history.contains(child))) {
          this.history.push(child);
        }
      }
    }

    if (node == null) {
      // With nothing queued there is no screen to build, so the extra depth is undone and the
      // payment form is shown instead.
      if (this.history.isEmpty()) {
        this.depth--;
        PaymentForm.show(this.host);
        return;
      }
      node = (PaymentNode) (this.history.pop());
    }

    Item item = null;
    int radioCount = 0;
    Form2 form = new Form2(310, this.settings.name);
    Vector children = node.getChildren();

    // A choice node with children: type2 2 adds its description as a header, type2 1 children
    // become radio options and type2 0 children become input fields on the same screen.
    if (children != null && (node.type2) != 0) {
      if ((node.type2) == 2 && node.description != null && node.description.length() > 0) {
        form.append(new MenuItem(Encoder.encode(node.description)));
      }

      MenuItem firstRadio = null;
      for (int j = 0; j < children.size(); ++j) {
        child = (PaymentNode) (children.elementAt(j));
        if (child.type2 == 1) {
          boolean isDefault = child.isDefault();
          MenuItem radio = MenuItem.createRadioItem(child.description, isDefault, 0);
          radio.data = child;
          radio.setListener(this);
          form.append(radio);
          radioCount++;
          if (isDefault) {
            item = radio;
          }

          if (firstRadio == null) {
            firstRadio = radio;
          }
        } else if (child.type2 == 0) {
          // Editable field node — show label + input field
          this.addFieldItem(form, child);
        }
      }

      // When no option matches the parent's stored value, the first one is checked so the screen
      // starts with a selection.
      if (item == null && firstRadio != null) {
        item = firstRadio;
        firstRadio.setChecked(true);
      }
    } else {
      Vector elements;
      // A nonzero index puts every node in rootNodes with that index on one screen and removes
      // each from the queue; if A and B both have index 3, showing A renders fields for both and
      // drops B.
      if ((node.index) != 0) {
        i = node.index;
        elements = this.rootNodes;
        children = new Vector();
        int count = elements.size();

        for (int j = 0; j < count; ++j) {
          ParamRecord record;
          if ((record = (ParamRecord) (elements.elementAt(j))).index == i) {
            children.addElement(record);
          }
        }
        elements = children;

        for (int j = 0; j < elements.size(); ++j) {
          child = ((PaymentNode) elements.elementAt(j));
          this.addFieldItem(form, child);
          this.history.removeElement(child);
        }
      } else {
        this.addFieldItem(form, node);
      }
    }

    // Build OK command and associate node pair for processing
    PaymentNode[] nodePair = new PaymentNode[2];
    nodePair[0] = node;
    // processSelection reads slot 1 to pick the next step; it stays null on a screen without radio
    // options.
    nodePair[1] = item == null ? null : ((PaymentNode) (item.data));
    form.data = nodePair;
    boolean removed = false;
    MenuItem menuItem = MenuItem.createFromCommand(AppController.nextCommand);
    form.append(menuItem);

    if (this.host.status == 1) {
      removed = form.focus(menuItem);
    }

    // When focus did not report success and the screen has exactly one option, the next command is
    // focused.
    if (!removed && radioCount == 1) {
      form.focus(menuItem);
    }

    // Show payment limits info at root level
    if (this.depth == 0) {
      String rubles = " \u0440\u0443\u0431."; // " руб."
      String days = " \u0434\u043d."; // " дн."
      String feeLine = "\u041a\u043e\u043c\u0438\u0441\u0441\u0438\u044f \u0431\u0430\u043d\u043a\u0430 \"\u041f\u0440\u0438\u043c\u0435\u0440\": "; // "Комиссия банка "Пример": "
      String feeSuffix = "% \u043e\u0442 \u0441\u0443\u043c\u043c\u044b \u043f\u043b\u0430\u0442\u0435\u0436\u0430"; // "% от суммы платежа"
      String maxLine = "\u041c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u0430\u044f \u0441\u0443\u043c\u043c\u0430 \u043e\u0434\u043d\u043e\u0433\u043e \u043f\u043b\u0430\u0442\u0435\u0436\u0430 \u0441 \u0443\u0447\u0435\u0442\u043e\u043c \u043a\u043e\u043c\u0438\u0441\u0441\u0438\u0438: "; // "Максимальная сумма одного платежа с учетом комиссии: "
      String limitLine = "\u0421\u0443\u0442\u043e\u0447\u043d\u044b\u0439 \u043b\u0438\u043c\u0438\u0442 \u043d\u0430 \u043d\u043e\u043c\u0435\u0440 \u043a\u0430\u0440\u0442\u044b, \u0441\u0447\u0435\u0442\u0430 \u0438\u043b\u0438 \u0434\u043e\u0433\u043e\u0432\u043e\u0440\u0430: "; // "Суточный лимит на номер карты, счета или договора: "
      String periodLine = "\u0421\u0440\u043e\u043a \u0437\u0430\u0447\u0438\u0441\u043b\u0435\u043d\u0438\u044f \u043f\u043b\u0430\u0442\u0435\u0436\u0430: "; // "Срок зачисления платежа: "
      String currencyNote = "\u0412\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043f\u043e\u0433\u0430\u0448\u0430\u0442\u044c \u043a\u0440\u0435\u0434\u0438\u0442\u044b \u0442\u043e\u043b\u044c\u043a\u043e \u0432 \u0440\u0443\u0431\u043b\u044f\u0445 \u0438 \u043f\u043e\u043f\u043e\u043b\u043d\u044f\u0442\u044c \u0442\u043e\u043b\u044c\u043a\u043e \u0440\u0443\u0431\u043b\u0435\u0432\u044b\u0435 \u043a\u043e\u0448\u0435\u043b\u044c\u043a\u0438"; // "Возможно погашать кредиты только в рублях и пополнять только рублевые кошельки"

      if (this.settings.minFee != 0) {
        feeSuffix = feeSuffix + ", " + "\u043d\u043e \u043d\u0435 \u043c\u0435\u043d\u0435\u0435 "
            + Payment.formatAmount(this.settings.minFee) + rubles;
      }

      feeLine = feeLine + this.settings.rateRule + feeSuffix;
      form.append(MenuItem.createLabel(feeLine));
      maxLine = maxLine + Payment.formatAmount(this.settings.maxAmount) + rubles;
      form.append(MenuItem.createLabel(maxLine));
      limitLine = limitLine + this.settings.dailyLimit + rubles;
      form.append(MenuItem.createLabel(limitLine));
      // A credit period of zero selects fixed wording instead of the day count with its suffix.
      periodLine = periodLine
          + (this.settings.creditDays == 0
              ? "\u043c\u043e\u043c\u0435\u043d\u0442\u0430\u043b\u044c\u043d\u043e" // "моментально"
              : this.settings.creditDays + days);
      form.append(MenuItem.createLabel(periodLine));
      form.append(MenuItem.createLabel(currencyNote));
    }

    // Set listeners and show
    form.current.setListener(this);
    form.current.addCommand(AppController.nextCommand);
    form.current.addCommand(Commands.back);
    Form2.show(form);
  }

  /**
   * The field's data points back to the node so saveFormValues can store the entered text on it; a
   * title equal to the date pattern string gets a createToday field.
   */
  private void addFieldItem(Form2 form, PaymentNode node) {
    form.append(new MenuItem(Encoder.encode(node.description)));
    InputForm field;
    if (node.title.equals("\\d{2}.\\d{2}.\\d{4}")) {
      field = InputForm.createToday();
    } else {
      field = new InputForm(node.title, node.type);
    }
    field.setText(node.value, this.settings.hidden);
    field.data = node;
    form.append(field);
  }

  public final void onEvent(Item item, short cmd) {
    if (cmd == 3) {
      Command command;
      if ((command = item.getCommand()) == Commands.back) {
        this.depth--;

        Form2 form;
        // Going back from a wizard screen re-queues its node when it is top-level and not already
        // pending, so it is offered again later.
        if ((form = Form2.getCurrent()).screenId == 310) {
          PaymentNode paymentNode;
          if ((paymentNode = ((PaymentNode[]) (form.data))[0]).getParent() == null
              && !(this.history.contains(paymentNode))) {
            this.history.push(paymentNode);
          }
        }

        Form2.back();
        return;
      }

      Form2 form;
      // Only wizard screens (id 310) act on next; a failed save leaves the user on the screen with
      // the bad field focused.
      switch ((form = item.getForm()).screenId) {
        case 310:
          // Wizard step confirmation
          if (item instanceof Commands
              && command == AppController.nextCommand
              && this.saveFormValues(form)) {
            this.processSelection(form);
          }
          break;
        default:
          break;
      }
      return;
    }

    // cmd == 1: radio choice selected
    if (cmd == 1) {
      Item menuItem = (MenuItem) item;
      // Choosing an option writes its name into the parent's value and records it in slot 1; any
      // exception is swallowed and the click ignored.
      try {
        ((PaymentNode) menuItem.data).applyValue();
        ((PaymentNode[]) menuItem.getForm().data)[1] = ((PaymentNode) menuItem.data);
        return;
      } catch (Exception e) {
        return;
      }
    }
  }

  /**
   * Texts are stored as fields are walked, so a failure returns false with earlier fields already
   * stored; skipValidation fields are stored unchecked.
   */
  private boolean saveFormValues(Form2 form) {
    java.util.Vector items = form.items;
    Object field;
    for (int i = 0, n = items.size(); i < n; i++) {
      if ((field = items.elementAt(i)) instanceof InputForm) {
        PaymentNode node = (PaymentNode) ((InputForm) field).data;
        String text = (((TextField2) field).getText());
        if (node.skipValidation) {
          node.value = text;
        } else if (!this.validateSpecialField(form, field, node, text)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * For provider type 1828, a 10-character account is checked only by prefix, chosen by oper_type:
   * with 2, text starting 103 passes; with 3, 101 passes; any other value fails. Other fields must
   * pass isValid, then settings.validate, which writes its message into buf.
   */
  private boolean validateSpecialField(Form2 form, Object field, PaymentNode node, String text) {
    String fieldError = "\u041d\u0435\u0432\u0435\u0440\u043d\u043e \u0432\u0432\u0435\u0434\u0435\u043d\u043e \u043f\u043e\u043b\u0435: "; // "Неверно введено поле: "
    if (this.host.getProvider().type == 1828
        && "account".equals(node.name)
        && text.trim().length() == 10) {
      ParamRecord opType = this.host.getCatalog().findParam("oper_type");
      boolean valid = false;
      if ("2".equals(opType.value)) {
        valid = text.startsWith("103") || text.startsWith("104") || text.startsWith("105");
      } else if ("3".equals(opType.value)) {
        valid = text.startsWith("101")
            || text.startsWith("102")
            || text.startsWith("110")
            || text.startsWith("111")
            || text.startsWith("112")
            || text.startsWith("113")
            || text.startsWith("114");
      }
      if (!valid) {
        Form2.showAlert("Wallet", AlertType.ERROR,
            fieldError + node.description);
        form.focus((Item) field);
        return false;
      }
      return true;
    }
    if (!(((InputForm) field).isValid())) {
      Form2.showAlert("Wallet", AlertType.ERROR,
          fieldError + node.description);
      form.focus((Item) field);
      return false;
    }
    StringBuffer buf = new StringBuffer();
    // The prefix is built but not passed on; the validator fills buf itself
    new StringBuffer().append(fieldError).append(node.description).append(".\n").toString();
    if (!this.settings.validate(this.host, node, text, buf)) {
      Form2.showAlert("Wallet", AlertType.ERROR, buf.toString());
      form.focus((Item) field);
      return false;
    }
    node.value = text;
    return true;
  }

  /**
   * An option with children opens a nested screen; otherwise the next queued node is shown, and an
   * empty queue ends the wizard.
   */
  private void processSelection(Form2 form) {
    PaymentNode[] selection = (PaymentNode[]) (form.data);
    PaymentNode selected = selection[1];
    Vector children;
    if (selected != null && (children = selected.getChildren()) != null && children.size() > 0) {
      this.showNode(selected);
    } else if (this.history.isEmpty()) {
      PaymentForm.show(this.host);
    } else {
      this.showNode((PaymentNode) (this.history.pop()));
    }
  }
}
