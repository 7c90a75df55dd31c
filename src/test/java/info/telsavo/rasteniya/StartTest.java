/*
 * Checks Start against the bundled script. A first launch shows six plants under the contents
 * title, and a later launch leaves an existing file alone, so rows written in between survive.
 */
package info.telsavo.rasteniya;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startOpensContentsFromBundledDatabase() {
		startMain();
		assertEquals(6, list().getAdapter().getCount());
		assertEquals("Содержание", title());
	}

	@Test
	public void secondStartKeepsWhatFirstWrote() {
		startMain();
		SQLiteDatabase db = database();
		db.execSQL("INSERT INTO FAVORITES VALUES (3)");
		db.close();
		// launch() runs Start again; the file now exists, so it is not rebuilt.
		db = SQLiteDatabase.openDatabase(launch().getStringExtra("path"), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("SELECT Z_PK FROM FAVORITES", null);
		assertEquals(1, cursor.getCount());
		cursor.close();
		db.close();
	}
}
