package app;

/**
 * Container for server response result
 */
public final class ParseResult {
	public int resultCode;
	/**
	 * Result message
	 */
	public String message;
}
