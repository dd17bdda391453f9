package app.payment2;

import java.util.Hashtable;

/**
 * Ссылка на ресурс в пакете
 * @see app.payment2.Provider
 */
public final class IndexEntry implements ItemCallback
{
	public int parentId;
	public int resourceId;
	public int offset;
	/**
	 * Правила, привязанные к ресурсу
	 */
	protected final Hashtable values = new Hashtable();

	public final int getTotal()
	{
		return resourceId;
	}

	public final int getPosition()
	{
		return parentId;
	}

	public final void accept(final Account priceRule)
	{
		values.put(new Integer(priceRule.getId()), priceRule);
	}
}
