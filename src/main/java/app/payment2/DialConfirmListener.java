package app.payment2;

/**
 * The answer to the call confirmation for the Moscow support number (8 495 555-00-02).
 */
final class DialConfirmListener extends HotlineConfirmListener
{
	DialConfirmListener() {
		super("tel:84955550002");
	}
}
