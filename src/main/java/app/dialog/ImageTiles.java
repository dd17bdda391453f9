package app.dialog;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Вспомогательный класс для создания анимаций из изображений.
*/
public final class ImageTiles 
{
    /** Фрагменты изображения */
    private Vector tiles = new Vector();
    
    public Image getIcon(int index) 
    { 
        return (Image) tiles.elementAt(index); 
    }
    
    public int frameCount() 
    { 
        return tiles.size(); 
    }
    
    public void loadSheet(String location, int width, int height) 
    throws IOException
    {
        //Создаем картинку
        Image source = Image.createImage(location);
        int h = source.getHeight();
        int w = source.getWidth();

        // -1 for width uses the image height, which gives square frames from a horizontal strip.
        if (width == -1) width = h;
        
        if (height == -1) height = h;
        
        // Image size should be a multiple of the frame size, or createImage fails on the edge
        // frame.
        for(int y = 0; y < h; y += height) //Перебор по y с шагом высоты кадра
        {
            for(int x = 0; x < w; x += width) //Перебор по x с шагом ширины кадра
            {
                Image clip = Image.createImage(source, x, y, width, height, 0); //Получаем часть изображения
                Image copy = Image.createImage(clip); //Создаем копию части изображения
                Image tile = Image.createImage(copy);
                tiles.addElement(tile); //Добавляем в вектор
            } 
        } 
        
    } 
    
}
