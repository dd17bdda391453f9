package app.dialog;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.payment2.AppConfig;
import app.util.Comparer;
import app.util.Encoder;

/**
 * Softkey bar plus a popup of extra commands; it merges the owner's commands with those of the
 * focused item.
 */
public final class Commands extends Item implements CommandListener, Comparer 
{
    /** Шрифт для подсказок. */
    public static final Font font2 = Font.getDefaultFont();

    /** Стандартные команды **/
    public static final Command ok = new Command("OK", Command.OK, 10);
    public static final Command exitCommand = new Command("Выход", Command.EXIT, 9);
    public static final Command back = new Command("Назад", Command.BACK, 1);
    public static final Command cancel = new Command("Отмена", Command.CANCEL, 1);
    public static final Command select = MenuItem.selectCommand;

    static {
        // Creates a command and keeps no reference to it.
        new Command("Информация", Command.HELP, 10);
    }

    /** Отворено ли меню. */
    boolean expanded = false;
    
    /** Отрисовывать ли нижнюю панель команд */
    public boolean visible = true;
    
    /** Основные команды меню. */
    private Vector items = new Vector();
    
    /** Кнопки доп-команд. */
    private Vector itemButtons = null;
    
    /** Выбранная доп-команда **/
    private int selectedIndex = -1;
    
    /** Высота открытого меню */
    int menuHeight = -1;
    
    /** Собственная команда по умолчанию меню при последней сборке */
    private Command baseDefault = null;
    
    /** Команда по умолчанию, выставленная при последней сборке */
    private Command shownDefault = null;
    
    /** Иконка для дополнительных пунктов меню */
    public static Image itemIcon = null;
    
    /** Иконка точки */
    public static Image sharedImage = null;
    
    /**
     * Загрузка иконок
     */
    public static void init()
    {
        try {
            itemIcon = Image.createImage("/iMenuItem.png");
        }
        catch (IOException ex) {}
        try {
            sharedImage = Image.createImage("/iPoint.png");
        }
        catch (IOException ex) {}
    }
    
    /**
     * Height is one text line plus 6 padding plus 1 for the separator line drawn above the bar.
     */
    Commands(Form2 owner)
    {
        this.form = owner;
        font = font2;
        inactiveColor = 0x000000;
        spacerHeight = font.getHeight() + 6;
        spacerHeight++;
    }
    
    /**
     * Собирает команды базового и текущего элементов в командное меню.
     * @param current
     */
    void rebuildItems(Item current)
    {
        this.items.removeAllElements(); // Удаляем текущие команды
        this.itemButtons = null;
        
        // Default commands of the item and of this menu are added last, so the same command listed
        // normally is not marked default here.
        Command currentDelayed = current == null ? null : current.defaultCommand;
        Vector currentCommands = current == null ? null : current.commands;
        Command baseDelayed = this.defaultCommand == shownDefault ? baseDefault : this.defaultCommand;
        defaultCommand = baseDelayed;
        Vector baseCommands = this.commands;
        
        //Добавляем все команды в основной список
        if (currentCommands != null) {
            for (int i=0; i<currentCommands.size(); i++) {
                Command c = (Command)currentCommands.elementAt(i);
                if (!this.items.contains(c)) this.items.addElement(c); 
            }
        }
        if (baseCommands != null) {
            for (int i=0; i<baseCommands.size(); i++) {
                Command c = (Command)baseCommands.elementAt(i);
                if (!this.items.contains(c)) this.items.addElement(c); 
            }
        }
        if (baseDelayed != null) {
            if (!this.items.contains(baseDelayed)) { 
                this.items.addElement(baseDelayed); 
                defaultCommand = baseDelayed;
            }
        }
        if (currentDelayed != null) {
            if (!this.items.contains(currentDelayed)) { 
                this.items.addElement(currentDelayed); 
                defaultCommand = currentDelayed;
            }
        }
        
        // Ascending priority, so the lowest priority value takes position 0, the left softkey.
        if (items.size() > 1) { //Отсортируем основные команды согласно приоритету.
            Encoder.sort(items, this);
        }
        
        //Заполняем вектор itemButtons(кнопками)
        int currentSize = items.size();
        // With one or two commands both fit on softkeys; from three up, every command but the
        // first goes to the popup.
        if (currentSize > 2)
        {
            //Расчитываем высоту меню
            menuHeight = 5;
            for (int i=1; i<currentSize; i++)
            {
                Command c = (Command)items.elementAt(i);
                MenuItem item = new MenuItem(c.getLabel(), Commands.itemIcon);
                item.font = c == defaultCommand ? Item.headingFont : Item.plainFont;
                int itemsh = item.layoutWidth(Form2.screenWidth - 6);
                menuHeight += itemsh; 
                // Used by pointer and key handlers to map a popup row back to its command.
                item.data = c; // записываем команду
                if (itemButtons == null) { 
                    itemButtons = new Vector(); 
                }
                itemButtons.addElement(item);
            }
            if (itemButtons.size() > 0) { selectedIndex = 0; }
        }
        if (itemButtons == null) { expanded = false; }
        baseDefault = baseDelayed;
        shownDefault = defaultCommand;
        
        // Clearing both flags keeps paintContent from rebuilding on every frame.
        commandsChanged = false;
        if (current != null) { current.commandsChanged = false; }    
    }
        
    // <editor-fold desc="Рисование">
    
    public void paint(Graphics g)
    {
        try
        {
            g.setClip(0, 0, Form2.screenWidth, Form2.screenHeight);
            Item current = form.getSelectedItem();
            // Rebuilding happens lazily during painting, so items reflects command changes only
            // after a repaint.
            if (commandsChanged || (current != null && current.commandsChanged)) {
                rebuildItems(current);
            }
            if (visible) { drawBottomBar(g); }
            if (expanded) { drawPopup(g); }
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * Отрисовка командного меню.
     * @param g 
     */
    private void drawBottomBar(Graphics g)
    {
        //Рисуем фон и границу
        Form2.paintFrame(g, 0, (Form2.screenHeight - spacerHeight + 1), Form2.screenWidth, spacerHeight - 1, 0xBCBDBF, 0xE1E2E3);
        g.setColor(0x606060);
        g.drawLine(0, Form2.screenHeight - spacerHeight, Form2.screenWidth, Form2.screenHeight - spacerHeight);
        
        //Проверим, есть ли команды
        int size = items.size();
        if (size == 0) { 
            return; 
        } else {
            g.setColor(inactiveColor);
            g.setFont(font);
        }
        
        int fh = font.getHeight();
        int tmp = spacerHeight / 2;
        int y = Form2.screenHeight - tmp - fh / 2; //Отступ по y для каждой команды
        
        //Получим тексты комманд в зависимости от того, открыто ли меню
        String left = expanded ? "Назад" : ((Command)items.elementAt(0)).getLabel();
        String right = null;
        if (size == 2)  { 
            right = ((Command)items.elementAt(1)).getLabel(); 
        }
        else if (size > 2)  { 
            right = expanded ? null : "Меню"; 
        }
        
        //Меняем местами текст для левой и правой кнопки
        if (!AppConfig.getInstance().backOnLeft) { 
            String tmpstr = right; 
            right = left;
            left = tmpstr; 
        }
        
        //Отрисовываем левую комманду по левой стороне
        if (left != null) 
        {
            int lw = font.stringWidth(left);
            int rw = 0;
            if (right != null ) { rw = font.stringWidth(right); }
            // If both labels together exceed the screen width, the left one shrinks to one
            // character.
            if (lw + rw > Form2.screenWidth) { left = "<"; }
            g.drawString(left, 2, y, Graphics.TOP | Graphics.LEFT); //пишем с левой стороны по x, выровненн по верхнему краю
        }
        
        //Отрисовываем правую комманду
        if (right != null) 
        {
            g.drawString(right, Form2.screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
        }
    }
    
    /**
     * Отрисовка командного меню поверх всего остального.
     * @param g 
     */
    private void drawPopup(Graphics g)
    {
        drawPopupAt(g, -1);
    }
    
    /**
     * Отрисовываем popup-окно, показывающее список дополнительных команд.
     * @param g
     * @param y 
     */
    private void drawPopupAt(Graphics g, int y)
    {
        //Определим и запишем начальное значение по y
        int wh = Form2.screenHeight;
        int tmp = spacerHeight;
        // -1 means place the popup right above the bottom bar.
        if (y == -1) { y = wh - tmp - menuHeight; }
        
        //Рисуем фон и границу
        Form2.paintFrame(g, 0, y, Form2.screenWidth, 5, 0xE1E2E3, 0xBCBDBF);
        g.setColor(0xE1E2E3);
        g.fillRect(0, y + 5, Form2.screenWidth, menuHeight - 5);
        
        //Рисуем пункты меню
        y = y + 5;
        for (int i=0; i<itemButtons.size(); i++) 
        {
            MenuItem item = (MenuItem)itemButtons.elementAt(i);
            item.active = i == selectedIndex;
            item.backgroundColor = 0xE1E2E3;
            // left and top keep the item's x and y on screen for hit testing in handlePress.
            item.left = 3;
            item.top = y;
            item.drawItem(g, 3, y, item.width, item.height);
            y += item.height; //Увеличиваем отступ по y
        }
    }
    
    // </editor-fold>
     
    /**
     * 
     * @param item
     * @param eventId 
     */
    public void onEvent(Item item, short eventId)
    {
        // Event 4 asks for a rebuild for the given item.
        if (eventId == 4) { rebuildItems(item);}
        else if (eventId == 3) { //Нажатие команды
            int size = items.size();
            // A single main command overrides the default command because it is checked second.
            if (!expanded && defaultCommand != null ) { 
                activeCommand = defaultCommand; 
            }
            if (!expanded && size == 1) { 
                activeCommand = (Command)items.elementAt(0); 
            }
        }
        //Уведомляем слушателей
        notifyListeners(eventId);
        // activeCommand is only valid while listeners run.
        activeCommand = null;
    }
    
    /**
     * Перехватываем обработку события Pointer.
     * @param x
     * @param y
     * @return 
     */
    protected boolean handlePress(int x, int y)
    {
        if (!expanded) { return false; }

        //Если открыто меню, то обрабатываем события по itemButtons
        boolean handled = false;
        for (int i=0; i<itemButtons.size(); i++) 
        {
            MenuItem item = (MenuItem) itemButtons.elementAt(i);
            // Checks every row; if several match, the last wins.
            if (Form2.inRect(item.left, item.top, item.width, item.height, x, y)) {
                this.selectedIndex = itemButtons.indexOf(item);
                this.activeCommand = (Command) item.data;
                handled = true;
            }
        }

        //Закрываем меню
        setExpanded(false);
        //Если нажат пункт меню, выполняем его команду
        if (handled) { 
            notifyListeners((short) 3);
            activeCommand = null;
            return true; 
        } 
        else { 
            activeCommand = null; 
            return false; 
        }
    }
    
    /**
     * Перехватываем обработку события нажатия на клавишу.
     * @param keyCode
     * @return 
     */
    protected boolean onKey(int keyCode)
    {
        int size = items.size();
        // Mirrors the label swap in drawBottomBar.
        if (!AppConfig.getInstance().backOnLeft) { //Меняем местами левую и правую софт-клавиши
            if (keyCode == -6) { keyCode = -7; } 
            else if (keyCode == -7) { keyCode = -6; }
        } 
        switch (keyCode)
        {
            case -5: //Центральная клавиша
                if (!expanded && size > 2 && defaultCommand != null ) {
                    this.activeCommand = defaultCommand;
                    notifyListeners((short) 3);
                    activeCommand = null;
                    return true;
                } 
                else if (!expanded && size == 1) {
                    this.activeCommand = (Command)items.elementAt(0);
                    notifyListeners((short) 3);
                    activeCommand = null;
                    return true;
                }
                Item current;
                // A lone command of the focused item fires without opening the popup.
                if (!expanded && size > 2 && (current = form.getSelectedItem()) != null && current.commands != null && current.commands.size() == 1) {
                    activeCommand = (Command) current.commands.elementAt(0);
                    notifyListeners((short) 3);
                    activeCommand = null;
                    return true;
                }
                // An empty second label makes the centre key act on the first command.
                if (size == 2) { 
                    activeCommand = (Command) items.elementAt(1);
                    if (this.activeCommand.getLabel().length() == 0) {
                        activeCommand = (Command) items.elementAt(0);
                        notifyListeners((short) 3);
                        return true;
                    }
                }
            // The centre key falls through here when no case above returned.
            case -7: //Правая софт-клавиша
                if (size == 2) { 
                    activeCommand = (Command) items.elementAt(1);
                    notifyListeners((short) 3);
                    activeCommand = null;
                    return true; //Мы нажимаем клавишу правой софт пользователя
                }
                else if (!expanded && size > 2) {
                    //Если несколько команд, то открываем поп-меню
                    return setExpanded(true);
                }
                else if (expanded && size > 2) {
                    //Если поп-меню уже показано, то просто запускаем выбранную команду в поп-меню
                    setExpanded(false);
                    activeCommand = (Command) ((MenuItem) itemButtons.elementAt(selectedIndex)).data;
                    notifyListeners((short) 3);
                    activeCommand = null;
                    return true;
                }
                break;
            case -6: //Левая софт-клавиша
                if (expanded) {
                    return setExpanded(false); //Закрываем поп-меню
                } else {
                    if (size > 0) {
                        activeCommand = (Command) items.elementAt(0);
                        notifyListeners((short) 3);
                        activeCommand = null;
                        return true;
                    }
                }
                break;
            
            case -11: //Клавиша возврата
                // Scans in priority order; the first back-like or exit command decides.
                int type = Command.ITEM;
                for (int i = 0; i < size; i++) //Проверяем каждую основную команду
                {
                    Command c = (Command)items.elementAt(i);
                    type = c.getCommandType();
                    if (type == Command.BACK || type == Command.CANCEL || type == Command.STOP) {
                        Form2.back();
                        return true;
                    }
                    else if (type == Command.EXIT) {
                        // Sends the shared exitCommand, not the found EXIT command.
                        activeCommand = exitCommand;
                        notifyListeners((short) 3);
                        activeCommand = null;
                        return true;
                    }
                }
                break;
            
            case -2: //Вниз
                if (!expanded) { return false; }
                selectedIndex++;
                // Selection wraps at both ends of the popup.
                if (selectedIndex >= itemButtons.size()) { selectedIndex = 0; }
                form.refresh();
                return true;
            
            case -1: //Вверх
                if (!expanded) { return false; }
                selectedIndex--;
                if (selectedIndex < 0) { selectedIndex = itemButtons.size()-1; }
                form.refresh();
                return true;
        }
        return false; //Клавиша не обработана
    }
    
    private boolean setExpanded(boolean expanded)
    {
        if (this.expanded != expanded) {
            this.expanded = expanded;
            form.repaint(); // Перерисовываем экран
            return true;
        }
        return false;
    }

    protected int measureHeight(int width) { return spacerHeight; } //Возвращаем высоту меню в закрытом состоянии

    /**
     * Высота открытого меню или 0, если меню закрыто.
     * @return 
     */
    final int getPopupHeight() { 
        if (expanded) { return menuHeight; }
        else { return 0; }
    }

    /**
     * Передаем событие также текущему элементу
     * @param eventId
     */
    protected void notifyListeners(short eventId)
    {
        try {
            super.notifyListeners(eventId);
            Item item = form.getSelectedItem();
            if (item != null) {
                item.activeCommand = activeCommand;
                item.notifyListeners(eventId);
            }
        }
        catch (Exception ex) {
        }
    }
        
    /**
     * Сравнение команд по приоритету
     * @param o1
     * @param o2
     * @return 
     */
    public int compare(Object o1, Object o2)
    {
        Command c1 = (Command) o1;
        Command c2 = (Command) o2;
        int p1 = c1.getPriority();
        int p2 = c2.getPriority();
        if (p1 > p2) { return 1; } 
        else if (p1 < p2) { return -1; }
        else { return 0; }
    }
    
}
