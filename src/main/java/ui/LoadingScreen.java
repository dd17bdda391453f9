/*
 * A single shared loading screen that shows an animated preloader icon centred on screen, a
 * wrapped status text below it and, when a maximum is set, a progress bar along the bottom edge.
 * The constructor starts a background thread that loads the frames and then waits on this object's
 * monitor. startLoading sets the task, resets the frame and text, and wakes that thread with
 * notifyAll. While animating is set, the thread requests a repaint every 100 ms, and each paint
 * moves to the next frame. stopLoading clears the flag, so the thread goes back to waiting.
 */
package ui;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.payment.Task;
import platform.Actions;

public final class LoadingScreen extends AppDisplay implements Runnable, MenuListener 
{
    
    private static ImageTiles frames = new ImageTiles();
    /**
     * The wrap point for frameIndex in paint. It is fixed at 12 and is not read from the number of
     * tiles loaded.
     */
    private static int frameCount = 12;

    private int width;
    private int height;
    private int imageX = -1;
    private int imageY = -1;
    private Task task;
    private boolean running = false;
    private boolean animating = false;
    private String[] lines = null;
    int frameIndex = 0;
    
    private static LoadingScreen instance = null;
    
    private int progress;
    private int maxProgress = 0;
    
    /**
     * Creates the instance with a null title on first call. Because the constructor starts the
     * animation thread, each new instance gets its own thread.
     */
    public static LoadingScreen getInstance() 
    {
        if (instance == null) {
            instance = new LoadingScreen(null);
        }
        return instance;
    }
    
     private LoadingScreen(String title)
     {
        super(-1, title);
        this.showTitle = false;
        this.showBorder = false; 
        this.running = true;
        this.commandMenu.visible = false;
        new Thread(this).start();
     } 
     
     /**
      * wait releases the monitor so the synchronized startLoading can enter and call notifyAll.
      * Thread.sleep does not release it, so startLoading can block for up to one 100 ms step.
      */
     public synchronized void run()
     {
        try { frames.loadTiles("/mPreloader.png", 32, 32); } catch (IOException e) { }
        while (running) {
            if (!animating) {
                try {wait();} catch (InterruptedException ex) {}
            }
            // Checks animating on every pass, so clearing it in stopLoading ends the loop within
            // one step without a notify.
            while(animating && running) {
                repaint(); 
                try {Thread.sleep(100);} catch (InterruptedException ignore) {}
            }
        }
     }
     
     protected void paint(Graphics g)
     {
        super.paint(g);
       
        //Установка области рисования
        g.setClip(0, 0, AppDisplay.screenWidth, AppDisplay.screenHeight);
        width = AppDisplay.screenWidth;
        height = AppDisplay.screenHeight;
        
        g.setColor(0x000000);
        Font f1 = BaseItem.titleFont;
        // The offset of 16 is half of the 32-pixel tile size, which centres the icon. Text starts
        // 8 pixels below the icon.
        imageX = (width / 2) - 16;
        imageY = (height / 2) - 16;
        Image img = null;
        if (frames != null && frames.getTileCount() != 0) { 
            img = frames.getTile(frameIndex); 
        }
        if (img != null) { 
            g.drawImage(img, imageX, imageY, Graphics.TOP | Graphics.LEFT); //Рисуем иконку
        }
        
        //*** Текстовые данные ***//
        if (lines == null) {
            String text = null;
            if (task != null) { text = task.getStatusText(); }
            if (text == null) { text = "Загрузка"; }
            lines = ListItem.wrapText(BaseItem.titleFont, text, AppDisplay.screenWidth - 6);
        }
        for (int i=0; i<lines.length; i++) {
            g.drawString(lines[i], width / 2, (imageY + 32 + 8) + i * f1.getHeight(), Graphics.TOP | Graphics.HCENTER); 
        }
        
        //*** Рисуем индикатор загрузки ***//
        if (maxProgress != 0)
        {
            int barWidth = AppDisplay.screenWidth;
            int y = AppDisplay.screenHeight - 5;
            // Multiplies before dividing to keep integer precision. For example, width 240,
            // progress 30 and max 120 give 240*30/120 = 60 pixels filled.
            int progressWidth = barWidth * progress / maxProgress; 
            g.setColor(0xD1EEEE);
            g.fillRect(0, y, barWidth, 5); //Фон полосы
            g.setColor(0x7AC5CD);
            g.fillRect(0, y, progressWidth, 5); //Заполненная часть
        }
        
        //Шаг смены анимации
        frameIndex++;
        // With frameCount 12, the index runs 0 to 11 and then returns to 0.
        if (frameIndex > frameCount-1) { frameIndex = 0; }
     }
     
     public synchronized void startLoading(Task task)
     {
        this.task = task;
        this.frameIndex = 0;
        this.animating = true;
        this.lines = null;
        notifyAll();
        AppDisplay.show(this);
     } 
     
     /**
      * A maxProgress of 0 hides the bar on later paints.
      */
     public void stopLoading() 
     {
        this.animating = false;
        this.maxProgress = 0;
        AppDisplay.restore();
        this.commandMenu.clearCommands();
     }
    
    /**
     * Активировать или деактивировать команды
     * @param enable 
     */
    public void setCommandsEnabled(boolean enable)
    {
        // When enabled, BACK becomes the default command and this screen becomes the listener.
        // onMenuEvent then finishes the task on a command press (event 3).
        Command defaultCommand = enable ? Actions.BACK : null;
        commandMenu.setDefaultCommand(defaultCommand);
        commandMenu.setListener(enable ? this : null);
        commandMenu.visible = enable;
    }
    
    public void onMenuEvent(BaseItem item, short eventId)
    {
        //3 - нажатие команды
        if (item.getSelectedCommand() == Actions.BACK && eventId == 3) {
            if (task != null) { task.onFinished(); }
        }
    }
    
    /**
     * Установка текущего значения для индикатора загрузки.
     * @param progress 
     */
    public void setProgress(int progress)
    {
        // Only marks the screen for repaint when the value changes. The drawing itself is left to
        // the animation loop.
        if (this.progress != progress) {
            this.progress = progress;
            needsRepaint = true;
        }
    }
    
    /**
     * Установка максимального значения для индикатора загрузки.
     * @param maxProgress 
     */
    public void setMaxProgress(int maxProgress)
    {
        if (this.maxProgress != maxProgress) {
            this.maxProgress = maxProgress;
            needsRepaint = true;
        }
    }
    
    /**
     * Установка текущего значения индикатора загрузки в максимальное и перерисовка.
     */
    public void resetProgress()
    {
        // Fills the bar completely and repaints at once, without waiting for the next animation
        // step.
        this.progress = maxProgress;
        needsRepaint = true;
        repaint();
    }
    
    /**
     * Увеличение текущего значения индикатора загрузки.
     * @param progress
     * @return 
     */
    public int advanceProgress(int progress)
    {
        // Clamps the sum to the maximum. For example, progress 110 plus 20 with max 120 gives 120.
        // It does not set needsRepaint.
        this.progress = this.progress + progress;
        if (this.progress > this.maxProgress) { this.progress = this.maxProgress; }
        return this.progress;
    }
    
}
