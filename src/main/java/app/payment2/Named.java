package app.payment2;

public interface Named {
	void refresh();
	String getLabel();
}
