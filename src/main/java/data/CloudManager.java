package data;

import app.card.SyncManager;
import app.cloud.CloudFile;
import app.settings.AppSettings;
import app.settings.AppUtils;
import callback.ResultCallback;

/**
 * The deck file sync on the drive the sync preferences name (Google Drive or Dropbox): a sync
 * run, and the download of a database file found in its _Sync/ folder.
 */
public class CloudManager {
	private final AppSettings settings = AppSettings.getInstance();
	private final AppUtils utils = AppUtils.getInstance();

	public SyncManager getDrive() {
		return settings.getPreferences().getLookupKey() == 1 ? settings.getGoogleDrive() : settings.getSyncManager();
	}

	public void syncAll(boolean automatic, boolean exportOnly, boolean download, ResultCallback callback) {
		getDrive().sync(automatic, exportOnly, download, callback);
	}

	/**
	 * Downloads the database file and puts it in place of Flashcards.sql, then reloads the
	 * database; the callback gets the error or null on the main thread.
	 */
	public void openFile(final CloudFile file, final ResultCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				final String restorePath = settings.getRootPath() + "FlashcardsRestore.sql";
				final String error = getDrive().downloadFile("_Sync/" + file.name, file, restorePath);
				utils.getHandler().post(new Runnable() {
					public void run() {
						if (error == null) {
							settings.closeDatabase();
							String path = settings.getRootPath() + "Flashcards.sql";
							utils.deleteFile(path);
							utils.copyFile(restorePath, path);
							utils.deleteFile(restorePath);
							settings.reloadDatabase(true);
						}
						callback.onResult(error, null);
					}
				});
			}
		}).start();
	}
}
