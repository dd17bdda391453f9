/*
 * A single card's attributes, filled in by CardList's parser, plus two requests on that card.
 * sendDetails and close store request code 481 or 480 and pass the card and onComplete to a new
 * AccountRequest's send. getType then reports the code of the latest call, and getValue turns it
 * into the success text with the card number. appendXml and parse are empty, so these requests add
 * no extra fields and read nothing back into the card.
 */
package app.cards;

import app.util.XmlParser;

import app.payment2.AccountRequest;
import app.payment2.ExtraSource;
import app.payment2.PaymentValidator;

public final class Card implements ExtraSource
{
    
    public int status;
    public String pan;
    public String expiry;
    public String name;
    public String documentNumber;
    public String address;
    public String cvv;
    public String errorMessage;
    /**
     * Используется только при списке карт - в поле запоминаем дату удаления для
     * последующей сортировки списка
     */
    public String deletedDate;
    public TransactionList transactions;
    private int requestCode;
    
    public final boolean isSupported()
    {
        return true;
    }
    
    public final int getType()
    {
        return requestCode;
    }
    
    public final void appendXml(StringBuffer buffer)
    {
    }
    
    public final String getValue() {
        switch (requestCode) {
            case 481: {
                return "Реквизиты карты " + pan + " успешно отправлены вам в SMS сообщении.";
            }
            case 480: {
                return "Ваша карта " + pan + " успешно закрыта.";
            }
        }
        
        // Before either request, requestCode is still 0 and no message is given.
        return null;
    }
    
    public final void sendDetails(final PaymentValidator onComplete) {
        requestCode = 481;
        final AccountRequest extraDisplay = new AccountRequest();
        extraDisplay.send(this, onComplete);
    }
    
    public final void close(final PaymentValidator onComplete) {
        requestCode = 480;
        final AccountRequest extraDisplay = new AccountRequest();
        extraDisplay.send(this, onComplete);
    }

    public final void parse(XmlParser p)
    {
    }
}
