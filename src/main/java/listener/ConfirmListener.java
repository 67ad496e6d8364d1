package listener;

/**
 * Answer of a message or confirm dialog: its title, its message and the number of the button pressed.
 */
public interface ConfirmListener {
	void onConfirm(String title, String message, int button);
}
