/*
 * Joins an array of InputBlock segments into one editable field with a single cursor, where index
 * picks the block that currently holds it. Cursor moves work inside the current block first and
 * cross into a neighbour when the block refuses, passing over blocks whose type is 1 and stopping
 * when such a block sits at either end. Text, length and cursor offset come from walking the
 * blocks in order. Whenever the cursor lands on a block whose type is not 1, the owning TextField2
 * is told that block's maxChars. The no-argument constructor leaves items null, so every other
 * method needs items set first.
 */
package app.dialog;

public final class CompositeInput implements Editable {
   protected InputBlock[] items;
   /**
    * Position of the block holding the cursor; reset puts it on the first block whose type is not
    * 1.
    */
   protected int index = 0;
   private TextField2 owner;

   public CompositeInput(TextField2 owner, InputBlock[] items) {
      this.owner = owner;
      this.items = items;
      this.reset();
   }

   public final void setText(String text) {
      for(int i = 0; i < this.items.length; ++i) {
         this.items[i].setText(text);
      }

   }

   /**
    * Loops while the current block refuses to move left or its cursor drops below 0. Blocks [A,
    * B(type 1), C] with the cursor at 0 in C: C refuses, index steps to B, then on to A, and the
    * loop retries moveLeft on A. Landing on a block whose type is not 1 puts its cursor on its
    * last character (length - 1).
    */
   public final boolean moveLeft() {
      while(!this.items[this.index].moveLeft() || this.items[this.index].getCursor() < 0) {
         if (this.index == 0) {
            return false;
         }

         // A type-1 block at the front acts as a wall, so the cursor never reaches index 0.
         if (this.index == 1 && this.items[0].type == 1) {
            return false;
         }

         --this.index;
         this.notifyCursor();
         if (this.items[this.index].type != 1) {
            return this.items[this.index].setCursor(this.items[this.index].getText().length() - 1);
         }

         if (this.index == 0) {
            return true;
         }

         --this.index;
         this.notifyCursor();
      }

      return true;
   }

   /**
    * Only the first block whose type is not 1 is touched; if every block has type 1, index is left
    * as it was.
    */
   public final void reset() {
      int count = this.items.length;

      for(int i = 0; i < count; ++i) {
         if (this.items[i].type != 1) {
            this.index = i;
            this.items[i].cursor = 0;
            this.notifyCursor();
            break;
         }
      }

   }

   /**
    * Mirror of moveLeft: a block that cannot advance, or whose cursor reaches its capacity, hands
    * over to the next block whose type is not 1, whose cursor is then set to 0.
    */
   public final boolean moveRight() {
      do {
         if (this.items[this.index].moveRight() && this.items[this.index].getCursor() < this.items[this.index].capacity()) {
            return true;
         }

         if (this.index == this.items.length - 1) {
            return false;
         }

         // A type-1 block at the end acts as a wall, like the first block does for moveLeft.
         if (this.index == this.items.length - 2 && this.items[this.items.length - 1].type == 1) {
            return false;
         }

         ++this.index;
         this.notifyCursor();
      } while(this.items[this.index].type == 1);

      return this.items[this.index].setCursor(0);
   }

   public final boolean backspace() {
      // Steps left first, so the character deleted is the one before the cursor, possibly in the
      // previous block.
      return !this.moveLeft() ? false : this.items[this.index].deleteChar();
   }

   public final boolean insertChar(char ch, boolean flag) {
      // A type-1 block cannot take text, so the character is passed to the next block, and the
      // owner is told of the new block only when that insert succeeds.
      if (this.items[this.index].type == 1) {
         if (this.index < this.items.length - 1) {
            ++this.index;
            if (this.insertChar(ch, flag)) {
               this.notifyCursor();
            }
         }

         return false;
      } else {
         return this.items[this.index].insertChar(ch, flag);
      }
   }

   public final char[] getChars() {
      return this.getText().toCharArray();
   }

   public final String getText() {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < this.items.length; ++i) {
         buffer.append(this.items[i].getText());
      }

      return new String(buffer);
   }

   public final int getLength() {
      int length = 0;

      for(int i = 0; i < this.items.length; ++i) {
         length += this.items[i].getLength();
      }

      return length;
   }

   /**
    * Offset in the joined text: the current block's cursor plus the lengths of all earlier blocks.
    * Lengths 3 and 1 with the cursor at 2 in block 2 give 2 + 3 + 1 = 6. Any exception yields
    * whatever was summed so far.
    */
   public final int getCursor() {
      int offset = 0;

      try {
         offset = this.items[this.index].getCursor();
         for (int i = 0; i < this.index; ++i) {
            offset += this.items[i].getLength();
         }
      } catch (Exception e) {}

      return offset;
   }

   private void notifyCursor() {
      if (this.items[this.index].type != 1) {
         this.owner.updateCursor(this.items[this.index].maxChars);
      }

   }

   /**
    * True only when every block reports valid; an empty array counts as filled.
    */
   public final boolean isFilled() {
      for(int i = 0; i < this.items.length; ++i) {
         if (!this.items[i].isValid()) {
            return false;
         }
      }

      return true;
   }

   public final void clear() {
      for(int i = 0; i < this.items.length; ++i) {
         this.items[i] = null;
      }

      this.items = null;
   }

   public CompositeInput() {
   }
}
