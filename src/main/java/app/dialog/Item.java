/*
 * Provides the shared base for items placed on a Form2: default fonts and colours, layout
 * geometry, per-item commands and event listeners. drawItem is the painting entry point. It fills
 * the row background, moves the origin to the item's corner, clips to the item's box and calls the
 * subclass's paint. It then restores the clip, colour and font. layoutWidth calls measureHeight
 * only when the offered width changes, and the command and listener methods keep their lists and
 * the commandsChanged flag in step.
 */
package app.dialog;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Item {

    /**
     * Derived once from the device default font: plain and bold share its face and size, while
     * hints use the small system font.
     */
    public static final Font plainFont, headingFont, hintFont;

    static {
        Font f = Font.getDefaultFont();
        int family = f.getFace(),
        size = f.getSize();
        plainFont = Font.getFont(family, Font.STYLE_PLAIN, size);
        headingFont = Font.getFont(family, Font.STYLE_BOLD, size);
        hintFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public Font font = plainFont;
    public int inactiveColor = 0;
    public int activeColor = 0xFFFFFF;
    public int backgroundColor = 0xFFFFFF;
    protected String label;
    public Image image;
    public boolean selectable = false, wide = false;
    public long lastTouch;
    protected Form2 form;
    protected boolean active, visible, disabled;
    protected boolean dirty = false;
    public boolean editable = true;
    /** The default alignment (left). */
    public static final int LAYOUT_DEFAULT = 0;
    /**
     * An alignment of 0 is LAYOUT_DEFAULT; width also serves as the cache key for layoutWidth.
     */
    public int alignment = 0, left, top, width, height;
    /**
     * -1 means the height is measured; any other value is returned as the fixed height.
     */
    public int spacerHeight = -1;
    /** The result of a look-up for the item's text (the operator of a phone number), or null. */
    public Object pending;
    protected Vector commands = null;
    protected Command defaultCommand = null, activeCommand = null;
    protected CommandListener listener = null;
    protected Vector listeners = null;
    /**
     * True while notifyListeners is inside its loop, so dispose leaves the listener vector alone
     * during a callback.
     */
    private boolean notifying = false;
    public Object data;
    public int id = -1;
    public void setText(String text) {
    	if (this.label != text) this.label = text;
	}

    public String getText() { return label; }

    public final Form2 getForm() { return form; }

    final void drawItem(Graphics g, int x, int y, int w, int h) {

        // The cell spans from 0 to the full screen width at row y, ignoring x and w, so row
        // backgrounds run edge to edge.
        paintCell(g, 0, y, Form2.screenWidth, h);
                
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(clipX, clipY, clipW, clipH);
        g.translate(x, y);
        // After translating, the item draws in local coordinates, and this clip keeps it inside
        // its own w by h box.
        g.clipRect(0, 0, w, h);

        // Paint item at (x, y)
        int oColor = g.getColor();
        Font oFont = g.getFont();

        g.setColor(inactiveColor);
        g.setFont(font);
        paint(g);
        g.translate(-x, -y);

        // Undoes the clipRect narrowing; without it the next item painted on this Graphics would
        // be clipped to this box.
        g.setClip(clipX, clipY, clipW, clipH);

        // Restore state
        g.setColor(oColor);
        g.setFont(oFont);
    }

    protected void paintCell(Graphics g, int x, int y, int w, int h) {
    	// On striped owners, odd-index wide rows get the light stripe; rows of no form (the
    	// command popup's) keep their own background.
    	int color = wide && form != null && form.fillRemaining && form.items.indexOf(this) % 2 > 0 ? 0xF1F5FA : backgroundColor;
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    protected abstract void paint(Graphics g);

    public final void repaint() { 
    	if (form != null) form.repaint();
    }

    final int layoutWidth(int width) {
        // A fixed height bypasses measuring and also overwrites height.
        if (spacerHeight != -1) return height = spacerHeight;
        // Example: the first call with 240 stores width 240 and measures; a second call with 240
        // returns the stored height without measuring.
        if (this.width == width) return height;
        this.width = width;
        height = measureHeight(width);
        return height;
    }

    protected abstract int measureHeight(int width);

    // Input and Interaction

    protected boolean onKey(int keyCode) {
        return false; // No handled
    }
    protected boolean handleRelease(int keyCode) {
        return false; // No handled
    }

    protected boolean handlePress(int x, int y) {
        return false;
    }

    protected boolean onOk() {
        return false;
    }
    
    /**
     * Fires event 4 to the single listener field only, not through notifyListeners, and reports
     * whether focus actually changed.
     */
    public final boolean focusItem() {
    	if (selectable && !active) {
	        active  = true;
	        if (listener != null) listener.onEvent(this, (short) 4);
	    	return true;
    	}
        return false;
    }

    /**
     * Mirror of focusItem, firing event 5 when a selectable, active item loses focus.
     */
    public final boolean unfocusItem() {
    	if (selectable && active) {
	        active  = false;
	        if (listener != null) listener.onEvent(this, (short) 5);
	    	return true;
    	}
        return false;
    }
    
    public final void setDefaultCommand(Command cmd) {
		// Setting the same command again leaves commandsChanged untouched.
		if (cmd != defaultCommand) {
		    defaultCommand = cmd;
		    commandsChanged  = true;
		}
    }

    /**
     * Rejects null and duplicates with false; the vector is created on the first real add.
     */
    public final boolean addCommand(Command cmd) {
        if (cmd == null) return false;
    	if (commands == null) commands = new Vector();
        if (!commands.contains(cmd)) {
            commands.addElement(cmd);
            commandsChanged  = true;
            return true;
        }
        return false;
    }

    public final void clearCommands() {
        if (commands != null) {
        	commands.removeAllElements();
            commandsChanged  = true;
        }
        defaultCommand = null;
        // Dropping the vector means the next addCommand starts a fresh one.
        commands  = null;
    }

    public final boolean removeCommand(Command cmd) {
        if (commands != null && commands.contains(cmd)) {
            commands.removeElement(cmd);
            if (cmd == defaultCommand) defaultCommand = null;
            commandsChanged  = true;
            return true;
        }
        // The default command is cleared even when it is not in the list.
        if (cmd == defaultCommand) {
        	defaultCommand = null;
        	commandsChanged  = true;
        	return true;
        }
        return false;
    }

    /**
     * Raised by every method here that alters commands or the default command; nothing in this
     * class resets it.
     */
    protected boolean commandsChanged = false;

    public final Command getCommand() {
    	return activeCommand;
    }

    public final void setListener(CommandListener listener) {
        // Once listeners were added, a listener set afterwards joins them instead of going unheard.
        if (listeners != null) addListener(listener);
        else this.listener = listener;
    }
    /**
     * The first call moves an existing single listener into the new vector, so it keeps hearing
     * events; null and duplicates are ignored.
     */
    public final void addListener(CommandListener listener) {    
    	if (listener == null) return;        
    	if (listeners == null) {
    		listeners = new Vector();
    		if (this.listener != null) listeners.addElement(this.listener);
    	}
        if (!listeners.contains(listener)) listeners.addElement(listener);
    }

    protected void notifyListeners(short eventId) {
        try {
        	// With a vector, each listener runs in order, and an exception in one is swallowed so
        	// the rest still run.
        	if (listeners != null) {
        		listeners.trimToSize();
		        for (int i=0; i<listeners.size(); i++) {
		        	notifying = true;
		        	CommandListener ml = (CommandListener) listeners.elementAt(i);
		        	try {
			            if (ml == null) continue;
			            ml.onEvent(this, eventId);
		        	} catch (Exception ex) {
		        	}
		        	notifying = false;
		        }
        	} else if (listener != null) listener.onEvent(this, eventId);
        } catch (Exception e) {
        }
    }

    protected final void notifyChanged() {
        // Event 0 signals that the item's content changed.
        notifyListeners((short)0);
    }

    public void dispose() {
    	font = null; label = null; image = null; data = null;
    	// Called from inside a listener callback, the listener vector is kept, so the running loop
    	// does not see it emptied.
    	if (!notifying) {
    		if (listeners != null) listeners.removeAllElements();
    		listeners = null;
    	}
    }

    protected static int drawFrame(Graphics g, int x, int y, int w, int h, boolean focused) {
		// Corner radius is a quarter of the height, capped at 5; the return value is the inset,
		// e.g. h 12 gives radius 3 and inset 2.
		int indic = Math.min(h / 4, 5);
		if (focused) {
	        g.setColor(0x80FF);
	        g.drawRoundRect(x, y, w - 1, h - 1, indic, indic);
		}
		g.setColor(0x80);
        g.drawRect(x + 1, y + 1, w - 2 - 1, h - 2 - 1);
        return Math.max(2, indic / 2);
    }
}
