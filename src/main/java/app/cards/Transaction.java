package app.cards;

import app.payment2.AppController;

import javax.microedition.lcdui.Image;

public final class Transaction
{
    /**
     * 0 - сумма со знаком "+", 1 - сумма со знаком "-"
     */
    public int direction;
    public int status; // перевод в категорию через getStatusCategory()
    public String account;
    public String amount;    
    public String originalAmount;
    public String date;
    public String authCode;
    public String terminalId;
    public int errorCode;
    public String comment;
    
    public Image getIcon()
    {
        return direction == 0 ? AppController.iconImage :
            getStatusCategory() == 0 || getStatusCategory() == 2 ? AppController.dotGrayIcon :
            getStatusCategory() == 3 ? AppController.bannerImage2 :
                AppController.dotRedIcon;
    }
    
    /**
     * Возвращает категорию статуса:
     * <ul>
     * <li>0 - статус 9</li>
     * <li>1 - статус от 0 до 49, а также прочие</li>
     * <li>2 - статус от 50 до 59</li>
     * <li>3 - статус от 60 до 99</li>
     * <li>4 - статус от 100</li>
     * </ul>
     */
    public int getStatusCategory()
    {
        if (status == 9) return 0;
        else if (status >= 0 && status < 50) return 1;
        else if (status >= 50 && status <= 59) return 2;
        else if (status >= 60 && status <= 99) return 3;
        else if (status >= 100) return 4;
        else return 1;
    }
}
