package app.core;

import app.settings.AppUtils;

/**
 * Reaches the shared services for the library and feedback screens, and holds the callback
 * shapes their server requests answer through.
 */
public class AppContext {
	private static AppContext instance;

	public final AppUtils utils = AppUtils.getInstance();

	public static AppContext getInstance() {
		if (instance == null)
			instance = new AppContext();
		return instance;
	}

	/** A request has ended; error is null on success. */
	public interface DialogCallback {
		void onResult(String error);
	}

	/** A download has ended, with the path of what it saved. */
	public interface DownloadCallback {
		void onResult(String path);
	}

	/** A request has ended with an error (or null) and a value, such as a new quiz's id. */
	public interface ResultCallback {
		void onResult(String error, String value);
	}

	/** An upload check has ended: the error (or null) and whether the deck is already shared. */
	public interface UploadCallback {
		void onChecked(String error, boolean exists);
	}

	/** A long request reports its step and how far it is (0 to 1). */
	public interface ProgressCallback {
		void onProgress(String text, float progress);
	}

	/** Carries an error message out of a call that returns something else. */
	public static class ErrorBox {
		public String message;
	}
}
