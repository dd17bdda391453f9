/*
 * Shows a shared progress screen: a 32x32 animated frame from a sprite sheet, the task's label
 * wrapped beneath it, an optional segmented bar along the bottom and a status line above that bar.
 * A thread started by the constructor waits on the instance's monitor until showResult sets active
 * and calls notifyAll, then repaints every 100 ms until finish clears active. Each paint advances
 * the animation through frames 0 to 11. setBusy exposes the OK command, whose event 3 cancels the
 * running task, and the progress methods drive the bar.
 */
package app.dialog;

import app.payment2.AppController;
import app.payment2.Named;
import app.payment2.ProgressDisplay;
import app.payment2.Screen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Form2 implements ProgressDisplay, Screen, Runnable {
   private static final ImageTiles loader = new ImageTiles();
   private int iconX = -1;
   private int iconY = -1;
   private Named task;
   private boolean running = false;
   private boolean active;
   private String[] messageLines;
   private int frame;
   private final SegmentedGauge progressBar;
   private static SplashScreen instance;
   private String status;

   public static SplashScreen getInstance() {
      if (instance == null) {
         instance = new SplashScreen();
      }

      return instance;
   }

   /**
    * running is set before the thread starts so its loop runs. If the sheet fails to load it stays
    * empty, and paint then draws no icon.
    */
   private SplashScreen() {
      super(-1, null);
      this.active = false;
      this.messageLines = null;
      this.frame = 0;
      this.progressBar = new SegmentedGauge();
      super.fillRemaining = false;
      super.disposeOnPop = false;
      this.running = true;
      super.current.visible = false;

      try {
         if (false) {
            throw (IOException) null;
         }

         loader.loadSheet("/mPreloader.png", 32, 32);
      } catch (IOException e) {
      }

      (new Thread(this)).start();
   }

   /**
    * Synchronized so that wait and notifyAll share this monitor; each timed wait releases it,
    * letting showResult enter between repaints. finish sends no notify, so the inner loop notices
    * active is false within one 100 ms wait and the thread goes back to waiting.
    */
   public final synchronized void run() {
      while(this.running) {
         try {
            if (!this.active) {
               this.wait();
            }
         } catch (InterruptedException e) {
         }

         while(this.active && this.running) {
            this.repaint();

            try {
               this.wait(100L);
            } catch (InterruptedException e) {
            }
         }
      }

   }

   protected final void paint(Graphics graphics) {
      super.paint(graphics);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0);
      graphics.setFont(Item.plainFont);
      // Centres the 32x32 frame on the screen.
      this.iconX = this.screenWidth / 2 - 16;
      this.iconY = this.screenHeight / 2 - 16;
      Image icon = null;
      if (loader != null && loader.frameCount() != 0) {
         icon = loader.getIcon(this.frame);
      }

      if (icon != null) {
         graphics.drawImage(icon, this.iconX, this.iconY, 20);
      }

      // Wrapped once per showResult, which resets messageLines to null, at the screen width less 6
      // pixels.
      if (this.messageLines == null) {
         String message = null;
         if (this.task != null) {
            message = this.task.getLabel();
         }

         if (message == null) {
            message = "";
         }

         this.messageLines = MenuItem.wrapText(Item.plainFont, message, this.screenWidth - 6);
      }

      for(int i = 0; i < this.messageLines.length; ++i) {
         // Lines start 8 pixels below the icon and are centred with anchor 17 (TOP | HCENTER).
         graphics.drawString(this.messageLines[i], this.screenWidth / 2, this.iconY + 32 + 8 + i * Item.plainFont.getHeight(), 17);
      }

      ++this.frame;
      // Twelve animation frames, cycling 0 to 11 once per paint.
      if (this.frame > 11) {
         this.frame = 0;
      }

      if (this.progressBar.visible) {
         this.progressBar.width = this.screenWidth;
         this.progressBar.drawItem(graphics, 0, this.screenHeight - 5, this.screenWidth, 5);
      }

      if (this.status != null) {
         graphics.setColor(8421504);
         graphics.setFont(Item.hintFont);
         // The status sits 2 pixels above the 5-pixel bar.
         graphics.drawString(this.status, 3, this.screenHeight - 5 - Item.hintFont.getHeight() - 2, 20);
      }

   }

   /**
    * Resets the label, status, frame and bar, wakes the repaint thread and puts the screen in
    * front.
    */
   public final synchronized void showResult(Named task) {
      this.task = task;
      this.status = null;
      this.frame = 0;
      this.active = true;
      this.messageLines = null;
      this.progressBar.visible = false;
      this.notifyAll();
      Form2.show(this);
   }

   /**
    * Stops the animation and takes the screen down; clearing the commands undoes setBusy.
    */
   public final void finish() {
      this.active = false;
      this.task = null;
      Form2.discard(this);
      super.current.clearCommands();
      this.status = null;
   }

   /**
    * When true, the command bar shows the OK command and routes its events to onEvent; when false,
    * it is hidden and unhooked.
    */
   public final void setBusy(boolean value) {
      super.current.setDefaultCommand(value ? AppController.okCommand : null);
      super.current.setListener(value ? this : null);
      super.current.visible = value;
   }

   /**
    * Only event 3 from the OK command cancels, and only while a task is set.
    */
   public final void onEvent(Item item, short type) {
      if (item.getCommand() == AppController.okCommand && type == 3 && this.task != null) {
         this.task.cancel();
      }

   }

   /**
    * Shows the bar with the given number of segments and clears any status text.
    */
   public final void setStepCount(int segments) {
      this.status = null;
      this.progressBar.setSegmentCount(segments);
      this.progressBar.visible = true;
      this.progressBar.height = 5;
      this.progressBar.backgroundColor = 13758190;
      this.progressBar.inactiveColor = 8046029;
      this.progressBar.showBorder = false;
   }

   public final void advance() {
      this.progressBar.next();
   }

   public final void setMax(int value) {
      this.progressBar.setMax(value);
   }

   public final void setProgress(int value) {
      this.progressBar.setValue(value);
   }

   public final void showMessage(String text) {
      this.status = text;
      super.needsRepaint = true;
   }
}
