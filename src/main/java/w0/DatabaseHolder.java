package w0;

import database.AppDatabase;

/** Where the open Flashcards.sql handle is shared: the app's AppDatabase. */
public class DatabaseHolder {
	public static AppDatabase getInstance() {
		return AppDatabase.getInstance();
	}
}
