/*
 * Drives the main activity under a large-screen landscape configuration and checks which fragment
 * the right-hand container holds after each drawer choice. The helpers from AppTest start the
 * activity, poll with waitFor and switch drawer entries, while right() and waitForRight inspect
 * the right pane so that each assertion runs only after the fragment has been replaced.
 */
package info.telsavo.rasteniya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * These qualifiers pick the wide landscape resources, where the two-pane layout with a right
 * container applies.
 */
@Config(qualifiers = "sw720dp-land")
public class TabletTest extends AppTest {

	private Fragment right() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerRight);
	}

	/**
	 * type.isInstance(null) is false, so this keeps polling while the container is still empty.
	 */
	private void waitForRight(Class<?> type) {
		waitFor(() -> type.isInstance(right()));
	}

	@Test
	public void screensOpenTheirFirstEntryInRightPane() {
		startMain();
		assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentContainerRight).getVisibility());
		waitForRight(FragmentContentView.class);
		// The first entry opened must carry id 4 in its arguments.
		assertEquals(4, right().getArguments().getInt("id"));

		((EditText) main.findViewById(R.id.search)).setText("ЗВ");
		// The search text narrows the list to exactly one entry; the count is polled because
		// filtering completes asynchronously.
		waitFor(() -> list().getAdapter().getCount() == 1);

		drawer(2);
		waitForRight(FragmentEmpty.class);
		drawer(3);
		waitForRight(FragmentContentView.class);
		drawer(1);
		waitForRight(FragmentFiltersView.class);
		assertEquals("Используемая часть", right().getArguments().getString("filter"));
		drawer(5);
		waitForRight(FragmentInfoView.class);
		assertEquals("file:///android_asset/html/doc1.html", shadowOf((WebView) right().getView()).getLastLoadedUrl());

		// Removing every FILTER row leaves screen 1 with nothing to show, so it must fall back to
		// FragmentEmpty with an empty list.
		android.database.sqlite.SQLiteDatabase db = database();
		db.execSQL("DELETE FROM FILTER");
		db.close();
		drawer(1);
		waitForRight(FragmentEmpty.class);
		assertEquals(0, list().getAdapter().getCount());
	}

	@Test
	public void glossaryTakesRightPaneAloneAndSurvivesRotation() {
		startMain();
		drawer(4);
		waitForRight(FragmentGlossary.class);
		assertEquals(View.GONE, main.findViewById(R.id.fragmentContainer).getVisibility());
		assertEquals("Глоссарий", title());

		// Adding port keeps the sw720dp qualifier but flips the orientation; main is reassigned
		// because recreate replaces the activity instance.
		RuntimeEnvironment.setQualifiers("+port");
		main = controller.recreate().get();
		idle();
		assertTrue(right() instanceof FragmentGlossary);
		assertEquals(View.GONE, main.findViewById(R.id.fragmentContainer).getVisibility());
		assertEquals("Глоссарий", title());
	}
}
