/*
 * Read-only field that shows the text of one chosen Item from a list. OK opens a separate Form2
 * listing the items, and choosing one there stores it, updates the shown text and goes back.
 * Factories build month and year lists whose items carry their month index or year as data.
 */
package app.dialog;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.util.Encoder;

public final class OptionPicker extends TextField2 {
    private String title;
    private Item selected;

    /**
     * The initial pick is selected before this picker adds itself as a listener, so its first
     * change notification does not reach the picker's own onEvent.
     */
    private OptionPicker(String title, Vector entries, Item pick) {
        showCursor = false;
        this.title = title;
        this.items = entries;
		selectable = true;
        editable = false;
        select(pick);
        repaint();
        setDefaultCommand(Commands.select);
        addListener(this);
    }

    public OptionPicker(String title, Vector items) {
        this(title, items, null);
    }

    /**
     * Listeners get code 1 only when the selection actually changes, but the shown text is always
     * refreshed; a null selection shows as empty.
     */
    public final void select(Item item) {
        if (selected != item) {
            selected = item;
            notifyListeners((short) 1);
        }
        setText(selected == null ? "" : selected.getText());
    }

    /**
     * Matches each item's data with equals; when nothing matches, the selection is left as it is.
     */
    public final void selectByValue(Object value) {
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            if (item.data.equals(value)) {
                select(item);
                return;
            }
        }
    }

    public final Object getSelectedValue() {
        return selected != null ? selected.data : null;
    }

    protected final boolean onOk() {
        show();
        return true;
    }

    public final Item getSelected() {
        return selected;
    }

    /**
     * Handles events both from this field and from the items of the list form opened by show. Back
     * returns, select on this field opens the list, and select on the focused list item picks it.
     */
    public final void onEvent(Item i, short keyCode) {
        if (i.getCommand() == Commands.back) {
            Form2.back();
        } else if (i == this && keyCode == 3
					&& i.getCommand() == Commands.select) {
            show();
        } else if (i.getCommand() == Commands.select && i.getForm().current == i) {
        	Item m = i.getForm().getSelectedItem();
            if (m == null) {
                return;
            }
            select(m);
            Form2.back();
        }
    }

    /**
     * The same Item objects are appended to the new form with their active flag cleared. With
     * nothing selected the first item gets focus, so the list must not be empty. Only the focused
     * item receives the back and select commands and this listener.
     */
    public final void show() {
        Form2 form = new Form2(title);
        form.fillRemaining = false;
        int size = items == null ? 0 : items.size();
        for (int i = 0; i < size; i++) {
        	Item item = (Item) items.elementAt(i);
            item.active = false;
            form.append(item);
        }
        form.focus(selected == null ? (Item) items.elementAt(0) : selected);
        form.current.addCommand(Commands.back);
        form.current.addCommand(Commands.select);
        form.current.addListener(this);
        Form2.show(form);
    }

    /**
     * Draws the frame, a rotated icon on the right, and the text clipped so it stays left of the
     * icon. Inactive right or centered alignment moves the text, and a gray hint appears when the
     * field is empty and inactive.
     */
    protected final void paint(Graphics g) {
        final int width = this.width;
        final int height = this.height;
        char[] text = this.getChars(active);
        int charPos = this.cursorPos;
        int charOfs = this.cursorOffset;
        int offset = this.charCount;
        g.setColor(active ? 0xF1F5FA : backgroundColor);
        g.fillRect(0, 0, width, height);
        if (selectable) {
            Item.drawFrame(g, 0, 0, width, height, active);
        }
        final int ry = (height / 2) - (MenuItem.rotatedIcon.getHeight() / 2);
        g.drawImage(MenuItem.rotatedIcon, width - MenuItem.rotatedIcon.getWidth() - 4, ry, Graphics.TOP | Graphics.LEFT);
        g.setClip(4, g.getClipY(), width - 10 - MenuItem.rotatedIcon.getWidth() - 4, height);
        if (text.length != 0) {
            g.setColor(inactiveColor);
            int px = 2 + 0 - scrollX;
            if (alignment != 0 && !active) {
                if (alignment == 2) {
                    g.drawChars(text, 0, offset, width - px, 0, Graphics.TOP | Graphics.RIGHT);
                } else if (alignment == 1) {
                    g.drawChars(text, 0, offset, width / 2 - px, 0, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                g.drawChars(text, 0, offset, px + 2, 0 + 4, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (getText().length() == 0 && hint != null && hint.length() != 0
                && !active) {
            g.setColor(0x808080);
            g.drawString(hint, 0 + 4, 0 + 4, Graphics.TOP | Graphics.LEFT);
        }
		if (active && showCursor) {
			drawCursor(g, text, charOfs, charPos,
					overwrite ? (byte) 0x2 : (byte) 0x1);
		}
        if (image != null) {
            if (alignment == 0 && image.getHeight() < height) {
                final int iy = (height / 2) - (image.getHeight() / 2);
                g.drawImage(image, width - 4, iy, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Overridden with an empty body; paint draws the hint itself.
     */
    protected final void paintEmpty(Font font, char[] text, int charOfs, int charPos) {
    }

	public static OptionPicker createForCurrentMonth() {
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar months start at 0, matching the index that each month item stores as its data.
		return createMonths(calendar.get(Calendar.MONTH));
	}

	private static OptionPicker createMonths(int current) {
		Item selected = null;
        Vector vector = new Vector(Encoder.KEYS.length);
        for (int i = 0; i < Encoder.KEYS.length; i++) {
            MenuItem item = MenuItem.createImageItem(Encoder.KEYS[i], (Image) null);
            item.data = new Integer(i);
            vector.addElement(item);
            if (current == i) {
                selected = item;
            }
        }
        OptionPicker picker = new OptionPicker("Укажите месяц", vector, selected);
        return picker;
	}

	public static OptionPicker createForYear(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int selectedYear = calendar.get(Calendar.YEAR);
		Item selected = null;
        Vector list = new Vector(4);
        // Four entries, the three years before the given one and that year itself; for year Y the
        // list runs from Y-3 to Y, with Y preselected.
        for (int i = selectedYear - 3; i < selectedYear + 1; i++) {
        	final MenuItem item = MenuItem.createImageItem(String.valueOf(i), (Image) null);
        	item.data = new Integer(i);
            list.addElement(item);
            if (i == selectedYear) {
                selected = item;
            }
        }
        OptionPicker picker = new OptionPicker("Укажите год", list, selected);
        return picker;
	}

    /**
     * The option items are disposed along with the picker.
     */
    public final void dispose() {
        super.dispose();
        title = null;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ((Item) items.elementAt(i)).dispose();
            }
        }
        items = null;
        selected = null;
    }
}
