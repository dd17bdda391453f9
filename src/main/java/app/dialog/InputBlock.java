/*
 * Holds a character buffer as one of three modes selected by the type byte, narrowing the editing
 * inherited from InputBase. Type 1 is static: its chars are exactly the given text, and every
 * move, delete, insert or cursor change is refused. Type 2 is fixed-width: every slot is
 * pre-filled with fillChar, limit always spans the whole array, deletes blank a slot, and inserts
 * never auto-advance. Type 3 behaves as plain inherited editing with an optional required check.
 * reset() re-establishes the fill and cursor whenever the buffer is created or resized.
 */
package app.dialog;

public final class InputBlock extends InputBase {

   protected final byte type;
   private char fillChar;
   int maxChars;
   private int checkLength;

   public InputBlock(String text, byte type) {
      this(text);
   }

   /**
    * Builds a static type 1 block whose contents and limit come straight from the text.
    */
   private InputBlock(String text) {
      super(-1);
      this.fillChar = 32;
      this.maxChars = 65535;
      this.checkLength = -1;
      this.type = 1;
      this.setText(text);
   }

   public InputBlock(byte type, int size) {
      // Type 2 blocks are padded with spaces and other types with char 0, with the default 65535
      // character limit.
      this(type, size, (char)(type == 2? 32 : 0), 65535);
   }

   public InputBlock() {
      // Defaults to an eight-slot type 3 block with zero fill and a maxChars of 1.
      this((byte)3, 8, (char)0, 1);
   }

   protected boolean required;

   public final void setLength(int length) {
      // Replaces the buffer, so any entered content is lost, then refills it through reset().
      this.chars = new char[length];
      this.reset();
   }

   public final void setCheckLength(int checkLength) {
      this.checkLength = checkLength;
   }

   public InputBlock(byte type, int size, char fillChar, int maxChars) {
      super(size);
      this.fillChar = 32;
      this.maxChars = 65535;
      this.checkLength = -1;
      // The public full constructor only builds editable blocks; static ones must come from text.
      if(type == 1) {
         throw new IllegalArgumentException("block can\'t be static");
      } else {
         this.type = type;
         this.fillChar = fillChar;
         this.maxChars = maxChars;
         this.reset();
      }
   }

   private void reset() {
      if(this.type != 1) {
         for(int i = 0; i < this.chars.length; ++i) {
            this.chars[i] = this.fillChar;
         }

         // A fixed-width block counts every pre-filled slot as present, so limit equals the array
         // length; other types start empty at limit 0.
         this.limit = this.type == 2?this.chars.length:0;
         this.cursor = 0;
      }
   }

   public final boolean moveLeft() {
      return this.type != 1 && super.moveLeft();
   }

   public final boolean moveRight() {
      return this.type != 1 && super.moveRight();
   }

   public final boolean backspace() {
      return this.type != 1 && super.backspace();
   }

   public final boolean deleteChar() {
      if(this.type == 1) {
         return false;
      } else if(this.cursor >= 0 && this.cursor < this.limit) {
         // Overwriting with fillChar instead of shifting keeps a fixed-width block at its full
         // length.
         if(this.type == 2) {
            this.chars[this.cursor] = this.fillChar;
            return true;
         } else {
            return super.deleteChar();
         }
      } else {
         return false;
      }
   }

   public final boolean insertChar(char c, boolean autoAdvance) {
      if(this.type == 1) {
         return false;
      } else {
         // Fixed-width input always passes false, so the cursor is not auto-advanced whatever the
         // caller asks.
         return this.type == 2?super.insertChar(c, false):super.insertChar(c, autoAdvance);
      }
   }

   public final int getCursor() {
      if(this.type == 1) {
         // A static block reports its cursor as capacity(), storing that value into cursor as a
         // side effect.
         this.cursor = this.capacity();
         return this.cursor;
      } else {
         return super.getCursor();
      }
   }

   public final boolean setCursor(int index) {
      return this.type != 1 && super.setCursor(index);
   }

   public final void setText(String text) {
      if(this.type == 1) {
         this.chars = text.toCharArray();
         this.limit = this.chars.length;
      } else {
         super.setText(text);
         if(this.type == 2) {
            // Pads the slots after the text with fillChar, e.g. a five-slot block with space fill
            // given "12" holds "12   " with limit 5.
            for(int i = text.length(); i < this.chars.length; ++i) {
               this.chars[i] = this.fillChar;
            }

            this.limit = this.chars.length;
         }

      }
   }

   public final boolean isValid() {
      if(this.type == 2) {
         // A checkLength of -1 means every slot must be filled; otherwise only the first
         // checkLength slots are checked.
         int chl = this.checkLength == -1?this.chars.length:this.checkLength;
         for(int i = 0; i < chl; ++i) {
            // Only a space fill marks a slot as unfilled: with char 0 fill this loop never fails,
            // e.g. checkLength 3 over "12 45" fails at slot 2.
            if(this.chars[i] == this.fillChar && this.fillChar == 32) {
               return false;
            }
         }

         return true;
      } else {
         // A type 3 block is invalid only when required and its trimmed text is empty; every other
         // type is always valid.
         return this.type == 3?(this.required && this.getText().trim().length() == 0?false:true):true;
      }
   }
}
