/*
 * Index entry for a provider not yet read from /prv.dat: its parent, type and file offset, plus
 * options collected by type until a loaded Provider takes over the same map.
 */
package app;

import java.util.Hashtable;

public final class ProviderRef implements OptionHolder {
	public int parentId;
	public int dataOffset;
	public int type;

	/** Loaded options in map  */
	protected final Hashtable optionMap = new Hashtable();

	public final int getType() {
		return type;
	}

	public final int getParentId() {
		return parentId;
	}

	public final void putOption(AccountInfo services2) {
		optionMap.put(new Integer(services2.getType()), services2);
	}
}
