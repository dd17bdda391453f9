/*
 * Builds and holds the one shared list of provider entries. onResult first appends a fixed group
 * node and its child forms built in code, then reads an index resource that starts with a version
 * and a count, appending one IndexEntry per record so that full Provider objects are read only
 * later, on demand, by their offset. The list mixes ready Provider objects with IndexEntry
 * placeholders, and readers tell them apart by type. applyPrices attaches rule objects to entries
 * by the id from getTotal, and hasNewerVersion compares the current version with the one read from
 * the index.
 */
package app.payment2;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import app.booking.BookingForm;
import app.countries.CountryLoader;
import app.routes.RouteLoader;
import app.util.Encoder;

/**
 * Кеш данных о всех провайдерах
 * При первом чтении с носителя считываются только идентификаторы
 * (индексы на файл с ресурсами)
 * при обращении к конкретному вызывается loadResources
 *
 */
public final class ProviderList extends Vector implements PaymentCallback
{
	/**
	 * версия индекса
	 */
	protected long version =0;
	/**
	 * версия, прочитанная из индекса при загрузке
	 */
	private long savedVersion=0;
	/**
	 * Created once when the class loads; ItemRepository adds to and searches this same instance
	 * through getInstance.
	 */
	private static ProviderList instance = new ProviderList();

	public static ProviderList getInstance()
	{
		return instance;
	}

	/**
	 * Runs as one queued task; a null display means no progress is shown. The route and country
	 * loaders run before any provider entry is added.
	 */
	public final void onResult(ProgressDisplay display)
	{
		if (display !=null)
		{
			display.showMessage("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440\u043e\u0432");
		}
		RouteLoader.load();
		CountryLoader.load();
		// часть сущностей задана в коде, не подгружаемых с носителя
		{
			Provider node;
			node= new Provider();
			// The group node takes its id from hashCode() instead of a fixed number; the forms
			// below are linked to it through setParent, not by id.
			node.type=node.hashCode();
			node.name="\u0410\u0432\u0438\u0430\u0431\u0438\u043b\u0435\u0442\u044b";
			node.sortOrder=13;
			node.disabled=true;
			ItemRepository.addItem(node);
			// BookingForm.current is pointed at this group node before its child forms are
			// created.
			BookingForm.current = node;
			BookingForm form;
			(form= new BookingForm()).name="S7";
			form.type=982;
			form.sortOrder=1;
			form.siteName="http://www.s7.ru";
			form.rateRule="3";
			form.timeout=0;
			form.setParent(node);
			ItemRepository.addItem(form);
			(form= new BookingForm()).name="SkyExpress";
			form.type=649;
			form.sortOrder=2;
			form.siteName="http://www.skyexpress.ru";
			form.rateRule="3";
			form.timeout=0;
			form.setParent(node);
			ItemRepository.addItem(form);
			(form= new BookingForm()).name="\u0422\u0443\u0440\u0438\u043d\u0444\u043e \u0433\u0440\u0443\u043f\u043f\u0430 \u0420\u0424\u0420";
			form.type=946;
			form.sortOrder=3;
			form.siteName="http://www.tgt.ru";
			form.timeout=0;
			form.setParent(node);
			ItemRepository.addItem(form);
			(form= new BookingForm()).name="\u041d\u0430 \u0411\u043e\u0440\u0442\u0443";
			form.type=1285;
			form.sortOrder=4;
			form.siteName="http://www.nabortu.ru";
			form.rateRule="1";
			form.timeout=0;
			form.setParent(node);
			ItemRepository.addItem(form);
			(form= new BookingForm()).name="\u041d\u043e\u0440\u0434\u0430\u0432\u0438\u0430";
			form.type=1268;
			form.sortOrder=5;
			form.siteName="http://www.nordavia.ru/";
			form.timeout=0;
			form.setParent(node);
			ItemRepository.addItem(form);
			(form= new BookingForm()).name="\u0410\u0432\u0438\u0430\u043b\u0438\u043d\u0438\u0438 \u041a\u0443\u0431\u0430\u043d\u0438";
			form.type=20229;
			form.sortOrder=6;
			form.siteName="http://www.kuban.aero/";
			form.timeout=0;
			form.setParent(node);
			ItemRepository.addItem(form);
			(form= new BookingForm()).name="\u0423\u0440\u0430\u043b\u044c\u0441\u043a\u0438\u0435 \u0410\u0432\u0438\u0430\u043b\u0438\u043d\u0438\u0438";
			form.type=20230;
			form.sortOrder=7;
			form.siteName="http://www.uralairlines.ru";
			form.timeout=0;
			form.setParent(node);
			ItemRepository.addItem(form);
			(form= new BookingForm()).name="RusLine";
			form.type=21314;
			form.sortOrder=8;
			form.siteName="http://www.rusline.aero";
			form.timeout=0;
			form.setParent(node);
			ItemRepository.addItem(form);
			(form= new BookingForm()).name="\u0410\u042d\u0420\u041e\u0424\u041b\u041e\u0422 \u0420\u043e\u0441\u0441\u0438\u0439\u0441\u043a\u0438\u0435 \u0430\u0432\u0438\u0430\u043b\u0438\u043d\u0438\u0438";
			form.type=20536;
			form.sortOrder=9;
			form.siteName="http://www.aeroflot.ru";
			form.timeout=0;
			form.setParent(node);
			ItemRepository.addItem(form);
		}
		// заполняем
		InputStream stream = null;
		try
		{
			// If the resource is missing or shorter than expected, the read throws, the Throwable
			// catch prints it, and the list keeps the code-built entries plus any index entries
			// appended before the failure.
			stream = this.getClass().getResourceAsStream("/index.dat");
			final DataInputStream in = new DataInputStream(stream);
			{
				final long value = in.readLong();
				// если версия индекса не старее текущей, запоминаем ее
				if (value >= version)
				{
					// The version only moves forward. Example: version is 0 and the file holds 5,
					// so both fields become 5 and the account controller saves; a file holding 3
					// after that changes nothing.
					version=value;
					savedVersion=value;
					UserAccount.getInstance().getController().save();
				}
			}
			// Each of the count records is three ints (parent id, resource id, offset), 12 bytes
			// in all.
			int count = in.readInt();
			int index = 0;
			if (display != null)
			{
				display.setMax(count);
			}
			for (int i = 0; i < count; i++)
			{
				final IndexEntry pm = new IndexEntry();
				// index runs one ahead of i, so the progress value reaches count on the last
				// record.
				index++;
				pm.parentId = in.readInt();
				pm.resourceId = in.readInt();
				pm.offset = in.readInt();
				addElement(pm);
				if (display != null)
				{
					display.setProgress(index);
				}
			}
			// догружаем оставшиеся данные из индекса
			IntArrayMap.getInstance().load(display,in);
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			Encoder.close(stream);
		}
	}

	/**
	 * For an IndexEntry, getTotal is its resourceId and accept stores the Account in its rule
	 * table keyed by the Account's id. Elements with no matching key are left as they are, and
	 * every element must implement ItemCallback or the cast throws.
	 */
	public final void applyPrices(final Hashtable values)
	{
		// добавляем правила элементам с совпадающим идентификатором
		for (int index = 0; index < size(); index++)
		{
			if (values.containsKey(new Integer(((ItemCallback)elementAt(index)).getTotal())))
			{
				((ItemCallback)elementAt(index)).accept((Account)values.get(new Integer(((ItemCallback)elementAt(index)).getTotal())));
			}
		}
	}

	public final boolean hasNewerVersion()
	{
		// A savedVersion of 0 means no index version was recorded, so the answer is false.
		// Example: savedVersion 5 and version later set to 7 gives true; with savedVersion 0 and
		// version 7 it gives false.
		if (version > savedVersion&&savedVersion!=0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final long getVersion()
	{
		return version;
	}
}
