package card;

import app.card.SyncManager;
import com.elrarix.flashcards.features.sync.CloudSync;

/**
 * The app server sync's run state as the app sees it: running while a sync it started has not
 * been waited for, and a retry asked for while one was running; an instance holds the outcome of
 * the latest run.
 */
public class SyncState {
	public static volatile boolean running;
	public static volatile boolean pendingRetry;
	/** The latest run has ended; its result waits to be picked up (resultPending). */
	public boolean finished;
	public boolean resultPending;
	/** The server said a newer app version is available, or needed, to go on syncing. */
	public boolean updateAvailable;
	public boolean updateRequired;
	/** The screen that asked for the sync is to close when it ends. */
	public boolean closeRequested;
	/** The run ended with an error: the log is worth showing. */
	public boolean showLog;

	public static boolean isBusy() {
		return SyncManager.isSyncing();
	}

	public static void retry() {
		pendingRetry = false;
		CloudSync.start();
	}
}
