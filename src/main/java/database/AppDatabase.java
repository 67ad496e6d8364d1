package database;

import android.database.sqlite.SQLiteDatabase;

import app.settings.AppSettings;

/**
 * The app's open card database and the key its encoded (bundled) decks are stored with.
 */
public class AppDatabase {
	private static final AppDatabase instance = new AppDatabase();

	public SQLiteDatabase database;
	public byte[] codecKey;
	/** The key the app derived at start; encoded decks use it. */
	public byte[] encryptionKey;

	/** The holder, pointed at the database the app has open now. */
	public static AppDatabase getInstance() {
		instance.database = AppSettings.getInstance().getDatabase();
		instance.codecKey = instance.encryptionKey != null ? instance.encryptionKey : AppSettings.getInstance().getEncryptionKey();
		return instance;
	}

	/** Runs one statement with one whole-number parameter. */
	public void execute(String sql, int value) {
		database.execSQL(sql, new Object[] {value});
	}
}
