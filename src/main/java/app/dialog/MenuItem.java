/*
 * Draws and handles one row of a form list, with behaviour chosen by the kind byte that the
 * factory methods set: plain labels (0), check boxes (2), radio items (3), command rows (4 and 8),
 * checkable image rows (5), separators (6), labelled fields (7), spacers (9), centred images (10),
 * expandable groups and text fields (11), submenus (12) and group headers (13). measureHeight and
 * paint both wrap the label, and for kinds 7 and 11 also the subtitle, with wrapText, and paint
 * caches the wrapped lines. Key and pointer input toggle check state, fire commands or expand
 * rows, and expanding adds or removes the children rows in the form. Check and radio icons come
 * from the static sheet that loadImages fills.
 */
package app.dialog;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem extends Item {
   private static final Font labelFont;
   private static final Font valueFont;
   /**
    * Sheet of 16x16 tiles: tiles 0 and 1 are the radio icons, 2 and 3 the check box icons. It
    * stays null until loadImages runs, and the factories catch the resulting failure and leave the
    * row without an icon.
    */
   private static ImageTiles icons;
   /**
    * Marker for an expanded row; a collapsed row shows Commands.sharedImage instead.
    */
   public static Image rotatedIcon;
   public static final Font boldFont;
   public static final Font smallFont;
   public static final Command selectCommand;
   private byte kind;
   /**
    * Wrapped label lines; paint builds them once and sets linesCached, while measureHeight
    * rebuilds them on every call.
    */
   private String[] wrappedLines;
   private boolean linesCached;
   private boolean checked;
   /**
    * Radio items with equal groupId in the same form exclude each other.
    */
   private int groupId;
   private String subtitle;
   private String[] subtitleLines;
   private boolean subtitleCached;
   /**
    * Wrapped subtitle lines for kind 11; kind 7 uses subtitleLines.
    */
   private String[] subtitleLinesAlt;
   public String trailingText;
   public boolean focused;
   private int highlightColor;
   /**
    * Start of the highlighted span in the drawn text; -1 means no selection.
    */
   private int selectionStart;
   private int selectionLength;
   private int selectionColor;
   /**
    * Rows inserted directly after this one while it is expanded and removed when it collapses.
    */
   public Vector children;
   private boolean expanded;
   private TextField2 owner;

   static {
      labelFont = Item.headingFont;
      valueFont = Item.plainFont;
      icons = null;
      rotatedIcon = null;
      boldFont = Font.getFont(Item.plainFont.getFace(), 1, Item.plainFont.getSize());
      smallFont = Item.hintFont;
      // The fixed label, with type 8 (Command.ITEM) and priority 9, serves as the default command
      // of group headers.
      selectCommand = new Command("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", 8, 9);
   }

   /**
    * Builds rotatedIcon from Commands.sharedImage and then loads the icon sheet; it must run
    * before check boxes or radio items are created, or they get no icon. If the rotation throws,
    * the sheet is never loaded either.
    */
   public static void loadImages() {
      icons = new ImageTiles();

      try {
         Image source;
         int widthX = (source = Commands.sharedImage).getWidth();
         int widthY = source.getHeight();
         int[] colorBufferIn = new int[widthX];
         int[] colorBufferOut = new int[widthX * widthY];

         // Rotates the shared image a quarter turn clockwise.
         for(int line = 0; line < widthY; ++line) {
            source.getRGB(colorBufferIn, 0, widthX, 0, line, widthX, 1);

            for(int col = 0; col < widthX; ++col) {
               // Source pixel (col, line) goes to row col and column widthY - line - 1 of an image
               // widthY wide. For a 4x2 source, pixel (3, 0) lands at index 1 + 3 * 2 = 7, which
               // is row 3, column 1 of the 2x4 result.
               colorBufferOut[widthY - line - 1 + col * widthY] = colorBufferIn[col];
            }
         }

         rotatedIcon = Image.createRGBImage(colorBufferOut, widthY, widthX, true);
         icons.loadSheet("/iControl.png", 16, 16);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Used by the label, separator, spacer and image factories; it leaves label and font unset, and
    * measureHeight fills in the font.
    */
   private MenuItem() {
      this.kind = 0;
      this.wrappedLines = null;
      this.linesCached = false;
      this.checked = false;
      this.groupId = 0;
      this.subtitle = null;
      this.subtitleLines = null;
      this.subtitleCached = false;
      this.subtitleLinesAlt = null;
      this.trailingText = null;
      this.focused = false;
      this.highlightColor = 15857146;
      this.selectionStart = -1;
      this.selectionLength = -1;
      this.selectionColor = -1;
      this.children = null;
      this.expanded = true;
      this.wide = true;
   }

   public MenuItem(String label) {
      this(label, 0);
   }

   public MenuItem(String text, Font font) {
      this(text, 0, (Image)null, font);
   }

   public MenuItem(String label, int alignment) {
      this(label, alignment, (Image)null, Item.plainFont);
   }

   public MenuItem(String label, Image image) {
      this(label, 0, image, Item.plainFont);
   }

   public MenuItem(String label, int alignment, Image image, Font font) {
      this.kind = 0;
      this.wrappedLines = null;
      this.linesCached = false;
      this.checked = false;
      this.groupId = 0;
      this.subtitle = null;
      this.subtitleLines = null;
      this.subtitleCached = false;
      this.subtitleLinesAlt = null;
      this.trailingText = null;
      this.focused = false;
      this.highlightColor = 15857146;
      this.selectionStart = -1;
      this.selectionLength = -1;
      this.selectionColor = -1;
      this.children = null;
      this.expanded = true;
      this.label = label;
      this.alignment = alignment;
      this.image = image;
      this.font = font;
      this.wide = true;
   }

   /**
    * Spacers, separators and image rows have fixed heights. Other rows use one font height per
    * wrapped line, plus 20 on touch screens for selectable rows, and add 6 of padding. With a
    * 16-pixel font, no touch and a label wrapping to two lines: 16 * 2 + 6 = 38, then 38 + 6 = 44.
    */
   public final int measureHeight(int maxWidth) {
      if (this.kind == 9) {
         return this.spacerHeight;
      } else if (this.kind == 6) {
         return 8;
      } else if (this.kind == 10) {
         return this.image.getHeight();
      } else {
         // createCommandItem sets the font to null, so the default is filled in here.
         if (this.font == null) {
            this.font = Item.plainFont;
         }

         int rowHeight = this.font.getHeight();
         if (Form2.hasPointerEvents && this.selectable) {
            rowHeight += 20;
         }

         int availWidth = maxWidth;
         if (this.image != null) {
            // Space for the image plus an 8-pixel gap, matching the image width and 6-pixel gap
            // paint adds before the text.
            availWidth = maxWidth - this.image.getWidth() - 8;
         }

         if (this.trailingText != null) {
            availWidth -= this.font.stringWidth(this.trailingText);
         }

         if (this.kind == 7) {
            if (this.label == null) {
               this.label = "";
            }

            if (this.subtitle == null) {
               this.subtitle = "";
            }

            this.wrappedLines = wrapText(labelFont, this.label, availWidth);
            this.subtitleLines = wrapText(valueFont, this.subtitle, availWidth);
            // Label and subtitle lines stack, each counted at this.font's height even though paint
            // draws them in other fonts.
            rowHeight = rowHeight * this.wrappedLines.length + rowHeight * this.subtitleLines.length;
         } else if (this.kind == 11) {
            if (this.label == null) {
               this.label = "";
            }

            if (this.subtitle == null) {
               this.subtitle = "";
            }

            this.wrappedLines = wrapText(Item.plainFont, this.label, availWidth);
            this.subtitleLines = wrapText(Item.headingFont, this.subtitle, availWidth);
            rowHeight = rowHeight * this.wrappedLines.length + rowHeight * this.subtitleLines.length;
         } else {
            // A single-line label keeps one font height and never gets the extra 6 that wrapped
            // labels add.
            if (this.needsWrap(availWidth)) {
               this.wrappedLines = wrapText(this.font, this.label, availWidth);
               rowHeight = rowHeight * this.wrappedLines.length + 6;
            }

            if (this.image != null) {
               rowHeight = Math.max(rowHeight, this.image.getHeight());
            }
         }

         return rowHeight + 6;
      }
   }

   private boolean needsWrap(int availableWidth) {
      // Wrapping is needed when the label fills the width exactly or more, or holds a newline or
      // carriage return.
      return this.font.stringWidth(this.label) >= availableWidth || this.label.indexOf("\n") != -1 || this.label.indexOf("\r") != -1;
   }

   /**
    * Active check boxes and radio items on touch screens get a flat fill, and their text colour is
    * set to 0 to contrast with it. Other active rows get a frame, inset 4 pixels for group
    * headers. Inactive kind-11 rows get their own frame.
    */
   protected final void paintCell(Graphics graphics, int x, int y, int w, int h) {
      if (this.active) {
         if (Form2.hasPointerEvents && (this.kind == 2 || this.kind == 3)) {
            graphics.setColor(15857146);
            graphics.fillRect(x, y, w, h);
            this.activeColor = 0;
         } else {
            int frameWidth = w;
            byte offsetX = 0;
            if (this.kind == 13) {
               offsetX = 4;
               frameWidth = w - 5;
            }

            Form2.paintFrame(graphics, x + offsetX, y, frameWidth, h, 8421504, 6316128);
         }
      } else if (this.kind == 11) {
         Form2.paintFrame(graphics, x, y, w, h, 11919103, 9686270);
      } else {
         super.paintCell(graphics, x, y, w, h);
      }

      // A group header also frames every row of its owner as one block, from the top of the first
      // row to the bottom of the last, and highlights it when any of them is active. Each row is
      // first laid out at this row's width so the frame edges line up.
      if (this.kind == 13) {
         boolean anyActive = false;

         int i;
         Item item;
         for(i = 0; i < this.owner.items.size(); ++i) {
            (item = (Item)this.owner.items.elementAt(i)).layoutWidth(this.width);
            if (item.active) {
               anyActive = true;
            }
         }

         Item first = (Item)this.owner.items.firstElement();
         item = (Item)this.owner.items.lastElement();
         Item.drawFrame(graphics, x + 2, first.top, this.width, item.top - first.top + item.height, anyActive);
      }

   }

   public final void paint(Graphics graphics) {
      if (this.kind != 9) {
         if (this.kind == 6) {
            graphics.setColor(8421504);
            // Drawn at y 4, the middle of the 8-pixel height measureHeight gives separators.
            graphics.drawLine(0, 4, this.width, 4);
         } else {
            graphics.setColor(this.active ? this.activeColor : this.inactiveColor);
            graphics.setFont(this.font);
            if (this.label != null) {
               int x = 2;
               if (this.kind == 13) {
                  x = 2 + 4;
               }

               // Centres one line vertically; kinds 7 and 11 instead start 3 pixels from the top
               // because they stack two blocks of text.
               int y = this.height / 2 - this.font.getHeight() / 2;
               if (this.kind == 7 || this.kind == 11) {
                  y = 3;
               }

               switch(this.alignment) {
               case 0:
                  int textWidth = this.width;
                  if (this.image != null) {
                     int imageY = this.height / 2 - this.image.getHeight() / 2;
                     graphics.drawImage(this.image, x, imageY, 20);
                     x += this.image.getWidth() + 6;
                     textWidth = this.width - x;
                  }

                  if (this.trailingText != null) {
                     int trailingWidth = this.font.stringWidth(this.trailingText);
                     textWidth -= trailingWidth;
                  }

                  // One-line labels are drawn directly. Otherwise the lines are wrapped once, in
                  // the label font for kind 7 or plainFont for kind 11, and reused on later
                  // paints.
                  if (this.kind != 7 && this.kind != 11 && !this.needsWrap(textWidth)) {
                     this.drawText(graphics, this.label, x, y, 20);
                  } else {
                     this.font = this.kind == 7 ? labelFont : this.font;
                     this.font = this.kind == 11 ? Item.plainFont : this.font;
                     if (!this.linesCached) {
                        this.wrappedLines = wrapText(this.font, this.label, textWidth);
                        this.linesCached = true;
                     }

                     graphics.setFont(this.font);
                     // -1 makes drawLines centre the block vertically; 3 puts kind 7 and 11 labels
                     // at the top.
                     this.drawLines(graphics, this.wrappedLines, x, this.kind != 7 && this.kind != 11 ? -1 : 3);
                     if (this.kind == 7) {
                        if (!this.subtitleCached && this.subtitle != null) {
                           this.subtitleLines = wrapText(valueFont, this.subtitle, textWidth);
                           this.subtitleCached = true;
                        }

                        // this.font is left set to the subtitle font after painting, so later
                        // measureHeight calls measure with it.
                        this.font = valueFont;
                        graphics.setFont(this.font);
                        // The subtitle starts below the label lines, spaced by the subtitle font's
                        // height.
                        y = this.wrappedLines.length * this.font.getHeight();
                        this.drawLines(graphics, this.subtitleLines, x, y + 3);
                     } else if (this.kind == 11) {
                        if (!this.subtitleCached && this.subtitle != null) {
                           this.subtitleLinesAlt = wrapText(Item.headingFont, this.subtitle, textWidth);
                        }

                        this.font = Item.headingFont;
                        graphics.setFont(this.font);
                        y = this.wrappedLines.length * this.font.getHeight();
                        this.drawLines(graphics, this.subtitleLinesAlt, x, y + 3);
                     }
                  }

                  if (this.trailingText != null) {
                     graphics.setColor(this.active ? 16777215 : 8421504);
                     // Anchor 24 (TOP | RIGHT) right-aligns the trailing text at the row's width,
                     // on the same y as the last text block drawn.
                     this.drawText(graphics, this.trailingText, this.width, y, 24);
                  }
                  break;
               case 1:
                  if (this.needsWrap(this.width)) {
                     if (!this.linesCached) {
                        this.wrappedLines = wrapText(this.font, this.label, this.width);
                        this.linesCached = true;
                     }

                     int lineCount = this.wrappedLines.length;
                     // Centres the block of wrapped lines vertically, and each line is centred
                     // horizontally in the loop.
                     int startY = this.height / 2 - lineCount * this.font.getHeight() / 2;

                     for(int line = 0; line < lineCount; ++line) {
                        this.drawText(graphics, this.wrappedLines[line], this.width / 2 - this.font.stringWidth(this.wrappedLines[line]) / 2, startY + line * this.font.getHeight(), 20);
                     }

                     return;
                  }

                  int textY = y;
                  graphics.setFont(this.font);
                  this.drawText(graphics, this.label, this.width / 2 - this.font.stringWidth(this.label) / 2, textY, 20);
               }
            } else if (this.kind == 10 && this.image != null) {
               // Anchor 17 (TOP | HCENTER) centres the image across the row.
               graphics.drawImage(this.image, this.width / 2, 0, 17);
            }

         }
      }
   }

   private void drawLines(Graphics graphics, String[] lines, int x, int y) {
      int count = lines.length;
      if (y == -1) {
         // Centres the block: 3 lines of 12 pixels in a 50-pixel row start at 25 - 18 = 7.
         y = this.height / 2 - count * this.font.getHeight() / 2;
      }

      // The selection highlight applies to the first line only.
      int savedStart = this.selectionStart;

      for(int i = 0; i < count; ++i) {
         if (i != 0) {
            this.selectionStart = -1;
         }

         this.drawText(graphics, lines[i], x, y + i * this.font.getHeight(), 20);
      }

      this.selectionStart = savedStart;
   }

   /**
    * With a selection that fits inside the text, draws up to three pieces: the head in the current
    * font and colour, the selected span in headingFont and selectionColor, then the tail in the
    * earlier colour. For "Hello" with start 1 and length 3 these are "H", "ell" and "o". A focused
    * row first gets a rounded highlight behind the whole text, padded 4 pixels on each side and as
    * tall as the row.
    */
   private void drawText(Graphics graphics, String text, int x, int y, int anchor) {
      if (this.selectionStart != -1 && this.selectionStart + this.selectionLength <= text.length()) {
         int color = graphics.getColor();
         if (this.focused) {
            graphics.setColor(this.highlightColor);
            int radius = this.font.getHeight() / 2;
            graphics.fillRoundRect(x - 4, y, this.font.stringWidth(text) + 8, this.height, radius, radius);
            graphics.setColor(color);
         }

         if (this.selectionStart != 0) {
            String head = text.substring(0, this.selectionStart);
            // The head is always drawn with anchor 20 (TOP | LEFT), so x can advance by its width
            // for the pieces after it.
            graphics.drawString(head, x, y, 20);
            x += this.font.stringWidth(head);
         }

         graphics.setColor(this.selectionColor);
         String part = text.substring(this.selectionStart, this.selectionStart + this.selectionLength);
         Font previousFont = graphics.getFont();
         graphics.setFont(Item.headingFont);
         graphics.drawString(part, x, y, anchor);
         x += Item.headingFont.stringWidth(part);
         graphics.setColor(color);
         graphics.setFont(previousFont);
         if (this.selectionStart + this.selectionLength != text.length()) {
            part = text.substring(this.selectionStart + this.selectionLength);
            graphics.drawString(part, x, y, anchor);
         }

      } else {
         graphics.drawString(text, x, y, anchor);
      }
   }

   /**
    * A start of -1 turns the highlight off.
    */
   public final void setSelection(int start, int length, int color) {
      this.selectionColor = color;
      this.selectionLength = length;
      this.selectionStart = start;
   }

   public final void setImage(Image image) {
      this.image = image;
      if (this.form != null) {
         this.form.needsRepaint = true;
      }

   }

   /**
    * Acts only when the state changes. A check box swaps between icons 2 and 3. A radio item swaps
    * between icons 1 and 0, and when it is checked every other radio MenuItem in the form with the
    * same groupId is unchecked and given icon 0. Checking a radio item reads this.form, so the row
    * must belong to a form. Listeners then get event 1.
    */
   public final void setChecked(boolean value) {
      if (this.checked != value) {
         this.checked = value;
         int count;
         if (this.kind == 2) {
            try {
               this.image = icons.getIcon(value ? 3 : 2);
            } catch (Exception e) {
            }
         } else if (this.kind == 3) {
            try {
               this.image = icons.getIcon(value ? 1 : 0);
            } catch (Exception e) {
            }

            // Unchecking a radio item leaves the rest of its group untouched.
            count = value ? this.form.items.size() : 0;

            // Unchecks the other radio items of the same group.
            for(int i = 0; i < count; ++i) {
               MenuItem other;
               if (this.form.items.elementAt(i) instanceof MenuItem && (other = (MenuItem)this.form.items.elementAt(i)).kind == 3 && other.groupId == this.groupId && other != this) {
                  try {
                     other.image = icons.getIcon(0);
                  } catch (Exception e) {
                  }

                  other.checked = false;
               }
            }
         }

         this.repaint();
         this.notifyListeners((short)1);
      }

   }

   /**
    * On key code -5, check boxes toggle, radio items only turn on, command rows with one command
    * fire it, and submenus toggle expansion. Every other key or kind goes to Item.onKey.
    */
   protected final boolean onKey(int keyCode) {
      if (keyCode == -5) {
         switch(this.kind) {
         case 2:
            this.setChecked(!this.checked);
            return true;
         case 3:
            this.setChecked(true);
            return true;
         case 8:
            // A command row fires its command only when it holds exactly one, as event 3 of the
            // command bar.
            if (this.commands != null && this.commands.size() == 1) {
               this.form.current.activeCommand = (Command)this.commands.elementAt(0);
               this.form.current.notifyListeners((short)3);
               return true;
            }
            break;
         case 12:
            this.setExpanded(!this.expanded);
            return true;
         }
      }

      return super.onKey(keyCode);
   }

   /**
    * Command rows report through the form's command bar rather than their own listeners.
    */
   protected final void notifyListeners(short type) {
      if (this.kind != 8) {
         super.notifyListeners(type);
      }
   }

   /**
    * A kind-4 row passes the select key to the form's current item and then still handles it
    * itself. Expandable rows toggle and stop there. A non-selectable check box ignores the press.
    * A group header fires its default command as event 3 before the key is handled.
    */
   protected final boolean handlePress(int px, int py) {
      if (this.kind == 4) {
         this.form.current.onKey(-5);
      } else {
         if (this.kind == 11 || this.kind == 12) {
            return this.setExpanded(!this.expanded);
         }

         if (this.kind == 2 && !this.selectable) {
            return false;
         }

         // A command row (kind 8) fires its command through onKey below.
         if (this.kind == 13) {
            this.form.current.activeCommand = this.defaultCommand;
            this.form.current.notifyListeners((short)3);
         }
      }

      return this.onKey(-5);
   }

   /**
    * Returns true only when the state changed and children were actually moved. Expanding a row at
    * index 4 with two children puts them at 5 and 6 in order, and collapsing removes them, after
    * which the form is laid out again.
    */
   public final boolean setExpanded(boolean value) {
      if (value != this.expanded) {
         this.expanded = !this.expanded;
         // The arrow icon changes for submenus always and for other rows only on touch screens,
         // matching where the factories give them an arrow.
         if (this.kind == 12 || Form2.hasPointerEvents) {
            this.image = this.expanded ? rotatedIcon : Commands.sharedImage;
         }

         if (this.form != null && this.children != null && this.children.size() != 0) {
            int count = this.children.size();
            int insertAt = this.form.items.indexOf(this) + 1;

            for(int i = 0; i < count; ++i) {
               Item child = (Item)this.children.elementAt(i);
               if (this.expanded) {
                  this.form.add(child, insertAt + i);
               } else {
                  this.form.remove(child);
               }
            }

            this.form.relayout();
            return true;
         }
      }

      return false;
   }

   public final boolean isChecked() {
      return this.checked;
   }

   /**
    * A non-selectable label in the hint font.
    */
   public static MenuItem createLabel(String text) {
      MenuItem item;
      (item = new MenuItem()).label = text;
      item.font = Item.hintFont;
      item.inactiveColor = 8421504;
      return item;
   }

   public static MenuItem createImageItem(String text, Image image) {
      return createCommandItem(text, image, (Command)null, -1);
   }

   public static MenuItem createWithData(String text, Object data) {
      MenuItem item = createCommandItem(text, (Image)null, (Command)null, -1);
      item.data = data;
      return item;
   }

   public static MenuItem createImageItemWithLayout(String text, Image image, int layout) {
      return createCommandItem(text, image, (Command)null, layout);
   }

   /**
    * Kind-4 rows keep the layout argument in id and leave font null, so measureHeight supplies
    * plainFont.
    */
   public static MenuItem createCommandItem(String text, Image image, Command command, int layout) {
      Command itemCommand = command;
      MenuItem item;
      (item = new MenuItem(text, image)).selectable = true;
      item.kind = 4;
      item.defaultCommand = itemCommand;
      item.dirty = true;
      item.id = layout;
      item.font = null;
      return item;
   }

   /**
    * A narrow kind-8 row labelled with the command's label; onKey fires the command when it is
    * selected.
    */
   public static MenuItem createFromCommand(Command command) {
      String text = command.getLabel();
      MenuItem item;
      (item = new MenuItem(text)).selectable = true;
      item.kind = 8;
      item.addCommand(command);
      item.wide = false;
      item.image = Commands.sharedImage;
      return item;
   }

   public static MenuItem createCheckableImageItem(String text, Image image) {
      MenuItem item;
      (item = new MenuItem(text, image)).selectable = true;
      item.wide = false;
      item.kind = 5;
      return item;
   }

   /**
    * Icon 3 when checked, 2 when not; a missing icon sheet is logged and the row is built without
    * an icon.
    */
   public static MenuItem createCheckBox(String text, boolean checked) {
      MenuItem item;
      (item = new MenuItem(text, 0)).checked = checked;

      try {
         item.image = icons.getIcon(item.checked ? 3 : 2);
      } catch (Exception e) {
         e.printStackTrace();
      }

      item.selectable = true;
      item.wide = false;
      item.kind = 2;
      return item;
   }

   public static MenuItem createCheckBoxOff(String text) {
      return createCheckBox(text, false);
   }

   public static MenuItem createRadioItem(String text, boolean checked, int groupId) {
      MenuItem item;
      (item = new MenuItem(text, 0)).checked = checked;

      try {
         item.image = icons.getIcon(item.checked ? 1 : 0);
      } catch (Exception e) {
      }

      item.selectable = true;
      item.wide = false;
      item.kind = 3;
      item.groupId = groupId;
      return item;
   }

   public static MenuItem createRadioItemIndexed(String text, int groupId) {
      return createRadioItem(text, false, groupId);
   }

   public static MenuItem createSeparator() {
      MenuItem item;
      (item = new MenuItem()).kind = 6;
      return item;
   }

   public static MenuItem createSpacer(int height) {
      MenuItem item;
      (item = new MenuItem()).kind = 9;
      item.spacerHeight = height;
      return item;
   }

   /**
    * Returns null for a null image, so callers must check the result.
    */
   public static MenuItem createAlignedImage(Image image, int alignment) {
      if (image == null) {
         return null;
      } else {
         MenuItem item;
         (item = new MenuItem()).image = image;
         item.kind = 10;
         item.alignment = alignment;
         return item;
      }
   }

   /**
    * Starts expanded with an empty children vector for the caller to fill.
    */
   public static MenuItem createExpandableGroup(String text) {
      MenuItem item;
      (item = new MenuItem(text, Item.headingFont)).kind = 11;
      item.wide = true;
      item.children = new Vector(4);
      if (Form2.hasPointerEvents) {
         item.image = item.expanded ? rotatedIcon : Commands.sharedImage;
      }

      return item;
   }

   public static MenuItem createSubmenu(String text) {
      MenuItem item;
      (item = new MenuItem(text)).kind = 12;
      item.wide = true;
      item.children = new Vector(1);
      item.image = item.expanded ? rotatedIcon : Commands.sharedImage;
      return item;
   }

   /**
    * A group header whose paintCell frames all of owner's rows together, and whose default command
    * is selectCommand.
    */
   static MenuItem createGroupHeader(TextField2 owner, String text, Image image) {
      MenuItem item;
      (item = new MenuItem(text, image)).kind = 13;
      item.wide = true;
      item.selectable = true;
      item.owner = owner;
      item.defaultCommand = selectCommand;
      item.backgroundColor = 16777184;
      return item;
   }

   /**
    * Returns null for a null label; a null value becomes an empty subtitle under the trimmed
    * label.
    */
   public static MenuItem createTextField(String label, String value) {
      if (label == null) {
         return null;
      } else {
         String trimmed = label.trim();
         if (value == null) {
            value = "";
         }

         MenuItem item;
         (item = new MenuItem(trimmed)).subtitle = value;
         item.kind = 11;
         item.wide = false;
         return item;
      }
   }

   public static MenuItem createLabeledField(String label, String value) {
      if (label == null) {
         return null;
      } else {
         String trimmed = label.trim();
         // Ensures exactly one trailing colon from the trimmed label: "Name " becomes "Name:" and
         // "Name:" stays as it is.
         if (trimmed.endsWith(":")) {
            label = trimmed;
         } else {
            label = trimmed + ":";
         }

         if (value == null) {
            value = "";
         }

         MenuItem item;
         (item = new MenuItem(label)).subtitle = value;
         item.kind = 7;
         item.wide = true;
         return item;
      }
   }

   /**
    * Clearing the cache makes the next paint wrap the new text.
    */
   public final void setSubtitle(String value) {
      this.subtitleCached = false;
      this.subtitle = value;
      this.dirty = true;
   }

   /**
    * Greedy word wrap: the width from start up to, but not including, i is measured, and when it
    * passes the limit the line ends at the last break point. A break point falls just after a dash
    * or slash, or just after the last non-space before a space; if none is past start, the line
    * ends one character early. With 10-pixel characters and a limit of 35, "ab cd" overflows at
    * 'd' and splits into "ab" and "cd". Null text gives null, and empty text gives one empty line.
    */
   public static String[] wrapText(Font font, String text, int maxWidth) {
      String[] lines = null;
      if (text != null) {
         Vector parts = new Vector();
         int start = 0;
         // Keeps one wide character's width of margin.
         int limit = maxWidth - font.charWidth('O');
         char[] chars = text.toCharArray();
         // Position where the current line may be broken.
         int breakAt = 0;
         // Index of the last character that is not a space.
         int lastChar = 0;
         int end = -1;

         for(int i = 0; i < chars.length; ++i) {
            boolean isDash = chars[i] == '-' || chars[i] == '/';
            boolean isSpace = chars[i] == ' ';
            // The \n of a \r\n pair is not a break of its own; it begins the next piece and trim
            // removes it.
            boolean isNewline = chars[i] == '\n' && (i == 0 || chars[i - 1] != '\r');
            boolean isReturn = chars[i] == '\r';
            boolean isLineBreak = isNewline || isReturn;
            int lineWidth = font.charsWidth(chars, start, i - start);
            if (isLineBreak || lineWidth > limit) {
               if (!isLineBreak) {
                  if (breakAt > start) {
                     end = breakAt;
                  } else {
                     end = i - 1;
                  }
               } else {
                  end = i;
               }

               parts.addElement(text.substring(start, end).trim());
               if (isLineBreak) {
                  // An explicit break character is skipped, whereas a width break leaves the next
                  // piece starting at the break point.
                  start = end + 1;
               } else {
                  start = end;
               }
            }

            if (isDash) {
               breakAt = i + 1;
            }

            if (isSpace) {
               breakAt = lastChar + 1;
            } else {
               lastChar = i;
            }
         }

         parts.addElement(text.substring(start).trim());
         lines = new String[parts.size()];
         Enumeration elements = parts.elements();
         int index = 0;

         while(elements.hasMoreElements()) {
            lines[index++] = (String)elements.nextElement();
         }
      }

      return lines;
   }
}
