/*
 * Checks the navigation drawer and the back key. The drawer stays locked until the first contents
 * load ends, and each item opens the fragment under its tag and sets the title to the item's own
 * text. Back from any screen, or from a card, returns to the contents. The document screens are
 * checked by the URL their WebView loaded and by opening that asset.
 */
package info.telsavo.rasteniya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

public class NavigationTest extends AppTest {

	private Fragment fragment(String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private void back() {
		// A back press is a down event followed by an up event; idle lets the fragment transaction
		// run.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void drawerUnlocksAfterLoadAndOpensEachScreen() {
		PausedExecutorService background = new PausedExecutorService();
		// The paused executor holds the first load, so the lock can be seen both before and after
		// the load ends.
		ShadowPausedAsyncTask.overrideExecutor(background);
		main = Robolectric.buildActivity(Main.class, launch()).setup().get();
		DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout.getDrawerLockMode(Gravity.START));
		background.runAll();
		waitFor(() -> list().getAdapter() != null);
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, layout.getDrawerLockMode(Gravity.START));

		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		assertEquals(Arrays.asList("Содержание", "Фильтры", "Избранное", "История", "Глоссарий", "Информация"), rows(drawer, 0));
		int[] icons = { R.drawable.ic_content, R.drawable.ic_filter, R.drawable.ic_fav, R.drawable.ic_history, R.drawable.ic_glossary, R.drawable.ic_info };
		for (int i = 0; i < icons.length; i++) {
			TextView item = (TextView) drawer.getAdapter().getView(i, null, drawer);
			// Each icon is the left compound drawable of the item's TextView.
			assertEquals(icons[i], shadowOf(item.getCompoundDrawables()[0]).getCreatedFromResId());
		}
		String[] tags = { "FragmentContent", "FragmentFilters", "FragmentFav", "FragmentHistory", "FragmentGlossary", "FragmentInfo" };
		// Contents comes last so the walk ends back on it. Its load is then pending again under
		// the paused executor, hence the second runAll, and its title is checked only after that.
		for (int i : new int[] { 1, 2, 3, 4, 5, 0 }) {
			drawer(i);
			assertNotNull(fragment(tags[i]));
			if (i > 0) assertEquals(rows(drawer, 0).get(i), title());
		}
		background.runAll();
		waitFor(() -> list().getAdapter() != null);
		assertEquals("Содержание", title());
	}

	@Test
	public void backReturnsToContents() {
		startMain();
		// Filters, glossary and info each return to the contents on back.
		for (int i : new int[] { 1, 4, 5 }) {
			drawer(i);
			back();
			waitFor(() -> fragment("FragmentContent") != null && list().getAdapter() != null);
			assertEquals("Содержание", title());
		}
		// A card opened from the list also returns to the contents.
		list().performItemClick(null, 0, 0);
		idle();
		assertEquals("Валериана лекарственная", title());
		back();
		waitFor(() -> list() != null && list().getAdapter() != null);
		assertEquals("Содержание", title());
	}

	@Test
	public void infoListsDocumentsAndOpensTappedOne() throws Exception {
		startMain();
		drawer(5);
		ListView info = (ListView) fragment("FragmentInfo").getView();
		assertEquals(9, info.getAdapter().getCount());
		assertEquals("Морфология растений", rows(info, R.id.text).get(2));
		// Info row 2 opens doc3.html, and opening the asset fails the test if that file is
		// missing.
		info.performItemClick(null, 2, 0);
		idle();
		assertEquals("Морфология растений", title());
		WebView web = (WebView) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
		assertEquals("file:///android_asset/html/doc3.html", shadowOf(web).getLastLoadedUrl());
		main.getAssets().open("html/doc3.html").close();
	}

	@Test
	public void glossaryOpensItsDocument() throws Exception {
		startMain();
		drawer(4);
		WebView web = (WebView) fragment("FragmentGlossary").getView();
		assertEquals("file:///android_asset/html/glossary.html", shadowOf(web).getLastLoadedUrl());
		// Opening the asset shows that the loaded URL names a file that exists.
		main.getAssets().open("html/glossary.html").close();
	}
}
