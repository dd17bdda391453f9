/*
 * Four boolean checks, on a payment, an account, a service and an amount limit, each given an
 * ExtraSource and the values to test.
 */
package app.payment2;

public interface PaymentValidator {

	public boolean checkPayment(ExtraSource batch, String account, AccountRequest request, int status);

	public boolean checkAccount(ExtraSource param, String account, AccountRequest request);

	public boolean checkService(ExtraSource batch, String account, AccountRequest request);

	public boolean checkLimit(ExtraSource payment, String amount, int value);
	
}
