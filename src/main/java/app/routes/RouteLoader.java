package app.routes;

/**
 * Called with the loading of the provider list, next to CountryLoader. No version says what it
 * loads (the WS loader at this place registers three providers of its own, whose classes are
 * missing), so it loads nothing.
 */
public final class RouteLoader {

	public static void load() {
	}
}
