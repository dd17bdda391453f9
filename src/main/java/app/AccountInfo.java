package app;

import java.io.DataInputStream;
import java.io.IOException;
import util.Sortable;

/**
 * Sorts by priority alone: types 7, 1004, 1800, 1801 and 1771 rank 10 to 50 in that order, and any
 * other type keeps 0 and sorts first.
 */
public final class AccountInfo
implements Sortable
{

    public AccountInfo(int i)
    {
        this((Account)null, i);
    }

    public AccountInfo(Account account, int i)
    {
        index = 0;
        title = null;
        number = "0";
        // 0x16e360 is 1,500,000 ms, i.e. 25 minutes; an account or readFrom may replace or reset
        // it.
        timeoutMs = 0x16e360L;
        limit = 0;
        type = i;
        switch (i) {
	        case 7:
	            priority = 10;
	            break;
	
	        case 1004:
	            priority = 20;
	            break;
	
	        case 1800:
	            priority = 30;
	            break;
	
	        case 1801:
	            priority = 40;
	            break;
	
	        case 1771:
	            priority = 50;
	            break;
        }
        // Without an account the number stays "0", index, limit and both amounts stay 0, and title
        // stays null.
        if (account != null)
        {
            number = account.tariff;
            index = account.fee;
            title = account.hint;
            timeoutMs = account.timeoutMillis;
            minAmount = account.minSum;
            limit = account.step;
            maxAmount = account.maxSum;
        }
    }

    public final int getType()
    {
        return type;
    }

    /**
     * A type with no case here returns whatever displayName already held, null at first.
     */
    public final String getDisplayName()
    {
        if (type == 7)
        {
            displayName = "Cчет QIWI Кошелька";
        } else
        if (type == 1004)
        {
            displayName = "Cчет Билайн";
        } else
        if (type == 1800)
        {
            displayName = "Cчет МТС";
        } else
        if (type == 1801)
        {
            displayName = "Счет МегаФон";
        }
        return displayName;
    }

    /**
     * The stream must hold id, number, limit, max and min in that order; limit and amounts are
     * scaled by 100, so a stored 15 becomes 1500.
     */
    public final void readFrom(DataInputStream datainputstream)
        throws IOException
    {
        id = datainputstream.readInt();
        number = datainputstream.readUTF();
        limit = datainputstream.readInt() * 100;
        timeoutMs = 0x16e360L;
        maxAmount = datainputstream.readInt() * 100;
        minAmount = datainputstream.readInt() * 100;
    }

    public final int getIndex()
    {
        return index;
    }

    public final String getTitle()
    {
        return title;
    }

    public final String getNumber()
    {
        return number;
    }

    public final int getMinAmount()
    {
        return minAmount;
    }

    public final int getMaxAmount()
    {
        return maxAmount;
    }

    public final long getTimeoutMs()
    {
        return timeoutMs;
    }

    public final int getLimit()
    {
        return limit;
    }

    /**
     * Equal priorities compare as 0, so two accounts of the same type are equal for sorting.
     */
    public final int compareTo(Object obj)
    {
        AccountInfo accountinfo = (AccountInfo)obj;
        if (priority > accountinfo.priority)
        {
            return 1;
        }
        return priority >= accountinfo.priority ? 0 : -1;
    }

    public int id;
	private int type;
	protected int index;
	private String title;
	protected String number;
	protected int minAmount;
	protected int maxAmount;
	private long timeoutMs;
	private String displayName;
	private int limit;
	private int priority;
}
