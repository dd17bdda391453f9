/*
 * Implements a one-line text input item that draws itself and edits its text through an Editable
 * buffer. Digit keys and '#' enter characters multi-tap style, cycling through a keyTable row and
 * keeping only characters allowed by the inputMode bit flags. A character stays open while
 * overwrite is false, until another key arrives or the one-second commit timer fires. paint calls
 * getChars, which sets charCount, cursorPos and cursorOffset for adjustScroll and drawCursor. The
 * edit command opens a system TextBox whose OK copies its string back. Edits raise event 0, which,
 * once a Backend source is set, schedules a delayed search whose results are listed as rows in the
 * owning form.
 */
package app.dialog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;


public class TextField2
extends Item
implements CommandListener, javax.microedition.lcdui.CommandListener {

  /**
   * Monospace keeps every character the same width, which measureWidth relies on when it
   * multiplies passwordChar's width by the caret position.
   */
  protected static final Font INPUT_STYLE = Font.getFont(Font.FACE_MONOSPACE, Item.plainFont.getStyle(), Item.plainFont.getSize());

  /**
   * Bit flags read by updateCursor; getConstraints also maps the values 1, 31 and 32, and onEvent
   * checks for 1.
   */
  protected int inputMode = 0;
  /**
   * Characters that cycleKeyChar and handleRelease may insert, rebuilt by updateCursor.
   */
  protected char[] allowedChars = null;

  /**
   * True when the next key press starts a new character; false while the character at the cursor
   * is still open for cycling.
   */
  protected volatile boolean overwrite = true;
  /**
   * Position in the current keyTable row where the next search for an allowed character starts.
   */
  protected volatile int cycleIndex = 0;

  /**
   * Key code of the previous handled press, compared by isNewKey.
   */
  protected int lastKey = 0;
  /**
   * Row i holds the characters cycled by keyCodes[i]; the row for '#' holds only a space.
   */
  protected static final char[][] keyTable = {
      { '0', '+' },
      { '1', '.', '-', '\'', '+', '!', '"', '*', '#', '$', '%', '(', ')', '@', '&', '_', '~', '`', '^', '=', '\\', '|', ',', '/', '?', '<', '>', ':', ';', '[', ']' },
      { 'A', 'B', 'C', 'a', 'b', 'c', '2', 'А', 'Б', 'В', 'Г', 'а', 'б', 'в', 'г' },
      { 'D', 'E', 'F', 'd', 'e', 'f', '3', 'Д', 'Е', 'Ж', 'З', 'д', 'е', 'ж', 'з' },
      { 'G', 'H', 'I', 'g', 'h', 'i', '4', 'И', 'Й', 'К', 'Л', 'и', 'й', 'к', 'л' },
      { 'J', 'K', 'L', 'j', 'k', 'l', '5', 'М', 'Н', 'О', 'П', 'м', 'н', 'о', 'п' },
      { 'M', 'N', 'O', 'm', 'n', 'o', '6', 'Р', 'С', 'Т', 'У', 'р', 'с', 'т', 'у' },
      { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7', 'Ф', 'Х', 'Ц', 'Ч', 'ф', 'х', 'ц', 'ч' },
      { 'T', 'U', 'V', 't', 'u', 'v', '8', 'Ш', 'Щ', 'Ъ', 'Ы', 'ш', 'щ', 'ъ', 'ы' },
      { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9', 'Ь', 'Э', 'Ю', 'Я', 'ь', 'э', 'ю', 'я' },
      { ' ' }
  };
  /**
   * MIDP key codes for the keys '0' to '9' (48 to 57) and '#' (35), in the same order as
   * keyTable's rows.
   */
  protected static final int[] keyCodes = {
      48,
      49,
      50,
      51,
      52,
      53,
      54,
      55,
      56,
      57,
      35,
  };

  protected Timer commitTimer = null;

  /**
   * Default item command; onEvent answers it by opening a full-screen TextBox.
   */
  public static final Command EDIT_COMMAND =
     new Command("Вставить символ", Command.ITEM, 50);
  public static final Command enterNumberCommand =
      new Command("Ввести номер", Command.ITEM, 50);
  public static final Command INPUT_COMMAND =
      new Command("Ввести сумму", Command.ITEM, 50);

  /**
   * Cancel and OK are added to that TextBox and handled in commandAction.
   */
  public static final Command CANCEL_COMMAND = new Command("Отмена",  Command.CANCEL, 502);
  public static final Command OK_COMMAND = new Command("OK", Command.OK, 503);

  /**
   * Holds the text and cursor; created in createBuffer and set to null by close.
   */
  protected Editable editor;
  /**
   * Size passed to InputBase; set in the constructor before createBuffer reads it.
   */
  private int capacity = 0;


  /**
   * Pozitsia kursora v simvolax.
   */
  protected int cursorPos;

  /**
   * Pozitsia kursora v pikselax.
   */
  protected int cursorOffset;

  /**
   * Dlina stroki v simvolax.
   */
  protected int charCount;

  /**
   * When nonzero, getChars masks every character with it, and a value of '*' also adds the
   * PASSWORD constraint.
   */
  public char passwordChar = 0;

  /**
   * Pixel shift applied to the text and caret; adjustScroll changes it and keeps it at zero or
   * more when scrolling left.
   */
  protected int scrollX = 0;

  /**
   * Set by onKey and cleared by handleRelease, which ignores releases with no handled press.
   */
  private boolean handling = false;


  /**
   * Change through setPhoneMode so the commands swap with it.
   */
  public boolean phoneMode = false;

  /** Grey text shown while the field is empty and not focused. */
  public String hint;

  protected boolean showCursor = true;

  /**
   * Rows this field added to its form, kept so the next showResults removes them first.
   */
  Vector items;

  private Backend source;
  private Timer searchTimer;



  /**
   * Builds allowedChars: bit 1 adds digits, 2 lowercase letters, 4 uppercase letters, 8 "~_.@",
   * 0x10 a space, and 0x80 replaces 8 and 0x10 with a full punctuation set. The first pass only
   * sums lengths to size the array, so the second pass must add the same sets. Mode 0x11 gives 10
   * digits plus a space, 11 chars.
   */
  protected final void updateCursor(int mode) {
    int len = 0;

    if ((mode & 1) > 0) {
      len += "0123456789".length();
    }
    if ((mode & 2) > 0) {
      len += "ABCDEFGHIJKLMNOPQRSTUVWXYZАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".length();
    }
    if ((mode & 4) > 0) {
      len += "abcdefghijklmnopqrstuvwxyzабвгдежзийклмнопрстуфхцчшщъыьэюя".length();
    }
    if ((mode & 0x80) > 0) {
      len += " ~`!@#$%^&*()_-+=\\|'\".,/?<>:;[]".length();
    } else {
      if ((mode & 8) > 0) {
        len += "~_.@".length();
      }
      if ((mode & 0x10) > 0) {
        len += " ".length();
      }
    }

    allowedChars = new char[len];

    len = 0;
    if ((mode & 1) > 0) {
      for (int i = 0, to = "0123456789".length(); i < to; i++) {
        allowedChars[len++] = "0123456789".charAt(i);
      }
    }
    if ((mode & 2) > 0) {
      for (int i = 0, to = "abcdefghijklmnopqrstuvwxyzабвгдежзийклмнопрстуфхцчшщъыьэюя".length(); i < to; i++) {
        allowedChars[len++] = "abcdefghijklmnopqrstuvwxyzабвгдежзийклмнопрстуфхцчшщъыьэюя".charAt(i);
      }
    }
    if ((mode & 4) > 0) {
      for (int i = 0, to = "ABCDEFGHIJKLMNOPQRSTUVWXYZАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".length(); i < to; i++) {
        allowedChars[len++] = "ABCDEFGHIJKLMNOPQRSTUVWXYZАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".charAt(i);
      }
    }
    if ((mode & 0x80) > 0) {
      for (int i = 0, to = " ~`!@#$%^&*()_-+=\\|'\".,/?<>:;[]".length(); i < to; i++) {
        allowedChars[len++] = " ~`!@#$%^&*()_-+=\\|'\".,/?<>:;[]".charAt(i);
      }
    } else {
      if ((mode & 8) > 0) {
        for (int i = 0, to = "~_.@".length(); i < to; i++) {
          allowedChars[len++] = "~_.@".charAt(i);
        }
      }
      if ((mode & 0x10) > 0) {
        for (int i = 0, to = " ".length(); i < to; i++) {
          allowedChars[len++] = " ".charAt(i);
        }
      }
    }
  }

  /**
   * A different key closes any open character and restarts cycling from the row's start; the same
   * key keeps the state.
   */
  protected final boolean isNewKey(int key) {
    if (key != lastKey) {
      overwrite = true;
      cycleIndex = 0;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the next allowed character of the key's row, or 0 if none is allowed. With mode 6 and
   * key 50, the first press finds 'A', then sees 'B' is allowed and returns 'A' open with
   * cycleIndex 1. The next press starts at 'B'. With mode 1 only '2' qualifies, so it is committed
   * at once.
   */
  protected final char cycleKeyChar(int key) {

    int index = keyIndex(key);
    // Keys outside keyCodes come back as their code cast to a char, already committed.
    if (index == -1) {
      overwrite = true;
      cycleIndex = 0;
      return (char) key;
    }

    char found = 0;
    int foundInternalIndex = 0;
    int to = keyTable[index].length;

    int initialCycleIndex = cycleIndex;
    
    // cycleIndex can equal the row length after the last character was found, e.g. 15 on a
    // 15-character row, which wraps to 0.
    if (initialCycleIndex >= to) {
      initialCycleIndex %= to;
    }

    // Walks the whole row once, starting at cycleIndex, and stops at the second allowed character
    // so that the next press continues from there. With one allowed character the loop ends and
    // overwrite turns true, so the character is committed at once.
    for (int i = 0; i < to; i++) {


      char ch = keyTable[index][initialCycleIndex];

      if (isAllowed(ch)) {

        // A second allowed character exists, so the key stays open for cycling and overwrite is false
        // until the commit timer fires or another key is pressed.
        if (found != 0) {
          overwrite = false;
          return found;
        }

        found = keyTable[index][initialCycleIndex];
        foundInternalIndex = initialCycleIndex;
        cycleIndex = foundInternalIndex + 1;
      }

      initialCycleIndex = (initialCycleIndex + 1) % to;
    }

    // Reached when at most one character in the row is allowed.
    overwrite = true;
    cycleIndex = 0;

    return found;
  }

  protected final boolean isAllowed(char ch) {
    for (int i = 0, to = allowedChars.length; i < to; i++) {
      if(allowedChars[i] == ch) return true;
    }
    return false;
  }

  /**
   * Row index of the key in keyCodes and keyTable, or -1.
   */
  protected static int keyIndex(int key) {
    for (int i = 0, to = keyCodes.length; i < to; i++) {
      if (keyCodes[i] == key) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Closes the open character so the next press starts a new one.
   */
  protected final void beforeTick() {
    overwrite = true;
    cycleIndex = 0;
  }

  /**
   * Cancels any pending commit; onKey calls it first so a press inside the one-second window
   * restarts that window.
   */
  protected final synchronized void afterTick() {
    if (commitTimer != null) {
      commitTimer.cancel();
      commitTimer = null;
    }
  }

  /**
   * Only an open character (overwrite false) gets a timer; after one second it closes the character
   * and steps the cursor past it.
   */
  protected final void scheduleCommit() {
    if (overwrite == false) {
      commitTimer = new Timer();
      // The task runs on the timer thread, so afterTick is synchronized against the UI
      // thread.
      commitTimer.schedule(new RefreshTask(this), 1000);
    }
  }



  /**
   * Passes 255 as the input mode, so every mode bit is set and capacity becomes 125.
   */
  public TextField2() {
    this(255);
  }

  /** A field that starts with the text (null for none). */
  public TextField2(String text) {
    this();
    setText(text);
  }

  public TextField2(int inputMode) {
    this(125, inputMode);
  }

  /**
   * createBuffer must run before setText, which writes into the editor.
   */
  public TextField2(int stringCapacity, int inputMode) {
    capacity = stringCapacity;
    createBuffer();

    font = INPUT_STYLE;
    editable = true;
    selectable = true;
    this.inputMode = inputMode;
    setText(null);
    initCommands();
    updateCursor(inputMode);
  }

  /**
   * Registers this field as its own listener so onEvent receives the edit command.
   */
  protected void initCommands() {
    addCommand(EDIT_COMMAND);
    addListener(this);
  }

  protected void createBuffer() {
    editor = new InputBase(capacity);
  }

  public final String getText() {
    return this.editor.getText();
  }

  public void setText(String value) {
    this.editor.setText(value);
  }

  /**
   * Shifts scrollX by a third of the width when the caret is left of the view or past the right
   * edge less one 'W' width. With width 120 the step is 40: a negative offset with scrollX 30
   * gives -10, clamped to 0. Only one step is taken per paint.
   */
  protected final void adjustScroll(Font font, char[] buffer, int length, int cursorOffset) {
    if (buffer == null) return;

    int visibleWidth = width;
    // skrollim na tret' shiriny
    int step = visibleWidth / 3;
    
    if (cursorOffset < 0) {

      scrollX -= step;
      if (scrollX < 0)
        scrollX = 0;
    }
    else if (cursorOffset > (visibleWidth - (length == buffer.length ?
        0 : font.charWidth('W'))))
      scrollX += step;
  }

  /**
   * In password mode returns a new masked array, otherwise the editor's own array; the caret
   * fields are updated only when showCaret is true.
   */
  protected final char[] getChars(boolean showCaret) {
    char[] buffer;

    // vichislyaem tekst dlya otrisovki
    charCount = this.editor.getLength();

    if (passwordChar != 0) {
      buffer = new char[charCount];
      for (int i = 0; i < charCount; i++)
        buffer[i] = passwordChar;

      // pokazyvaem poslednij simvol kak est', poka ego vvod ne zavershen
      if (overwrite == false)
        buffer[this.editor.getCursor()] = this.editor.getChars()[this.editor.getCursor()];

    } else {
      buffer = this.editor.getChars();
    }

    // vychislyaem polozhenie kursora
    if (showCaret) {
      cursorPos = this.editor.getCursor();
      cursorOffset = measureWidth(buffer, cursorPos);
    }

    return buffer;
  }

  /**
   * Adds a 4-pixel inset, less the scroll. With a 6-pixel '*', cursorPos 3 and scrollX 0 it gives
   * 4 + 18 = 22.
   */
  public final int measureWidth(char[] buffer, int cursorPos) {
    int offsetX = 4 - scrollX;

    if (passwordChar != 0)
      return offsetX + (font.charWidth(passwordChar) * cursorPos);
    else
      return offsetX + font.charsWidth(buffer, 0, cursorPos);
  }

  /**
   * Returns true when the text or cursor changed. Keys -3 and -4 move the cursor, 42 and -8
   * delete, and digits and '#' insert.
   */
  protected final boolean onKey(int keyCode) {
    boolean commit = false;
    boolean deleted = false;
    
    handling = true;

    afterTick();

    // A different key while a character is open steps past it, so the new character does not
    // replace it.
    if (overwrite == false && isNewKey(keyCode)) {
      editor.moveRight();
    }
    
    // Captured before cycleKeyChar changes overwrite, so insertChar knows whether this press adds a
    // character or replaces the open one.
    boolean initialKeyNew = overwrite;

    // peremeshenie kursora
    if (keyCode == -3) commit = editor.moveLeft();
    if (keyCode == -4) commit = editor.moveRight();

    // vvod teksta
    if (editable) {
      switch (keyCode) {
      default:
        if ((keyCode >= 48 && keyCode <= 57) || keyCode == 35) {
          char ch = cycleKeyChar(keyCode);

          // No allowed character on this key: returns before scheduleCommit and before lastKey is
          // updated.
          if (ch != 0) {

            commit = editor.insertChar(ch, initialKeyNew);
            deleted = commit;

            // A committed character moves the cursor past itself at once; an open one stays under
            // the cursor for replacement.
            if (overwrite && commit) {
              editor.moveRight();
            }

          } else {
            return false;
          }
        }
        break;

      case 42:
      case -8:
        commit = editor.backspace();
        deleted = commit;
        break;
      }
    }

    if (commit) repaint();

    scheduleCommit();

    lastKey = keyCode;

    // deleted is true after any successful insert or backspace, and event 0 can start a search.
    if(deleted) {
      notifyListeners((short)0);
    }

    return commit;
  }

  /**
   * Returns true when no handled press is pending. For keys 0 to 9 the row index is the digit
   * itself, which is inserted if allowed; '#' and other keys return false.
   */
  protected final boolean handleRelease(int keyCode) {
    if (handling == false) {
      return true;
    }

    // peremeshenie kursora
    if (
        (keyCode == -3 && editor.moveLeft())
    ||
        (keyCode == -4 && editor.moveRight())
    ) {
      repaint();
      handling = true;
      return true;
    }

    boolean commit = true;
    handling = false;

    boolean restKeyNew = overwrite;

    // vvod tsifr klavishami 0-9
    int num = keyIndex(keyCode);
    if (num >= 0 && num <= 9) {
      char ch = Integer.toString(num).charAt(0);
      if (isAllowed(ch))
        commit = editor.insertChar(ch, restKeyNew);
      else
        commit = false;

      if (overwrite && commit)
        commit = editor.moveRight();

      if (commit) repaint();

      return commit;
    } else {
      return false;
    }
  }

  /**
   * Caret fields are computed only while active. When inactive, alignment 0 draws left, 1 centred
   * and 2 right; while active the text is drawn left at 4 - scrollX, matching measureWidth. An
   * open character gets the block cursor and a committed one the thin bar.
   */
  protected void paint(Graphics g) {
    int width = this.width;
    int height = this.height;

    char[] buffer = getChars(active);
    int cursorOffset = this.cursorOffset;
    int cursorPos = this.cursorPos;
    int textLen = this.charCount;

    // popravlyaem skroll po polozheniyu kursora
    adjustScroll(font, buffer, cursorPos, cursorOffset);

    // fon
    g.setColor(active ? 0xF1F5FA : backgroundColor);
    g.fillRect(0, 0, width, height);
    
    if(selectable) drawFrame(g, 0, 0, width,height, active);

    // tekst
    if (buffer.length != 0) {
      g.setColor(inactiveColor);
      int i = 2 - scrollX;
      if (alignment == 0 || active) {
        g.drawChars(buffer, 0, textLen, i + 2, 4,
          Graphics.TOP | Graphics.LEFT);
      } else {
        if (alignment == 2) {
          g.drawChars(buffer, 0, textLen, width - i, 0,
              Graphics.TOP | Graphics.RIGHT);
        }
        else if (alignment == 1) {
          g.drawChars(buffer, 0, textLen, width / 2 - i, 0,
              Graphics.TOP | Graphics.HCENTER);
        }
      }
    }

    if (getText().length() == 0 && hint != null && hint.length() != 0 && !active) {
      g.setColor(0x808080);
      g.drawString(hint, 4, 4, Graphics.TOP | Graphics.LEFT);
    }

    // kursor
    if (active)
      drawCursor(g, buffer, cursorPos, cursorOffset, (byte) (overwrite ? 2 : 1));
  }

  /**
   * Type 1 draws a block with the character inverted; any other type draws a 1-pixel bar.
   */
  protected final void drawCursor(Graphics g, char[] buffer, int cursorPos,
      int cursorOffset, byte cursorType) {
    int height = font.getHeight();

    g.setColor(0x000000);
    if (cursorType == 1) {
      // The block cursor inverts the open character, which sits at cursorPos.
      char ch = buffer[cursorPos];
      int wid = font.charWidth(ch);
      g.setColor(0x000000);
      g.fillRect(cursorOffset, 4, wid + 1, height);
      g.setColor(0xffffff);
      g.setClip(cursorOffset, 4, wid, height);
      g.drawChar(ch, cursorOffset, 4, Graphics.TOP | Graphics.LEFT);
    } else {
      g.fillRect(cursorOffset, 4, 1, height);
    }
  }


  /**
   * Adds 8 pixels of padding to the font height; paint draws the text 4 pixels down.
   */
  protected final int measureHeight(int maxHeight) {
    return font.getHeight() + 8;
  }


  /**
   * Event 3 with the edit or enter-number command opens a TextBox whose maximum size is the length
   * of the editor's char array. Phone mode uses PHONENUMBER instead of the inputMode constraints.
   * Failures setting the input mode or initial text are ignored, so the box still opens.
   */
  public void onEvent(Item caller, short action) {
    if (action == 3) {
      Command c = caller.getCommand();

      if (((caller == this) && c == EDIT_COMMAND)
          || c == enterNumberCommand) {

        int constraints = getConstraints(inputMode);

        TextBox t = new TextBox(phoneMode ? "Номер телефона:" : "", this.label, this.editor.getChars().length, phoneMode ? TextField.PHONENUMBER : constraints);

        if (this.inputMode == 1) {
          try {
            t.setInitialInputMode("IS_FULLWIDTH_DIGITS");
          } catch (Exception e) {}
        }
        try {
          t.setString(this.editor.getText());
        } catch (Exception e) {}

        t.addCommand(CANCEL_COMMAND);
        t.addCommand(OK_COMMAND);
        t.setCommandListener(this);

        Form2.getDisplay().setCurrent(t);
      }
    }
  }

  /**
   * Sends event 3 with EDIT_COMMAND active, the same path onEvent handles; false when the field
   * lacks that command, as in phone mode.
   */
  protected boolean onOk() {
    if (commands != null && commands.contains(EDIT_COMMAND)) {
      activeCommand = EDIT_COMMAND;
      notifyListeners((short) 3);
      return true;
    }

    return false;
  }

  /**
   * Maps 1 to NUMERIC, 31 to EMAILADDR, 32 to PASSWORD and other values to ANY.
   */
  protected final int getConstraints(int inputMode) {
    int c;
    switch (inputMode) {
      case 1 :
        c = TextField.NUMERIC;
        break;
      case 31 :
        c = TextField.EMAILADDR;
        break;
      case 32 :
        c = TextField.PASSWORD;
        break;
      default:
        c = 0;
        break;
    }

    if (passwordChar == '*')
      c |= TextField.PASSWORD;
    return c;
  }

  /**
   * Swaps commands only on a real change, so neither command is added twice.
   */
  public final void setPhoneMode(boolean value) {
      if(phoneMode != value) {
          phoneMode = value;
          if(phoneMode) {
              this.removeCommand(EDIT_COMMAND);
              this.addCommand(enterNumberCommand);
          } else {
              this.removeCommand(enterNumberCommand);
              this.addCommand(EDIT_COMMAND);
          }
      }
  }

  /**
   * OK copies the TextBox string back. In phone mode it keeps the last 11 characters and drops
   * '+', so "+12345678901" becomes "12345678901". A shorter string throws in substring and is
   * caught, leaving the text unchanged and skipping the notify. Any command returns to the form.
   */
  public void commandAction(Command command, Displayable displayable) {
    boolean commit = false;

    if (command == OK_COMMAND) {
      try {
        TextBox tb = (TextBox) displayable;
        String val = tb.getString();
        
        if(phoneMode) {
            val = removePlus(val.substring(val.length() - 11));
        }
        this.setText(val);
        commit = true;
      } catch (Exception e) {

      }

    }

    Form2.getDisplay().setCurrent(this.getForm());
    getForm().refresh();

    if (commit) {
      notifyListeners((short)0);
    }
  }

  private static String removePlus(String s) {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch != '+') sb.append(ch);
    }
    return sb.toString();
  }

  /**
   * Lists the results of the backend's search for the field's text below the field, each as a row
   * whose data is the result and whose default command is MenuItem.selectCommand.
   */
  public final void setSource(final Backend source) {
    // Starts a fresh row list; the backend's update callback rebuilds the rows through
    // showResults.
    this.source = source;
    items = new Vector();
    source.setUpdateCallback(new Runnable() {
      public void run() {
        showResults();
      }
    });
  }

  /**
   * Does nothing while the field is in no form; otherwise it replaces the previous rows with one
   * row per current result.
   */
  private void showResults() {
    Form2 owner = getForm();
    if (owner == null) return;
    synchronized (this) {
      for (int i = 0; i < items.size(); i++) owner.remove((Item) items.elementAt(i));
      items.removeAllElements();
      Vector results = source.getResults();
      for (int i = 0; i < results.size(); i++) {
        Object result = results.elementAt(i);
        MenuItem row = MenuItem.createImageItem(result.toString(), source.getImage(result));
        row.data = result;
        row.setDefaultCommand(MenuItem.selectCommand);
        items.addElement(row);
        owner.append(row);
      }
    }
    // Outside the field's lock: the repaint waits for the key thread, whose keys take that lock.
    owner.refresh();
  }

  /**
   * Event 0 with a source restarts a 500 ms timer, so only the text present once typing pauses is
   * searched. Every event still reaches the superclass.
   */
  protected void notifyListeners(short eventId) {
    if (eventId == 0 && source != null) {
      // One search once the keys pause: searches started a press apart race to list their results.
      if (searchTimer != null) searchTimer.cancel();
      searchTimer = new Timer();
      searchTimer.schedule(new TimerTask() {
        public void run() {
          source.searchAsync(getText());
        }
      }, 500);
    }
    super.notifyListeners(eventId);
  }

  /**
   * Cancels both timers and drops the editor and allowedChars, so the field must not be edited
   * after close.
   */
  public final void close() {
    this.allowedChars = null;
    this.afterTick();
    if (searchTimer != null) searchTimer.cancel();
    
    if(this.editor != null)
      this.editor.clear();
    this.editor = null;
  }
}
