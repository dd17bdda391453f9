/*
 * Implements a single list row that acts as one of many widgets, chosen by the kind byte. Examples
 * are plain text, check box, radio button, button, command, divider, spacer, image, collapsible
 * section and label-with-value field. measureHeight wraps the text to the offered width and caches
 * the lines; paintContent reuses them to draw the icon, text, an optional right-aligned hint and a
 * bold highlighted range. Key and pointer handlers toggle check state, switch radio groups, run a
 * lone command or expand sections. Expanding inserts the row's subItems into the owner's list
 * after it. The static factories set the kind and flags, and the check and radio icons come from
 * the tile sheet that initIcons must load first.
 */
package ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListItem extends BaseItem {

    /**
     * 16 by 16 tiles, indexed as setChecked uses them: 0 and 1 for radio off and on, 2 and 3 for
     * check box off and on.
     */
    private static ImageTiles iconSheet;
    /**
     * The menu pointer rotated 90 degrees, used as the arrow of an expanded row.
     */
    public static Image checkedIcon;
    // Layout
    public static final Font boldFont2 = Font.getFont(titleFont.getFace(), Font.STYLE_BOLD, titleFont.getSize());
    public static final Font smallFont = tinyFont;
    private static final Font labelFont = boldFont, valueFont = titleFont;
    // 0 plain, 2 check box, 3 radio button, 4 button, 5 link, 6 divider, 7 label with value,
    // 8 command, 9 spacer, 10 image, 11 section, 12 expandable item
    protected byte kind = 0;
    /**
     * Wrapped text lines; measureHeight rewrites them, while paint wraps only once and sets
     * wrapped.
     */
    private String[] wrappedLines = null;
    private boolean wrapped = false, checked = false;
    private int groupId = 0;
    private String valueText = null;
    private String[] valueLines = null;
    private boolean valueWrapped = false;
    // Decoration
    public String hint = null;
    public boolean highlighted = false;
    public int highlightColor = 0xF1F5FA;
    /**
     * A selStart of -1 means no highlighted range.
     */
    private int selStart = -1, selLength = -1, selColor = -1;
    // Collapsible items
    public Vector subItems = null;
    /**
     * Starts true, so sections and expandables begin open and show checkedIcon.
     */
    private boolean expanded = true;

    /**
     * Exceptions are swallowed, so a failed load leaves icons null, and later getTile calls fail
     * inside their own catches.
     */
    public static void initIcons() {
    	iconSheet = new ImageTiles();
        try {
	    	checkedIcon =  rotate(CommandMenu.pointIcon, 90);
    		iconSheet.loadTiles("/iControl.png", 16, 16);
        } catch (Exception e) {}
    }

    /**
     * Leaves text null, so it is used only by factories whose kinds skip text or that set text
     * afterwards.
     */
    private ListItem() {
        selectable = true;
    }

    public ListItem(String text) { this(text, 0); }
    public ListItem(String text, Font font) { this(text, 0, null, font); }
    public ListItem(String text, int layout) { this(text, layout, null, titleFont); }
    public ListItem(String text, Image icon) { this(text, 0, icon, titleFont); }

    /**
     * Rows start selectable; control factories switch this off and set focusable instead.
     */
    public ListItem(String text, int layout, Image icon, Font font) {
        this.text = text;
        this.layout = layout;
        this.icon = icon;
        this.font = font;
        selectable = true;
    }

    // Layout
                
    public final int measureHeight(int width) {
    	if (kind == 9) return fixedHeight;
    	if (kind == 6) return 8;
    	// Requires an icon, which ofImage guarantees by returning null for a null image.
    	if (kind == 10) return icon.getHeight();
    	if (font == null) font = titleFont;
        int h = font.getHeight();
        // This matches paintContent, where text starts at 2 plus icon width plus 6, which is icon
        // width plus 8.
        if (icon != null) width -= icon.getWidth() + 8;

        if (kind == 7) {
        	if (text == null) text = "";
        	if (valueText == null) valueText = "";
            wrappedLines = wrap(labelFont, text, width);
            valueLines = wrap(valueFont, valueText, width);
            // Both parts use the row font's height, not labelFont or valueFont; e.g. one label
            // line and two value lines give 14*3 before padding.
            h = h * wrappedLines.length + h * valueLines.length;
        } else {
            if (needsWrap(width)) {
            	wrappedLines = wrap(font, text, width);
                h *= wrappedLines.length;
                h += 6;
            }
            if (icon != null) h = Math.max(h, icon.getHeight());
        }
        return h + 6;
    }

    private boolean needsWrap(int width) {
        // Expects non-null text; it is true for text too wide or containing a line break.
        return (font.stringWidth(text) >= width ||
        text.indexOf("\n") != -1 || text.indexOf("\r") != -1);
    }
    
    protected final void fillBackground(Graphics g, int x, int y, int w, int h) {
        if (focused) {
            // With special keys, a focused check box or radio gets a light fill, and background 0
            // makes its focused text colour black.
            if (AppDisplay.specialKeys && (kind == 2 || kind == 3)) {
                g.setColor(0xF1F5FA);
                g.fillRect(x, y, w, h);
                background = 0;
            } else AppDisplay.drawFrame(g, x, y, w, h, 0x808080, 0x606060);
        } else if (kind == 11) {
            AppDisplay.drawFrame(g, x, y, w, h, 0xB5DEFF, 0x93CCFE);
        } else super.fillBackground(g, x, y, w, h);
    }

    public final void paintContent(Graphics g) {
        if (kind == 9) return;
        if (kind == 6) {
        	g.setColor(0x808080);
        	g.drawLine(0, 4, contentWidth, 4); 
        	return;
        }
    	// Focused rows draw text in the background colour, which reads against the dark focus
    	// frame.
    	g.setColor((focused ? background : foreground));
    	g.setFont(font);
    	if (text != null) {
    		int x = 2,
    		y = (contentHeight) / 2 - font.getHeight() / 2,
    		tx = contentWidth;
    		if (kind == 7) y = 3;
    		switch (layout) {
    		
    		case 0:
    			int txtWidth = contentWidth;
    			if (icon != null) {
    				int iconY = (contentHeight) / 2 - icon.getHeight() / 2;
    				g.drawImage(icon, 2, iconY, Graphics.TOP | Graphics.LEFT);
    				x += icon.getWidth() + 6;
    				txtWidth = contentWidth - x;
    			}
    			// Field rows always take the wrapped path, so label and value stack on separate
    			// lines.
    			if (kind == 7 || needsWrap(txtWidth)) {
                    if (!wrapped) {
                        wrappedLines = wrap(font, text, txtWidth);
                        wrapped = true;
                    }
                    // Overwrites the font field, so the hint width below is measured with
                    // labelFont on field rows.
                    font = (kind == 7) ? labelFont : font;
                    g.setFont(font);
                    paintLines(g, wrappedLines, x, (kind == 7) ? 3 : -1, Graphics.TOP | Graphics.LEFT);
                    if (kind == 7) {
                    	if (!valueWrapped) {
                    		valueLines = wrap(valueFont, valueText, txtWidth);
                    		valueWrapped = true;
                    	}
                    	g.setFont(font = valueFont);
                    	// Value lines start below the label lines, using the value font's line
                    	// height.
                    	y = wrappedLines.length * font.getHeight();
                        paintLines(g, valueLines, x, y + 3, Graphics.TOP | Graphics.LEFT);
                    }
                } else paintLine(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    			if (hint == null) return;
                int textWidth = 0;
                if (wrappedLines != null) {
	                for (int i=0; i<wrappedLines.length; i++) {
	                    String s = wrappedLines[i];
	                    int fw = font.stringWidth(s);
	                    if (fw > textWidth) textWidth = fw;
	                }
                } else textWidth = font.stringWidth(text);
                int w = font.stringWidth(hint);
                g.setColor((focused ? 0xFFFFFF : 0x808080));
                if (textWidth + w < txtWidth) {
                	paintLine(g, hint, tx, y, Graphics.TOP | Graphics.RIGHT);
                }
    			return;
    			
    		// Centres each line horizontally and the whole block vertically.
    		case 1:
    			if (needsWrap(contentWidth)) {
    				if (!wrapped) {
    					wrappedLines = wrap(font, text, contentWidth);
    					wrapped = true;
    				}
    				int height = contentHeight,
    				len = wrappedLines.length;
    				y = height / 2 - len * font.getHeight() / 2;
    				for (int i=0; i<len; i++) {
                        paintLine(g, wrappedLines[i], contentWidth / 2 - font.stringWidth(wrappedLines[i]) / 2, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
    			} else {
                    g.setFont(font); 
                    paintLine(g, this.text, contentWidth / 2 - font.stringWidth(text) / 2, y, Graphics.TOP | Graphics.LEFT);
    			}
    		}
        } else if (kind == 10 && icon != null) {
            g.drawImage(icon, contentWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void paintLines(Graphics g, String[] lines, int x, int y, int anchor) {
        int len = lines.length;
        // -1 asks for the block of lines to be centred vertically.
        if (y == -1) y = contentHeight / 2 - len * font.getHeight() / 2;
        for (int i=0; i<len; i++) {
            paintLine(g, lines[i], x, y + i * font.getHeight(), anchor);
        }
    }

    private void paintLine(Graphics g, String line, int x, int y, int anchor) {
        // The selected range applies only when it fits inside this line; otherwise the line is
        // drawn plainly.
        if (selStart != -1 && selStart + selLength <= line.length()) {
            int oldColor = g.getColor();
            if (highlighted) {
                g.setColor(highlightColor);
                int r = (int) font.getHeight() / 2; // Round corners
                // The highlight spans the full content height, with 4 pixels of padding on each
                // side.
                g.fillRoundRect(x - 4, y, font.stringWidth(line) + 8, contentHeight, r, r);
                g.setColor(oldColor);
            }
            // Draws up to three pieces: plain prefix, bold range in selColor, then the rest.
            // Example: "abcdef" with start 2, length 2 draws "ab", bold "cd", then "ef".
            int bold = x;
            if (selStart != 0) {
               String cut = line.substring(0, selStart);
               g.drawString(cut, x, y, Graphics.TOP | Graphics.LEFT);
               bold += font.stringWidth(cut);
            }
            g.setColor(selColor);
            String curbold = line.substring(selStart, selStart + selLength);
            Font oldFont = g.getFont();
            g.setFont(boldFont);
            g.drawString(curbold, bold, y, anchor);
            bold += boldFont.stringWidth(curbold);
            g.setColor(oldColor);
            g.setFont(oldFont);
            if (selStart + selLength != line.length()) {
               g.drawString(line.substring(selStart + selLength), bold, y, anchor);
            }
        } else g.drawString(line, x, y, anchor);
    }

    // Interaction

    public final void setSelection(int start, int length, int color) {
        selColor = color;
        selLength = length;
        selStart = start;
    }

    public final void setChecked(boolean select) {
        // Same state is a no-op, so no repaint or event is fired.
        if (checked != select) {
            // Ask the owner to lay out again
            if (owner != null && !disabled) {
            	owner.invalidated = true;
            	owner.invalidate();
            }
	        checked = select;
            if (kind == 2) {
            	try {
	                icon = iconSheet.getTile(select ? 3 : 2);
            	} catch (Exception e) {}
            } else if (kind == 3) {
            	try {
			    	icon = iconSheet.getTile(select ? 1 : 0);
            	} catch (Exception e) {}
            	// Unchecking a radio, or having no owner, skips clearing the group.
            	int len = (!select || owner == null) ? 0 : owner.items.size();
            	for (int i=0; i<len; i++) {
		            if (owner.items.elementAt(i) instanceof ListItem) {
		                ListItem li = (ListItem) owner.items.elementAt(i);
		                // Group mates are unchecked directly, so they repaint with the owner but
		                // fire no events of their own.
		                if (li.kind == 3 && li.groupId == groupId && li != this) {
		                	try {
		                  	 li.icon = iconSheet.getTile(0);
			              	} catch (Exception e) {}
		                  	li.checked = false;
		                }
		            }
            	}
            }
        	repaintOwner();
            // Event 1 reports a change of check state.
            notifyListeners((short) 1);
        }
    }

    protected final boolean handleKey(int keyCode) {
        // -5: centre select key
        if (keyCode == -5) {
            Command cmd;
            switch (kind) {
            case 2:
                setChecked(!checked);
                return true;
            case 3:
                setChecked(true);
                return true;
            case 8:
                // A command row with exactly one command runs it as a menu choice (event 3) on the
                // owner's menu; otherwise the key falls to the base handler.
                if (commands != null && commands.size() == 1) {
                    cmd = (Command) commands.elementAt(0);
                    owner.menu.selectedCommand = cmd;
                    owner.menu.notifyListeners((short) 3);
                    return true;
                }
                break;
            case 12:
                setExpanded(!expanded);
                return true;
            }
        }
        return super.handleKey(keyCode);
    }

    protected final boolean handlePointer(int x, int y) {
        // A button press triggers the owner menu's select key, then also goes through handleKey
        // like other kinds.
        if (kind == 4) owner.menu.handleKey(-5);
        else if (kind == 11 || kind == 12) {
        	return setExpanded(!expanded);
        } else if (kind == 2 && !focusable) {
        	return false;
        }
        return handleKey(-5);
    }

    public final boolean setExpanded(boolean expand) {
    	// The state flips even when there are no subItems; false then means nothing was inserted
    	// or removed.
    	if (expand != expanded) {
	        expanded = !expanded;
            if (kind == 12 || ((Canvas) AppDisplay.getCanvas()).hasPointerEvents()) {
            	// Swap arrow images
            	icon = expanded ? checkedIcon : CommandMenu.pointIcon;
            }
	        if (owner == null || subItems == null || subItems.size() == 0) return false;
	        // Insert or remove dependent subItems from items list of AppDisplay
	        int len = subItems.size();
	        // Sub-items go right after this row in order; e.g. a row at index 2 with three
	        // sub-items puts them at 3, 4 and 5.
	        int index = owner.items.indexOf(this) + 1;
	        for (int i=0; i<len; i++) {
	            BaseItem item = (BaseItem) subItems.elementAt(i);
	            if (expanded) owner.insertItem(item, index + i);
	            else owner.removeItem(item);
	        }
	        // A full layout follows, because the item count changed.
	        owner.layoutItems();
	        return true;
    	}
    	return false;
    }

    public final boolean isChecked() { return checked; }

    // Factory methods

    public static ListItem createSeparator() {
    	ListItem li = new ListItem();
    	li.kind = 6;
    	return li;
    }
    
    public static ListItem createSpacer(int height) {
    	ListItem li = new ListItem();
    	li.kind = 9;
    	// Spacers report this height from measureHeight, whatever the width.
    	li.fixedHeight = height;
    	return li;
    }

    public static ListItem ofText(String text) {
    	ListItem ta = new ListItem();
        ta.text = text;
        ta.font = smallFont;
        // Grey small text that stays selectable, as set by the private constructor.
        ta.foreground = 0x808080;
        return ta;
    }

    public static ListItem ofIcon(String text, Image icon) {
        return build(text, icon, null, -1);
    }

    public static ListItem ofIconAt(String text, Image icon, int index) {
        return build(text, icon, null, index);
    }

    /**
     * Builds a button row (kind 4); ofIcon passes index -1.
     */
    private static ListItem build(String text, Image icon, Command cmd, int index) {
        ListItem btn = new ListItem(text, icon);
        btn.focusable = true;
        btn.kind = 4;
        btn.defaultCommand = cmd;
        btn.dirty = true;
        btn.index = index;
        return btn;
    }

    public static ListItem ofCommand(Command cmd) {
    	ListItem btn = new ListItem(cmd.getLabel());
        btn.focusable = true;
        btn.kind = 8;
        // The single command added here is what the select key runs.
        btn.addCommand2(cmd);
        btn.selectable = false;
        btn.icon = CommandMenu.pointIcon;
        return btn;
    }

    public static ListItem ofLink(String text, Image icon) {
    	ListItem btn = new ListItem(text, icon);
        btn.focusable = true;
        btn.selectable = false;
        btn.kind = 5;
        return btn;
    }
    
    public static ListItem checkbox(String text, boolean checked, boolean focusable) {
        ListItem cb = new ListItem(text);
        cb.checked = checked;
        // The check box icon depends on initIcons having loaded the tile sheet.
        try { cb.icon = iconSheet.getTile(cb.checked ? 3 : 2); } catch (Exception e) {}
        cb.focusable = focusable;
        cb.selectable = false;
        cb.kind = 2;
        return cb;
    }

    public static ListItem ofCheckbox(String text) { return checkbox(text, false, true); }

    public static ListItem radio(String text, boolean checked, int groupId) {
        ListItem rb = new ListItem(text);
        rb.checked = checked;
        // Tile 1 or 0 gives the initial radio image; the group id links rows that exclude each
        // other.
        try { rb.icon = iconSheet.getTile(rb.checked ? 1 : 0); } catch (Exception e) {}
        rb.focusable = true;
        rb.selectable = false;
        rb.kind = 3;
        rb.groupId = groupId;
        return rb;
    }

    public static ListItem ofRadio(String text, int groupId) { return radio(text, false, groupId); }

    public static ListItem ofImage(Image image, int alignment) {
        // Returns null for a missing image, so measureHeight can rely on icon.
        if (image == null) return null;
        ListItem img = new ListItem();
        img.icon = image;
        img.kind = 10;
        img.layout = alignment;
        return img;
    }

    public static ListItem ofSection(String text) {
    	ListItem ls = new ListItem(text, boldFont);
        ls.kind = 11;
        ls.selectable = true;
        ls.subItems = new Vector(4);
        // The arrow icon appears only on touch screens, where it is the tap target.
        if (((Canvas) AppDisplay.getCanvas()).hasPointerEvents()) {
        	ls.icon = ls.expanded ? checkedIcon : CommandMenu.pointIcon;
        }
        return ls;
    }

    public static ListItem ofExpandable(String text) {
    	ListItem li = new ListItem(text);
    	li.kind = 12;
    	li.selectable = true;
    	li.subItems = new Vector(1);
    	// Unlike sections, expandables always show the arrow.
    	li.icon = li.expanded ? checkedIcon : CommandMenu.pointIcon;
    	return li;
    }
    
    public static ListItem ofField(String label, String value) {
    	if (label == null) return null;
    	// A null label yields no row; a missing colon is appended, and a null value becomes ""
    	// when measured.
    	if (!label.endsWith(":")) label = label + ":";
        ListItem fi = new ListItem(label);
        fi.valueText = value;
        fi.kind = 7;
        fi.selectable = true;
        return fi;
    }

    /**
     * Breaks greedily. marker is the start of the current line, marker2 the last break point
     * (after a hyphen or slash, or before a space), and marker3 the last non-space index. Each
     * line is trimmed, and a null string gives null.
     */
    public static String[] wrap (Font font, String str, int width) {
        if (str == null) return null;
        String[] wrapped = null;
        Vector lines = new Vector();
        int marker = 0, marker2 = 0, marker3 = 0;
        // Reserves the width of one 'O' as a margin.
        width -= font.charWidth('O');
        char[] strArray = str.toCharArray();
        for (int i=0; i<strArray.length; i++) {
            boolean hyphen = (strArray[i] == '-' || strArray[i] == '/');
            boolean space = (strArray[i] == ' ');
            boolean newline1 = (strArray[i] == '\n');
            boolean newline2 = (strArray[i] == '\r');
            boolean newline = (newline1  || newline2);
            // Measures the characters from marker up to, but not including, i.
            int len = font.charsWidth(strArray, marker, i - marker);
            if (newline || (len > width)) {
                int line;
                // A line break ends the line at once and is skipped; "\r\n" yields an empty line
                // between, e.g. "ab\r\ncd" gives "ab", "", "cd".
                if (newline) line = i;
                else if (marker2 > marker) line = marker2;
                else line = i - 1;
                lines.addElement((str.substring(marker,line)).trim());
                marker = newline ? line + 1 : line;
            }
            if (hyphen) marker2 = i + 1; // Break after hyphen
            if (space) marker2 = marker3 + 1; // Break before space
            else marker3 = i;
        }
        // The remaining text always forms the last line, so an empty string gives one empty line.
        lines.addElement((str.substring(marker)).trim());
        wrapped = new String[lines.size()];
        Enumeration en = lines.elements();
        int i = 0;
        while (en.hasMoreElements()) wrapped[i++] = (String) en.nextElement();
        return wrapped;
    }

    /**
     * Supports 0, 90, 180 and 270 degrees, and any other angle throws. A 90-degree turn sends
     * pixel (x, y) to row x and column height-1-y of an image height pixels wide. Width and height
     * swap for 90 and 270.
     */
    private static Image rotate(Image img, int angle)  throws Exception{
        if (angle == 0) return img;
        if (angle != 180 && angle != 90 && angle != 270) throw new Exception("Invalid angle");
        int width = img.getWidth(),
        height = img.getHeight();
        int[] inArray = new int[width];
        int[] outArray = new int[width * height];
        for (int y=0; y<height; y++) {
            img.getRGB(inArray, 0, width, 0, y, width, 1);
            for (int x=0; x<width; x++)  {
            	int coord;
                if (angle == 90) coord = (((height - y) - 1) + (x * height));
                else if (angle == 270) coord = (y + (height * ((width - x) - 1)));
                else coord = width * height - ((y * width) + x) - 1;
                outArray[coord] = inArray[x];
            }
        }
        if (angle == 90 || angle == 270) return Image.createRGBImage(outArray, height, width, true);
        return Image.createRGBImage(outArray, width, height, true);
    }
}
