package app.routes;

/**
 * Called with the loading of the provider list, next to CountryLoader; it loads nothing.
 */
public final class RouteLoader {

	public static void load() {
	}
}
