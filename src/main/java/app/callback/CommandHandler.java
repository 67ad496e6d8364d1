package app.callback;

/**
 * Answers the commands a TableListView sends about its rows ("SwipeLeft", "OverlayVisible").
 */
public interface CommandHandler {
	Object handleCommand(String command, int position);
}
