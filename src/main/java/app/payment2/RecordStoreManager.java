/*
 * Saves and loads the records of one AccountStore in RMS record stores named after its base name.
 * saveAll deletes every store whose name starts with that base, writes a two-byte header record,
 * then packs the serialized records into chunk records, each a run of length-prefixed byte blocks;
 * when a store fills, writeChunk moves on to stores named base plus 2, 3 and so on. loadAll opens
 * every matching store, skips any whose header does not match, and rebuilds records through
 * newRecord, readFrom and addRecord. It then tells the AccountStore through setFailed whether
 * anything went wrong.
 */
package app.payment2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.util.Encoder;

/**
 * Сохранение и загрузка записей в хранилищах RMS
 */
public final class RecordStoreManager
{
	/**
	 * версия хранилищ
	 */
	public byte storeVersion = 0;
	/**
	 * объект один из списков данных
	 */
	private AccountStore settings;
	/**
	 * текущее хранилище для записи порций данных
	 */
	private RecordStore chunkStore;

	/**
	 * The AccountStore supplies the base store name, the records to save, and the factory and sink
	 * for loaded records.
	 */
	public RecordStoreManager(final AccountStore store)
	{
		this.settings = store;
	}

	/**
	 * Загрузка данных
	 */
	public final synchronized void load()
	{
		loadAll();
	}

	/**
	 * Сохранение данных
	 */
	public final synchronized void save()
	{
		saveAll();
	}

	/**
	 * Список хранилищ, имена которых начинаются с заданного
	 * @param storeName  имя рабочего хранилища
	 * @return список хранилищ
	 */
	private synchronized Vector findStoreNames(final String storeName)
	{
		// listRecordStores returns null when the suite has no stores. The prefix test also matches
		// the rollover stores such as base2.
		final String names2[] = RecordStore.listRecordStores();
		if (names2 == null)
		{
			return null;
		}
		final Vector names = new Vector(names2.length);
		for (int i = 0; i < names2.length; i++)
		{
			if (names2[i].startsWith(storeName))
			{
				names.addElement(names2[i]);
			}
		}
		// No match gives null, not an empty vector, so callers test for null.
		if (names.size() == 0)
		{
			return null;
		}
		return names;
	}

// метод сохранения данных
	private synchronized void saveAll()
	{
// Удаляем предыдущее хранилище данных
		Vector names;
		// The old stores go first, so rollover stores from an earlier, longer save are not loaded
		// again later with stale chunks.
		if ((names = findStoreNames(settings.getStoreBaseName())) != null)
		{
			final Enumeration enumeration1 = names.elements();
			while (enumeration1.hasMoreElements())
			{
				deleteStore((String)enumeration1.nextElement());
			}
		}
		final Enumeration enumeration = this.settings.records();
		// получаем доступ к рабочему хранилищу данных
		RecordStore store;
		try
		{
			store = javax.microedition.rms.RecordStore.openRecordStore(this.settings.getStoreBaseName(), true);
		}
		catch (final RecordStoreException e)
		{
			// closeStore returns at once on null. This early return skips setFailed, so the flag
			// keeps its earlier value.
			closeStore(null);
			return;
		}
		this.chunkStore = store;
		// первая запись хранилища - общие метаданные хранилища
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try
		{
			// The header holds a marker byte and storeVersion; checkHeader compares exactly these
			// two bytes, so changing storeVersion makes older stores unreadable.
			store.addRecord(new byte[] { -63, this.storeVersion }, 0, 2);
			// записываем данные лимитируя количество для одной записи.
			boolean bool = false;
			int i = -1;
			while (enumeration.hasMoreElements())
			{
				// Trace: i starts at -1, so the first 20 records go into the first chunk. The 21st
				// pass flushes without reading a record and sets i to 0, so each later chunk holds
				// 19 records. With no records at all, one empty chunk is still written.
				if (++i != 20)
				{
					final Storable record = (Storable)enumeration.nextElement();
					final ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
					record.writeTo(new DataOutputStream(recordBytes));
					dataOutputStream.writeInt(recordBytes.size());
					dataOutputStream.write(recordBytes.toByteArray());
					bool = false;
				}
				else
				{
					i = 0;
					writeChunk(this.chunkStore, byteArrayOutputStream);
					byteArrayOutputStream = new ByteArrayOutputStream();
					dataOutputStream = new DataOutputStream(byteArrayOutputStream);
					bool = true;
				}
			}
			if ((!bool))
			{
				writeChunk(this.chunkStore, byteArrayOutputStream);
			}
		}
		catch (final Exception e)
		{}
		finally
		{
			try
			{
				byteArrayOutputStream.close();
				dataOutputStream.close();
			}
			catch (final IOException e)
			{}
			// chunkStore may by now be a rollover store that writeChunk opened, and that is the
			// one closed here.
			closeStore(this.chunkStore);
		}
		// Reached whenever the main store opened, even if writing threw and the exception was
		// swallowed above.
		this.settings.setFailed(false);
	}

	// записываем данные в хранилище с учетом требуемого объема памяти
	private void writeChunk(RecordStore store, final ByteArrayOutputStream byteArrayOutputStream)
	throws RecordStoreException
	{
		byte[] arrayOfBytes = byteArrayOutputStream.toByteArray();
		int i = 1;
		int k = 1;
		while (i != 0)
		{
			try
			{
				// Example: base is full, so k becomes 2 and the chunk is retried in base2. Once k
				// passes 10, after base11 has been opened, RecordStoreFullException is thrown;
				// saveAll's catch swallows it.
				store.addRecord(arrayOfBytes, 0, arrayOfBytes.length);
				i = 0;
			}
			catch (RecordStoreFullException localRecordStoreFullException)
			{
				closeStore(store);
				k++;
				store = javax.microedition.rms.RecordStore.openRecordStore(this.settings.getStoreBaseName() + k, true);
				// Updated so that saveAll's next chunks and its final close use the store opened
				// last.
				this.chunkStore = store;
				// Only a new, empty rollover store gets the header record, so checkHeader accepts
				// it on load.
				if (store.getNumRecords() == 0)
				{
					store.addRecord(new byte[] { -63, this.storeVersion }, 0, 2);
				}
				i = 1;
			}
			if (k <= 10)
			{
				continue;
			}
			throw new RecordStoreFullException();
		}
	}

// метод загрузки данных
	private synchronized void loadAll()
	{
		Vector vector;
		// With no stores to read, the method returns without calling setFailed.
		if ((vector = findStoreNames(settings.getStoreBaseName())) == null)
		{
			return;
		}
		RecordEnumeration enumeration = null;
		// Every opened store is kept here so the finally block can close it after an exception;
		// slots never reached stay null, and closeStore skips them.
		final RecordStore[] containers = new RecordStore[vector.size()];
		boolean failed=false;
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream dataInputStream = null;
		try
		{
			for (int i = 0; i < containers.length; i++)
			{
				final RecordStore container = containers[i] = javax.microedition.rms.RecordStore.openRecordStore((String)vector.elementAt(i), false);
				// A store with another marker or version marks the load failed, but the other
				// stores are still read.
				if (!checkHeader(container))
				{
					failed=true;
					continue;
				}
				if (enumeration != null)
				{
					// Only one enumeration is kept alive at a time; the previous store's one is
					// destroyed first.
					enumeration.destroy();
				}
				enumeration = container.enumerateRecords(null, null, false);
				while (enumeration.hasNextElement())
				{
					byteArrayInputStream = new ByteArrayInputStream(enumeration.nextRecord());
					dataInputStream = new DataInputStream(byteArrayInputStream);
					// читаем сущности из записи, не более MAX_ROW_COUNT
					int j = 0;
					// The header record is read here too: readInt on its 2 bytes hits EOF, so it
					// yields no entries. readRecord runs before the counter test, so one chunk
					// adds at most 61 entries.
					while (readRecord(dataInputStream) && ++j <= MAX_ROW_COUNT)
					{
					}
					Encoder.close(byteArrayInputStream);
					Encoder.close(dataInputStream);
				}
			}
		}
		catch (final Throwable e)
		{
			// Any error, such as an open failure, a bad length or a cut-off block, marks the load
			// failed; the finally block still releases everything.
			failed=true;
		}
		finally
		{
			if (enumeration != null)
			{
				enumeration.destroy();
			}
			Encoder.close(byteArrayInputStream);
			Encoder.close(dataInputStream);
			closeStores(containers);
		}
		settings.setFailed(failed);
	}
	private static final int MAX_ROW_COUNT=60;

	// читаем по одной записи
	private boolean readRecord(final DataInputStream dataInputStream)
	throws IOException
	{
		int record;
		try
		{
			// EOF on the length prefix is the normal end of a chunk.
			record=dataInputStream.readInt();
		}
		catch (final EOFException eofexception)
		{
			return false;
		}
		// A length longer than the rest of the chunk makes readFully throw; a negative one makes
		// the array allocation throw. Both reach loadAll's catch.
		final byte[] arrayOfBytes = new byte[record];
		dataInputStream.readFully(arrayOfBytes, 0, arrayOfBytes.length);
		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(arrayOfBytes);
		{
			Storable record2;
			// A record is added only after readFrom succeeds. A parse error stops this chunk
			// without marking the load failed.
			try
			{
				(record2 = settings.newRecord()).readFrom(new DataInputStream(byteArrayInputStream));
				settings.addRecord(record2);
			}
			catch (final Exception e)
			{
				return false;
			}
			finally
			{
				Encoder.close(byteArrayInputStream);
			}
		}
		return true;
	}

	// проверяем первую запись хранилища на соответствие форматам и версии.
	private boolean checkHeader(final RecordStore store)
	{
		try
		{
			// RMS record ids start at 1, and saveAll and writeChunk always write the header first.
			// A missing record or a short array returns false.
			final byte[] arrayOfBytes = store.getRecord(1);
			if ((arrayOfBytes[0] != -63)||(arrayOfBytes[1] !=this.storeVersion))
			{
				return false;
			}
			return true;
		}
		catch (final Throwable localException)
		{
			return false;
		}
	}

	/**
	 * Удаляем все хранилища данных
	 */
	public static void deleteAll()
	{
		// Deletes every store of the suite, not only those with this manager's base name.
		final String[] names;
		if ((names = RecordStore.listRecordStores()) == null)
		{
			return;
		}
		for (int i = 0; i < names.length; i++)
		{
			deleteStore(names[i]);
		}
	}

	/**
	 * Удаляем хранилище данных
	 */
	private static void deleteStore(final String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (final RecordStoreNotFoundException e1)
		{
			// если хранилище не существует, то нам все равно
		}
		catch (final RecordStoreException e)
		{
			// если существует, значит хранилище открыто
			// закрываем
			try
			{
				// Opening raises the open count by one more, and closeStore then closes until the
				// store reports it is not open, so the delete can succeed.
				closeStore(javax.microedition.rms.RecordStore.openRecordStore(name, false));
				RecordStore.deleteRecordStore(name);
			}
			catch (final RecordStoreException e1)
			{}
		}
	}

	/**
	 * Закрытие хранилища данных: закрываем повторно, пока закрытие
	 * не завершится исключением, так как хранилище могло быть
	 * открыто несколько раз.
	 *
	 * @param store хранилище данных
	 */
	private static void closeStore(final RecordStore store)
	{
		if (store == null)
		{
			return;
		}
		int k = 0;
		boolean b = false;
		// Stops at the first failing close or after 50 closes, whichever comes first.
		while (!b && k < 50)
		{
			try
			{
				store.closeRecordStore();
				k++;
			}
			catch (final RecordStoreException e)
			{
				b = true;
			}
		}
	}

    private static void closeStores(RecordStore[] stores)
    {
        if(stores != null) {
            for(int i = 0; i < stores.length; i++) {
                closeStore(stores[i]);
            }
        }
    }
}
