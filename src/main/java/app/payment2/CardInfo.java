/*
 * Holds one payment card as read from a server response: id, masked and full number, expiry and
 * balance, with two display forms of the expiry.
 */
package app.payment2;

public final class CardInfo {
	private String balance;
	private String id;
	private String pan;
	private String panFull;
	private String expiry;

	/**
	 * Needs an expiry of at least six characters and takes characters 4–6, then 2–4; for 202512
	 * this gives 12/25, and the compact form gives 1225.
	 */
	public final String getExpiryFormatted() {
		return new StringBuffer().append(this.expiry.substring(4, 6)).append("/").append(this.expiry.substring(2, 4)).toString();
	}

	public final String getExpiryCompact() {
		return new StringBuffer().append(this.expiry.substring(4, 6)).append(this.expiry.substring(2, 4)).toString();
	}

	public final String getId() {
		return this.id;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final String getPan() {
		return this.pan;
	}

	public final void setPan(String pan) {
		this.pan = pan;
	}

	public final String getPanFull() {
		return this.panFull;
	}

	/**
	 * A null full number becomes an empty text, so CardList writes an empty pan_full element
	 * instead of null.
	 */
	public final void setPanFull(String panFull) {
		if (panFull == null) {
			this.panFull = "";
		} else {
			this.panFull = panFull;
		}
	}

	public final String getExpiry() {
		return this.expiry;
	}

	public final void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public final String getBalance() {
		return this.balance;
	}

	public final void setBalance(String balance) {
		this.balance = balance;
	}
}
