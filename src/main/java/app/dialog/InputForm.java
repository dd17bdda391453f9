/*
 * Editable field made of fixed and variable input blocks, built either from a small regex-like
 * pattern or by factory methods for a money amount or a calendar date. The mode selects which
 * command the field offers and how onOk, onEvent and commandAction behave: pattern fields open a
 * text editor or phone entry, money fields a decimal entry, and date fields a date picker. Values
 * typed on those native screens come back through commandAction and are spread over the blocks by
 * fillFields or fillSegments. Readers such as getDigits, getAmountText and getDateParts depend on
 * the block order that the factories and the pattern parser build.
 */
package app.dialog;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.payment2.Payment;

public final class InputForm extends TextField2 {
    /**
     * Shared by every instance; onEvent and onOk compare commands by identity, so these must be
     * the very objects that updateCommands adds.
     */
    private static Command enterCommand = new Command("Ввести номер", Command.ITEM, 50);
    private static Command dateCommand = new Command("Выбрать дату", Command.ITEM, 50);
    /**
     * 0 for a pattern field, 1 for a money amount, 2 for a date; the factories set it before they
     * call updateCommands.
     */
    private byte mode = 0;
    private String pattern;
    /**
     * Pattern length, the bound at which nextChar stops; -1 for factory-built fields, which have
     * no pattern.
     */
    private final int maxLength;
    /**
     * Total character budget; for pattern fields it caps the summed block capacities in
     * buildFields and is the default length of * and + segments. Money fields use 11.
     */
    private int maxChars;
    /**
     * Shared by setDate and getDate2, so any field that getDate2 does not set keeps its value from
     * the last setDate or from construction.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Index of the last pattern character read by nextChar; -1 means nothing has been read yet.
     */
    private int position = -1;

    /**
     * Used only by the factories, which set the mode and install their own editor afterwards; no
     * pattern is parsed.
     */
    protected InputForm() {
        maxChars = -1;
        maxLength = -1;
        selectable = true;
    }

    /**
     * Escaped parentheses are unescaped first, so a pattern written as \(\d{3}\)\d{3}-\d{2}-\d{2}
     * matches the phone literal that the other methods compare against. A day.month.year pattern
     * yields a date field filled segment by segment; any other pattern is parsed into blocks and
     * filled through setText.
     */
    public static InputForm create(String pattern, int maxChars, String text, boolean useMask) {
        if (pattern.indexOf("\\(") != -1) {
            for (int i = 0; i < pattern.length(); i++) {
                if (pattern.charAt(i) == '\\' && pattern.charAt(i + 1) == '(') {
                    // Removing the two characters shifts the rest left, so index i now holds the
                    // character that followed the parenthesis.
                    pattern = pattern.substring(0, i) + pattern.substring(i + 2);
                }
            }
        }
        if (pattern.indexOf("\\)") != -1) {
            for (int i = 0; i < pattern.length(); i++) {
                if (pattern.charAt(i) == '\\' && pattern.charAt(i + 1) == ')') {
                    pattern = pattern.substring(0, i) + pattern.substring(i + 2);
                }
            }
        }

        InputForm composite;
        if ("\\d{2}.\\d{2}.\\d{4}".equals(pattern)) {
            composite = InputForm.createDate(null);
            composite.fillSegments(text);
        } else {
            composite = new InputForm(pattern, maxChars);
            composite.setText(text, useMask);
        }
        return composite;
    }

    /**
     * maxLength must be set before buildFields, because nextChar is bounded by it; commands are
     * chosen only after the blocks exist.
     */
    public InputForm(String pattern, int max) {
        font = TextField2.INPUT_STYLE;
        selectable = true;
        this.pattern = pattern;
        maxLength = pattern.length();
        this.maxChars = max;
        buildFields();
        updateCommands();
    }

    /**
     * Starting from position -1, segments are read until nextSegment returns null at the end of
     * the pattern.
     */
    protected final void buildFields() {
        position = -1;
        int width = 0;
        Vector list = new Vector(10);
        InputBlock segment;
        while ((segment = nextSegment()) != null) {
            width += segment.capacity();
            list.addElement(segment);
        }
        // When the summed capacities exceed the budget, each type 3 block is resized to what
        // remains after the other blocks. For example, a total of 15 with a type 3 block of 10 and
        // maxChars 8 gives 8 - (15 - 10) = 3.
        if (width > maxChars) {
            for (int i = list.size() - 1; i >= 0; i--) {
                InputBlock s = (InputBlock) list.elementAt(i);
                if (s.type == 3) {
                    s.setLength(maxChars - (width - s.capacity()));
                }
            }
        }
        InputBlock[] array = new InputBlock[list.size()];
        list.copyInto(array);
        editor = new CompositeInput(this, array);
    }

    /**
     * Mode is tested before the phone pattern, so a money field never gets the phone command. The
     * field registers itself last so that it receives its own command events in onEvent.
     */
    protected final void updateCommands() {
        clearCommands();
        if (mode == 1) {
            addCommand(INPUT_COMMAND);
        } else if ("(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(pattern)) {
            addCommand(enterCommand);
            addListener(new StepListener(this));
        } else if (mode == 2) {
            addCommand(dateCommand);
        } else {
            addCommand(EDIT_COMMAND);
        }
        addListener(this);
    }

    /**
     * Without a pattern, only a catch-all pattern is stored and the blocks stay as they are.
     * Forced input and phone numbers are treated as bare characters for the non-literal blocks.
     * Other text is first matched block by block, separators included, and falls back to bare
     * characters if that throws.
     */
    public final void setText(String val, boolean forced) {
        if (pattern == null) {
            pattern = "\\w";
            return;
        }
        if (forced || pattern.equals("(\\d{3})\\d{3}-\\d{2}-\\d{2}")) {
            fillFields(val);
        } else {
            try {
                fillSegments(val);
            } catch (Exception e) {
                fillFields(val);
            }
        }
    }

    /**
     * Phone fields return bare digits whatever the flags; other fields do so only when both flags
     * are set, and otherwise return the formatted text.
     */
    public final String getValue(boolean unformat, boolean extended) {
        if (unformat && extended || "(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(pattern)) {
            return getDigits();
        }
        return getText();
    }

    /**
     * Code 3 is what onOk sends for an activated command; each command opens a native screen whose
     * OK or Cancel returns through commandAction. Code 0 follows value changes such as those from
     * fillFields and setAmount.
     */
    public final void onEvent(Item base, short keyCode) {
		if (keyCode == 3 && "(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(pattern) && base == this && base.getCommand() == enterCommand) {
			// Prefilled with the current digits and allows 12 characters; commandAction keeps only
			// the last 10.
			TextField input = new TextField("Номер телефона:",
					getDigits().trim(), 12, TextField.PHONENUMBER);
			Form form = new Form("QIWI");
			form.append(input);
			form.addCommand(CANCEL_COMMAND);
			form.addCommand(OK_COMMAND);
			form.setCommandListener(this);
			Form2.getDisplay().setCurrent(form);
			Form2.getDisplay().setCurrentItem(input);
		} else if (keyCode == 3 && mode == 1 && base == this && base.getCommand() == INPUT_COMMAND) {
			// Prefilled from getAmountText and limited to maxChars, which the money factories set
			// to 11.
			final String amount = getAmountText().trim();
			TextField input = new TextField("Сумма:",
					amount, maxChars, TextField.DECIMAL);
			Form form = new Form("QIWI");
			form.append(input);
			form.addCommand(CANCEL_COMMAND);
			form.addCommand(OK_COMMAND);
			form.setCommandListener(this);
			Form2.getDisplay().setCurrent(form);
			Form2.getDisplay().setCurrentItem(input);
		} else if (keyCode == 3 && mode == 0 && base == this && getCommand() == EDIT_COMMAND) {
			final String digits = getDigits().trim();
			TextField2 composite = this;
			// A single-block field gets constraints derived from that block's character class,
			// which nextSegment stores in the block's maxChars; multi-block fields accept any
			// text.
			int contraints = TextField.ANY;
			CompositeInput di = (CompositeInput) composite.editor;
			if (di.items.length == 1) {
				InputBlock b = di.items[0];
				contraints = composite.getConstraints(b.maxChars);
			}
			TextBox box = new TextBox("", digits, maxChars, contraints);
			box.addCommand(CANCEL_COMMAND);
			box.addCommand(OK_COMMAND);
			box.setCommandListener(this);
			Form2.getDisplay().setCurrent(box);
        } else if (keyCode == 0 && 1 == mode) {
            CompositeInput di = (CompositeInput) editor;
            String val = di.items[0].getText();

            // Keeps the whole-number part from being empty or starting with a redundant zero
            if (di.index == 0) {
                if (val.length() == 0) {
                    di.items[0].setText("0");
                } else if (val.charAt(0) == '0' && val.length() != 1) {
                    di.items[0].setText(val.substring(1));
                }
            }
        } else if (keyCode == 4 || keyCode == 0) {
			final CompositeInput di = (CompositeInput) editor;
			final int checkCount = di.items.length;
			// Only the first non-literal block is checked: the field repaints unless this is a
			// money field whose whole part is exactly 0.
			for (int i = 0; i < checkCount; i++) {
				final InputBlock ib = di.items[i];
				if (ib.type == 1) {
					continue;
				}
				final String val = ib.getText().trim();
				if (val.length() != 1 || val.charAt(0) != '0' || mode != 1) {
					repaint();
				}
				break;
			}
		} else if (keyCode == 3 && mode == 2 && getCommand() == dateCommand) {
			Form form = new Form("");
			DateField df = new DateField("Укажите дату:", DateField.DATE);
			Date d;
			// A block that does not parse as a number, such as an empty one, makes getDate2 throw,
			// and the picker then opens on the current date.
			try {
				d = getDate2();
			} catch (Exception e) {
				d = new Date();
			}
			df.setDate(d);
			form.append(df);
			form.addCommand(CANCEL_COMMAND);
			form.addCommand(OK_COMMAND);
			form.setCommandListener(this);
			Form2.getDisplay().setCurrent(form);
		} else {
            super.onEvent(base, keyCode);
        }
    }

    /**
     * Cancel and other commands go to the superclass. On OK the picked or typed value is applied
     * according to the mode, and the owning form is shown again whatever the outcome. Listeners
     * get code 0 and the form refreshes only when the value was accepted.
     */
    public final void commandAction(Command cmd, Displayable d) {
        boolean success = false;

        if (cmd == OK_COMMAND) {
            if (mode == 2) {
                // The date picker form built in onEvent holds its DateField at index 0.
                DateField df = (DateField) ((Form) d).get(0);
                Date date = df.getDate();
                setDate(date);
                success = true;
            } else {
                String val = null;
                // Phone and amount entries arrive in a Form whose first item is a TextField; the
                // multi-block editor is a TextBox.
                if (d instanceof Form) {
                    val = ((TextField) ((Form) d).get(0)).getString();
                } else {
                    val = ((TextBox) d).getString();
                }

                if (mode == 0) {
                    if ("(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(pattern)) {
                        // Only the last 10 characters fit the digit blocks of 3, 3, 2 and 2, so
                        // 123456789012 becomes 3456789012.
                        if (val.length() > 10) {
                            val = val.substring(val.length() - 10);
                        }
                        fillFields(val);
                        success = true;
                    } else {
                        try {
                            fillFields(val);
                            success = true;
                        } catch (Exception e) {
                            try {
                                fillSegments(val);
                                success = true;
                            } catch (Exception e1) {
                            }
                        }
                    }
                } else if (mode == 1) {
                    try {
                        // If parsing throws, the amount stays unchanged and the field is not
                        // reported as changed.
                        final long amount = Payment.parseAmount(val);
                        this.setAmount(Payment.getRubles(amount), Payment.getKopecks(amount));
                        success = true;
                        notifyChanged();
                    } catch (Exception e2) {
                    }
                }
            }
            Form2.getDisplay().setCurrent(getForm());
            if (success) {
                notifyListeners((short) 0);
                getForm().refresh();
            }
        } else {
            super.commandAction(cmd, d);
        }
    }

    /**
     * Same block layout as createMoney, but with a dot separator and the given suffix after the
     * fraction; starts at 0 and 00 with the cursor after the 0.
     */
    public static InputForm createWithSuffix(String suffix) {
        InputForm composite = new InputForm();
        composite.mode = 1;
        composite.maxChars = 11;
        composite.updateCommands();

        InputBlock ib1 = new InputBlock();
        InputBlock ib2 = new InputBlock(".", (byte) 0);
        InputBlock ib3 = new InputBlock((byte) 2, 2, '0', 1);
        InputBlock ib4 = new InputBlock(" " + suffix, (byte) 0);

        composite.editor = new CompositeInput(composite, new InputBlock[]{
                ib1, ib2, ib3, ib4
        });
        composite.setAmount(0, 0);
        if (0L == 0) {
            ib1.setCursor(1);
        } else {
            ((CompositeInput) composite.editor).reset();
        }
        return composite;
    }

    /**
     * The whole part sits at index 0 and kopecks at index 2, with literal labels between and after
     * them. getRubles, getKopecks and setAmount read those indices, so this order must stay. The
     * field starts at 0 and 00 with the cursor after the 0.
     */
    public static InputForm createMoney() {
    	final InputForm composite = new InputForm();
    	composite.mode = 1;
    	composite.maxChars = 11;
        composite.updateCommands();

        final InputBlock ib1 = new InputBlock();
        final InputBlock ib2 = new InputBlock(" руб. ", (byte) 0);
        final InputBlock ib3 = new InputBlock((byte) 2, 2, '0', 1);
        final InputBlock ib4 = new InputBlock(" коп.", (byte) 0);

        composite.editor = new CompositeInput(composite, new InputBlock[]{
                ib1, ib2, ib3, ib4
        });

        composite.setAmount(0, 0);
        if (0L == 0) {
        	ib1.setCursor(1);
        } else {
            ((CompositeInput) composite.editor).reset();
        }
        return composite;
    }

    /**
     * Spreads bare characters over the non-literal blocks in order, each taking up to its
     * capacity, then resets the editor. With blocks of 3, 3, 2 and 2 and input 1234567, the blocks
     * get 123, 456, 7 and an empty string, because the last substring throws and the empty default
     * is kept. Null or empty input changes nothing.
     */
    public final void fillFields(final String val) {
    	if (val == null || val.length() == 0) {
            return;
        }
    	CompositeInput di = (CompositeInput) editor;
        try {
            int offset = 0;
            boolean fill = false;
            final int count = di.items.length;
            // A single block takes the whole string without splitting.
            if (count == 1) {
            	final InputBlock ib = di.items[0];
                ib.setText(val);
            } else {
                for (int i = 0; i < count; i++) {
                    final InputBlock ib = di.items[i];
                    if (ib.type == 1) {
                        continue;
                    }
                    int end = offset + ib.capacity();
                    // Clamping happens only when the string ends inside this block; when it ends
                    // earlier, the substring throws and the block is cleared.
                    if (val.length() < end && val.length() > offset) {
                        end = val.length();
                    }
                    String item = "";
                    try {
                        item = val.substring(offset, end);
                    } catch (Exception e) {
                    }
                    ib.setText(item);
                    offset = end;
                    fill = true;
                }
            }
            // Listeners hear code 0 only when a block was written in the loop, so a single-block
            // field is filled without notification.
            if (fill) {
                notifyListeners((short) 0);
            }
        } catch (Exception e) {
        }
        di.reset();
    }

    /**
     * Unlike fillFields, every block, literal separators included, consumes its capacity from the
     * input, so text that already contains the separators lines up with the blocks. Only
     * non-literal blocks are written, and once the input runs out the later blocks get an empty
     * string.
     */
    public final void fillSegments(final String val) {
    	CompositeInput di = (CompositeInput) editor;
    	if (val != null && val.length() != 0) {
            int offset = 0;
            final int count = di.items.length;
            for (int i = 0; i < count; i++) {
            	final InputBlock ib = di.items[i];
                final int i3 = ib.capacity();
                final int end = Math.min(offset + i3, val.length());
                if (ib.type != 1) ib.setText(val.substring(offset, end));
                offset = end;
            }
        }
        di.reset();
    }

    /**
     * Concatenates the non-literal blocks and drops separators, so a phone field reads back as
     * bare digits; a null slot ends the scan.
     */
    public final String getDigits() {
        final int count = ((CompositeInput) editor).items.length;
        final StringBuffer buffer = new StringBuffer(16);
        for (int i = 0; i < count; i++) {
            final InputBlock ib = ((CompositeInput) editor).items[i];
            if (ib == null) {
                break;
            }
            if (ib.type == 1) {
                continue;
            }
            buffer.append(ib.getText());
        }
        return buffer.toString();
    }

    /**
     * Kopecks appear only when non-zero and are padded to two digits: 12 and 5 give 12.05, while
     * 12 and 0 give 12.
     */
    public final String getAmountText() {
    	final StringBuffer b = new StringBuffer();
        b.append(getRubles());
        final int kop = getKopecks();
        if (kop != 0) {
            b.append('.').append(kop < 10 ? ("0" + kop) : Integer.toString(kop));
        }
        return b.toString();
    }

    /**
     * For 12 rubles and 5 kopecks this is 100 * 12 + 5 = 1205.
     */
    public final long getAmountKopecks() {
        return (100L * getRubles()) + getKopecks();
    }

    /**
     * An empty whole part counts as 0.
     */
    private long getRubles() {
        final String rubles = ((CompositeInput) editor).items[0].getText().trim();
        return rubles.length() == 0 ? 0 : Long.parseLong(rubles);
    }

    /**
     * An empty fraction block is not treated as 0 here; Integer.parseInt throws
     * NumberFormatException.
     */
    private int getKopecks() {
        return Integer.parseInt(((CompositeInput) editor).items[2].getText().trim());
    }

    /**
     * Kopecks are zero-padded, so 5 becomes 05; listeners get code 0 after both blocks are
     * written.
     */
    public final void setAmount(long rubles, int kopecks) {
    	final CompositeInput di = (CompositeInput) editor;
        di.items[0].setText(Long.toString(rubles));
        di.items[2].setText(kopecks < 10 ? ("0" + kopecks) : Integer.toString(kopecks));
        notifyListeners((short) 0);
    }

    public final boolean isValid() {
        return ((CompositeInput) editor).isFilled();
    }

    /**
     * Day, month and year blocks sit at indices 0, 2 and 4 between dot literals, the layout that
     * setDate and getDateParts depend on. A null date fills in today.
     */
    public static InputForm createDate(final Date date) {
    	InputForm composite = new InputForm();
        composite.mode = 2;
        composite.updateCommands();

        InputBlock ib1 = new InputBlock((byte) 2, 2, '0', 1);
        InputBlock ib2 = new InputBlock(".", (byte) 0);
        InputBlock ib3 = new InputBlock((byte) 2, 2, '0', 1);
        InputBlock ib4 = new InputBlock(".", (byte) 0);
        InputBlock ib5 = new InputBlock((byte) 2, 4, '0', 1);

        composite.editor = new CompositeInput(composite, new InputBlock[]{
                ib1, ib2, ib3, ib4, ib5
        });

        composite.setDate(date);
        ((CompositeInput) composite.editor).reset();
        return composite;
    }

    public static InputForm createToday() {
        return createDate(null);
    }

    /**
     * Calendar months start at 0, hence the + 1. Day and month are padded to two digits, so 3
     * becomes 03, while the year is written as is.
     */
    private void setDate(final Date date) {
        calendar.setTime(date == null ? new Date() : date);
        final int[] items = {
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.YEAR)
        };
        final CompositeInput di = (CompositeInput) editor;
        final String item1 = Integer.toString(items[0]);
        di.items[0].setText(item1.length() == 1 ? ("0" + item1) : item1);
        final String item2 = Integer.toString(items[1]);
        di.items[2].setText(item2.length() == 1 ? ("0" + item2) : item2);
        di.items[4].setText(Integer.toString(items[2]));
    }

    /**
     * Only year, month and day are set on the shared calendar, so the time of day comes from its
     * earlier state; the hour, minute and second parts are not applied. Non-numeric blocks make
     * getDateParts throw.
     */
    public final Date getDate2() {
        int[] p = getDateParts();
        calendar.set(Calendar.YEAR, p[0]);
        calendar.set(Calendar.MONTH, p[1] - 1);
        calendar.set(Calendar.DAY_OF_MONTH, p[2]);
        return calendar.getTime();
    }

    /**
     * Returns year, month and day, then zeros for hour, minute and second, in that order; callers
     * read p[0] as the year and p[2] as the day.
     */
    private int[] getDateParts() {
        final CompositeInput di = (CompositeInput) editor;
        final int day = Integer.parseInt(di.items[0].getText());
        final int month = Integer.parseInt(di.items[2].getText());
        final int year = Integer.parseInt(di.items[4].getText());
        final int hours = 0;
        final int minutes = 0;
        final int seconds = 0;
        return new int[]{
                    year, month, day, hours, minutes, seconds
                };
    }

    /**
     * Parts are not zero-padded, so day 5 and month 3 print as 5 and 3; the order is
     * day.month.year.
     */
    public final String getDateDotted() {
        final int[] p = getDateParts();
        return new StringBuffer()
                .append(p[2]).append('.')
                .append(p[1]).append('.')
                .append(p[0])
                .toString();
    }

    /**
     * Year-month-day order, also without padding.
     */
    public final String getDateDashed() {
        final int[] p = getDateParts();
        return new StringBuffer()
                .append(p[0]).append('-')
                .append(p[1]).append('-')
                .append(p[2])
                .toString();
    }

    // Reads the next segment of the pattern; returns null once the pattern is exhausted.
    private InputBlock nextSegment() {
        // A backslash followed by d (class 1), w (class 0xffff) or another backslash must be
        // followed by *, + or braces; any other run of characters up to the next backslash is a
        // literal. * and + use maxChars as both lengths and give type 3, and + also marks the
        // block required; braces give type 2.
        char first;
        int type;
        int min = maxChars;
        int max = maxChars;
        boolean must = false;
        int includes = 0xffff;
        String constant = null;
        label1:
        switch (first = nextChar()) {
            case '\\': {
                switch (nextChar()) {
                    case '\\':
                        break;

                    case 'd': {
                        includes = 1;
                        break;
                    }

                    case 'w': {
                        includes = 0xffff;
                        break;
                    }

                    default: {
                        throw new IllegalArgumentException("[" + pattern + "](" + position + ")");
                    }
                }
                char quantifier;
                switch (quantifier = nextChar()) {
                    case '*':
                        break;

                    case '+':
                        must = true;
                        break;

                    // With {2,4} the text before the comma goes to tmp, giving min 2 and max 4;
                    // {3} gives 3 for both. The labelled break skips the type 3 assignment below.
                    case '{':
                        type = 2;
                        String val = "";
                        String tmp = null;
                        boolean loop = true;
                        while (loop) {
                            char ch = nextChar();
                            if (ch == '}') {
                                loop = false;
                            } else if (ch == ',') {
                                tmp = val;
                                val = "";
                            } else if (ch == '\n') {
                                throw new IllegalArgumentException("Lex } not found! [" + pattern + "](" + position + ")");
                            } else {
                                val += ch;
                            }
                        }
                        try {
                            max = Integer.valueOf(val).intValue();
                            if (tmp == null) {
                                min = max;
                            } else {
                                min = Integer.valueOf(tmp).intValue();
                            }
                            break label1;
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("[" + pattern + "](" + position + ")\n" + e.toString());
                        }

                    default:
                        throw new IllegalArgumentException("[" + pattern + "](" + position + ") char = " + quantifier);
                }
                type = 3;
                break;
            }

            // End of pattern, which stops buildFields; a real newline in the pattern is read the
            // same way.
            case '\n':
                return null;

            default: {
                type = 1;
                includes = 0xffff;
                StringBuffer buf = new StringBuffer(2);
                buf.append(first);
                // Reads pattern directly instead of through nextChar, so position is advanced by
                // hand to keep the next call in step.
                for (int i = position + 1; i != maxChars - 1; i++) {
                    char c = 0;
                    try {
                        c = pattern.charAt(i);
                    } catch (Exception e) {
                        break;
                    }
                    if (c == '\\' || c == '\n') {
                        break;
                    }
                    buf.append(c);
                    position = i;
                }

                // Literal blocks have a fixed length equal to their text.
                min = max = buf.length();
                constant = buf.toString();
                break;
            }
        }
        InputBlock segment = null;
        if (constant != null) {
            segment = new InputBlock(constant, (byte) 0);
        } else {
            segment = new InputBlock((byte) type, min);
            segment.setCheckLength(max);
            // The character class is kept in the block's maxChars, which onEvent passes to
            // getConstraints.
            segment.maxChars = includes;
            segment.required = must;
        }
        return segment;
    }

    /**
     * At the end it returns a newline marker without advancing, so repeated calls keep returning
     * it.
     */
    private char nextChar() {
        if (position + 1 < maxLength) {
            position++;
            return pattern.charAt(position);
        }
        return '\n';
    }

    /**
     * A field that is not selectable refuses OK. Otherwise the command matching the mode becomes
     * active and code 3 is sent, which onEvent turns into the matching entry screen; a pattern
     * field prefers the phone command over edit. True is returned even when no command matched.
     */
    protected final boolean onOk() {
        if (!selectable) {
            return false;
        }
        if (mode == 1 && commands.contains(INPUT_COMMAND)) {
            activeCommand = INPUT_COMMAND;
            notifyListeners((short) 3);
            return true;
        } else if (mode == 0) {
            if (commands.contains(enterCommand)) {
                activeCommand = enterCommand;
                notifyListeners((short) 3);
                return true;
            }
            if (commands.contains(EDIT_COMMAND)) {
                activeCommand = EDIT_COMMAND;
                notifyListeners((short) 3);
                return true;
            }
        } else if (mode == 2) {
            activeCommand = dateCommand;
            notifyListeners((short) 3);
            return true;
        }
        return true;
    }
}
