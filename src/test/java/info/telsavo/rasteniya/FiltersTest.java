/*
 * Drives the filter screens through the drawer, list clicks and the options menu, and checks the
 * selection stored in FILTER. As the assertions show, ids 5 to 8 are the habitat values in list
 * order (forest, meadow, bog, steppe). selected() joins the ticked ids with group_concat, which
 * gives null when nothing is ticked.
 */
package info.telsavo.rasteniya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

public class FiltersTest extends AppTest {

	private void menu(int id) {
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
		idle();
	}

	private String selected() {
		SQLiteDatabase db = database();
		Cursor cursor = db.rawQuery("SELECT group_concat(_id) FROM FILTER WHERE selected = 1", null);
		cursor.moveToFirst();
		String result = cursor.getString(0);
		cursor.close();
		db.close();
		return result;
	}

	private CheckBox checkBox(int position) {
		// A freshly built row shows the stored state, so a check made after a click reads the
		// saved value.
		return (CheckBox) list().getAdapter().getView(position, null, list()).findViewById(R.id.selected);
	}

	@Test
	public void filtersListGroupsWithCounts() {
		startMain();
		// Id 6 is in the second group, whose count becomes 1/4.
		select(6);
		drawer(1);
		assertEquals("Фильтры", title());
		assertEquals(Arrays.asList("Используемая часть (0/4)", "Место произрастания (1/4)", "Жизненная форма (0/3)"), rows(list(), 0));
	}

	@Test
	public void tickingValueTogglesItAndGroupCountFollows() {
		startMain();
		drawer(1);
		list().performItemClick(null, 1, 0);
		idle();
		assertEquals("Место произрастания", title());
		assertEquals(Arrays.asList("Лес", "Луг", "Болото", "Степь"), rows(list(), R.id.name));
		// A tick is saved at once; a second click undoes it, leaving nothing selected.
		checkBox(2).performClick();
		assertEquals("7", selected());
		assertTrue(checkBox(2).isChecked());
		checkBox(2).performClick();
		assertEquals(null, selected());
		checkBox(0).performClick();
		// Back on the groups list, the count reflects the forest tick.
		main.getSupportFragmentManager().popBackStack();
		idle();
		assertEquals("Фильтры", title());
		assertEquals("Место произрастания (1/4)", rows(list(), 0).get(1));
	}

	@Test
	public void clearEmptiesAllGroupsOrOnlyTheOpenOne() {
		startMain();
		select(1, 5, 9);
		drawer(1);
		list().performItemClick(null, 1, 0);
		idle();
		// Inside a group, clear drops only that group's values: 5 goes, while 1 and 9 stay.
		menu(R.id.menu_clear);
		assertEquals("1,9", selected());
		assertFalse(checkBox(0).isChecked());
		main.getSupportFragmentManager().popBackStack();
		idle();
		// On the groups list, clear empties every group.
		menu(R.id.menu_clear);
		assertEquals(null, selected());
		assertEquals(Arrays.asList("Используемая часть (0/4)", "Место произрастания (0/4)", "Жизненная форма (0/3)"), rows(list(), 0));
	}

	@Test
	public void doneShowsOnlyPlantsMatchingEveryGroup() {
		startMain();
		// (forest or meadow) and herb
		select(5, 6, 9);
		drawer(1);
		// Done applies the selection. A plant must match a ticked value in each group that has
		// one, and the title shows how many plants matched.
		menu(R.id.menu_done);
		waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("Зверобой продырявленный (Hypericum perforatum)", "Крапива двудомная (Urtica dioica)",
				"Ромашка аптечная (Matricaria chamomilla)"), rows(list(), R.id.text));
		assertEquals("Отобрано: 3", title());

		drawer(1);
		menu(R.id.menu_clear);
		// steppe: no plant grows there
		select(8);
		menu(R.id.menu_done);
		waitFor(() -> text(R.id.emptyText).getVisibility() == View.VISIBLE);
		assertEquals("Ничего не найдено", text(R.id.emptyText).getText().toString());
		assertEquals("Отобрано: 0", title());

		drawer(1);
		menu(R.id.menu_clear);
		// With nothing ticked, done shows all six plants under the plain contents title.
		menu(R.id.menu_done);
		waitFor(() -> list().getVisibility() == View.VISIBLE && list().getAdapter().getCount() == 6);
		assertEquals("Содержание", title());
	}
}
