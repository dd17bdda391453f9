package app.dialog;

import java.util.Timer;
import java.util.TimerTask;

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
   * multiplies maskChar's width by the caret position.
   */
  protected static final Font baseFont = Font.getFont(Font.FACE_MONOSPACE, Item.titleFont.getStyle(), Item.titleFont.getSize());

  protected int inputMode = 0;
  protected char[] allowedChars = null;

  protected volatile boolean keyNew = true;
  protected volatile int cycleIndex = 0;

  protected int lastKey = 0;
  /**
   * Row i belongs to keyCodes[i]; the last row is the '#' key (35). Order within a row is the
   * order in which repeated presses cycle.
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
   * Must stay parallel to keyTable: index 0..9 are the digit keys '0'..'9', and handleRelease uses
   * that index as the digit itself.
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

  protected boolean t9Enabled = true;
  protected Timer commitTimer = null;

  public static final Command insertSymbolCommand =
     new Command("Вставить символ", Command.ITEM, 50);
  public static final Command enterNumberCommand =
      new Command("Ввести номер", Command.ITEM, 50);
  public static final Command enterSumCommand =
      new Command("Ввести сумму", Command.ITEM, 50);

  public static final Command cancelCommand = new Command("Отмена",  Command.CANCEL, 502);
  public static final Command okCommand = new Command("OK", Command.OK, 503);

  protected Editable buffer;
  private int capacity = 0;


  /**
   * Pozitsia kursora v simvolax.
   */
  protected int caretPos;

  /**
   * Pozitsia kursora v pikselax.
   */
  protected int caretX;

  /**
   * Dlina stroki v simvolax.
   */
  protected int textLength;

  public char maskChar = 0;

  protected int scrollOffset = 0;

  private boolean handling = false;


  public boolean phoneMode = false;



  /**
   * Bits: 1 digits, 2 and 4 letter sets, 0x80 full punctuation with space, which overrides 8 (the
   * four characters ~_.@) and 0x10 (space). The first pass sizes the array and the second fills
   * it, so both passes must test the same bits. For example, mode 0x11 gives 10 digits plus a
   * space, 11 characters.
   */
  protected final void buildAllowedChars(int mode) {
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
    // Bit 2 copies the lowercase string but was sized with the uppercase one; the two strings are
    // the same length, so the array size still agrees.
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
   * Pressing a different key restarts cycling from the first character of the new row.
   */
  protected final boolean isNewKey(int key) {
    if (key != lastKey) {
      keyNew = true;
      cycleIndex = 0;
      return true;
    } else {
      return false;
    }
  }

  protected final char cycleKeyChar(int key) {

    int index = keyIndex(key);
    // Keys outside keyCodes are not cycled and come back as their own code cast to a char.
    if (index == -1) {
      keyNew = true;
      cycleIndex = 0;
      return (char) key;
    }

    char found = 0;
    int foundInternalIndex = 0;
    int to = keyTable[index].length;

    int initialCycleIndex = cycleIndex;
    
    // cycleIndex is left one past the last character found, so it can reach the row length; wrap
    // it back into the row before indexing.
    if (initialCycleIndex >= to) {
      initialCycleIndex %= to;
    }

    // Walks the whole row once, starting at cycleIndex, and stops at the second allowed character
    // so that the next press continues from there. With one allowed character the loop ends and
    // keyNew turns true, so the character is committed at once.
    for (int i = 0; i < to; i++) {


      char ch = keyTable[index][initialCycleIndex];

      if (isAllowed(ch)) {

        // A second allowed character exists, so the key stays open for cycling and keyNew is false
        // until the commit timer fires or another key is pressed.
        if (found != 0) {
          keyNew = false;
          return found;
        }

        found = keyTable[index][initialCycleIndex];
        foundInternalIndex = initialCycleIndex;
        cycleIndex = foundInternalIndex + 1;
      }

      initialCycleIndex = (initialCycleIndex + 1) % to;
    }

    // Zero or one allowed character in the row: nothing to cycle. A zero return means that no
    // character on this key passes the input mode.
    keyNew = true;
    cycleIndex = 0;

    return found;
  }

  protected final boolean isAllowed(char ch) {
    for (int i = 0, to = allowedChars.length; i < to; i++) {
      if(allowedChars[i] == ch) return true;
    }
    return false;
  }

  protected static int keyIndex(int key) {
    for (int i = 0, to = keyCodes.length; i < to; i++) {
      if (keyCodes[i] == key) {
        return i;
      }
    }
    return -1;
  }

  protected final void resetCycle() {
    keyNew = true;
    cycleIndex = 0;
  }

  protected final synchronized void cancelCommit() {
    if (commitTimer != null) {
      commitTimer.cancel();
      commitTimer = null;
    }
  }

  /**
   * Only an open character (keyNew false) gets a timer; after one second it closes the character
   * and steps the cursor past it.
   */
  protected final void scheduleCommit() {
    if (keyNew == false) {
      commitTimer = new Timer();
      commitTimer.schedule(new TimerTask() {
        public final void run() {
          resetCycle();
          buffer.moveRight();
          // The task runs on the timer thread, so cancelCommit is synchronized against the UI
          // thread.
          cancelCommit();
          repaintOwner();
        }
      }, 1000);
    }
  }



  public TextField2() {
    this(255);
  }

  public TextField2(int inputMode) {
    this(125, inputMode);
  }

  public TextField2(int stringCapacity, int inputMode) {
    capacity = stringCapacity;
    createBuffer();

    font = baseFont;
    t9Enabled = true;
    focusable = true;
    this.inputMode = inputMode;
    setText(null);
    initCommands();
    buildAllowedChars(inputMode);
  }

  protected void initCommands() {
    addCommand2(insertSymbolCommand);
    addListener(this);
  }

  protected void createBuffer() {
    buffer = new InputBase(capacity);
  }

  public final String getText() {
    return this.buffer.getString();
  }

  public void setText(String value) {
    this.buffer.setString(value);
  }

  protected final void adjustScroll(Font font, char[] buffer, int length, int caretX) {
    if (buffer == null) return;

    int visibleWidth = cachedWidth;
    // skrollim na tret' shiriny
    int step = visibleWidth / 3;
    
    if (caretX < 0) {

      scrollOffset -= step;
      if (scrollOffset < 0)
        scrollOffset = 0;
    }
    else if (caretX > (visibleWidth - (length == buffer.length ?
        0 : font.charWidth('W'))))
      scrollOffset += step;
  }

  protected final char[] getDisplayText(boolean showCaret) {
    char[] buffer;

    // vichislyaem tekst dlya otrisovki
    textLength = this.buffer.getLength();

    if (maskChar != 0) {
      buffer = new char[textLength];
      for (int i = 0; i < textLength; i++)
        buffer[i] = maskChar;

      // pokazyvaem poslednij simvol kak est', poka ego vvod ne zavershen
      if (keyNew == false)
        buffer[textLength-1] = this.buffer.getChars()[textLength-1];

    } else {
      buffer = this.buffer.getChars();
    }

    // vychislyaem polozhenie kursora
    if (showCaret) {
      caretPos = this.buffer.getCursor();
      caretX = measureWidth(buffer, caretPos);
    }

    return buffer;
  }

  public final int measureWidth(char[] buffer, int caretPos) {
    // A 4-pixel left inset, minus the horizontal scroll.
    int offsetX = 4 - scrollOffset;

    if (maskChar != 0)
      return offsetX + (font.charWidth(maskChar) * caretPos);
    else
      return offsetX + font.charsWidth(buffer, 0, caretPos);
  }

  protected final boolean handleKey(int keyCode) {
    boolean commit = false;
    boolean deleted = false;
    
    handling = true;

    cancelCommit();

    // Another key while a character is open commits it: the cursor moves past it before the new
    // key is handled.
    if (keyNew == false && isNewKey(keyCode)) {
      buffer.moveRight();
    }
    
    // Captured before cycleKeyChar changes keyNew, so insertChar knows whether this press adds a
    // character or replaces the open one.
    boolean initialKeyNew = keyNew;

    // peremeshenie kursora
    if (keyCode == -3) commit = buffer.moveLeft();
    if (keyCode == -4) commit = buffer.moveRight();

    // vvod teksta
    if (t9Enabled) {
      switch (keyCode) {
      default:
        if ((keyCode >= 48 && keyCode <= 57) || keyCode == 35) {
          char ch = cycleKeyChar(keyCode);

          if (ch != 0) {

            commit = buffer.insertChar(ch, initialKeyNew);
            deleted = commit;

            // A character with no alternatives is complete at once, so the cursor moves past it
            // straight away.
            if (keyNew && commit) {
              buffer.moveRight();
            }

          } else {
            return false;
          }
        }
        break;

      // Key code 42 is '*'; together with -8 it deletes.
      case 42:
      case -8:
        commit = buffer.deleteChar();
        deleted = commit;
        break;
      }
    }

    if (commit) repaintOwner();

    scheduleCommit();

    lastKey = keyCode;

    if(deleted) {
      notifyListeners((short)0);
    }

    return commit;
  }

  /**
   * After a handled key press, releasing a digit key inserts the digit itself when digits are
   * allowed.
   */
  protected final boolean handleRelease(int keyCode) {
    if (handling == false) {
      return true;
    }

    // peremeshenie kursora
    if (
        (keyCode == -3 && buffer.moveLeft())
    ||
        (keyCode == -4 && buffer.moveRight())
    ) {
      repaintOwner();
      // handling stays true, so arrow keys keep moving the cursor on each release.
      handling = true;
      return true;
    }

    boolean commit = true;
    handling = false;

    boolean restKeyNew = keyNew;

    // vvod tsifr klavishami 0-9
    int num = keyIndex(keyCode);
    if (num >= 0 && num <= 9) {
      char ch = Integer.toString(num).charAt(0);
      if (isAllowed(ch))
        commit = buffer.insertChar(ch, restKeyNew);
      else
        commit = false;

      if (keyNew && commit)
        commit = buffer.moveRight();

      if (commit) repaintOwner();

      return commit;
    } else {
      return false;
    }
  }

  protected final void notifyChanged() {
    notifyListeners((short)0);
  }

  protected final void paintContent(Graphics g) {
    int width = cachedWidth;
    int height = cachedHeight;

    char[] buffer = getDisplayText(focused);
    int caretX = this.caretX;
    int caretPos = this.caretPos;
    int textLen = this.textLength;

    // popravlyaem skroll po polozheniyu kursora
    adjustScroll(font, buffer, caretPos, caretX);

    // fon
    g.setColor(focused ? 0xF1F5FA : selectedBackground);
    g.fillRect(0, 0, width, height);
    
    if(focusable) fillBackground(g, 0, width,height, focused);

    // tekst
    if (buffer.length != 0) {
      g.setColor(foreground);
      int i = 2 - scrollOffset;
      if (layout == 0 || focused) {
        g.drawChars(buffer, 0, textLen, i + 2, 4,
          Graphics.TOP | Graphics.LEFT);
      } else {
        if (layout == 2) {
          g.drawChars(buffer, 0, textLen, width - i, 0,
              Graphics.TOP | Graphics.RIGHT);
        }
        else if (layout == 1) {
          g.drawChars(buffer, 0, textLen, width / 2 - i, 0,
              Graphics.TOP | Graphics.HCENTER);
        }
      }
    }

    // kursor
    if (focused)
      paintCaret(g, buffer, caretPos, caretX, (byte) (keyNew ? 2 : 1));
  }

  protected final void paintCaret(Graphics g, char[] buffer, int caretPos,
      int caretX, byte cursorType) {
    int height = font.getHeight();

    g.setColor(0x000000);
    if (cursorType == 1) {
      // The block cursor inverts the open character, which sits at caretPos.
      char ch = buffer[caretPos];
      int wid = font.charWidth(ch);
      g.setColor(0x000000);
      g.fillRect(caretX, 4, wid + 1, height);
      g.setColor(0xffffff);
      g.setClip(caretX, 4, wid, height);
      g.drawChar(ch, caretX, 4, Graphics.TOP | Graphics.LEFT);
    } else {
      g.fillRect(caretX, 4, 1, height);
    }
  }


  protected final int measureHeight(int maxHeight) {
    return font.getHeight() + 8;
  }


  public void onMenuEvent(Item caller, short action) {
    if (action == 3) {
      Command c = caller.getSelectedCommand();

      if (((caller == this) && c == insertSymbolCommand)
          || c == enterNumberCommand) {

        int constraints = mapConstraints(inputMode);

        // The maximum size passed to TextBox is the current length of the char array from
        // getChars.
        TextBox t = new TextBox(phoneMode ? "Номер телефона:" : "", this.text, this.buffer.getChars().length, phoneMode ? TextField.PHONENUMBER : constraints);

        if (this.inputMode == 1) {
          try {
            // A hint only; devices that reject it throw, and the exception is ignored.
            t.setInitialInputMode("IS_FULLWIDTH_DIGITS");
          } catch (Exception e) {}
        }
        try {
          t.setString(this.buffer.getString());
        } catch (Exception e) {}

        t.addCommand(cancelCommand);
        t.addCommand(okCommand);
        t.setCommandListener(this);

        Form2.getDisplay().setCurrent(t);
      }
    }
  }

  protected boolean handleTouch() {
    if (commands != null && commands.contains(insertSymbolCommand)) {
      selectedCommand = insertSymbolCommand;
      notifyListeners((short) 3);
      return true;
    }

    return false;
  }

  protected final int mapConstraints(int inputMode) {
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

    if (maskChar == '*')
      c |= TextField.PASSWORD;
    return c;
  }

  public final void setPhoneMode(boolean value) {
      if(phoneMode != value) {
          phoneMode = value;
          if(phoneMode) {
              this.removeCommand(insertSymbolCommand);
              this.addCommand2(enterNumberCommand);
          } else {
              this.removeCommand(enterNumberCommand);
              this.addCommand2(insertSymbolCommand);
          }
      }
  }

  public void commandAction(Command command, Displayable displayable) {
    boolean commit = false;

    if (command == okCommand) {
      try {
        TextBox tb = (TextBox) displayable;
        String val = tb.getString();
        
        if(phoneMode) {
            // Keeps the last 11 characters; a shorter string throws, and the catch leaves the text
            // as it was.
            val = val.substring(val.length() - 11).replace('+', '\0');
        }
        this.setText(val);
        commit = true;
      } catch (Exception e) {

      }

    }

    // Returns to the owning screen whether the dialog ended in OK or Cancel; listeners hear only
    // about a successful change.
    Form2.getDisplay().setCurrent(this.getOwner());
    Refresher.refresh();

    if (commit) {
      notifyListeners((short)0);
    }
  }

  /**
   * After this call the buffer is null and the editor must not be used again.
   */
  public final void release() {
    this.allowedChars = null;
    this.cancelCommit();
    
    if(this.buffer != null)
      this.buffer.release();
    this.buffer = null;
  }
}
