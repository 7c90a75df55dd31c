package info.telsavo.rasteniya;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.rasteniya.classes.Object;
import info.telsavo.rasteniya.util.Crypto;
import info.telsavo.rasteniya.util.DatabaseHelper;
import info.telsavo.rasteniya.util.IConstants;
import info.telsavo.rasteniya.util.ImageManager;
import info.telsavo.rasteniya.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class FragmentContent extends Fragment implements
		SearchView.OnQueryTextListener, IConstants {

	public static final String TAG = "FragmentContent";

	private static int scrollPos;
	private static ArrayList<Object> objectList;
	private static ArrayList<Object> objectListFiltered;
	private View layoutContent;
	private View progress;
	private TextView progressText;
	private EditText search;
	private SearchView searchView;
	private ListView objectListView;
	private TextView emptyText;
	private OnActionListener actionListener;
	private String searchText = "";

	private AsyncLoadData asyncLoad;
	private int filteredCount;
	private boolean isDisplayed;

	/**
	 * Обработчик событий
	 */
	public interface OnActionListener {
		void OnAction(Bundle data);
	}

	/*
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// сохраним обработчик событий
		try {
			actionListener = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Parent must implement On...SelectedListener");
		}
		// The fragment is retained across configuration changes, so fields like searchText and
		// asyncLoad survive a rotation.
		setRetainInstance(true);
	}

	/*
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/*
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.content, container, false);
		layoutContent = v.findViewById(R.id.layoutContent);
		progress = v.findViewById(R.id.progress);
		progressText = (TextView) v.findViewById(R.id.progressText);
		// создадим список объектов
		objectListView = (ListView) v.findViewById(R.id.objectsListView);
		objectListView.setOnItemClickListener(objectClick);
		emptyText = (TextView) v.findViewById(R.id.emptyText);
		emptyText.setText(R.string.empty_filtered);

		// поле поиска только для планшета
		if (Globals.getInstance().isTablet()) {
			search = (EditText) v.findViewById(R.id.search);
			search.addTextChangedListener(searchWatcher);
		}
		return v;
	}

	/*
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// для смартфона
		if (!Globals.getInstance().isTablet()) {
			// загрузка данных
			asyncLoad = new AsyncLoadData();
			asyncLoad.execute();
		} else {
			// для планшета, восстановим интерфейс
			search.setText(searchText);
		}
	}

	/*
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Saved in a static field so the next adapter can restore the list position.
		scrollPos = objectListView.getFirstVisiblePosition();
	}

	/*
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (asyncLoad.getStatus() != AsyncTask.Status.FINISHED)
			asyncLoad.cancel(true);

		super.onDestroy();
	}

	/*
	 * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// для смартфона
		if (!Globals.getInstance().isTablet()) {
			inflater.inflate(R.menu.menu_content, menu);

			MenuItem searchItem = menu.findItem(R.id.menu_search);
			searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			searchView.setQuery(searchText, false);
			searchView.setOnQueryTextListener(this);
			// The search view stays hidden until the first load finishes; onPostExecute makes it
			// visible.
			searchView.setVisibility(View.GONE);
		}
	}

	private AdapterView.OnItemClickListener objectClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			displayObject(position);
		}
	};

	/**
	 * Отобразить информацию об объекте
	 * 
	 * @param position
	 *            позиция объекта в показанном списке
	 */
	private void displayObject(int position) {
		isDisplayed = true;
		// отобразим детальную информацию
		Bundle data = new Bundle();
		data.putInt("action", ACTION_CONTENT_VIEW);
		data.putString("title", ((Object) objectListView.getItemAtPosition(position)).title);
		data.putInt("id", ((Object) objectListView.getItemAtPosition(position)).id);
		actionListener.OnAction(data);
	}

	/**
	 * Фильтрация объектов
	 * 
	 * @return выбранные объекты
	 */
	public ArrayList<Integer> getFilteredObjects() {
		// A null result means no filter is selected (or no database), and the caller then shows
		// every object. An empty list means a filter is active but matched nothing, and the caller
		// shows an empty list.
		ArrayList<Integer> data = null;
		Cursor result;
		SQLiteDatabase database = DatabaseHelper.getReadableDatabase();
		if (database != null) {
			// проверим количество ключ-значений фильтра
			int count = 0;
			result = database.rawQuery(
					"SELECT COUNT(*) FROM FILTER WHERE selected = 1", null);
			if (result.moveToFirst()) {
				count = result.getInt(0);
			}
			result.close();
			if (count > 0) {
				data = new ArrayList<Integer>();
				// получаем список полей, включенных в фильтр
				ArrayList<String> params = new ArrayList<String>();
				StringBuilder sqlData = new StringBuilder(
						"SELECT Z_PK FROM ZENTITY");
				StringBuilder subQuery = new StringBuilder();
				String[] filterValues;
				String[] paramString = null;
				ArrayList<FilterItem> filterData = new ArrayList<FilterItem>();
				// Column 0 is the entity field name and column 1 is the filter caption. Column 1
				// is used to fetch the selected values for that caption.
				result = database
						.rawQuery(
								"SELECT DISTINCT t2.fieldName, t1.filterName FROM FILTER t1 JOIN CONFORM t2 ON t1.filterName = t2.fieldCaption WHERE selected = 1",
								null);
				if (result.moveToFirst()) {
					while (!result.isAfterLast()) {
						Cursor resultFilterDetail = database.rawQuery(
								"SELECT filterValue FROM FILTER t1 WHERE filterName = ? AND selected = 1",
								new String[] { result.getString(1) });
						// The array is sized from the row count, so it is filled exactly by the
						// loop below.
						filterValues = new String[resultFilterDetail.getCount()];
						int indx = 0;
						if (resultFilterDetail.moveToFirst()) {
							while (!resultFilterDetail.isAfterLast()) {
								filterValues[indx++] = resultFilterDetail
										.getString(0);
								resultFilterDetail.moveToNext();
							}
						}
						resultFilterDetail.close();
						FilterItem filterItem = new FilterItem(
								result.getString(0), filterValues);
						filterData.add(filterItem);
						result.moveToNext();
					}
				}
				result.close();

				// If no selected filter joins to a CONFORM field, the query falls back to "Z_PK =
				// -1", which is meant to match no row.
				if (filterData.size() != 0) {
					// " WHERE 1" lets every field condition be appended with " AND" without
					// special-casing the first one.
					subQuery.append(" WHERE 1");
					// значения полей, попадающие в условие фильтра
					for (FilterItem item : filterData) {
						// The column is compared through hex(), so each stored filter value is
						// decrypted and hex-encoded below to compare as the same kind of
						// text.
						subQuery.append(" AND hex(" + item.filterField
								+ ") IN (");
						for (int i = 0; i < item.filterValues.length; i++) {
							subQuery.append("?, ");
							params.add(item.filterValues[i]);
						}
						subQuery.append(")");
					}
					sqlData.append(subQuery.toString());
				} else
					// если ни одно поле фильтра не найдено
					sqlData.append(" WHERE Z_PK = -1");

				// массив из значений фильтра
				if (params.size() > 0) {
					int indx = 0;
					paramString = new String[params.size()];
					for (String object : params) {
						// Parameters are bound in the same order in which their "?" placeholders
						// were appended above.
						paramString[indx++] = Crypto.bytesToHex(Crypto.decrypt(
								Globals.getInstance().getKey(), object.getBytes()));
					}
				}
				// теперь проверим, какие объекты входят в нашу выборку
				result = database.rawQuery(sqlData.toString().replaceAll(", \\)", ")"), paramString);
				if (result.moveToFirst()) {
					while (!result.isAfterLast()) {
						data.add(result.getInt(0));
						result.moveToNext();
					}
				}
				result.close();
			}
			database.close();
		}
		return data;
	}

	/**
	 * Закрыть страницу
	 */
	public void destroy() {
		// Nulling the shared list forces a fresh database load the next time the fragment loads
		// data. A running load still reads the list, so it is emptied only when none runs.
		if (objectList != null && (asyncLoad == null || asyncLoad.getStatus() == AsyncTask.Status.FINISHED))
			objectList.clear();
		objectList = null;
		scrollPos = 0;
		searchText = null;
	}

	/**
	 * Получить список всех объектов
	 * 
	 * @return список объектов
	 */
	public static ArrayList<Object> getObjectList() {
		return objectList;
	}

	/**
	 * Получить количество отфильтрованных объектов
	 * 
	 * @return количество объектов
	 */
	public int getFilteredCount() {
		return filteredCount;
	}

	/**
	 * Класс для асинхронной загрузки данных
	 */
	class AsyncLoadData extends AsyncTask<Void, Integer, Boolean> {

		private boolean running = true;

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// The progress view is shown only on the first load. Later runs only re-filter the
			// already loaded static list.
			if (objectList == null) {
				progress.setVisibility(View.VISIBLE);
				progressText.setVisibility(View.VISIBLE);
				progressText.setText("0%");
				layoutContent.setVisibility(View.GONE);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Boolean doInBackground(Void... params) {
			Cursor result;
			// The load works on its own reference, as destroy() may null the shared one meanwhile.
			ArrayList<Object> list = objectList;
			// загрузка всех объектов
			if (list == null) {
				objectList = list = new ArrayList<Object>();
				SQLiteDatabase database = DatabaseHelper.getReadableDatabase();
				if (database != null) {
					result = database
							.rawQuery("SELECT Z_PK, ZA0, ZA1 FROM zentity",
									null);
					if (result.moveToFirst()) {
						byte[] data;
						int indx = 0;
						// The loop also stops when the task is cancelled or destroy() has nulled
						// the shared list.
						while (!result.isAfterLast() && running && objectList != null) {
							list.add(new Object(result.getInt(0), Util
									.decode(result.getBlob(1),
											Globals.getInstance().getKey()),
									Util.decode(result.getBlob(2), Globals
											.getInstance().getKey())));

							// изображения, выкладываем в память
							if (!ImageManager.getInstance().containsImage(
									result.getInt(0))) {
								Cursor resultData = database
										.rawQuery(
												"SELECT IMG1 FROM zentity WHERE Z_PK = ?",
												new String[] { String
														.valueOf(result.getInt(0)) });
								if (resultData.moveToFirst()) {
									try {
										// расшифровка
										data = Crypto.decrypt(Globals
												.getInstance().getKey(),
												resultData.getBlob(0));
										// добавление изображение в кэш
										ImageManager.getInstance().put(
												result.getInt(0),
												BitmapFactory.decodeByteArray(
														data, 0, data.length));
									} catch (Throwable t) {
										// ничего не делаем
									}
								}
								resultData.close();
							}
							// indx is tested before the increment, so progress is published on
							// rows 1, 11, 21, and so on. With 250 rows, row 11 gives 11/250 = 4%.
							if (indx++ % 10 == 0) {
								// публикуем прогресс
								publishProgress((int) (((float) indx / result
										.getCount()) * 100));
							}
							result.moveToNext();
						}
					}
					result.close();
					database.close();
				}
			}

			// отфильтруем объекты
			objectListFiltered = new ArrayList<Object>();
			filteredCount = 0;
			ArrayList<Integer> dataList = getFilteredObjects();
			if (dataList != null) {
				if (dataList.size() > 0) {
					for (Object item : list) {
						if (dataList.contains(item.id)) {
							// Search text only narrows the list from two characters up. Titles are
							// lower-cased with Locale.US before the contains() check.
							if (searchText != null && searchText.length() > 1) {
								if (item.title.toLowerCase(Locale.US).contains(
										searchText)) {
									objectListFiltered.add(item);
									filteredCount++;
								}
							} else {
								objectListFiltered.add(item);
								filteredCount++;
							}
						}
					}
				}
			} else {
				if (searchText != null && searchText.length() > 1) {
					for (Object item : list) {
						if (item.title.toLowerCase(Locale.US).contains(
								searchText)) {
							objectListFiltered.add(item);
							filteredCount++;
						}
					}
				} else
					objectListFiltered.addAll(list);
				// -1 marks "no filter active" for getFilteredCount(). It overrides any count from
				// the search loop above.
				filteredCount = -1;
			}
			// The order comes from Object's own comparison.
			Collections.sort(objectListFiltered);
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The task can outlive the fragment's attachment, so views are touched only while the
			// fragment is added.
			if (isAdded())
				progressText.setText(progress[0] + "%");
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Boolean success) {
			if (isAdded()) {
				progress.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
				layoutContent.setVisibility(View.VISIBLE);
				if (objectListFiltered.size() > 0) {
					// отобразим данные
					objectListView.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.GONE);
					objectListView.setAdapter(new DataAdapter());
					objectListView.setSelection(scrollPos);
				} else {
					objectListView.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
				}
				// отображено
				Bundle data = new Bundle();
				// ACTION_LOAD_COMPLETE tells the activity the list has been shown. ACTION_CONTENT_VIEW
				// (in displayObject) asks it to show an object's details.
				data.putInt("action", ACTION_LOAD_COMPLETE);
				actionListener.OnAction(data);
				if (searchView != null)
					searchView.setVisibility(View.VISIBLE);
				// On a tablet the first item is opened automatically, only until an item has been
				// displayed once.
				if (objectListFiltered.size() > 0 && !isDisplayed
						&& Globals.getInstance().isTablet()) {
					displayObject(0);
				}
			}
		}

		@Override
		protected void onCancelled() {
			running = false;
		}
	}

	// ------------------------------------------------------------------
	// Реализация событий, для смартфона

	/* (non-Javadoc)
	 * @see android.support.v7.widget.SearchView.OnQueryTextListener#onQueryTextSubmit(java.lang.String)
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning true marks the submit as handled, so SearchView takes no default action.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// если данные читаются, первая загрузка не произошла
		if (asyncLoad == null
				|| asyncLoad.getStatus() != AsyncTask.Status.RUNNING) {
			searchText = newText.toLowerCase(Locale.US);
			// загрузка данных
			asyncLoad = new AsyncLoadData();
			asyncLoad.execute();
		}
		// Returning false leaves SearchView's default handling of the text change in place.
		return false;
	}

	// ------------------------------------------------------------------
	// конец реализации событий, для смартфона

	// ------------------------------------------------------------------
	// реализация событий поиска, для планшета

	// поле для поиска
	private TextWatcher searchWatcher = new TextWatcher() {

		/* (non-Javadoc)
		 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		/* (non-Javadoc)
		 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		/* (non-Javadoc)
		 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
		 */
		@Override
		public void afterTextChanged(Editable s) {
			// если данные читаются, первая загрузка не произошла
			if (asyncLoad == null
					|| asyncLoad.getStatus() != AsyncTask.Status.RUNNING) {
				// Tablet search text is lower-cased here to match the lower-cased titles.
				searchText = search.getText().toString()
						.toLowerCase(Locale.US);
				// загрузка данных
				asyncLoad = new AsyncLoadData();
				asyncLoad.execute();
			}
		}
	};

	// ------------------------------------------------------------------
	// конец реализации событий поиска, для планшета

	/**
	 * Типы данных
	 */
	static class ViewHolder {
		int id;
		TextView text;
		ImageView image;
	}

	/**
	 * Формирование списка объектов
	 */
	class DataAdapter extends ArrayAdapter<Object> {

		DataAdapter() {
			// The adapter is bound to the current filtered list and reads only its own items. Each
			// load builds a new list and sets a new adapter.
			super(getActivity(), R.layout.item_object, objectListFiltered);
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.item_object, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.text.setText(getItem(position).text);
			holder.image.setImageBitmap(ImageManager.getInstance().getBitmap(getItem(position).id));
			return convertView;
		}
	}
	
	/**
	 * Тип. данных для хранения ключа, значений фильтра
	 */
	private class FilterItem {
		public String filterField;
		public String[] filterValues;

		/**
		 * Конструктор
		 * 
		 * @param filterField
		 *            имя ключа
		 * @param filterValues
		 *            значения фильтра
		 */
		public FilterItem(String filterField, String[] filterValues) {
			this.filterField = filterField;
			this.filterValues = filterValues;
		}
	}
	
}
