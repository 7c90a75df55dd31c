/*
 * Shows one row per filter group, each with a "(selected/total)" count read from the FILTER table,
 * and reports taps and menu actions to the host activity through OnActionListener. setup rebuilds
 * the list from the database on creation and on every update() call. Clearing all selections
 * rewrites the table, reloads this list and asks a FragmentFiltersView found by its tag to reload
 * too. The host must implement OnActionListener, and the instance is retained across configuration
 * changes, so the one-time tablet auto-open flag survives rotation.
 */
package info.telsavo.rasteniya;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.rasteniya.classes.Filter;
import info.telsavo.rasteniya.util.DatabaseHelper;
import info.telsavo.rasteniya.util.IConstants;

import java.util.ArrayList;

public class FragmentFilters extends Fragment implements IConstants {
	public static final String TAG = "FragmentFilters";

	// общие элементы интерфейса
	private ListView objectListView;

	/**
	 * Each setup call replaces this list, and the adapter is bound to the list object it was built
	 * with, so setup also installs a new adapter.
	 */
	private ArrayList<Filter> objectList;

	private OnActionListener actionListener;
	/**
	 * Set once the first group has been opened automatically on a tablet, and stays true for this
	 * instance.
	 */
	private boolean isContentVisible;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails when the host activity doesn't implement OnActionListener; the
			// rethrow only replaces the message.
			actionListener = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Parent must implement On...SelectedListener");
		}
		setRetainInstance(true); // Для сохранения Фрагмента
									// при изменении конфигурации
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the clear and done items don't
		// appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.filters, container, false);
		objectListView = (ListView) v.findViewById(R.id.objectsListView);
		objectListView.setOnItemClickListener(objectClick);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreateView because the adapter needs getActivity() and the
		// list view must already exist.
		setup();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_filters, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_clear:
			clearFilters();
			break;
		case R.id.menu_done:
			applyFilters();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	public void update() {
		setup();
	}

	// Очищение фильтров
	public void clearFilters() {
		SQLiteDatabase database = DatabaseHelper.getWritableDatabase();

		if (database != null) {
			// There is no WHERE clause, so every row of every group is deselected, unlike the
			// per-group clear in FragmentFiltersView.
			database.execSQL("UPDATE FILTER SET selected = 0");
			database.close();
		}
		// The write handle is closed first, and setup opens its own readable one. After reloading,
		// every count shows zero selected, e.g. "(2/5)" becomes "(0/5)".
		setup();
		updateBottomFilters();
	}

	// Применение фильтров
	private void applyFilters() {
		Bundle data = new Bundle();

		// ACTION_FILTER_APPLY is the same code FragmentFiltersView sends for its Done item, so both
		// menus behave alike.
		data.putInt("action", ACTION_FILTER_APPLY);
		actionListener.OnAction(data);
	}

	private void updateBottomFilters() {
		// If no fragment with this tag is in the manager, nothing is refreshed.
		Fragment f = getFragmentManager().findFragmentByTag(
				FragmentFiltersView.TAG);
		if (f != null) {
			((FragmentFiltersView) f).update();
		}
	}

	private void setup() {
		objectList = new ArrayList<Filter>();

		SQLiteDatabase database = DatabaseHelper.getReadableDatabase();
		if (database != null) {
			// Выбираем все уникальные данные по загаловку фильтров
			Cursor result = database.rawQuery("SELECT DISTINCT filterName, (SELECT COUNT(*) FROM FILTER WHERE filterName = t1.filterName AND selected = 1 AND LENGTH(filterValue) > 0), (SELECT COUNT(*) FROM FILTER WHERE filterName = t1.filterName AND LENGTH(filterValue) > 0) FROM FILTER t1", null);

			if (result.moveToFirst())
				while (result.isAfterLast() == false) {
					// добавляем каждый загаловок фильтров в 'objectList' с
					// расчётом их количества данной ветки
					objectList.add(new Filter(result.getString(0), "("
							+ result.getString(1) + "/" + result.getString(2)
							+ ")"));
					result.moveToNext();
				}

			result.close();
			database.close();
		}

		// feeding adapter
		objectListView.setAdapter(new DataAdapter());

		// On tablets the first group, if any, is opened once. Later update() calls skip this
		// because of the flag.
		if (Globals.getInstance().isTablet() && !isContentVisible && objectList.size() > 0) {
			isContentVisible = true;
			this.displayContent(0);
		}
	}

	private AdapterView.OnItemClickListener objectClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			displayContent(position);
		}
	};

	/**
	 * n is a list position. The group title is sent under "filter" with ACTION_FILTER_VIEW.
	 */
	private void displayContent(int n) {
		Bundle data = new Bundle();
		data.putInt("action", ACTION_FILTER_VIEW);
		data.putString("filter", objectList.get(n).title);
		actionListener.OnAction(data);
	}

	class DataAdapter extends ArrayAdapter<Filter> {
		DataAdapter() {
			super(getActivity(), R.layout.item_filter_group, objectList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.item_filter_group, parent, false);

				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Views are recycled, so the text is rewritten for every position: the group's title,
			// a space, then its count.
			holder.text.setText(objectList.get(position).title + " "
					+ objectList.get(position).count);

			return convertView;
		}
	}

	static class ViewHolder {
		int id;
		TextView text;
	}

	public interface OnActionListener {
		public void OnAction(Bundle data);
	}
}
