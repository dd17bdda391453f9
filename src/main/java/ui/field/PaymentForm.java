/*
 * Edits a value as a group of segments, either parsed from a pattern of literal text and \d or \w
 * blocks or laid out by factories for a money sum or a date. mode decides which command is
 * offered; choosing it by menu or touch opens a platform Form, TextBox or DateField screen
 * prefilled from the segments, and commandAction writes the confirmed value back and shows the
 * owner again. The sum and date helpers address segments by fixed index, so they rely on the
 * layouts their factories create.
 */
package ui.field;

import app.payment.Payment;
import ui.AppDisplay;
import ui.BaseItem;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

final public class PaymentForm extends T9Editor {

    public final static Command enterNumberCommand2 = new Command("Ввести номер", Command.ITEM, 50);
    public final static Command chooseDateCommand = new Command("Выбрать дату", Command.ITEM, 50);

    private final static byte DIGIT_ENTRY = 0;
    private final static byte DIGIT_ENTRY_WITHOUT_ZERO = 1;
    private final static byte DATE_ENTRY = 2;
    /**
     * Set by the factories; a form built from a pattern stays in DIGIT_ENTRY. It picks the command
     * in updateCommands and the branch taken in onMenuEvent, commandAction and handleTouch.
     */
    private byte mode = DIGIT_ENTRY;

    private String format;
    private final int length;
    /**
     * Index of the last pattern character consumed, -1 before parsing starts.
     */
    private int position = -1;
    /**
     * Capacity given to * and + blocks, and the maximum size of the native entry screens.
     */
    private int maxSize;

    /**
     * Shared by setDate and getDate2; getDate2 sets only year, month and day, so the time of day
     * stays at whatever the calendar last held.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Used by the factories, which install their own segments; format stays null and length -1, so
     * no pattern is parsed.
     */
    protected PaymentForm() {
        this.maxSize = -1;
        this.length = -1;
        this.focusable = true;
    }

    public PaymentForm(String format, int maxSize) throws IllegalArgumentException {
        this(format, null, maxSize);
    }

    /**
     * format, length and maxSize must be set before buildFields parses the pattern, and the
     * segments must exist before setText fills them.
     */
    private PaymentForm(String format, String text, int maxSize) throws IllegalArgumentException {
        font = baseFont;
        focusable = true;
        this.format = format;
        this.length = format.length();
        this.maxSize = maxSize;
        this.text = text;
        buildFields();
        if (text != null) {
            setText(text);
        }
        updateCommands();
    }

    /**
     * Collects segments until nextToken returns null at the end of the pattern. Example: \d{3}-\d*
     * yields a 3-wide digit block, the static text "-" and a free-length digit block of capacity
     * maxSize.
     */
    protected final void buildFields() {
        resetParse();
        Vector v = new Vector(10);
        while (true) {
            BlockField t = nextToken();
            if (t != null) {
                v.addElement(t);
            } else {
                break;
            }
        }
        BlockField[] arr = new BlockField[v.size()];
        v.copyInto(arr);
        super.buffer = new FieldGroup(this, arr);
    }

    /**
     * Sum mode wins over the phone pattern, which wins over date mode; anything else gets the
     * plain text command.
     */
    protected final void updateCommands() {
        clearCommands();
        if (mode == DIGIT_ENTRY_WITHOUT_ZERO) {
            addCommand(enterSumCommand);
        } else if ("(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(format)) {
            addCommand(enterNumberCommand2);
        } else if (mode == DATE_ENTRY) {
            addCommand(chooseDateCommand);
        } else {
            addCommand(enterTextCommand);
        }
        addListener(this);
    }

    public final void onMenuEvent(BaseItem item, short action) {
        if (action == 3 && "(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(format) && item == this && item.getSelectedCommand() == enterNumberCommand2) {
            // Opens a phone-number entry prefilled with the current digits, limited to 12
            // characters.
            TextField tf = new TextField("Номер телефона:", getValue().trim(), 12, TextField.PHONENUMBER);
            Form form = new Form("QIWI");
            form.append(tf);
            form.addCommand(cancelCommand);
            form.addCommand(okCommand);
            form.setCommandListener(this);
            AppDisplay.getDisplay().setCurrent(form);
        } else if (action == 3 && mode == DIGIT_ENTRY_WITHOUT_ZERO && item == this && item.getSelectedCommand() == enterSumCommand) {
            // Prefills a decimal entry with the amount, such as "150.05", or "150" when kopecks
            // are 0.
            String sum = formatAmount().trim();
            TextField tf = new TextField("Сумма:", sum, maxSize, TextField.DECIMAL);
            Form form = new Form("QIWI");
            form.append(tf);
            form.addCommand(cancelCommand);
            form.addCommand(okCommand);
            form.setCommandListener(this);
            AppDisplay.getDisplay().setCurrent(form);
        } else if (action == 3 && mode == DIGIT_ENTRY && item == this && this.getSelectedCommand() == enterTextCommand) {
            final String text2 = getValue().trim();
            // The fourth TextBox argument is its input constraints, taken here from caretPosition.
            final int cp = caretPosition();
            TextBox accessForm = new TextBox("", text2, maxSize, cp);
            accessForm.addCommand(cancelCommand);
            accessForm.addCommand(okCommand);
            accessForm.setCommandListener(this);
            AppDisplay.getDisplay().setCurrent(accessForm);
        } else if (action == 0 && DIGIT_ENTRY_WITHOUT_ZERO == mode) {
            // удаляем дурацкие ноли впереди
            final FieldGroup fieldGroup = (FieldGroup) super.buffer;
            final BlockField field = fieldGroup.fields[0];
            String text2 = field.getString();
            // Acts only while the rubles segment has focus: an empty one becomes "0", and one
            // leading zero is dropped per event, so "05" becomes "5" and "007" becomes "07".
            if (fieldGroup.index == 0) {
                if (text2.length() == 0) {
                    text2 = "0";
                    field.setString(text2);
                } else if (text2.charAt(0) == '0' && text2.length() != 1) {
                    text2 = text2.substring(1);
                    field.setString(text2);
                } else {
                    // no changes
                    return;
                }
            }
        } else if (action == 4 || action == 0) {
            // Repaints for the first editable segment. In sum mode only action 4 reaches this
            // branch, and a first segment holding just "0" ends the loop without a repaint.
            final FieldGroup fieldGroup = (FieldGroup) super.buffer;
            int n = fieldGroup.fields.length;
            for (int i = 0; i < n; i++) {
                final BlockField field = fieldGroup.fields[i];
                final TextBuffer src = field;
                if (field.mode != 1) {
                    final String text2 = src.getString().trim();
                    if (text2.length() == 1 && text2.charAt(0) == '0') {
                        if (mode == DIGIT_ENTRY_WITHOUT_ZERO) {
                            break;
                        }
                    }
                    if (text2.trim().length() == 0) {
                        repaintOwner();
                        return;
                    }
                    repaintOwner();
                    return;
                }
            }
        } else if (action == 3 && mode == DATE_ENTRY && this.getSelectedCommand() == chooseDateCommand) {
            final Form dateForm = new Form("");
            final DateField df = new DateField("Укажите дату:", DateField.DATE);
            Date date;
            // Segments that don't parse as numbers make the picker start at the current date.
            try {
                date = getDate2();
            } catch (Exception e) {
                date = new Date();
            }
            df.setDate(date);
            dateForm.append(df);
            dateForm.addCommand(cancelCommand);
            dateForm.addCommand(okCommand);
            dateForm.setCommandListener(this);
            AppDisplay.getDisplay().setCurrent(dateForm);
        } else {
            super.onMenuEvent(item, action);
        }
    }

    public final void commandAction(Command command, Displayable screen) {
        boolean process = false;
        // Each entry screen holds its single input at index 0, which the casts here rely on.
        if (command == okCommand) {
            // In date mode process stays false, so the owner is shown again without a refresh.
            if (mode == DATE_ENTRY) {
                final Form form = (Form) screen;
                final DateField df = (DateField) form.get(0);
                setDate(df.getDate());
            } else {
                String value;
                if (screen instanceof Form) {
                    final Form form = (Form) screen;
                    final TextField tf = (TextField) form.get(0);
                    value = tf.getString();
                } else {
                    final TextBox tb = (TextBox) screen;
                    value = tb.getString();
                }
                if (mode == DIGIT_ENTRY) {
                    // Keeps only the last ten characters to fit the ten digit slots, so
                    // "+71234567890" gives "1234567890".
                    if ("(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(format)) {
                        if (value.length() > 10) {
                            value = value.substring(value.length() - 10);
                        }
                        setText2(value);
                        process = true;
                    } else {
                        // setText2 spreads the value over editable segments only; if it throws,
                        // setText is tried, which also lets static segments take their share.
                        try {
                            setText2(value);
                            process = true;
                        } catch (Exception e) {
                            try {
                                // setText
                                setText(value);
                                process = true;
                            } catch (Exception e2) {
                            }
                        }
                    }
                } else if (mode == DIGIT_ENTRY_WITHOUT_ZERO) {
                    // A value that does not parse leaves the segments unchanged and skips the
                    // refresh.
                    try {
                        final long amount = Payment.parseAmount(value);
                        setAmount(Payment.getRubles(amount), Payment.getKopecks(amount));
                        process = true;
                        notifyChanged();
                    } catch (Exception ignored) {
                    }
                }
            }
            AppDisplay.getDisplay().setCurrent(getOwner());
            if (process) {
                getOwner().refresh();
            }
        } else {
            super.commandAction(command, screen);
        }
    }

    /**
     * Returns a TextBox constraints value, not a position: the single segment's character class
     * mapped by mapConstraints, or 0 (TextField.ANY) when the pattern has several segments.
     */
    private int caretPosition() {
        final FieldGroup buffer2 = (FieldGroup) super.buffer;
        int cp = 0;
        if (buffer2.fields.length == 1) {
            cp = super.mapConstraints(buffer2.fields[0].charClass);
        }
        return cp;
    }

    /**
     * Layout is rubles at index 0 (free length, up to 8 digits), a static marker, kopecks at index
     * 2 (two digits, '0' fill) and a closing marker; parseRubles, parseKopecks and setAmount
     * depend on these indices.
     */
    public static PaymentForm createSum(long rubles, int kopecks) {
        final PaymentForm sumEditor = new PaymentForm();
        sumEditor.mode = DIGIT_ENTRY_WITHOUT_ZERO;
        sumEditor.updateCommands();
        sumEditor.maxSize = 11;
        final BlockField rublesPart = new BlockField((byte) 3, 8, 1);
        final BlockField rubMarker = new BlockField(" руб. ");
        final BlockField kopecksPart = new BlockField((byte) 2, 2, '0', 1);
        final BlockField kopMarker = new BlockField(" коп.");
        sumEditor.buffer = new FieldGroup(sumEditor, new BlockField[]{rublesPart, rubMarker, kopecksPart, kopMarker});
        sumEditor.setAmount(rubles, kopecks);
        // With zero rubles the cursor sits after the "0" in the rubles segment; otherwise focus
        // returns to its start.
        if (rubles == 0) {
            rublesPart.setCursor(1);
        } else {
            ((FieldGroup) sumEditor.buffer).focusFirst();
        }
        return sumEditor;
    }

    public static PaymentForm createEmptySum() {
        return createSum(0, 0);
    }

    /**
     * Null or empty input changes nothing and keeps the current focus. Example with the phone
     * pattern: "1234567890" fills 123, 456, 78 and 90.
     */
    public final void setText2(final String number) {
        if (number == null || number.length() == 0) {
            return;
        }
        final FieldGroup b = (FieldGroup) super.buffer;
        try {
            int pos = 0;
            final int length = b.fields.length;
            if (length == 1) {
                final BlockField s = b.fields[0];
                s.setString(number);
            } else {
                // Hands each editable block the next capacity-sized slice; a slice running past
                // the end is cut at the end, and a block starting past it is left empty.
                for (int i = 0; i < length; i++) {
                    final BlockField e = b.fields[i];
                    if (e.mode != 1) {
                        final int newPos = pos + e.getCapacity();
                        String substr = "";
                        try {
                            substr = number.substring(pos, Math.min(newPos, number.length()));
                        } catch (Exception ignored) {
                        }
                        e.setString(substr);
                        pos = newPos;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        b.focusFirst();
    }

    /**
     * Unlike setText2, the slicing also steps over static segments. Empty or null text leaves the
     * segments as they are but still refocuses.
     */
    public final void setText(final String text) {
        final FieldGroup b = (FieldGroup) super.buffer;
        if (text != null && text.length() != 0) {
            int pos = 0;
            int length = b.fields.length;
            for (int i = 0; i < length; i++) {
                final BlockField s = b.fields[i];
                final int partSize = s.getCapacity();
                // The slice end is pos plus capacity, capped at the text length. A static block
                // takes its width of the text but keeps its own.
                final int newPos = Math.min(pos + partSize, text.length());
                if (s.mode != 1) {
                    s.setString(text.substring(pos, newPos));
                }
                pos = newPos;
            }
        }
        b.focusFirst();
    }

    /**
     * Joins editable segments only, so static text such as brackets is left out; a null slot ends
     * the scan.
     */
    public final String getValue() {
        final int length = ((FieldGroup) super.buffer).fields.length;
        StringBuffer sb = new StringBuffer(16);
        for (int i = 0; i < length; i++) {
            final BlockField field = ((FieldGroup) super.buffer).fields[i];
            if (field == null) {
                break;
            }
            if (field.mode != 1) {
                final String s = field.getString();
                sb.append(s);
            }
        }
        return sb.toString();
    }

    /**
     * Example: rubles 150 and kopecks 5 give "150.05"; kopecks 0 give "150".
     */
    public final String formatAmount() {
        StringBuffer amount = new StringBuffer();
        amount.append(parseRubles());
        final int kopecks = parseKopecks();
        if (kopecks != 0) {
            amount.append('.').append(kopecks < 10 ? "0" + kopecks : Integer.toString(kopecks));
        }
        return amount.toString();
    }

    /**
     * Example: 150 rubles and 5 kopecks give 15005.
     */
    public final long getAmountCents() {
        return parseRubles() * 100 + parseKopecks();
    }

    private long parseRubles() {
        final BlockField r = ((FieldGroup) super.buffer).fields[0];
        final String text = r.getString().trim();
        long rubles = 0;
        if (text.length() != 0) {
            // Blank rubles count as 0; other non-numeric text throws NumberFormatException.
            rubles = Long.parseLong(text);
        }
        return rubles;
    }

    private int parseKopecks() {
        final BlockField k = ((FieldGroup) super.buffer).fields[2];
        final String text = k.getString().trim();
        // There is no blank check here: empty or non-numeric kopecks throw NumberFormatException.
        return Integer.parseInt(text);
    }

    public final void setAmount(final long rub, final int kop) {
        FieldGroup b = (FieldGroup) super.buffer;
        final BlockField t1 = b.fields[0];
        t1.setString(Long.toString(rub));
        final BlockField t2 = b.fields[2];
        // Kopecks below 10 get a leading zero to fill both digit slots, so 5 is stored as "05".
        t2.setString(kop < 10 ? "0" + kop : Integer.toString(kop));
    }

    public final boolean isComplete() {
        return ((FieldGroup) super.buffer).isValid();
    }

    /**
     * Segments are day at index 0, month at 2 and year at 4, separated by static dots; all are
     * digit blocks with '0' fill, which setFields and readFields rely on.
     */
    public static PaymentForm createDate(Date date) {
        final PaymentForm dateEditor = new PaymentForm();
        dateEditor.mode = DATE_ENTRY;
        dateEditor.updateCommands();
        final BlockField day = new BlockField((byte) 2, 2, '0', 1);
        final BlockField point1 = new BlockField(".");
        final BlockField month = new BlockField((byte) 2, 2, '0', 1);
        final BlockField point2 = new BlockField(".");
        final BlockField year = new BlockField((byte) 2, 4, '0', 1);
        dateEditor.buffer = new FieldGroup(dateEditor, new BlockField[]{day, point1, month, point2, year});
        // setDate with null uses the current date; focusFirst then puts the cursor at the start of
        // the day.
        dateEditor.setDate(date);
        ((FieldGroup) dateEditor.buffer).focusFirst();
        return dateEditor;
    }

    public static PaymentForm createToday() {
        return createDate(null);
    }

    private void setDate(Date date) {
        calendar.setTime(date == null ? new Date() : date);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so 1 is added for display; getDate2 subtracts it again.
        final int month = calendar.get(Calendar.MONTH) + 1;
        final int year = calendar.get(Calendar.YEAR);
        setFields(new int[]{day, month, year});
    }

    private void setFields(final int[] date) {
        FieldGroup b = (FieldGroup) super.buffer;
        String tmp = Integer.toString(date[0]);
        // Single-digit values get a leading zero, so 7 becomes "07".
        if (tmp.length() == 1) {
            tmp = "0" + tmp;
        }
        final BlockField t1 = b.fields[0];
        t1.setString(tmp);    // day
        tmp = Integer.toString(date[1]);
        if (tmp.length() == 1) {
            tmp = "0" + tmp;
        }
        final BlockField t2 = b.fields[2];
        t2.setString(tmp);   // month
        final BlockField t3 = b.fields[4];
        t3.setString(Integer.toString(date[2]));  // year
    }

    /**
     * Non-numeric segments make readFields throw NumberFormatException.
     */
    public final Date getDate2() {
        final int[] fields = readFields();
        calendar.set(Calendar.YEAR, fields[0]);
        calendar.set(Calendar.MONTH, fields[1] - 1);
        calendar.set(Calendar.DAY_OF_MONTH, fields[2]);
        return calendar.getTime();
    }

    private int[] readFields() {
        FieldGroup b = (FieldGroup) super.buffer;
        final BlockField t1 = b.fields[0];
        final int day = Integer.parseInt(t1.getString());
        final BlockField t2 = b.fields[2];
        final int month = Integer.parseInt(t2.getString());
        final BlockField t3 = b.fields[4];
        final int year = Integer.parseInt(t3.getString());
        // Order is year, month, day; getDate2 and formatDate read only these first three slots.
        return new int[]{year, month, day, 0, 0, 0};
    }

    public final String formatDate() {
        int[] fields = readFields();
        // Prints day.month.year without leading zeros, so "07" turns into 7.
        return String.valueOf(fields[2]) + '.' + String.valueOf(fields[1]) + '.' + String.valueOf(fields[0]);
    }

    /**
     * Grammar: a run of literal characters up to the next backslash becomes a static segment. A
     * backslash, then d (digits) or w or another backslash (any character), then * (optional free
     * length), + (required free length) or {n} (fixed width n) becomes an editable segment.
     * Anything else throws IllegalArgumentException with the pattern and position.
     */
    private BlockField nextToken() throws IllegalArgumentException {
        byte mode = 1;
        int capacity = maxSize;
        boolean optional = true;
        String staticPart = null;
        int chars = 255;

        char ch;
        switch (ch = nextChar()) {
            case '\n':
                return null;
            case '\\':
                switch (ch = nextChar()) {
                    case '\\':
                        chars = 255;
                        break;
                    case 'd':
                        chars = 1;
                        break;
                    case 'w':
                        chars = 255;
                        break;
                    default:
                        throw new IllegalArgumentException("[" + format + "](" + position + ")");
                }
                switch (ch = nextChar()) {
                    case '+':
                        optional = false;
                        // falls through
                    case '*':
                        mode = 3;
                        break;
                    case '{':
                        mode = 2;
                        // read capacity
                        boolean continue_ = true;
                        // Characters are gathered until the closing brace; reaching the end first
                        // is an error, and a non-number inside is rethrown as
                        // IllegalArgumentException.
                        String lexem = "";
                        while (continue_) {
                            ch = nextChar();
                            if (ch == '}') {
                                continue_ = false;
                            } else if (ch == '\n') {
                                throw new IllegalArgumentException("Lex } not found! [" + format + "](" + position + ")");
                            } else {
                                lexem += ch;
                            }
                        }
                        try {
                            capacity = Integer.parseInt(lexem);
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("[" + format + "](" + position + ")\n" + e.toString());
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("[" + format + "](" + position + ") char = " + ch);
                }
                break;
            default:
                mode = 1;
                final StringBuffer sb = new StringBuffer(2);
                sb.append(ch);
                // Scans ahead without nextChar and moves position only past accepted characters,
                // so the next token starts at the backslash that ended the run.
                for (int i = position + 1; ; i++) {
                    if (i != maxSize - 1) {
                        try {
                            ch = format.charAt(i);
                        } catch (Exception e) {
                            break;
                        }
                        if (ch != '\\' && ch != '\n') {
                            sb.append(ch);
                            position = i;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                staticPart = sb.toString();
                break;
        }
        BlockField result;

        if (staticPart != null) {
            result = new BlockField(staticPart);
        } else {
            result = new BlockField(mode, capacity);
            result.charClass = chars;
            result.required = !optional;
        }
        return result;
    }

    private void resetParse() {
        position = -1;
    }

    /**
     * Past the end it returns '\n' as the end marker, so a newline inside the pattern also ends
     * parsing.
     */
    private char nextChar() {
        if (position + 1 < length) {
            position++;
            return format.charAt(position);
        }
        return '\n';
    }

    /**
     * A touch picks the same command the menu offers for the mode and sends action 3, so
     * onMenuEvent opens the matching entry screen; every path reports the touch as handled.
     */
    protected final boolean handleTouch() {
        if (mode == DIGIT_ENTRY_WITHOUT_ZERO && commands.contains(enterSumCommand)) {
            selectedCommand = enterSumCommand;
            notifyListeners((short) 3);
            return true;
        } else if (mode == DIGIT_ENTRY) {
            if (commands.contains(enterNumberCommand2)) {
                selectedCommand = enterNumberCommand2;
                notifyListeners((short) 3);
                return true;
            } else {
                if (commands.contains(enterTextCommand)) {
                    selectedCommand = enterTextCommand;
                    notifyListeners((short) 3);
                    return true;
                }
            }
        } else if (mode == DATE_ENTRY) {
            selectedCommand = chooseDateCommand;
            notifyListeners((short) 3);
            return true;
        }
        return true;
    }
}
