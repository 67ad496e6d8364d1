package h1;

import android.app.Application;

/**
 * Prepares the app's own folder on external storage, where AppSettings.initialize later puts the
 * database, media and fonts: Android creates the folder when it is first asked for.
 */
public class Storage {
	public static void init(Application application) {
		application.getExternalFilesDir(null);
	}
}
