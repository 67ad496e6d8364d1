package app.core;

import android.os.Handler;

import app.settings.AppUtils;

/**
 * Reaches the shared services for the library and feedback screens, and holds the callback
 * shapes their server requests answer through.
 */
public class AppContext {
	private static AppContext instance;

	public final AppUtils utils = AppUtils.getInstance();
	public final DateFormatter formatter = new DateFormatter();
	/** utils under the names its callers use. */
	public final AppUtils dialogs = utils, jsonHelper = utils, text = utils, progress = utils, textUtils = utils, network = utils, helper = utils,
			json = utils, http = utils, ui = utils;
	/** The main thread's handler. */
	public final Handler mainHandler = utils == null ? null : utils.getHandler(), handler = mainHandler;

	public static AppContext getInstance() {
		if (instance == null || instance.utils == null)
			instance = new AppContext();
		return instance;
	}

	public String translate(String text) {
		return utils.translate(text);
	}

	public String getDeviceId() {
		return utils.getDeviceId();
	}

	public void logError(String message) {
		utils.logError(message);
	}

	public String getSetting(String key) {
		return utils.getPrefString(key);
	}

	public void putSetting(String key, String value) {
		utils.putPrefString(key, value);
	}

	/** A request has ended; error is null on success. */
	public interface DialogCallback {
		default void onResult(String error) {
			onComplete(error);
		}

		default void onComplete(String error) {
			onResult(error);
		}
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
