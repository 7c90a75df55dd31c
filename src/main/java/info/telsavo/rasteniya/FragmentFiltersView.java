/*
 * Lists the non-empty values of one filter group, named by the "filter" argument, each with a
 * checkbox that mirrors its selected column in FILTER. A tick updates the in-memory item, toggles
 * the row in the database, then refreshes a FragmentFilters found by tag so its counts follow. The
 * clear item deselects only this group's rows and redraws without re-querying, and done sends
 * ACTION_FILTER_APPLY to the host. The fragment must be created with arguments holding the group
 * name, and its host must implement OnActionListener.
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.rasteniya.classes.FilterDetail;
import info.telsavo.rasteniya.util.DatabaseHelper;
import info.telsavo.rasteniya.util.IConstants;

import java.util.ArrayList;

public class FragmentFiltersView extends Fragment implements IConstants {
    public static final String TAG = "FragmentFiltersView";

	// общие элементы интерфейса
	private ListView objectListView;

	private ArrayList<FilterDetail> objectList;

	private OnActionListener actionListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			actionListener = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent must implement On...SelectedListener");
        }
		setRetainInstance(true); // Для сохранения Фрагмента при изменении конфигурации
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The menu items appear only on non-tablet devices.
		setHasOptionsMenu(!Globals.getInstance().isTablet());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated root of this layout is the list itself, so it is cast and returned
		// directly.
		objectListView = (ListView) inflater.inflate(R.layout.filters, container, false);

		return objectListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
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

	private void setup() {
		objectList = new ArrayList<FilterDetail>();

		SQLiteDatabase database = DatabaseHelper.getReadableDatabase();
		if (database != null) {
			// Arguments must be set before the fragment is attached. The name is bound as a
			// parameter rather than pasted into the SQL.
			String filterName = getArguments().getString("filter");
			Cursor result = database.rawQuery("SELECT _id, filterValue, selected FROM FILTER WHERE filterName = ? AND LENGTH(filterValue) > 0", new String[]{filterName});

			// добавляем каждый загаловок фильтров в 'objectList'
			if (result.moveToFirst())
				while (result.isAfterLast() == false) {
					// Any selected value above zero counts as checked.
					objectList.add(new FilterDetail(result.getInt(0), result.getString(1), (result.getInt(2) > 0)));
					result.moveToNext();
				}

			result.close();
			database.close();
		}

		// feeding adapter
		objectListView.setAdapter(new DataAdapter());
	}

	private View.OnClickListener filterCheckClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The checkbox tag holds the row's position, set in getView; toString and parseInt
			// turn it back into an index into objectList.
			FilterDetail item = objectList.get(Integer.parseInt(v.getTag().toString()));
			CheckBox check = (CheckBox) v;
			if (check.isChecked())
				item.isSelected = true;
			else
				item.isSelected = false;
			// The in-memory flag comes from the checkbox state, while the database flips its
			// stored value, so the two agree only while objectList matches the table.
			changeChecked(item.id);
		}
	};

	private void clearFilters() {
		SQLiteDatabase database = DatabaseHelper.getWritableDatabase();

		if (database != null) {
			String filterName = getArguments().getString("filter");
			database.execSQL("UPDATE FILTER SET selected = 0 WHERE filterName = ?", new String[]{filterName});
			database.close();
		}
		// Resetting the loaded items and invalidating the views redraws the checkboxes unchecked
		// without another query.
		for(FilterDetail item : objectList){
			item.isSelected = false;
		}
		objectListView.invalidateViews();

		// Refreshes the group list so this group's count drops to zero selected, e.g. "(3/5)"
		// becomes "(0/5)".
		updateTopFilters();
	}

	private void applyFilters() {
		Bundle data = new Bundle();

		data.putInt("action", ACTION_FILTER_APPLY);
		actionListener.OnAction(data);
	}

	private void updateTopFilters() {
		Fragment f = getFragmentManager().findFragmentByTag(FragmentFilters.TAG);
		if (f != null) {
			((FragmentFilters) f).update();
		}
	}

	private void changeChecked(int id) {
		SQLiteDatabase database = DatabaseHelper.getWritableDatabase();

		if (database != null) {
			// Flips selected: 1 becomes 0, and any other value (0 or NULL) becomes 1. The row's _id
			// fills both placeholders.
			database.execSQL("UPDATE FILTER SET selected = CASE (SELECT selected FROM FILTER WHERE _id = ?) WHEN 1 THEN 0 ELSE 1 END WHERE _id = ?", new Object[]{id, id});
			database.close();
		}
		// Example: with 2 of 5 values selected, ticking a third makes FragmentFilters show "(3/5)"
		// after this refresh.
		updateTopFilters();
	}

	class DataAdapter extends ArrayAdapter<FilterDetail> {
		DataAdapter() {
			super(getActivity(), R.layout.item_filter_detail, objectList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.item_filter_detail, parent, false);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.selected = (CheckBox) convertView.findViewById(R.id.selected);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(objectList.get(position).name);
			// Recycled views carry an old position, so the tag and listener are set again on every
			// call. setChecked does not fire the click listener, so restoring the state here
			// writes nothing.
			holder.selected.setTag(position);
			holder.selected.setChecked(objectList.get(position).isSelected);
			holder.selected.setOnClickListener(filterCheckClickListener);

			return convertView;
		}
	}

	static class ViewHolder {
		int id;
		TextView name;
		CheckBox selected;
	}

	public interface OnActionListener {
		public void OnAction(Bundle data);
	}
}
