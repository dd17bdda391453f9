package app.payment2;

import java.io.DataInputStream;
import java.util.Vector;

import app.dialog.Backend;
import app.util.Encoder;
import app.util.PositionInputStream;

/**
 * Репозиторий доступа к данным о платежных фирмах
 * загружает объекты из ресурса /prv.dat
 * при запросе объектов, используя индекс.
 *
 */
public final class ItemRepository
{
	// общий экземпляр-заглушка
	public static final Provider placeholder = new Provider();

	public static void addItem(final Provider node)
	{
		ProviderList.getInstance().addElement(node);
	}

	/**
	 * Поиск объекта по идентификатору
	 * @param id идентификатор
	 * @return объект
	 */
	public final Provider findById(final int id)
	{
		if (id == -1)
		{
			return null;
		}
		for (int i = 0; i < ProviderList.getInstance().size(); i++)
		{
			final Object o;
			if ((o = ProviderList.getInstance().elementAt(i)) instanceof Provider)
			{
				{
					if (((Provider)o).type == id)
					{
						// объект уже считан с носителя
						return (Provider)o;
					}
				}
			}
			else
			{
				if (o instanceof IndexEntry)
				{
					if (((IndexEntry)o).resourceId == id)
					{
						final ProviderList list;
						(list = new ProviderList()).addElement((IndexEntry)o);
						final Vector all;
						if ((all = loadResources(list)).size() > 0)
						{
							return (Provider)all.elementAt(0);
						}
						else
						{
							return null;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * загрузка объекта и сервисов с носителя
	 * @param list список загружаемых сущностей
	 * @return список загружаемых сущностей
	 */
	private Vector loadResources(final ProviderList list)
	{
		Runtime.getRuntime().gc();
		Object o;
		final Vector all =  new Vector();
		PositionInputStream stream = null;
		DataInputStream in = null;
		try
		{
			for (int i = 0; i < list.size(); i++)
			{
				if ((o = list.elementAt(i)) instanceof Provider)
				{
					all.addElement(o);
				}
				else
				{
					if (o instanceof IndexEntry)
					{
						if (stream == null)
						{
							in = new DataInputStream((stream = new PositionInputStream(this.getClass().getResourceAsStream("/prv.dat"))));
							in.readInt();
						}
						in.skipBytes(((IndexEntry)o).offset - stream.getPosition());
						final Provider newProviderItem;
						(newProviderItem = new Provider()).readFrom(in);
						newProviderItem.type = ((IndexEntry)o).resourceId;
						newProviderItem.parentType = ((IndexEntry)o).parentId;
						newProviderItem.rules = ((IndexEntry)o).values;
						all.addElement(newProviderItem);
					}
				}
			}
		}
		catch (final Throwable e)
		{
			System.out.println("readResources fail");
			e.printStackTrace();
		}
		finally
		{
			Encoder.close(stream);
		}
		return all;
	}

	/**
	 * Поиск дочерних объектов по идентификатору родительского
	 * @param parent родительский объект
	 * @return вектор дочерних объектов
	 */
	public final Vector findChildren(final Provider parent)
	{
		final int id = parent.type;
		final ItemRepository repository = this;
		final Vector all = new Vector();
		// объекты, которые еще не считаны с носителя
		final ProviderList list = new ProviderList();
		for (int i = 0; i < ProviderList.getInstance().size(); i++)
		{
			final Object o;
			if ((o = ProviderList.getInstance().elementAt(i)) instanceof Provider)
			{
				{
					if (((Provider)o).parentType == id)
					{
						if (!((Provider)o).hidden)
						{
							// объект уже считан с носителя
							all.addElement(o);
						}
					}
				}
			}
			else
			{
				if (o instanceof IndexEntry)
				{
					if (((IndexEntry)o).parentId == id)
					{
						list.addElement((IndexEntry)o);
					}
				}
			}
		}
		// догружаем с носителя дочерние объекты из индекса
		Vector newItems;
		for (int i = 0, all2 = (newItems = repository.loadResources(list)).size(); i < all2; i++)
		{
			if ((!(((Provider)newItems.elementAt(i))).hidden))
			{
				all.addElement(newItems.elementAt(i));
			}
		}
		Encoder.sort(all);
		Runtime.getRuntime().gc();
		return all;
	}

	public static Backend createBackend()
	{
		return new ProviderSearch();
	}

	/**
	 * Поиск узла по имени
	 * @param name искомое имя
	 * @return объект из хранилища
	 */
	public static Provider findByName(final String name)
	{
		final String canon = Encoder.normalize(name);
		for (final RecordEnumeration2 en = new RecordEnumeration2(); en.hasMoreElements();)
		{
			if (Encoder.normalize((String)en.nextElement()).equals(canon))
			{
				final Object o;
				if ((o = ProviderList.getInstance().elementAt(en.getLastIndex())) instanceof Provider)
				{
					return (Provider)o;
				}
				else
				{
					if (o instanceof IndexEntry)
					{
						return (new ItemRepository().findById(((IndexEntry)o).resourceId));
					}
				}
			}
		}
		return null;
	}
}
