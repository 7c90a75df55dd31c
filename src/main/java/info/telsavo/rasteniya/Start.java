/*
 * Has no screen of its own. On the first run it builds the database file by executing every
 * statement of an asset SQL script in one transaction. Every launch then starts Main with the
 * file's path in the "path" extra and finishes itself.
 */
package info.telsavo.rasteniya;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Launcher: creates the database once from the bundled SQL script, then opens Main on that file.
 */
public class Start extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File file = getDatabasePath("rasteniya.db");
		// Favourites, history and filter selections are written to this file, so it is kept.
		if (!file.exists()) {
			try {
				createDatabase(file);
			} catch (IOException e) {
				// A failed build leaves no file behind, so the next launch tries again instead of
				// opening a half-built database.
				file.delete();
			}
		}
		startActivity(new Intent(this, Main.class).putExtra("path", file.getPath()));
		finish();
	}

	private void createDatabase(File file) throws IOException {
		file.getParentFile().mkdirs();
		InputStream in = getAssets().open("rasteniya.sql");
		// Statements are split where a semicolon ends a line, optionally followed by spaces, so a
		// semicolon inside a line never splits a statement.
		Scanner script = new Scanner(in, "UTF-8").useDelimiter(";\\s*\n");
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
		database.beginTransaction();
		try {
			while (script.hasNext()) {
				String sql = script.next().trim();
				if (sql.length() > 0) database.execSQL(sql);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			database.close();
			in.close();
		}
	}
}
