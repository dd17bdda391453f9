package app.countries;

/**
 * A destination country of a money transfer: its name, where the transfer is collected there,
 * and the code the server knows it by.
 */
public final class Country {

	private final String name;
	private final String description;
	private final String code;

	public Country(String name, String description, String code) {
		this.name = name;
		this.description = description;
		this.code = code;
	}

	public final String getName() {
		return name;
	}

	public final String getDescription() {
		return description;
	}

	public final String getCode() {
		return code;
	}
}
