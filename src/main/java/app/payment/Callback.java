/*
 * Receives a PaymentTask's outcome for a requester: result, error, cancellation or progress, each
 * answering with a boolean.
 */
package app.payment;

public interface Callback {
  boolean onResult(XmlSerializable requester, String resultText, PaymentTask task);

  boolean onError(XmlSerializable requester, String errorMessage, PaymentTask task);

  boolean onCancel(XmlSerializable requester, String state, PaymentTask task);

  boolean onProgress(XmlSerializable requester, String statusText, int text);
}
