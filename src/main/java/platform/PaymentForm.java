/*
 * Builds and drives the screen for editing one payment: the constructor works on the object
 * returned by payment.copy(), lays out requisite inputs, an amount field, optional commission and
 * write-off sums, a comment and favorite-name fields, and picks menu commands from the static mode
 * value. Each requisite input is parked in its record's payload so collectFields and validate can
 * read it back, and onClose clears those links. Menu and item events arrive in onMenuEvent, which
 * validates, copies widget values into the payment, then saves it as a favorite, confirms it,
 * sends it, or opens the SMS payment screen. The form is also the Callback for replies,
 * redisplaying the amount after a debt query and routing other replies to the shared handler.
 */
package platform;

import app.payment.Bank;
import app.payment.Callback;
import app.payment.FieldList;
import app.payment.IoUtil;
import app.payment.Payment;
import app.payment.PaymentList;
import app.payment.PaymentTask;
import app.payment.RecordBase;
import app.payment.XmlSerializable;
import app.credits.PaymentScreen;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import ui.AppDisplay;
import ui.BaseItem;
import ui.CommandMenu;
import ui.ListItem;
import ui.MenuListener;
import ui.field.InputField;
import ui.field.T9Editor;

public final class PaymentForm
  extends AppDisplay
  implements MenuListener, Callback
{
  /**
   * These commands are matched by identity with == in onMenuEvent and showPaymentDialog, so each
   * must stay one shared static instance.
   */
  public static final Command bankCommand = new Command("Выбрать банк", 8, 10);
  public static final Command payBySmsCommand = new Command("Оплатить по SMS", 1, 20);
  public static final Command learnDebtCommand = new Command("Узнать задолженность", 8, 10);
  
  /**
   * Read by the one-argument constructor: 0 shows the favorite checkbox and requires a non-zero
   * amount; 1 and 2 show and require the favorite name and add send; 1 also adds pay-by-SMS when
   * attempts is non-zero; every mode except 2 adds save.
   */
  public static byte mode;
  /**
   * Points at the most recently constructed form; a listener built in onResult shows it again when
   * the payment is not verified.
   */
  public static PaymentForm instance = null;
  
  /**
   * Holds what payment.copy() returned, not the caller's object; its state is reset to 0 and
   * collectFields writes the widget values into it.
   */
  private final Payment payment;
  private final Bank provider;
  private final InputField amountField;
  /**
   * Created only by addCommissionInfo when the provider has a percent fee, and null otherwise,
   * which validate checks before using it.
   */
  private InputField writeOffField;
  private final T9Editor commentField;
  private final ListItem sumLabel;
  /**
   * Shown at construction in modes 1 and 2, or inserted below the favorite checkbox when that box
   * is ticked in mode 0.
   */
  private T9Editor favoriteNameField = new T9Editor(40, 255);
  private final ListItem nameLabel = new ListItem("Название:");
  private ListItem favoriteCheckbox = ListItem.createCheckable("Добавить в избранные");
  /**
   * Created only by addSaveButtons; refreshAmount reads its ticked state.
   */
  private ListItem insuranceCheckbox;
  
  /**
   * Providers whose parent id is 929 get a separate screen instead of this form.
   */
  public static void show(Payment payment) {
    if (payment.getBank().parentId == 929) {
      PaymentScreen.create().init(payment);
    } else {
      AppDisplay.showScreen(new PaymentForm(payment));
    }
  }
  
  public PaymentForm(Payment payment)
  {
    this(payment, mode);
  }
  
  /**
   * The order of addItem calls is the on-screen order: favorite name fields, requisites, the
   * code-198 buttons, amount, commission info, comment, favorite checkbox and save item.
   */
  private PaymentForm(Payment payment, byte mode)
  {
    super(50, payment.getBank().title);
    
    PaymentForm.mode = mode;
    instance = this;
    this.payment = payment.copy();
    this.provider = payment.getBank();
    this.payment.state = 0;
    
    addFavoriteFields();
    if (this.provider.parentId != 929)
    {
      addRequisites();
    }
    if (this.provider.code == 198) {
      addSaveButtons();
    }
    this.sumLabel = new ListItem("Сумма:");
    addItem(this.sumLabel);
    // A fixed fee, when present, replaces the payment's own total as the starting amount; the
    // string is parsed to a long that getRubles and getKopecks split for the field.
    long totalAmount = Payment.parseAmount(this.provider.hasFixedFee() ? this.provider.fixedFee : payment.totalAmount);
    
    this.amountField = InputField.createSum(Payment.getRubles(totalAmount), 
      Payment.getKopecks(totalAmount));
    
    // A fixed fee or provider code 198 makes the amount read-only; for 198 the value is set by
    // refreshAmount instead.
    this.amountField.focusable = (!this.provider.hasFixedFee());
    if (this.provider.code == 198) {
      this.amountField.focusable = false;
    }
    addItem(this.amountField);
    // addCommissionInfo reads amountField, so it has to run after the amount field is created.
    if (this.provider.hasPercentFee())
    {
      addCommissionInfo();
    }
    addItem(new ListItem("Комментарий:"));
    this.commentField = new T9Editor();
    this.commentField.setText(payment.infoText);
    addItem(this.commentField);
    // Only mode 0 offers the checkbox; in modes 1 and 2 addFavoriteFields has already shown the
    // name fields.
    if (mode == 0)
    {
      this.favoriteCheckbox.setListener(this);
      addItem(this.favoriteCheckbox);
    }
    this.menu.addCommand(Actions.backCommand);
    
    if (mode == 1)
    {
      if (payment.attempts != 0)
      {
        this.menu.addCommand(payBySmsCommand);
      }
    }
    if ((mode == 1) || (mode == 2))
    {
      this.menu.addCommand(Actions.sendCommand);
    }
    // Save is offered both as a menu command and as an item on the form itself.
    if (mode != 2)
    {
      this.menu.addCommand(Actions.saveCommand);
      addItem(ListItem.createCommand(Actions.saveCommand));
    }
    this.menu.setListener(this);
  }
  
  private void addFavoriteFields()
  {
    if ((mode == 1) || (mode == 2))
    {
      addItem(this.nameLabel);
      this.favoriteNameField.setText(this.payment.label);
      addItem(this.favoriteNameField);
    }
  }
  
  /**
   * Puts the account record first, as a bank selector for provider 501 or as an ordinary input,
   * then adds every other record in list order; the identity check keeps the account from being
   * added twice, and a null account is ignored by addRequisite.
   */
  private void addRequisites() {
    FieldList fields = this.payment.getFields();
    RecordBase accountField = fields.getAccount();
    if (this.provider.code == 501) {
      addBankSelector(accountField);
    } else {
      addRequisite(accountField);
    }
    Vector v = this.payment.getFields();
    int cnt = v.size();
    for (int i = 0; i < cnt; i++)
    {
      RecordBase r = (RecordBase)v.elementAt(i);
      if (r != accountField)
      {
        addRequisite(r);
      }
    }
  }
  
  /**
   * Passes this form, the account record and the label that will show the chosen bank to
   * SelectionForm through its static fields before attaching a SelectionForm as listener; validate
   * and collectFields later read the choice from SelectionForm.settings.label.
   */
  private void addBankSelector(RecordBase field) {
    BaseItem bankLabelItem = ListItem.createCommand(bankCommand);
    ListItem bankNameItem = new ListItem("");
    
    SelectionForm.mainScreen = this;
    SelectionForm.settings = field;
    SelectionForm.itemLabel = bankNameItem;
    
    addItem(bankLabelItem);
    addItem(bankNameItem);
    
    SelectionForm listener = new SelectionForm(0);
    bankLabelItem.addListener(listener);
  }
  
  /**
   * Adds a debt-query command item and an insurance checkbox; onMenuEvent recognises them by their
   * index values 1 and 2 rather than by reference.
   */
  private void addSaveButtons() {
    BaseItem button = ListItem.createCommand(learnDebtCommand);
    button.setListener(this);
    button.index = 1;
    addItem(button);
    
    BaseItem checkbox = ListItem.createCheckable("Страхование", true, true);
    checkbox.addListener(this);
    checkbox.index = 2;
    this.insuranceCheckbox = (ListItem)checkbox;
    addItem(checkbox);
  }
  
  /**
   * Shows the payment's total, minus the insurance amount when the insurance box is clear; with a
   * null or empty total the field is left alone but the screen still repaints. For example, a
   * total parsing to 10000 and insurance parsing to 500 with the box clear shows 9500.
   */
  private void refreshAmount() {
    if ((this.payment.totalAmount != null) && (this.payment.totalAmount.length() != 0))
    {
      // Uses the insurance checkbox kept by addSaveButtons, which runs for provider 198.
      ListItem check = this.insuranceCheckbox;
      long amount = Payment.parseAmount(this.payment.totalAmount);
      boolean isAdded = check.isChecked();
      if (!isAdded) {
        amount -= Payment.parseAmount(this.payment.insuranceCode);
      }
      this.amountField.setAmount(Payment.getRubles(amount), Payment.getKopecks(amount));
    }
    repaint();
  }
  
  /**
   * Adds a caption and an input built from the record's subtitle and version, then stores the
   * input in the record's payload so later passes can find it.
   */
  private void addRequisite(RecordBase field)
  {
    if (field == null) {
      return;
    }
    String description = IoUtil.normalize(field.description);
    addItem(new ListItem(description));
    
    InputField value = new InputField(field.subtitle, field.version);
    if ((this.provider.code == 198) && (field.kind.equals("period")) && ((field.label == null) || (field.label.length() == 0)))
    {
      // Pre-fill an empty period with the previous month as MMYY
      Calendar c;
      try
      {
        c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so the current month's index equals the previous month's
        // number; January (index 0) becomes 12 of the year before. In March, index 2 gives "02"
        // followed by the last two digits of the year.
        int month = c.get(2);
        int year = c.get(1);
        if (month == 0) {
          month = 12;
          
          year--;
        }
        String s_month = String.valueOf(month);
        if (s_month.length() == 1) {
          s_month = "0" + s_month;
        }
        // substring(2) keeps the last two digits only for four-digit years.
        String s_year = String.valueOf(year).substring(2);
        String result = s_month + s_year;
        value.setText(result);
      } catch (Exception localException) {}
    } else {
      fillField(value, field, this.provider);
    }
    addItem(value);
    field.payload = value;
  }
  
  /**
   * Relabels the amount as the sum credited, adds a read-only write-off sum computed by
   * calculateAmount, and a line giving the percent plus any non-zero maximum and minimum fee;
   * registering this form on amountField makes onMenuEvent recompute the write-off sum on each
   * change.
   */
  private void addCommissionInfo()
  {
    this.sumLabel.setText("Сумма к зачислению:");
    addItem(new ListItem("Сумма к списанию:"));
    long totalAmount = this.payment.calculateAmount(this.amountField.getAmountText());
    
    this.writeOffField = InputField.createSum(Payment.getRubles(totalAmount), 
      Payment.getKopecks(totalAmount));
    this.writeOffField.focusable = false;
    addItem(this.writeOffField);
    
    String text = "Комиссия: " + this.provider.percentFee + "%";
    if (this.provider.maxFee != 0) {
      text = text + ". Не более " + Payment.formatAmount(this.provider.maxFee) + " руб.";
    }
    if (this.provider.minFee != 0) {
      text = text + ". Не менее " + Payment.formatAmount(this.provider.minFee) + " руб.";
    }
    addItem(new ListItem(text));
    this.amountField.addListener(this);
  }
  
  /**
   * Dispatches on event type: 0 is a value change, 1 a toggle, 3 a command selection; any
   * exception thrown while handling is swallowed.
   */
  public final void onMenuEvent(BaseItem item, short eventType) {
    try {
      switch (eventType) {
      case 0: 
        if (item == this.amountField)
        {
          long amount = this.payment.calculateAmount(this.amountField.getAmountText());
          this.writeOffField.setAmount(Payment.getRubles(amount), Payment.getKopecks(amount));
        }
        break;
      case 1: 
        if (item == this.favoriteCheckbox) {
          if (this.favoriteCheckbox.isChecked())
          {
            // The name label goes directly below the checkbox and the name field below the label.
            addItem(this.nameLabel, this.items.indexOf(this.favoriteCheckbox) + 1);
            addItem(this.favoriteNameField, this.items.indexOf(this.favoriteCheckbox) + 2);
          }
          else
          {
            removeItem(this.nameLabel);
            removeItem(this.favoriteNameField);
          }
        }
        // Index 2 marks the insurance checkbox from addSaveButtons.
        if (item.index == 2) {
          refreshAmount();
        }
        break;
      case 3: 
        // Selection on the favorite checkbox is handled only as a toggle.
        if (item == this.favoriteCheckbox) {
          break;
        }
        
        Command command = item.getSelectedCommand();
        AppDisplay screen = item.getOwner();
        if ((command == Actions.confirmCommand) || (command == Actions.backCommand))
        {
          AppDisplay.goBack();
          break;
        }
        
        int id = screen.id;
        // Screen 280 is the SMS screen built by showPaymentDialog, whose menu listener is this
        // form, so its commands go back into showPaymentDialog with that screen.
        if (id == 280)
        {
          syncAmounts();
          showPaymentDialog(screen, command, this.payment, this, this);
          break;
        }
        if ((command == Actions.saveCommand) || (command == Actions.sendCommand))
        {
          // Save and send both require validation and then copy the widget values into the payment
          // before acting.
          if (!validate()) break;
          collectFields();
          
          if (command == Actions.sendCommand)
          {
            // For parent id 929, requestPayment runs first and the payment is added as a favorite
            // only in the success callback; progress, cancel and error go to the shared handler.
            if (this.provider.parentId == 929)
            {
              this.payment.requestPayment(new Callback() {
                public final boolean onResult(XmlSerializable obj, String text, PaymentTask task) {
                  PaymentList.getInstance().addFavorite(PaymentForm.this.payment, Actions.handler);
                  
                  return true;
                }
                
                public final boolean onProgress(XmlSerializable obj, String text, int code)
                {
                  return Actions.handler.onProgress(obj, text, code);
                }
                
                public final boolean onCancel(XmlSerializable obj, String text, PaymentTask task)
                {
                  return Actions.handler.onCancel(obj, text, task);
                }
                
                public final boolean onError(XmlSerializable obj, String text, PaymentTask task)
                {
                  return Actions.handler.onError(obj, text, task);
                } });
            } else {
              PaymentList.getInstance().addFavorite(this.payment, Actions.handler);
            }
            
          } else if (command == Actions.saveCommand) {
            // The confirmation offers back and open-list with this form as listener, so picking
            // open-list comes back here as openListCommand.
            Actions.confirmPayment(this.payment, this.favoriteCheckbox.isChecked(), new Command[] {Actions.backCommand, Actions.openListCommand}, this);
          }
        }
        else if (command == CommandMenu.okCommand) {
          // With the favorite box ticked, OK shows screen 40 and adds the payment to favorites.
          if (this.favoriteCheckbox.isChecked()) {
            AppDisplay.showScreen((Displayable)AppDisplay.findScreen(40));
            
            PaymentList.getInstance().addFavorite(this.payment, Actions.handler);
          }
        }
        else if (command == Actions.openListCommand) {
          openPaymentList();
        }
        // These checks follow the chain above instead of being part of it, so they run whichever
        // branch was taken.
        if (command == payBySmsCommand) {
          syncAmounts();
          showPaymentDialog(null, null, this.payment, this, this);
        }
        // The debt query needs both a non-blank account and a non-blank period, otherwise nothing
        // happens; its reply reaches onResult, which redisplays the amount.
        if ((command == learnDebtCommand) && (item.index == 1))
        {
          collectFields();
          String account = this.payment.getAccountValue().trim();
          if (account.length() == 0) break;
          String period = this.payment.getPeriod().trim();
          if (period.length() == 0) break;
          this.payment.requestSummary(this);
        }
        break;
      }
    } catch (Exception localException) {}
  }
  
  /**
   * With the favorite box ticked this form receives the authorization callbacks, otherwise the
   * shared handler does; an unverified payment under parent 929 is requested instead of listed.
   */
  private void openPaymentList()
  {
    Callback handler = this.favoriteCheckbox.isChecked() ? this : Actions.handler;
    if ((this.provider.parentId == 929) && (!this.payment.getVerified()))
    {
      this.payment.requestPayment(this);
      return;
    }
    
    PaymentList list = new PaymentList();
    list.addElement(this.payment);
    list.authorize(handler);
  }
  
  /**
   * Copies the amounts, then each input's value into its record's label: the raw value for a
   * hidden provider's account or a record whose subtitle equals the digit-group mask, the edited
   * text otherwise. Records without an input keep their label.
   */
  private void collectFields() {
    syncAmounts();
    
    FieldList fields = this.payment.getFields();
    String data = null;
    
    int cnt = fields.size();
    for (int i = 0; i < cnt; i++)
    {
      RecordBase field = (RecordBase)fields.elementAt(i);
      InputField element = (InputField)field.payload;
      if (element != null)
      {
        if (((this.provider.hidden) && (field == fields.getAccount())) || 
          ("(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(field.subtitle))) {
          data = element.getValue();
        }
        else {
          data = ((T9Editor)element).getText();
        }
		
        field.label = data;
      }
    }
    
    // For provider 501 the account takes the bank chosen through SelectionForm, overriding what
    // the loop stored.
    if (this.provider.code == 501) {
      this.payment.getFields().getAccount().label = SelectionForm.settings.label;
    }
    // An empty comment is stored as null.
    this.payment.infoText = (this.commentField.getText().length() == 0 ? null : this.commentField.getText());
    // The favorite name is taken only when its field was shown.
    if ((mode == 1) || (mode == 2) || (this.favoriteCheckbox.isChecked()))
    {
      this.payment.label = this.favoriteNameField.getText().trim();
    }
  }
  
  /**
   * Hidden providers and the mask subtitle use setText2; otherwise setText is tried and setText2
   * is used if it throws.
   */
  public static void fillField(InputField field, RecordBase info, Bank provider)
  {
    if ((provider.hidden) || ("(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(info.subtitle)))
    {
      field.setText2(info.label);
    } else {
      try {
        field.setText(info.label);
      }
      catch (Exception localException) {
        field.setText2(info.label);
      }
    }
  }
  
  /**
   * Checks in order and stops at the first failure, focusing the item and showing an error:
   * favorite name when required, non-zero amount in mode 0, amount below the provider limit, each
   * requisite complete, and a chosen bank for provider 501.
   */
  private boolean validate()
  {
    if (((mode == 1) || (mode == 2) || (this.favoriteCheckbox.isChecked())) && 
      (this.favoriteNameField.getText().trim().length() == 0))
    {
      focusItem(this.favoriteNameField);
      showAlert("Ошибка", AlertType.ERROR, "Укажите название избранного платежа");
      return false;
    }
    
    if ((mode == 0) && (this.amountField.getAmountCents() == 0L))
    {
      focusItem(this.amountField);
      showAlert("Ошибка", AlertType.ERROR, "Укажите сумму");
      return false;
    }
    
    // With a percent fee the limit applies to the write-off sum; reaching the limit exactly
    // already fails.
    long amount = writeOffField != null ? writeOffField.getAmountCents() : this.amountField.getAmountCents();
    if (amount >= this.provider.limit) {
      focusItem(this.amountField);
      showAlert("Ошибка", AlertType.ERROR, "Превышена максимальная сумма платежа");
      return false;
    }
    
    FieldList fields = this.payment.getFields();
    int fieldCnt = fields.size();
    for (int fieldIndex = 0; fieldIndex < fieldCnt; fieldIndex++)
    {
      RecordBase info = (RecordBase)fields.elementAt(fieldIndex);
      InputField field = (InputField)info.payload;
      if ((field != null) && (!field.isComplete()))
      {
        focusItem(field);
        showAlert("Ошибка", AlertType.ERROR, "Неверно указан реквизит: \"" + info.description + '"');
        return false;
      }
    }
    
    if ((this.provider.code == 501) && ((SelectionForm.settings.label == null) || (SelectionForm.settings.label.length() == 0)))
    {
      showAlert("Укажите сумму", AlertType.ERROR, "Выберите банк");
      return false;
    }
    
    return true;
  }
  
  /**
   * With a null screen, builds and shows screen 280 explaining how to pay this favorite by SMS;
   * called again with that screen and payBySmsCommand, it sends the short code, going through a
   * confirmation first when the payment has a bank. Other commands do nothing here.
   */
  public static void showPaymentDialog(AppDisplay screen, Command command, Payment payment, MenuListener l, Callback cb)
  {
    if (screen == null)
    {
      screen = new AppDisplay(280, "Оплатить по SMS");
      screen.payment = payment;
      if ((payment.getBank() == null) && (payment.attempts != 0))
      {
        screen.addItem(new ListItem("Проведение этого платежа с приложения \"Walletix\" возможно только по SMS.", AppDisplay.hintStyle));
        screen.addItem(ListItem.createSeparator());
      }
      screen.addItem(new ListItem("Оплатить этот избранный платеж с баланса Walletix можно отправив SMS с текстом"));
      // SMS text: "AD" + short number + "*" + amount
      StringBuffer sb = new StringBuffer("AD").append(payment.attempts).append("*").append(payment.totalAmount);
      ListItem codeItem = new ListItem(sb.toString(), 1, null, BaseItem.boldFont);
      codeItem.highlighted = true;
      // Highlights the short number, which starts right after the two-letter prefix and spans its
      // digit count.
      codeItem.setSelection(2, String.valueOf(payment.attempts).length(), 16711680);
      screen.addItem(codeItem);
      
      ListItem numberItem = new ListItem("на номер 5550.");
      // Marks the number inside this sentence by offset and length.
      numberItem.setSelection(9, 4, 0);
      screen.addItem(numberItem);
      
      String codeString = String.valueOf(payment.attempts);
      screen.addItem(new ListItem(new StringBuffer().append("\"").append(codeString).append("\" - короткий номер для этого избранного платежа.").toString()));
      
      screen.addItem(new ListItem("После звездочки (*) указывается сумма в рублях."));
      
      // Toggling updates the global setting, refreshes the settings screen if it is open, and
      // starts saving the settings.
      final ListItem item = ListItem.createCheckable("Отображать короткие номера в списке избранных", Settings.smsMode, true);
      item.addListener(new MenuListener() {
        public final void onMenuEvent(BaseItem item2, short eventType) {
          Settings.smsMode = item.isChecked();
          AppDisplay settingsScreen = AppDisplay.findScreen(60);
          if (settingsScreen != null) {
            Actions.handler.showSettings(settingsScreen);
          }
          Settings.instance.getSaver().startSave();
        }
      });
      screen.addItem(item);
      
      screen.addItem(
        ListItem.createText("SMS оплачивается по тарифу вашего оператора для обычных исходящих сообщений."));
      
      screen.closable = false;
      screen.show();
      // Commands are added after show(), and the given listener receives them; from this form that
      // leads back into onMenuEvent.
      screen.menu.addCommand(payBySmsCommand);
      screen.menu.addCommand(Actions.confirmCommand);
      
      screen.menu.setListener(l);
      
      AppDisplay.showScreen(screen);
    } else if (command == payBySmsCommand)
    {
      // The payment is read back from screen 280 rather than taken from the argument.
      final Payment favorite = (Payment)AppDisplay.findScreen(280).payment;
      if (favorite.getBank() != null)
      {
        Actions.confirmPayment(favorite, false, new Command[] {Actions.backCommand, Actions.openListCommand }, new MenuListener() {
          public final void onMenuEvent(BaseItem item, short eventType) {
            Command command = item.getSelectedCommand();
            if (command == Actions.openListCommand)
            {
              PaymentList list = new PaymentList(1);
              list.addElement(favorite);
              list.sendAdCode(cb); return;
            }
            if (command == Actions.backCommand)
            {
              AppDisplay.goBack();
            }
            
          }
        });
      } else {
        PaymentList list = new PaymentList(1);
        list.addElement(favorite);
        list.sendAdCode(cb);
      }
    }
  }
  
  /**
   * Errors and cancels are passed straight to the shared handler.
   */
  public final boolean onError(XmlSerializable obj, String text, PaymentTask task)
  {
    return Actions.handler.onError(obj, text, task);
  }
  
  public final boolean onCancel(XmlSerializable obj, String text, PaymentTask task) {
    return Actions.handler.onCancel(obj, text, task);
  }
  
  public final boolean onProgress(XmlSerializable obj, String text, int code)
  {
    // Code 331 shows the message, zeroes the total and insurance and redisplays the amount instead
    // of forwarding to the shared handler.
    if (code == 331)
    {
      showAlert("Walletix", AlertType.INFO, text);
      this.payment.totalAmount = "0";
      this.payment.insuranceCode = "0";
      refreshAmount();
      return true;
    }
    return Actions.handler.onProgress(obj, text, code);
  }
  
  /**
   * A reply for this payment on provider 198 redisplays the amount. A null object means the SMS
   * send path, so the home screen appears with a fixed success message. For kind 60, selecting on
   * the alert opens the payment list if the payment is now verified, or returns to this form.
   */
  public final boolean onResult(XmlSerializable object, String message, PaymentTask task) {
    if ((object == this.payment) && (this.provider.code == 198)) {
      refreshAmount();
    }
    if (message != null) {
      MenuListener listener = this;
      if (object == null)
      {
        AppDisplay.showScreen((Displayable)Actions.homeScreen);
        message = "SMS c платежом успешно отправлена.";
        listener = null;
      }
      if ((object != null) && (object.getKind() == 60))
      {
        listener = new MenuListener() {
          public final void onMenuEvent(BaseItem item, short eventType) {
            if (eventType == 3) {
              if (PaymentForm.this.payment.getVerified()) {
                PaymentForm.this.openPaymentList();
                return;
              }
              AppDisplay.showScreen((Displayable)PaymentForm.instance);
            }
          }
        };
      }
      showAlert("Walletix", AlertType.INFO, message, listener);
    }
    return true;
  }
  
  /**
   * Copies the amount field into totalAmount and the write-off field, or the same total when there
   * is no percent fee, into amount; the constructor creates writeOffField whenever hasPercentFee
   * is true.
   */
  private void syncAmounts()
  {
    this.payment.totalAmount = this.amountField.getAmountText();
    this.payment.amount = (this.provider.hasPercentFee() ? 
      this.writeOffField.getAmountText() : this.payment.totalAmount);
  }
  
  /**
   * Clears each record's payload so the records no longer point at this screen's inputs before the
   * base class closes.
   */
  public final void onClose()
  {
    try
    {
      Vector v = this.payment.getFields();
      int cnt = v.size();
      for (int i = 0; i < cnt; i++) {
        ((RecordBase)v.elementAt(i)).payload = null;
      }
      super.onClose();return;
    }
    catch (Exception localException) {}
  }
  
  static
  {
    mode = 0;
  }
}
