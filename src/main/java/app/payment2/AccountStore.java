package app.payment2;

import java.util.Enumeration;

/**
 * A list of records that RecordStoreManager keeps in the record stores named after it.
 */
public interface AccountStore {

	/** Name of the record store; overflow stores get a number after it. */
	String getStoreBaseName();

	/** The records to save. */
	Enumeration records();

	/** Called after a load (true when a store was unreadable) and after a save (false). */
	void setFailed(boolean failed);

	/** A new empty record for the load to read into. */
	Storable newRecord();

	/** Takes a record that the load has read. */
	void addRecord(Storable record);
}
