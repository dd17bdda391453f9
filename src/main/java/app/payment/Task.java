/*
 * Gives a loading screen status text and a completion hook.
 */
package app.payment;

public interface Task {
  String getStatusText();

  void onFinished();
}
