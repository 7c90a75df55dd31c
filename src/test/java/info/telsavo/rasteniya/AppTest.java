/*
 * Base of the Robolectric tests. Each test starts the app through Start, so Main opens the same
 * database file. Tests pump the main looper with idle or waitFor to let background loads land, and
 * they read or edit that file directly through database and select.
 */
package info.telsavo.rasteniya;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the app as Android would: the launcher activity, then Main on the intent that it sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ActivityController<Main> controller;
	protected Main main;

	/**
	 * Clearing objectList on each fragment class makes the next activity load its lists anew,
	 * rather than show a list left by an earlier test.
	 */
	@Before
	public void resetLists() throws Exception {
		// The lists are static and outlive one test's activity.
		for (Class<?> type : new Class<?>[] { FragmentContent.class, FragmentFav.class, FragmentHistory.class }) {
			java.lang.reflect.Field field = type.getDeclaredField("objectList");
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	protected Intent launch() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		// Start finishes itself at once; the intent it started carries the "path" extra that Main
		// and database() use.
		assertTrue(start.isFinishing());
		return shadowOf(start).getNextStartedActivity();
	}

	/** Starts the app and waits until the contents list is shown. */
	protected Main startMain() {
		controller = Robolectric.buildActivity(Main.class, launch()).setup();
		main = controller.get();
		// The wait ends when the list has an adapter or the empty text is shown, so it also
		// returns for a run with no plants.
		waitFor(() -> list().getVisibility() == View.VISIBLE && list().getAdapter() != null
				|| text(R.id.emptyText).getVisibility() == View.VISIBLE);
		return main;
	}

	protected void waitFor(Callable<Boolean> condition) {
		try {
			// Up to 500 rounds of idling plus a 10 ms sleep, about five seconds in all; an
			// exception from the condition also fails the test.
			for (int i = 0; i < 500; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) return;
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("condition not met");
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected ListView list() {
		return (ListView) main.findViewById(R.id.objectsListView);
	}

	protected TextView text(int id) {
		return (TextView) main.findViewById(id);
	}

	/** The texts that the list's adapter shows, in order. */
	protected List<String> rows(ListView list, int textId) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A textId of 0 means the row view is itself the TextView.
			result.add(((TextView) (textId == 0 ? row : row.findViewById(textId))).getText().toString());
		}
		return result;
	}

	protected void drawer(int position) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		drawer.performItemClick(null, position, 0);
		idle();
	}

	protected String title() {
		return main.getSupportActionBar().getTitle().toString();
	}

	/** Ticks the filter values with these ids. */
	protected void select(int... filterIds) {
		SQLiteDatabase db = database();
		// Written straight to the file, so screens show the change only after they reload.
		for (int id : filterIds) db.execSQL("UPDATE FILTER SET selected = 1 WHERE _id = ?", new Object[] { id });
		db.close();
	}

	protected SQLiteDatabase database() {
		return SQLiteDatabase.openDatabase(main.getIntent().getStringExtra("path"), null, SQLiteDatabase.OPEN_READWRITE);
	}
}
