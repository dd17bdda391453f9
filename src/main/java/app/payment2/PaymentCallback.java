/*
 * One-method callback that hands a ProgressDisplay back as a result.
 */
package app.payment2;

public interface PaymentCallback {

	public void onResult(ProgressDisplay progress);

}
