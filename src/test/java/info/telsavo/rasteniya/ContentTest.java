/*
 * Checks the contents list, search, plant card, image zoom, favourites and history against the six
 * bundled plants. Where a test must see the screen before loading ends, it swaps the AsyncTask
 * executor for a PausedExecutorService, so background work runs only at runAll. Cards are opened
 * by list position, and positions follow the sorted titles. Results are read from views, from the
 * fragment manager and by counting rows in the database file.
 */
package info.telsavo.rasteniya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.telsavo.rasteniya.classes.TouchImageView;
import info.telsavo.rasteniya.util.IConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContentTest extends AppTest {

	private FragmentContent content() {
		return (FragmentContent) main.getSupportFragmentManager().findFragmentByTag("FragmentContent");
	}

	private List<String> titles() {
		return rows(list(), R.id.text);
	}

	@Test
	public void contentsListEveryPlantSortedWithThumbnail() {
		// The executor is paused before Main is built, so the progress view is checked while the
		// load is still queued.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		main = Robolectric.buildActivity(Main.class, launch()).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.progress).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layoutContent).getVisibility());
		background.runAll();
		waitFor(() -> list().getAdapter() != null);
		assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
		assertEquals(Arrays.asList("Валериана лекарственная (Valeriana officinalis)", "Зверобой продырявленный (Hypericum perforatum)",
				"Крапива двудомная (Urtica dioica)", "Липа сердцевидная (Tilia cordata)", "Ромашка аптечная (Matricaria chamomilla)",
				"Шиповник коричный (Rosa majalis)"), titles());
		for (int i = 0; i < 6; i++) {
			ImageView image = (ImageView) list().getAdapter().getView(i, null, list()).findViewById(R.id.image);
			assertNotNull(image.getDrawable());
		}
	}

	@Test
	public void searchNarrowsByTitleWhateverTheCase() {
		startMain();
		// Matching ignores case: "Ро" finds the capital in Ромашка and the lower-case "ро" in
		// продырявленный, while "Р" appears in all six titles.
		search("Ро");
		assertEquals(Arrays.asList("Зверобой продырявленный (Hypericum perforatum)", "Ромашка аптечная (Matricaria chamomilla)"), titles());
		search("Р");
		assertEquals(6, list().getAdapter().getCount());
		// A query with no match hides the list and shows the empty text instead.
		search("жасмин");
		assertEquals(View.GONE, list().getVisibility());
		assertEquals("Ничего не найдено", text(R.id.emptyText).getText().toString());
	}

	@Test
	public void destroyedContentsReloadUnderFilter() {
		startMain();
		// Ids 5 and 6 are habitats and 9 is a life form, so three plants pass. destroy is called
		// twice to check that a second call does not throw before the activity is recreated and
		// reloads.
		select(5, 6, 9);
		content().destroy();
		content().destroy();
		main = controller.recreate().get();
		waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 3);
		assertEquals("Отобрано: 3", title());
	}

	@Test
	public void shownListKeepsItsRowsWhileNextSearchRuns() {
		startMain();
		// The executor is paused only after the list is shown. runAll completes just the
		// background part of the search, and the list is read and clicked before the main looper
		// is idled, so the click must hit the rows still shown.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		content().onQueryTextChange("жасмин");
		background.runAll();
		assertEquals("Липа сердцевидная (Tilia cordata)", titles().get(3));
		list().performItemClick(null, 3, 0);
		idle();
		// The card's title argument drops the Latin name in brackets.
		assertEquals("Липа сердцевидная", main.getSupportFragmentManager().findFragmentByTag("FragmentContentView").getArguments().getString("title"));
	}

	private void search(String query) {
		android.widget.ListAdapter before = list().getAdapter();
		content().onQueryTextChange(query);
		// Each search that shows results installs a new adapter, and a search with none hides the
		// list, so either outcome ends the wait.
		waitFor(() -> list().getAdapter() != before || list().getVisibility() == View.GONE);
	}

	/** Opens the card of the plant at the list position and waits for its images. */
	private ViewPager openCard(int position) {
		list().performItemClick(null, position, 0);
		waitFor(() -> main.findViewById(R.id.pager) != null && ((ViewPager) main.findViewById(R.id.pager)).getAdapter() != null);
		return (ViewPager) main.findViewById(R.id.pager);
	}

	private List<String> captions() {
		LinearLayout layout = (LinearLayout) main.findViewById(R.id.contentLayout);
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			// Each child of contentLayout is a row whose first child is the caption TextView.
			result.add(((TextView) ((LinearLayout) layout.getChildAt(i)).getChildAt(0)).getText().toString());
		}
		return result;
	}

	private static int resourceOf(ImageView image) {
		// The shadow records which drawable resource built the drawable.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private int count(String sql) {
		android.database.sqlite.SQLiteDatabase db = database();
		// Opens and closes its own connection on each call, so counts see writes the app made in
		// between.
		Cursor cursor = db.rawQuery(sql, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}

	@Test
	public void cardShowsFieldsAndImagesAndIsAddedToHistory() {
		startMain();
		// Position 4 is the chamomile, whose Z_PK is 1, as the HISTORY check shows.
		ViewPager pager = openCard(4);
		assertEquals("Ромашка аптечная", title());
		assertEquals(Arrays.asList("Латинское название", "Изображение", "Описание", "Применение"), captions());
		assertEquals(6, pager.getAdapter().getCount());
		// Images decode in the background, so the test waits for the first page's drawable before
		// checking the dots.
		waitFor(() -> main.findViewById(R.id.imagePager) != null && ((ImageView) main.findViewById(R.id.imagePager)).getDrawable() != null);
		LinearLayout dots = (LinearLayout) main.findViewById(R.id.layoutImageNav);
		assertEquals(View.VISIBLE, dots.getVisibility());
		assertEquals(6, dots.getChildCount());
		assertEquals(R.drawable.image_nav_active, resourceOf((ImageView) dots.getChildAt(0)));
		// Moving the pager moves the active dot from the first to the sixth.
		pager.setCurrentItem(5);
		assertEquals(R.drawable.image_nav, resourceOf((ImageView) dots.getChildAt(0)));
		assertEquals(R.drawable.image_nav_active, resourceOf((ImageView) dots.getChildAt(5)));
		assertEquals(1, count("SELECT * FROM HISTORY WHERE Z_PK = 1"));

		main.getSupportFragmentManager().popBackStack();
		// Popping the back stack returns to the list, which may reload, hence the wait.
		waitFor(() -> list() != null && list().getAdapter() != null);
		openCard(3);
		// The lime's use is empty: no row for it.
		assertEquals(Arrays.asList("Латинское название", "Изображение", "Описание"), captions());
	}

	@Test
	public void zoomShowsCurrentImageUpToFourTimes() {
		startMain();
		ViewPager pager = openCard(4);
		// Pager page 2 is shown before the zoom button is pressed, so the zoom fragment gets that
		// image.
		pager.setCurrentItem(2);
		main.findViewById(R.id.btnZoom).performClick();
		idle();
		FragmentContentZoom zoom = null;
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentContentZoom) zoom = (FragmentContentZoom) f;
		}
		TouchImageView touch = (TouchImageView) zoom.getView();
		Bitmap bitmap = ((BitmapDrawable) touch.getDrawable()).getBitmap();
		// Pager position 2 is column IMG4, the plant's third image: 22 pixels wide.
		assertEquals(22, bitmap.getWidth());

		// Laid out at 440x440, the 22-pixel image fits at scale 440/22 = 20. The spans then grow
		// from 60 to 1980 px, far past four times, so the matrix scale is expected to stop at 4 x
		// 20 = 80.
		touch.layout(0, 0, 440, 440);
		gesture(touch, MotionEvent.ACTION_DOWN, 200, 220);
		gesture(touch, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 220, 240, 220);
		for (int span = 60; span < 2000; span += 60) gesture(touch, MotionEvent.ACTION_MOVE, 220 - span / 2, 220, 220 + span / 2, 220);
		float[] values = new float[9];
		touch.getImageMatrix().getValues(values);
		assertEquals(4 * 440f / 22, values[Matrix.MSCALE_X], 0.01f);

		// After the second finger lifts, the view's last x is 200, so a one-finger move to 250
		// pans the zoomed image by 50.
		gesture(touch, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 220, 240, 220);
		float x = values[Matrix.MTRANS_X];
		gesture(touch, MotionEvent.ACTION_MOVE, 250, 220);
		touch.getImageMatrix().getValues(values);
		assertEquals(x + 50, values[Matrix.MTRANS_X], 0.01f);
	}

	private static void gesture(View view, int action, float... xy) {
		// xy holds x,y pairs. Pointer ids run 0..n-1, and the event goes straight to onTouchEvent,
		// bypassing dispatch.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void starTogglesFavouriteAndFavouritesListIt() {
		startMain();
		// Drawer item 2 is favourites and item 0 is the contents.
		drawer(2);
		assertEquals("В избранном пока ничего нет", text(R.id.emptyText).getText().toString());
		drawer(0);
		waitFor(() -> list().getAdapter() != null);
		openCard(4);
		RoboMenuItem star = new RoboMenuItem(R.id.menu_fav);
		// Each press flips both the icon and the FAVORITES row; the third press leaves the plant
		// starred for the favourites list.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, star);
		assertEquals(R.drawable.ic_fav_on, shadowOf(star.getIcon()).getCreatedFromResId());
		assertEquals(1, count("SELECT * FROM FAVORITES WHERE Z_PK = 1"));
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, star);
		assertEquals(R.drawable.ic_fav_off, shadowOf(star.getIcon()).getCreatedFromResId());
		assertEquals(0, count("SELECT * FROM FAVORITES"));
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, star);
		drawer(2);
		assertEquals(Arrays.asList("Ромашка аптечная (Matricaria chamomilla)"), titles());
	}

	@Test
	public void cardOfMissingPlantStaysEmptyWithStarOff() {
		startMain();
		android.os.Bundle data = new android.os.Bundle();
		data.putInt("action", IConstants.ACTION_CONTENT_VIEW);
		data.putInt("id", 99);
		// Id 99 matches no plant, so the card builds no rows and pressing the star leaves it off.
		main.OnAction(data);
		idle();
		main.supportInvalidateOptionsMenu();
		idle();
		assertEquals(0, ((LinearLayout) main.findViewById(R.id.contentLayout)).getChildCount());
		RoboMenuItem star = new RoboMenuItem(R.id.menu_fav);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, star);
		assertEquals(R.drawable.ic_fav_off, shadowOf(star.getIcon()).getCreatedFromResId());
	}

	@Test
	public void historyListsViewedPlants() {
		startMain();
		// Drawer item 3 is history, and list position 5 is the rosehip.
		drawer(3);
		assertEquals("История просмотров пуста", text(R.id.emptyText).getText().toString());
		drawer(0);
		waitFor(() -> list().getAdapter() != null);
		openCard(5);
		drawer(3);
		assertEquals(Arrays.asList("Шиповник коричный (Rosa majalis)"), titles());
	}
}
