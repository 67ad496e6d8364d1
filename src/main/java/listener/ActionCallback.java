package listener;

/**
 * Receives the action code of a button pressed in a FooterView title bar.
 */
public interface ActionCallback {
	void onAction(int action);
}
