package data;

import android.media.MediaScannerConnection;

import app.settings.AppSettings;

/**
 * Makes a file the app has written (read-me files, downloaded fonts) visible to other apps and to a
 * computer over USB, by handing it to the media scanner.
 */
public class FileIndexer {
	public void addFile(String path) {
		MediaScannerConnection.scanFile(AppSettings.getInstance().getApplication(), new String[] { path }, null, null);
	}
}
