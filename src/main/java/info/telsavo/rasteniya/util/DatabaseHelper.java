/*
 * Opens the SQLite database at a statically stored path, either read-only or read-write, and
 * returns null instead of throwing when opening fails. setDatabasePath must run before either
 * getter.
 */
package info.telsavo.rasteniya.util;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseHelper {

	private static String databasePath;
	
	public static void setDatabasePath(String dbPath) {
		databasePath = dbPath; 
	}

	public static SQLiteDatabase getReadableDatabase() {
		return getDatabase(false);
	}

	public static SQLiteDatabase getWritableDatabase() {
		return getDatabase(true);
	}

	private static SQLiteDatabase getDatabase(boolean isWrite) {
		SQLiteDatabase database = null;
		try {
			// NO_LOCALIZED_COLLATORS is set in both modes, so opening skips the locale collator
			// setup.
			database = SQLiteDatabase.openDatabase(databasePath, null,
					isWrite ? SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE
							: SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
			// null is returned when the database can't be opened
		}
		return database;
	}
}
