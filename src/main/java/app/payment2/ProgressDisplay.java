package app.payment2;

/**
 * Callbacks a long task uses to report status text, a maximum and a running progress count.
 */
public interface ProgressDisplay {
	void showResult(Named s);

	void finish();

	void setBusy(boolean b);

	void showMessage(String s);

	void setMax(int i);

	void setProgress(int i);
}
