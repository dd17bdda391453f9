/*
 * Replaces the PAY_TYPE text field with a list of eight fixed choices, each holding an Integer
 * from 1 to 8. The parameter's value stores the chosen number as a string and extra stores the
 * choice's label, both written in onEvent when the picker reports command 1.
 */
package app.payment.ui;

import app.util.Encoder;

import app.dialog.Item;
import app.dialog.MenuItem;
import app.dialog.OptionPicker;

import app.payment2.ParamRecord;
import app.payment2.PaymentForm;

import java.util.Vector;

final public class PayTypeSelector extends PaymentForm  {
   
   private OptionPicker chooser;
   
   protected void addField(ParamRecord param) {
      if ("PAY_TYPE".equals(param.name)) {
        form.addText(Encoder.encode(param.description));
         Vector items = new Vector(8);
         
     		items.addElement(MenuItem.createWithData("\u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442(\u0430\u0432\u0430\u043d\u0441)", new Integer(1)));
     		items.addElement(MenuItem.createWithData("\u0422\u0435\u043b\u0435\u0444\u043e\u043d\u0438\u044f", new Integer(2)));
     		items.addElement(MenuItem.createWithData("\u0423\u0440\u0430\u043b\u0441\u0432\u044f\u0437\u044c\u0438\u043d\u0444\u043e\u0440\u043c", new Integer(3)));
     		items.addElement(MenuItem.createWithData("\u0420\u043e\u0441\u0442\u0435\u043b\u0435\u043a\u043e\u043c", new Integer(4)));
     		items.addElement(MenuItem.createWithData("\u0421\u043e\u0432\u0438\u043d\u0442\u0435\u043b", new Integer(5)));
     		items.addElement(MenuItem.createWithData("\u041a\u043e\u043c\u0441\u0442\u0430\u0440", new Integer(6)));
     		items.addElement(MenuItem.createWithData("\u041c\u0422\u0422", new Integer(7)));
     		items.addElement(MenuItem.createWithData("\u0410\u0443\u0434\u0438\u043e\u0442\u0435\u043b\u0435", new Integer(8)));
         
        chooser = new OptionPicker(param.description, items);
        chooser.setListener(this);
        form.append(chooser);
        
        // Falls back to the first choice when value is null or matches no choice's number.
        MenuItem selected = (MenuItem)items.elementAt(0);
        if (param.value != null) {
           for (int i = 0; i < items.size(); i++) {
              MenuItem candidate = (MenuItem)items.elementAt(i);
              if (candidate.data.toString().equals(param.value)) {
                 selected = candidate;
                 break;
              }
           }
        }
        chooser.select(selected);
      }
      else
         super.addField(param);
   }
   
   /**
    * Always valid, since the value can only come from the fixed list.
    */
   protected boolean validateField(ParamRecord param) {
      if ("PAY_TYPE".equals(param.name))
         return true;
      else
         return super.validateField(param);
   }
   
   public void onEvent(Item source, short cmdID) {
      ParamRecord param = order.getCatalog().findParam("PAY_TYPE");
      // Command 1 from this picker copies the selection into the parameter; other events go to the
      // base form.
      if (cmdID == 1 && source == chooser) {
         Item item = chooser.getSelected();
         param.value = item.data.toString();
         param.extra = item.getText();
      }
      else
         super.onEvent(source, cmdID);
   }
}
