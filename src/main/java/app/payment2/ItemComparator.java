package app.payment2;

import app.util.Comparer;

/**
 * Класс для сравнения записей по полю extra
 */
final class ItemComparator implements Comparer
{
	public final int compare(final Object arg1, final Object arg2)
	{
		return ((Payment)arg1).extra.compareTo(((Payment)arg2).extra);
	}
}
