/*
 * Shows a full-screen canvas screen: a title bar, a vertical list of Item objects and a Commands
 * bar at the bottom, all painted through one offscreen image shared by every form. Key presses go
 * first to an open command popup, then to the focused item, then to the command bar, and last to
 * the form's own focus and scroll navigation. Taps are matched against item positions stored by
 * the last paint. Edits to the list only set flags, and the next paint measures the items, scrolls
 * and positions them. Static state is shared by all forms: screen size, the offscreen buffer, the
 * Display, key codes detected once by the first constructor, and a screen stack that show, back,
 * discard and setDisplay keep in step with the Display, so init must run before any form is shown.
 */
package app.dialog;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.payment2.AppController;

/**
 * Canvas-bazovaný container pre UI komponenty.
 * Celá správa screenov je cez push/pop.
 */
public class Form2 extends Canvas implements CommandListener {

    /**
     * Static, so every form shares them; paint and sizeChanged overwrite them, and showAlert
     * measures its text against the size of the last painted form.
     */
    public static int      screenWidth;
    public static int      screenHeight;
    /**
     * Pixels moved per step by scrollUp and scrollDown.
     */
    protected static int   scrollStep = 10;

    /**
     * Item order is vertical order on screen, and selectedIndex indexes this vector.
     */
    public Vector      items        = null;
    /**
     * The command bar; it also receives the focus events sent by selectIndex and is null after
     * dispose.
     */
    public Commands current   = null;
    /**
     * paintItems clears this for good as soon as it finds an item whose wide flag is false; while
     * it stays set, the empty area below the last item is painted with alternating stripes.
     */
    public boolean     fillRemaining = true;

    protected String  title;
    /**
     * Static, so one banner appears in the title of every form.
     */
    private static String rightText; // text zobrazený v pravom hornom rohu titulku

    /**
     * -1 means that no item has focus.
     */
    protected int     selectedIndex = -1;
    /**
     * How many pixels the content is shifted up; ensureFocusVisible, scrollUp, scrollDown and
     * pointer drags change it.
     */
    protected int     scrollOffset  = 0;
    /**
     * These five sizes are worked out during paint (paintContent and paintItems) and stay stale
     * until the next paint.
     */
    protected int     viewHeight;
    protected int     titleHeight;
    protected int     commandHeight;
    protected int     contentHeight;
    protected int     itemWidth;

    /**
     * Set by every list edit; the next paint then recomputes titleHeight, remeasures all items and
     * decides whether a scrollbar is needed.
     */
    public  boolean needsRepaint    = false;
    /**
     * Set by paintItems when the content is taller than the view; it enables the scrollbar and
     * drag scrolling.
     */
    public boolean scrollable     = false;
    /**
     * Static and shared by all forms; its top is the form that show and back put on the Display.
     */
    protected static Stack screenStack = new Stack();
    /**
     * When no further scrolling is possible in a direction, focus jumps to the selectable item at
     * the other end.
     */
    protected boolean wrapAround   = true;

    /** false = screen sa pri pop nezruší (dispose sa nevolá) */
    public boolean disposeOnPop = true;

    /**
     * Set by resetScroll; the next paint gives focus to the first selectable item if it is
     * visible, and to nothing otherwise.
     */
    private boolean needsFocusReset = false;
    /**
     * ensureFocusVisible does nothing unless this is set, so a scroll adjustment happens once per
     * relayout or refresh.
     */
    protected boolean scrollDirty     = false;
    /**
     * Platform probing runs only in the first form constructed.
     */
    private static boolean initialized = false;
    /** čas posledného user inputu. static = zdieľaný naprieč displaymi. */
    private static long    lastInputTime = System.currentTimeMillis();

    private static Display displayInstance;
    /**
     * Set to false for good after an OutOfMemoryError during paint; from then on every form paints
     * straight onto the screen's Graphics.
     */
    private static boolean   useOffscreen   = true;
    /**
     * Shared by all forms; refresh drops it so the next paint creates an image at the current
     * screen size.
     */
    private static Image     offscreenBuffer = null;

    /**
     * Loaded by prepare; any that fails to load stays null, and showAlert then counts zero height
     * for the icon.
     */
    public static Image iconInfo, warningIcon, iconStop, iconConfirm;

    /** true = dialóg zatvorí ľubovoľný tap (pre prosté OK-alerty). Commands ho vypnú. */
    public  boolean autoDismiss   = false;
    /**
     * -1 means no drag since the last release; pointerDragged needs a previous y before it can
     * scroll.
     */
    private int     lastPointerY  = -1;
    /**
     * pressY and pressedItem record where a tap began so that the release only activates the same
     * item.
     */
    private int     pressY        = -1;
    private Item pressedItem  = null;
    /**
     * Set by measureItems and not cleared anywhere in this class; ensureFocusVisible reads it when
     * nothing has focus.
     */
    protected boolean hasFocusableItems = false;

    /**
     * getForm finds stacked forms by this id; the one-argument constructor uses -1.
     */
    public  int    screenId;
    public  Object data;
    private boolean destroyed = false;

    /**
     * Filled once by initPlatform; missing properties become empty strings.
     */
    public static String configName;
    public static String profileName;
    public static String platformName;
    public static String imei;
    /**
     * Raw key codes found by initPlatform; mapKeyCode turns them into -6, -7 and -8.
     */
    static int leftSoftKey;
    static int rightSoftKey;
    static int clearKey;
    public static boolean hasPointerEvents = false;
    /** 4 on a BlackBerry, else 0. */
    public static int platform;
    /** A device without the two soft keys (a BlackBerry), where the back key's side can't be chosen. */
    public static boolean compact;

    // ========== KONŠTRUKTOR ==========
    public Form2(String title) { this(-1, title); }

    /**
     * Each screen is a new form; the first one also probes the platform, which needs a Canvas
     * instance for getKeyName.
     */
    public Form2(int id, String title) {
        this.items      = new Vector();
        this.current = new Commands(this);
        this.screenId   = id;
        this.title      = title;
        // Full-screen klient (MIDP 2.0+). Na starších profiloch Canvas bez API – try/catch ho nechá v normálnom móde.
        try { setFullScreenMode(true); } catch (Exception ignore) { /* MIDP 1.0 nemá full-screen */ }
        if (!initialized) { initPlatform(); initialized = true; }
    }

    /**
     * Must run before show or showAlert, which both use the Display stored here.
     */
    public static void init(MIDlet m) {
        displayInstance = Display.getDisplay(m);
    }

    // ========== API: TITLE / ZÁHLAVIE ==========
    /** Hlavný text záhlavia. */
    public void setTitle(String title) { this.title = title; }
    /** Doplňujúci text v pravom hornom rohu. null = nezobrazuje sa. */
    public static void setBanner(String text) { rightText = text; }

    // ========== IKONY ==========
    /** Načíta ikony alertov. */
    public static void prepare() {
        // Each image is loaded in its own try, so a missing file leaves only that icon null.
        try { iconInfo    = Image.createImage("/iInfo.png");    } catch (Exception e) {}
        try { warningIcon    = Image.createImage("/iWarn.png");    } catch (Exception e) {}
        try { iconStop    = Image.createImage("/iStop.png");    } catch (Exception e) {}
        try { iconConfirm = Image.createImage("/iConfirm.png"); } catch (Exception e) {}
        try { Image.createImage("/snow.png");                   } catch (Exception e) {}
    }

    // ========== VÝŠKA ==========
    public final int getAvailableHeight() {
        // Uses whatever titleHeight holds, so showAlert sets it by hand before calling this. For
        // example, with a screen height of 320, a 40-pixel command bar and a 22-pixel title, 258
        // pixels are left.
        return screenHeight
            - (current.visible ? current.measureHeight(screenWidth) : 0)
            - titleHeight;
    }

    // ========== INVALIDÁCIA ==========
    public final void refresh() {
        // Marking scroll as dirty makes the next paint recheck that the focused item is visible;
        // dropping the buffer makes it be recreated at the current size.
        scrollDirty     = true;
        offscreenBuffer = null;
        repaint();
        // A screen that isn't shown yet (its showNotify can come first) has nothing to service.
        if (isShown()) serviceRepaints();
    }

    // ========== PAINT ==========
    protected void paint(Graphics g) {
        try {
            if (destroyed) return;
            // The size is read on every paint, so a rotation or resize is picked up even without
            // sizeChanged.
            screenWidth  = getWidth();
            screenHeight = getHeight();
            Graphics pg  = null;
            if (useOffscreen) {
                // The buffer is created lazily at the full screen size and reused by every form
                // until refresh or an OutOfMemoryError drops it.
                if (offscreenBuffer == null)
                    offscreenBuffer = Image.createImage(screenWidth, screenHeight);
                pg = offscreenBuffer.getGraphics();
            } else {
                pg = g;
            }
            paintContent(pg);
            if (useOffscreen && offscreenBuffer != null)
                g.drawImage(offscreenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

            // While the command popup is open, the area between the title and the popup is
            // repainted as a faded copy of the content: white is filled first, and the buffer's
            // pixels are then drawn over it with partial alpha.
            if (current.expanded) {
                int ry = titleHeight;
                int rw = screenWidth;
                int rh = screenHeight - titleHeight - commandHeight
                       - current.getPopupHeight();
                g.setColor(0xFFFFFF);
                g.fillRect(0, ry, rw, rh);
                // One int per pixel of the faded area, read row by row from the offscreen image.
                int[] rgb = new int[rw * rh];
                offscreenBuffer.getRGB(rgb, 0, rw, 0, ry, rw, rh);
                // Base and cover colours are both white; because the base colour is checked first,
                // white pixels get alpha 0 and every other pixel gets alpha 100 out of 255.
                makeTransparent(rgb, 100,
                    0xFFFFFF,
                    0xFFFFFF);
                Image overlay = Image.createRGBImage(rgb, rw, rh, true);
                g.drawImage(overlay, 0, ry, Graphics.TOP | Graphics.LEFT);
            }

        } catch (OutOfMemoryError oom) {
            // Drops the buffer and switches every form to direct painting, then asks for another
            // paint to retry.
            offscreenBuffer = null;
            useOffscreen    = false;
            repaint();
        } catch (Throwable t) {
            // ignore
        }
    }

    private void paintContent(Graphics g) {
        if (current == null) return;
        // The title height is recomputed only when the layout is stale: the bold font height plus
        // 6 pixels, or 0 when there is no title. This must happen before paintItems, which clears
        // needsRepaint.
        if (needsRepaint)
            titleHeight = (title == null ? 0 : MenuItem.boldFont.getHeight() + 6);
        commandHeight = current.visible ? current.measureHeight(screenWidth) : 0;
        // For example, 320 - 22 - 40 = 258 pixels for the item list.
        viewHeight    = screenHeight - titleHeight - commandHeight;
        // The command bar is painted last so that it and its popup cover any item drawn beneath
        // them.
        clearBackground(g);
        paintTitle(g);
        paintItems(g);
        current.paint(g);
    }

    protected static void clearBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    protected final void paintItems(Graphics g) {
        try {
            // Clipping to the list area keeps partly visible items from drawing over the title or
            // the command bar.
            g.setClip(0, titleHeight, screenWidth, viewHeight);
            Item item      = null;
            int yPos           = 0;
            int maxItemHeight  = 0;
            int itemY          = 0;
            // Runs before positions are worked out, so this paint already uses the adjusted
            // scrollOffset; it works from the item heights of the last measure.
            ensureFocusVisible();
            int      count  = items.size();
            // Bottom edge of the list area in screen coordinates.
            final int maxY  = screenHeight - commandHeight;

            if (needsRepaint) {
                // The first measure leaves a 3-pixel margin on each side. If the content is too
                // tall, 5 more pixels are reserved for the scrollbar and the items are remeasured,
                // because a narrower width can change their heights. For example, a width of 240
                // gives 234, then 229.
                itemWidth = (screenWidth - 6);
                contentHeight = measureItems(itemWidth);
                if (contentHeight > viewHeight) {
                    scrollable  = true;
                    itemWidth  -= 5;
                    contentHeight = measureItems(itemWidth);
                } else {
                    scrollable = false;
                }
                needsRepaint = false;
                // Heights may have changed, so the focus check is requested again for the next
                // paint.
                relayout();
            }
            if (fillRemaining) {
                for (int i = 0; i < count; i++) {
                    if (!((Item) items.elementAt(i)).wide) {
                        fillRemaining = false;
                        break;
                    }
                }
            }

            // This pass stores each item's paint position in left (x) and top (y). visible
            // means at least partly visible and disabled means fully visible. findItemAt,
            // handleKey and the focus reset rely on these values, so items are only hit-testable
            // after a paint.
            for (int i = 0; i < count; i++) {
                item = (Item) items.elementAt(i);
                final int elemHeight = item.height;
                // Screen y of this item; for example, yPos 100, scrollOffset 30 and titleHeight 22
                // put it at 92.
                itemY = (yPos - scrollOffset) + titleHeight;
                item.visible  = (itemY + elemHeight > titleHeight) && (itemY < maxY);
                item.disabled = item.visible && (itemY + elemHeight <= maxY)
                                             && (itemY >= titleHeight);
                item.left    = 3;
                item.top     = itemY;
                if (item.visible)
                    item.drawItem(g, 3, itemY, itemWidth, elemHeight);
                yPos          += elemHeight;
                if (maxItemHeight < elemHeight) maxItemHeight = elemHeight;
            }
            // Stripes continue the alternating pattern of the list: rows are maxItemHeight tall,
            // and their colour index goes on from the index after the last item. For example, with
            // 3 items, rows of 30 pixels and 70 pixels left, 3 rows are painted starting with the
            // tinted colour, because index 3 is odd.
            if (fillRemaining && yPos < maxY) {
                // An empty list has no item heights, so the plain font height plus 6 is used as
                // the row height.
                if (count == 0) maxItemHeight = Item.plainFont.getHeight() + 6;
                int availHeight = maxY - yPos;
                // One extra row covers the part-row at the bottom; the clip trims whatever runs
                // past the list area.
                int listHeight  = 1 + (availHeight / maxItemHeight);
                int idx         = (count == 0) ? 0 : items.indexOf(item) + 1;
                // itemY and item still hold the values of the last loop pass, so the stripes start
                // right under the last item.
                int baseY       = (count == 0) ? titleHeight : (itemY + item.height);
                for (int i = idx; i < listHeight + idx; i++) {
                    g.setColor((i % 2 > 0) ? 0xF1F5FA : 0xFFFFFF);
                    g.fillRect(0, baseY + (i - idx) * maxItemHeight, screenWidth, maxItemHeight);
                }
            }
            // Done after this pass has set the visible flags, so focus goes only to an item that
            // is actually on screen.
            if (needsFocusReset) {
                needsFocusReset = false;
                int sel = findFirstSelectable();
                if (sel != -1) {
                    Item sItem = getItem(sel);
                    selectedIndex = sItem.visible ? sel : -1;
                }
            }
            if (scrollable) paintScrollbar(g);
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * The thumb length is h*h/contentHeight+1 and its offset is scrollOffset*h/contentHeight. For
     * example, a view of 200, content of 400 and scrollOffset of 100 give a 101-pixel thumb placed
     * 50 pixels below the title. This is called only when the content is taller than the view.
     */
    private void paintScrollbar(Graphics g) {
        int x      = screenWidth - 5;
        int h      = viewHeight;
        int sbH    = (h * h / contentHeight) + 1;
        int sbY    = titleHeight;
        int offset = scrollOffset * h / contentHeight;
        g.setColor(0xD1EEEE);
        g.fillRect(x, sbY, 5, h);
        g.setColor(0x7AC5CD);
        g.fillRect(x, sbY + offset, 5, sbH);
    }

    public final void paintTitle(Graphics g) {
        if (title == null || titleHeight == 0) return;
        g.setClip(0, 0, screenWidth, titleHeight);
        // paintFrame starts with the first colour on the bottom line and moves towards the second
        // colour going up.
        Form2.paintFrame(g, 0, 0, screenWidth, titleHeight,
            0xE1E2E3, 0xBCBDBF);
        g.setColor(0x606060); // spodná šedá čiara headeru
        g.drawLine(0, titleHeight - 1, screenWidth, titleHeight - 1);
        g.setColor(0x000000);
        // Centres the bold font vertically in the title bar.
        int ty = (titleHeight / 2) - (MenuItem.boldFont.getHeight() / 2);
        if (rightText == null) {
            g.setFont(MenuItem.boldFont);
            g.drawString(title, screenWidth / 2, ty, Graphics.HCENTER | Graphics.TOP);
        } else {
            // pravý text zarovnaný vpravo (smallFont), vľavo hlavný titulok
            int rFont = MenuItem.smallFont.getHeight();
            // rw is the width of the banner text plus the icon. The icon sits just left of the
            // text, and the main title is then clipped to the space left of both, so that a long
            // title is cut off instead of overlapping.
            int rw = MenuItem.smallFont.stringWidth(rightText) + AppController.balanceIcon.getWidth();
            g.setFont(MenuItem.smallFont);
            g.drawString(rightText, screenWidth - 2, titleHeight / 2 - rFont / 2,  Graphics.RIGHT | Graphics.TOP);
            int actionsXPos = (screenWidth - rw - 6);
            int actionsYPos = (titleHeight / 2 - AppController.balanceIcon.getHeight() / 2);
            g.drawImage(AppController.balanceIcon, actionsXPos, actionsYPos, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth - rw - 6, titleHeight);
            g.setFont(MenuItem.boldFont);
            g.drawString(title, 4, ty, Graphics.LEFT | Graphics.TOP);
        }
        // Leaves the clip on the whole title bar for the rest of this method's caller.
        g.setClip(0, 0, screenWidth, titleHeight);
    }

    // ========== ITEMS MANAGEMENT ==========
    public final int append(Item item) {
        // A null item is ignored and gives -1.
        if (item == null) return -1;
        item.form = this;
        items.addElement(item);
        // The first selectable item added while nothing has focus gets focus at once, without
        // going through selectIndex, so no focus event is sent.
        if (item.selectable && selectedIndex == -1) {
            item.focusItem();
            selectedIndex = items.size() - 1;
        }
        needsRepaint = true;
        // lastIndexOf returns the new position even when the same item was already in the list.
        return items.lastIndexOf(item);
    }

    /** Appends a line of plain text. */
    public final void addText(String text) { append(new MenuItem(text)); }

    /**
     * An index of -1 appends. Inserting at or before the focused index moves selectedIndex up by
     * one so the same item stays focused; for example, focus at 2 and an insert at 1 give 3.
     */
    public final void add(Item item, int index) {
        item.form = this;
        if (index == -1) { append(item); return; }
        items.insertElementAt(item, index);
        needsRepaint = true;
        if (selectedIndex == -1) {
            if (!item.selectable) return;
            item.focusItem(); selectedIndex = index;
        } else if (selectedIndex >= index) {
            selectedIndex++;
        }
    }

    /**
     * Removing at or before the focused index moves selectedIndex down by one; removing the
     * focused item itself passes the index to the item above without calling its focus methods,
     * and removing index 0 while it has focus leaves -1.
     */
    public final void removeItemAt(int index) {
        needsRepaint = true;
        if (selectedIndex >= index) selectedIndex--;
        try { items.removeElementAt(index); } catch (ArrayIndexOutOfBoundsException e) { /* already gone */ }
        needsRepaint = true;
    }

    /**
     * Removes every occurrence of the item, starting with the last, so the indices still to be
     * removed do not shift.
     */
    public final void remove(Item item) {
        needsRepaint = true;
        int index;
        while ((index = items.lastIndexOf(item)) != -1)
            removeItemAt(index);
    }

    /**
     * Drops focus; the next paint's ensureFocusVisible then picks a new scrollOffset from the
     * no-focus case.
     */
    public final void clear() {
        needsRepaint   = true;
        selectedIndex = -1;
        items.removeAllElements();
    }

    public final Item getItem(int index) {
        return (Item) items.elementAt(index);
    }

    /**
     * Returns the first item with a matching id, or null.
     */
    public final Item findItem(int id) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Item item = (Item) items.elementAt(i);
            if (item.id == id) return item;
        }
        return null;
    }

    // ========== INPUT ==========
    protected void keyPressed(int keyCode) {
        lastInputTime = System.currentTimeMillis();   // každý stlač = aktivita user-a
        try {
            if (destroyed) return;
            super.keyPressed(keyCode);
            // All later handlers see the codes made by mapKeyCode, not the raw device codes.
            int key = mapKeyCode(keyCode);
            if (current.expanded && current.onKey(key)) return;
            if (selectedIndex >= 0 && selectedIndex < items.size()) {
                Item item = (Item) items.elementAt(selectedIndex);
                if (item.onKey(key)) return;
            }
            if (current.onKey(key)) return;
            handleKey(key);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Repeats go to the focused item's handleRelease and otherwise to navigation, so holding up or
     * down keeps moving; the command bar is not asked.
     */
    protected void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
        int key = mapKeyCode(keyCode);
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            Item item = (Item) items.elementAt(selectedIndex);
            if (item.handleRelease(key)) return;
        }
        handleKey(key);
    }

    /** Čas idle v ms od posledného user inputu. */
    public static long getIdleTime() { return System.currentTimeMillis() - lastInputTime; }

    /**
     * A tap inside the command bar strip is sent to the commands as -6 on the left half and -7 on
     * the right half, the same codes mapKeyCode gives the soft keys. For example, on a
     * 240-pixel-wide screen, x = 100 sends -6.
     */
    protected void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        lastInputTime = System.currentTimeMillis();   // tap = aktivita user-a
        pressY = -1;
        if (inRect(0, screenHeight - commandHeight, screenWidth, commandHeight, x, y)) {
            current.onKey((x < screenWidth / 2) ? -6 : -7);
            return;
        }
        // While the popup is open, it takes the tap and no item is recorded.
        if (current.expanded) { current.handlePress(x, y); return; }
        pressedItem = findItemAt(x, y);
        pressY      = y;
    }

    /**
     * Content follows the finger: moving up by 15 pixels raises scrollOffset by 15. The new offset
     * is used only when it is strictly between 0 and contentHeight - viewHeight, so a drag that
     * would pass either end is dropped instead of clamped. The first drag event only records y.
     */
    protected void pointerDragged(int x, int y) {
        super.pointerDragged(x, y);
        if (scrollable && lastPointerY != -1) {
            final int tempOffset = scrollOffset - (y - lastPointerY);
            if (tempOffset > 0 && tempOffset < contentHeight - viewHeight) {
                scrollOffset = tempOffset;
                repaint();
            }
        }
        lastPointerY = y;
    }

    /**
     * findItemAt returns the command bar for a release below the list, and that case is skipped
     * here because pointerPressed already handled it.
     */
    protected void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
        Item item = findItemAt(x, y);
        if (item != current) {
            // lastPointerY is still -1 only when no drag happened since the press, so a plain tap
            // closes an autoDismiss form.
            if (lastPointerY == -1 && autoDismiss) { back(); return; }
            if (item == null) {
                // A tap on empty space drops focus.
                focus((Item) null);
            } else if (item != null && item == pressedItem
                       && Math.abs(y - pressY) < item.height) {
                if (item.selectable) focus(item);
                else                focus((Item) null);
                item.handlePress(x, y);
                // Two releases on the same item within 400 ms act as OK; for example, releases at
                // times 1000 and 1300 call onOk on the second.
                if (System.currentTimeMillis() - item.lastTouch < 400)
                    item.onOk();
                item.lastTouch = System.currentTimeMillis();
            }
        }
        lastPointerY = -1;
    }

    /**
     * Uses the left, top and visible values stored by the last paint, so the result is stale until
     * the next paint after a change. The first visible item containing the point wins; below the
     * top of the command bar the bar itself is returned, and any exception gives null.
     */
    public final Item findItemAt(int x, int y) {
        try {
            int     size = items.size();
            for (int i = 0; i < size; i++) {
                Item item = (Item) items.elementAt(i);
                if (item.visible && inRect(item.left, item.top,
                                           item.width, item.height, x, y))
                    return item;
            }
            if (y > screenHeight - commandHeight) return current;
        } catch (Exception e) {}
        return null;
    }

    /**
     * Both edges are exclusive; for example, a rectangle at x 3 with width 10 contains x 4 to 12
     * only.
     */
    public static boolean inRect(int rectX, int rectY, int rectWidth, int rectHeight,
                                  int pointX, int pointY) {
        return (pointX > rectX && pointX < rectX + rectWidth &&
                pointY > rectY && pointY < rectY + rectHeight);
    }

    /**
     * Marks the layout stale as well, since item heights depend on the width.
     */
    protected void sizeChanged(int width, int height) {
        screenWidth  = width;
        screenHeight = height;
        needsRepaint  = true;
        refresh();
    }

    /**
     * Repaints at once with a fresh buffer and rechecks focus whenever the form comes on screen.
     */
    protected void showNotify() {
        super.showNotify();
        refresh();
    }

    /**
     * Up (-1 or the 2 key) focuses the previous selectable item, or scrolls up when there is none.
     * Down (-2 or the 8 key) focuses the next selectable item only if it is visible or marked
     * dirty, and otherwise scrolls one step so that focus moves only once the item is on screen.
     * Other keys are ignored.
     */
    private void handleKey(int key) {
        int i = 0;
        switch (key) {
            case -1:
            case Canvas.KEY_NUM2:
                if ((i = findPrevSelectable()) != -1) selectIndex(i);
                else scrollUp();
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if ((i = findNextSelectable()) != -1) {
                    Item item = getItem(i);
                    if (item.visible || item.dirty) selectIndex(i);
                    else scrollDown();
                } else scrollDown();
                break;
            default: break;
        }
    }

    /**
     * Runs only after relayout or refresh. If the selected item is not fully visible,
     * the view is scrolled by the minimum amount. For example, with itemTop 250, itemBot 290 and a
     * limit of 280, scrollOffset grows by 10.
     */
    protected final void ensureFocusVisible() {
        if (!scrollDirty) return;
        scrollDirty   = false;
        final int h   = screenHeight - commandHeight;
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            // Adds the heights of all items above the focused one to reach its top in screen
            // coordinates.
            int offset = -scrollOffset + titleHeight;
            for (int i = 0; i < selectedIndex; i++) {
                Item item = (Item) items.elementAt(i);
                offset += item.height;
            }
            int
                itemTop = offset,
                itemBot = itemTop + ((Item) items.elementAt(selectedIndex)).height;
            boolean isVisible = itemBot > titleHeight && itemTop < h
                && itemBot <= h && itemTop >= titleHeight;
            if (!isVisible) {
                // An item above the view is scrolled down until its top meets the title; for
                // example, itemTop 10 and titleHeight 22 lower scrollOffset by 12.
                scrollOffset += itemTop <= titleHeight ? -(titleHeight - itemTop) : itemBot - h;
            } else if (contentHeight < h) {
                // Content that fits on screen is always shown from the top.
                scrollOffset = 0;
            }
        } else {
            // Without focus, a form that has focusable items and tall content is scrolled to the
            // bottom, for example 500 - 258 = 242; otherwise it is scrolled to the top.
            scrollOffset = (hasFocusableItems && contentHeight >= h) ? contentHeight - viewHeight : 0;
        }
    }

    /**
     * Sums the heights that each item's layoutWidth returns for the given width.
     */
    protected final int measureItems(int maxWidth) {
        int totalHeight = 0;
        Item item   = null;
        int      count  = items.size();
        for (int i = 0; i < count; i++) {
            item = (Item) items.elementAt(i);
            if (item.selectable) hasFocusableItems = true;
            totalHeight += item.layoutWidth(maxWidth);
        }
        return totalHeight;
    }

    /**
     * Focus is chosen again on the next paint, once the item positions are known.
     */
    public final void resetScroll() {
        scrollOffset    = 0;
        needsFocusReset = true;
    }

    /**
     * The step is scrollStep or the remaining offset, whichever is smaller, so the offset never
     * goes below 0; for example, an offset of 4 becomes 0. With nothing to scroll, wrapAround
     * moves focus to the last selectable item, or clears it if there is none.
     */
    protected final boolean scrollUp() {
        if ((getScrollFlags() & 1) > 0) {
            scrollOffset -= scrollOffset > scrollStep ? scrollStep : scrollOffset;
            repaint();
            return true;
        } else if (wrapAround) {
            selectIndex(findLastSelectable());
            return true;
        }
        return false;
    }

    /**
     * The step is cut to the remaining distance, so the view stops exactly at the bottom; for
     * example, with 6 pixels left, 10 - (10 - 6) = 6 is added.
     */
    protected final boolean scrollDown() {
        if ((getScrollFlags() & 2) > 0) {
            final int diff = contentHeight - viewHeight - scrollOffset;
            scrollOffset  += scrollStep - (diff >= scrollStep ? 0 : scrollStep - diff);
            repaint();
            return true;
        } else if (wrapAround) {
            selectIndex(findFirstSelectable());
            return true;
        }
        return false;
    }

    /**
     * With no focus (-1) the loop does not run, so the result is -1.
     */
    protected final int findPrevSelectable() {
        int  index = -1;
        if (selectedIndex == 0) return -1;
        Item item = null;
        for (int i = selectedIndex - 1; i >= 0; i--) {
            item = (Item) items.elementAt(i);
            if (item.selectable) { index = i; break; }
        }
        return index;
    }

    /**
     * With no focus (-1) the search starts at index 0, so it returns the first selectable item.
     */
    protected final int findNextSelectable() {
        int  index = -1;
        Item item = null;
        if (selectedIndex == items.size()) return -1;
        for (int i = selectedIndex + 1; i < items.size(); i++) {
            item = (Item) items.elementAt(i);
            if (item.selectable) { index = i; break; }
        }
        return index;
    }

    protected final int findFirstSelectable() {
        int  index = -1;
        Item item = null;
        int      size = items.size();
        for (int i = 0; i < size; i++) {
            item = (Item) items.elementAt(i);
            if (item.selectable) { index = i; break; }
        }
        return index;
    }

    protected final int findLastSelectable() {
        int  index = -1;
        Item item = null;
        for (int i = items.size() - 1; i >= 0; i--) {
            item = (Item) items.elementAt(i);
            if (item.selectable) { index = i; break; }
        }
        return index;
    }

    /**
     * Choosing the current index returns false and sends nothing. While an item has focus, a
     * target that is not selectable is refused. The old item's unfocus and the new item's focus
     * send events 5 and 4 to the commands only when they return true; clearing focus sends 4 with
     * null. relayout then scrolls the new item into view on the next paint.
     */
    public final boolean selectIndex(int index) {
        if (index == selectedIndex) return false;
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            if (index != -1 && !getItem(index).selectable) return false;
            Item item = (Item) items.elementAt(selectedIndex);
            if (item.unfocusItem())
                current.onEvent(item, (short) 5);
        }
        selectedIndex = index;
        if (selectedIndex != -1) {
            Item item = (Item) items.elementAt(selectedIndex);
            if (item.focusItem())
                current.onEvent(item, (short) 4);
        } else {
            current.onEvent(null, (short) 4);
        }
        relayout();
        return true;
    }

    public final boolean focus(Item item) {
        // An item that is not in this form gives index -1, which clears focus.
        return selectIndex((item == null) ? -1 : items.indexOf(item));
    }

    public final Item getSelectedItem() {
        return (selectedIndex != -1 && items != null)
             ? (Item) items.elementAt(selectedIndex) : null;
    }

    public final int getSelectedIndex() { return selectedIndex; }

    /** bit 1 = dá sa posunúť hore, bit 2 = dá sa posunúť dole */
    protected final int getScrollFlags() {
        int flags = 0;
        if (scrollOffset > 0)                             flags |= 1;
        if (scrollOffset + viewHeight < contentHeight)    flags |= 2;
        return flags;
    }

    /**
     * Does not remeasure items; that needs needsRepaint.
     */
    public final void relayout() { scrollDirty = true; repaint(); }

    // ========== ALERT ==========

    /** Jednoduchý informačný alert (jeden OK). Zatvorí ho ľubovoľný tap. */
    public static void showAlert(String title, AlertType type, String message) {
        // With no commands and no listener, the alert closes on any tap.
        showAlert(-1, title, type, message, null, null);
    }

    /** Alert s listenerom príkazov. */
    public static void showAlert(String title, AlertType type, String message,
                                             CommandListener listener) {
        showAlert(-1, title, type, message, null, listener);
    }

    /**
     * Úplný alert s vlastným zoznamom príkazov a listenerom.
     * @param commands  null = len príkaz OK, inak Command[].
     */
    public static void showAlert(int id, String title, AlertType type,
                                     String message, Command[] commands, CommandListener listener) {
        // A null message shows nothing.
        if (message == null) return;
        Form2 alertScreen = new Form2(id, title);
        alertScreen.fillRemaining = false;

        // ak nemajeme command alebo listener, dovoľ tap kdekoľvek = close
        if (commands == null && listener == null) alertScreen.autoDismiss = true;

        MenuItem textItem = new MenuItem(message, 1);
        Image icon = null;
        if (type == AlertType.CONFIRMATION) icon = iconConfirm;
        else if (type == AlertType.ERROR)   icon = iconStop;
        else if (type == AlertType.INFO)    icon = iconInfo;
        else if (type == AlertType.WARNING) icon = warningIcon;

        // Without a command array the alert gets only the shared OK command.
        if (commands == null) {
            alertScreen.current.addCommand(Commands.ok);
        } else {
            for (int i = 0; i < commands.length; i++)
                alertScreen.current.addCommand(commands[i]);
        }
        // The commands are built before measuring, so getAvailableHeight subtracts the real
        // command bar height.
        alertScreen.current.rebuildItems(null);

        // Set by hand, with the same formula paintContent uses, because the new form has not been
        // painted yet.
        alertScreen.titleHeight = (title == null ? 0 : MenuItem.boldFont.getHeight() + 6);
        int iconHeight = (icon == null) ? 0 : icon.getHeight();
        int textHeight = textItem.measureHeight(screenWidth);
        // The spacer centres the icon and text vertically; for example, 258 available pixels, a
        // 32-pixel icon and 60 pixels of text give an 83-pixel spacer.
        int offset     = (alertScreen.getAvailableHeight() - (iconHeight + textHeight)) / 2;
        alertScreen.append(MenuItem.createSpacer(offset));
        alertScreen.append(MenuItem.createAlignedImage(icon, 1));
        alertScreen.append(textItem);
        // The alert's own default listener closes it first; then the given listener hears the command.
        alertScreen.current.setListener(alertScreen);
        alertScreen.current.addListener(listener);
        // The sound plays after the alert is made current.
        show(alertScreen);
        type.playSound(displayInstance);
    }

    /** Default listener: pri udalosti 3 zavrie dialóg. */
    public void onEvent(Item item, short event) {
        // Closes the top screen through back(), whichever form this is.
        if (event == 3) back();
    }

    /**
     * Draws one horizontal line for each y from y+h up to y, moving each colour channel by (end -
     * start)/h per line, which needs h to be non-zero. Integer division can stop short of col2:
     * red going from 225 to 188 over 22 lines steps by -1 and ends at 203. With x 0 each line
     * spans from 0 to w.
     */
    public static void paintFrame(Graphics g, int x, int y, int w, int h,
                                     int col1, int col2) {
        int r1 = (col1 >> 16) & 0xff, g1 = (col1 >> 8) & 0xff, b1 = col1 & 0xff;
        int r2 = (col2 >> 16) & 0xff, g2 = (col2 >> 8) & 0xff, b2 = col2 & 0xff;
        int rS = (r2 - r1) / h, gS = (g2 - g1) / h, bS = (b2 - b1) / h;
        for (int iy = h; iy >= 0; --iy) {
            int col = (r1 << 16) + (g1 << 8) + b1;
            g.setColor(col);
            g.drawLine(x, y + iy, w, y + iy);
            r1 += rS; g1 += gS; b1 += bS;
        }
    }

    /** paintFrame's blend across the width, from col1 at the right to col2 at the left (vertical: always false). */
    public static void drawSegment(boolean vertical, Graphics g, int x, int y, int w, int h,
                                   int col1, int col2) {
        int r1 = (col1 >> 16) & 0xff, g1 = (col1 >> 8) & 0xff, b1 = col1 & 0xff;
        int r2 = (col2 >> 16) & 0xff, g2 = (col2 >> 8) & 0xff, b2 = col2 & 0xff;
        int rS = (r2 - r1) / w, gS = (g2 - g1) / w, bS = (b2 - b1) / w;
        for (int ix = w; ix >= 0; --ix) {
            g.setColor((r1 << 16) + (g1 << 8) + b1);
            g.drawLine(x + ix, y, x + ix, y + h);
            r1 += rS; g1 += gS; b1 += bS;
        }
    }

    /**
     * Rewrites each pixel's alpha byte and drops its old one: the base colour gets 0, the cover
     * colour 255, and any other colour gets alpha when it is positive and 0 otherwise. For
     * example, 0x336699 with alpha 100 becomes 0x64336699.
     */
    public static void makeTransparent(int[] data, int alpha, int baseColor, int coverColor) {
        int    datalen  = data.length;
        for (int i = 0; i < datalen; i++) {
            int alphaMod = 0;
            int col      = data[i] & 0xFFFFFF;
            if (baseColor == col)       alphaMod = 0;
            else if (coverColor == col) alphaMod = 255;
            else if (alpha > 0)         alphaMod = alpha;
            data[i] = col + (alphaMod << 24);
        }
    }

    // ========== SCREEN STACK ==========
    /** Push screen; ak už v stacku je, nepridá znova. */
    public static void show(Form2 screen) {
        if (screen == null) return;
        // A form that is already stacked keeps its place, so back() still pops the real top of the
        // stack and not necessarily this form.
        if (!screenStack.contains(screen)) screenStack.push(screen);
        displayInstance.setCurrent(screen);
    }

    /** Pop vrchu; ak v stacku zostane ďalší screen, starý zruší (ak disposeOnPop), zobrazí nový vrch a vráti ho. Inak null. */
    public static Form2 back() {
        if (!screenStack.empty()) {
            Form2 s = (Form2) screenStack.pop();
            if (!screenStack.empty()) {
                if (s.disposeOnPop) s.dispose();
                Form2 cursc = (Form2) screenStack.peek();
                displayInstance.setCurrent(cursc);
                return cursc;
            }
        }
        return null;
    }

    /** Closes the form if it is open: the top one as back() does, any other is taken out of the stack. */
    public static void discard(Form2 form) {
        if (form == null) return;
        if (!screenStack.empty() && screenStack.peek() == form) { back(); return; }
        // A form below the top is taken out quietly; the Display keeps showing the top form.
        screenStack.removeElement(form);
        if (form.disposeOnPop) form.dispose();
    }

    /**
     * Empties the stack without disposing any form.
     */
    public static void reset() { screenStack.removeAllElements(); }
    /**
     * java.util.Stack.peek throws EmptyStackException when the stack is empty.
     */
    public static Form2 getCurrent() { return (Form2) screenStack.peek(); }
    public static Display getDisplay()  { return displayInstance; }

    /**
     * Searches from the bottom of the stack, so with duplicate ids the oldest form is returned.
     */
    public static Form2 getForm(int screenId) {
        int count = screenStack.size();
        for (int i = 0; i < count; i++) {
            Object tempScreen = screenStack.elementAt(i);
            if (tempScreen instanceof Form2
                && ((Form2) tempScreen).screenId == screenId) {
                return (Form2) tempScreen;
            }
        }
        return null;
    }

    /**
     * Pops forms until disp comes off, disposing those marked disposeOnPop, then pushes disp back
     * and shows it. If disp is not in the stack, every form is popped and disp becomes the only
     * entry.
     */
    public static void setDisplay(Displayable disp) {
        if (disp == null) return;
        Form2 screen = (Form2) screenStack.peek();
        if (screen == disp) return;
        while (!screenStack.empty() && (screen = (Form2) screenStack.pop()) != disp) {
            if (screen.disposeOnPop) screen.dispose();
        }
        screenStack.push(disp);
        displayInstance.setCurrent(disp);
    }

    // ========== DISPOSE ==========
    public void dispose() {
        // destroyed makes paint and keyPressed return at once. items and current are null
        // afterwards.
        destroyed = true;
        if (items != null) { items.removeAllElements(); items = null; }
        // The command bar is released before the reference is cleared, which is why any call to
        // current after dispose throws.
        current.dispose();
        current = null;
    }

    // ========== PLATFORM INIT / KEY MAPPING ==========
    private void initPlatform() {
        configName   = System.getProperty("microedition.configuration");
        profileName  = System.getProperty("microedition.profiles");
        platformName = System.getProperty("microedition.platform");
        if (platformName == null) platformName = "";
        if (configName   == null) configName   = "";
        if (profileName  == null) profileName  = "";
        try {
            // The platform is set to 4 only when this class can be loaded.
            Class.forName("net.rim.device.api.ui.Color");
            platform = 4;
        } catch (Throwable e) {
            // not a BlackBerry
        }
        compact = platform == 4;
        // Defaults, kept when no branch below replaces them.
        leftSoftKey  = -6;
        rightSoftKey = -7;
        // For this platform name prefix only the IMEI is read and the default soft keys stay.
        if (platformName.startsWith("Nokia")) {
            try { imei = System.getProperty("com.nokia.mid.imei"); } catch (Exception e) {}
        } else if ((imei = System.getProperty("com.siemens.IMEI"))   != null) {
            leftSoftKey = -1; rightSoftKey = -4;
        } else if ((imei = System.getProperty("com.sonyericsson.imei")) == null &&
                   (imei = System.getProperty("com.sonyericsson.IMEI")) == null) {
            try { imei = System.getProperty("phone.imei"); } catch (Exception e) {}
            if (imei == null) try { imei = System.getProperty("phone.IMEI"); } catch (Exception e) {}
            if (imei == null) try { imei = System.getProperty("IMEI"); }       catch (Exception e) {}
            if (isSoftKey(-6))                 { leftSoftKey = -6;                 rightSoftKey = -7; }
            else if (isSoftKey(-21))           { leftSoftKey = -21;                rightSoftKey = -22; }
            else if (isSoftKey(21))            { leftSoftKey = 21;                 rightSoftKey = 22; }
            else if (isSoftKey(57345))         { leftSoftKey = 57345;              rightSoftKey = 57346; }
            else {
                detectLeftSoftKey();
                detectRightSoftKey();
                // A scan result of -5 is replaced by the default code.
                if (leftSoftKey  == -5) leftSoftKey  = -6;
                if (rightSoftKey == -5) rightSoftKey = -7;
            }
        } else if (platformName.indexOf("P800") >= 0 || platformName.indexOf("P802") >= 0 ||
            platformName.indexOf("P900") >= 0 || platformName.indexOf("P908") >= 0) {
            leftSoftKey = -7; rightSoftKey = -6;
        }
        detectClearKey();
        if (imei == null) imei = "";
        // Stores this Canvas's own pointer support in the static field of the same name.
        hasPointerEvents = this.hasPointerEvents();
    }

    /**
     * getKeyName throws for codes the device does not know, which counts as no soft key.
     */
    private boolean isSoftKey(int keyCode) {
        try { return getKeyName(keyCode).toUpperCase().indexOf("SOFT") >= 0; }
        catch (Exception e) { return false; }
    }
    /**
     * Scans codes from 300 down to -300, so the highest code whose name contains both SOFT and 1
     * wins.
     */
    private boolean detectLeftSoftKey() {
        for (int i = 300; i >= -300; i--) {
            try {
                String name = getKeyName(i);
                name = name.toUpperCase();
                if (name.indexOf("SOFT") >= 0 && name.indexOf("1") >= 0)
                    { leftSoftKey = i; return true; }
            } catch (Exception e) {}
        }
        return false;
    }
    private boolean detectRightSoftKey() {
        for (int i = 300; i >= -300; i--) {
            try {
                String name = getKeyName(i);
                name = name.toUpperCase();
                if (name.indexOf("SOFT") >= 0 && name.indexOf("2") >= 0)
                    { rightSoftKey = i; return true; }
            } catch (Exception e) {}
        }
        return false;
    }
    /**
     * Negative codes are scanned first, then positive ones; the first key whose trimmed name
     * starts with C or equals BACKSPACE becomes the clear key. An empty name throws on charAt and
     * is skipped.
     */
    private void detectClearKey() {
        boolean found = false;
        for (int i = 0; i > -300; i--) { if (checkClearKey(i)) { found = true; break; } }
        if (!found) {
            for (int i = 0; i < 300; i++) { if (checkClearKey(i)) break; }
        }
    }
    private boolean checkClearKey(int key) {
        try {
            String k = getKeyName(key);
            k = k.toUpperCase();
            k = k.trim();
            if (k.charAt(0) == 'C' || k.equals("Backspace".toUpperCase())) { clearKey = key; return true; }
        } catch (Exception e) {}
        return false;
    }
    /**
     * Number, star and pound keys keep their codes, the detected soft keys become -6 and -7, and
     * the clear key becomes -8. Other codes, except 32, whose names are empty, longer than one
     * character or one character above 1105 are turned into game actions: UP -1, DOWN -2, LEFT -3,
     * RIGHT -4, FIRE -5. Keys named by a single other character keep their raw code.
     */
    private int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_POUND:
                return keyCode;
        }
        if (keyCode == leftSoftKey)  return -6;
        if (keyCode == rightSoftKey) return -7;
        if (keyCode == clearKey)     return -8;
        String title = "";
        int    len   = 0;
        try { title = getKeyName(keyCode); len = title.length(); } catch (Exception e) {}
        if (keyCode != 32 && (len == 0 || len > 1 || (int) title.charAt(0) > 1105)) {
            try {
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:    return -1;
                    case Canvas.LEFT:  return -3;
                    case Canvas.RIGHT: return -4;
                    case Canvas.DOWN:  return -2;
                    case Canvas.FIRE:  return -5;
                    default:           return keyCode;
                }
            } catch (Exception e) {
                return keyCode;
            }
        }
        return keyCode;
    }
}
