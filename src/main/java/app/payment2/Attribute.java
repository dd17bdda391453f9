package app.payment2;

/**
 * Пара идентификатор-значение
 */
public final class Attribute
{
// идентификатор
	public int	index;
// значение
	public String	text;
}
