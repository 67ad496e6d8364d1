package callbacks;

/**
 * Receives the action code of a button pressed in a footer edit bar (DeleteCounter, FooterEditBar).
 */
public interface FooterListener {
	void onFooterAction(int action);
}
