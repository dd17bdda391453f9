/*
 * Holds the fee settings for one account type and orders accounts by a priority fixed from that
 * type. The constructor sets defaults, then copies fees from a Provider when one is given.
 * readFrom later overwrites the stream-backed fields, and compareTo looks only at the priority.
 */
package app.payment2;

import java.io.DataInputStream;
import java.io.IOException;
import app.util.Sortable;

public final class Account
implements Sortable
{

    public Account(int i)
    {
        this((Provider)null, i);
    }

    public Account(Provider account, int i)
    {
        fixed = 0;
        title = null;
        percent = "0";
        // 0x16e360 is 1500000; readFrom resets the field to the same value.
        timeoutMs = 0x16e360L;
        rounding = 0;
        type = i;
        // Only these five types get a priority; any other type keeps 0 and so sorts before them.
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
        // Without an account the percent stays "0", fixed, rounding and both amounts stay 0, and title
        // stays null.
        if (account != null)
        {
            percent = account.rateRule;
            fixed = account.fixedFee;
            title = account.limitRule;
            timeoutMs = account.timeout;
            minimum = account.minFee;
            rounding = account.rounding;
            max = account.maxFee;
        }
    }

    /**
     * Returns the type code passed to the constructor, not the id read by readFrom.
     */
    public final int getId()
    {
        return type;
    }

    /**
     * Only four types get a name. Any other type, including 1771, returns displayName as last set,
     * which stays null when none of them matched.
     */
    public final String getTitle()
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
     * The stream must hold id, percent, rounding, max and min in that order; rounding and amounts are
     * scaled by 100, so a stored 15 becomes 1500.
     */
    public final void readFrom(DataInputStream datainputstream)
        throws IOException
    {
        id = datainputstream.readInt();
        percent = datainputstream.readUTF();
        rounding = datainputstream.readInt() * 100;
        // Reading discards any timeout copied from a Provider; fixed and title keep their values.
        timeoutMs = 0x16e360L;
        max = datainputstream.readInt() * 100;
        minimum = datainputstream.readInt() * 100;
    }

    public final int getFixedFee()
    {
        return fixed;
    }

    public final String getLimit()
    {
        return title;
    }

    public final String getRate()
    {
        return percent;
    }

    public final int getMinFee()
    {
        return minimum;
    }

    public final int getMaxFee()
    {
        return max;
    }

    public final long getTimeout()
    {
        return timeoutMs;
    }

    public final int getRounding()
    {
        return rounding;
    }

    /**
     * Sorts ascending by priority, so type 7 (10) against 1771 (50) gives -1. Equal priorities,
     * such as two unlisted types, give 0.
     */
    public final int compareTo(Object obj)
    {
        Account accountinfo = (Account)obj;
        if (priority > accountinfo.priority)
        {
            return 1;
        }
        return priority >= accountinfo.priority ? 0 : -1;
    }

    public int id;
	private int type;
	protected int fixed;
	private String title;
	protected String percent;
	protected int minimum;
	protected int max;
	private long timeoutMs;
	private String displayName;
	private int rounding;
	private int priority;
}
