/*
 * Shows the objects whose ids appear in the HISTORY table, taken from FragmentContent's object
 * list, sorted and drawn with an image and text; a tap sends the object's id and title to the
 * host. The list and the scroll position are static, so they outlive this instance, and setup
 * reads the database only while the list is null. onDestroy empties and nulls the list and resets
 * the position, which forces a reload next time. onPause saves the first visible row, and setup
 * scrolls back to it. On tablets the first object is sent once per instance, or a clear action
 * when the history is empty.
 */
package info.telsavo.rasteniya;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.rasteniya.classes.Object;
import info.telsavo.rasteniya.util.DatabaseHelper;
import info.telsavo.rasteniya.util.IConstants;
import info.telsavo.rasteniya.util.ImageManager;

import java.util.ArrayList;
import java.util.Collections;

public class FragmentHistory extends Fragment implements IConstants {
    public static final String TAG = "FragmentHistory";

    // общие элементы интерфейса
    private ListView objectListView;
    private TextView emptyText;

    /**
     * Shared by every instance of this fragment; null means the history must be rebuilt from the
     * database.
     */
    private static ArrayList<Object> objectList;

    private OnActionListener actionListener;
    /**
     * Set by any displayObject call, so the tablet auto-display in setup happens at most once per
     * instance.
     */
    private boolean isDisplayed;
    /**
     * Index of the first visible row, saved by onPause and restored by setup.
     */
    private static int scrollPos;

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content, container, false);
        v.findViewById(R.id.layoutContent).setVisibility(View.VISIBLE);
        // The history is read synchronously in setup, so the layout's progress widgets are hidden
        // and the content shown at once.
        v.findViewById(R.id.progress).setVisibility(View.GONE);
        v.findViewById(R.id.progressText).setVisibility(View.GONE);

        objectListView = (ListView) v.findViewById(R.id.objectsListView);
        objectListView.setOnItemClickListener(objectClick);

        emptyText = (TextView) v.findViewById(R.id.emptyText);
        emptyText.setText(R.string.empty_history);

        // findViewById returns null when the layout has no search field, so the field is hidden
        // only if present.
        if(v.findViewById(R.id.search) != null){
            v.findViewById(R.id.search).setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setup();
    }

    @Override
    public void onPause() {
        super.onPause();
        scrollPos = objectListView.getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        objectList.clear();
        objectList = null;
        // Reset along with the list so a rebuilt history doesn't open at a stale row.
        scrollPos = 0;
    }

    private void setup() {
        // Collects the Z_PK values of the HISTORY rows; they are matched against each object's id
        // below.
        ArrayList<Integer> historyList = new ArrayList<Integer>();

        if (objectList == null) {
            objectList = new ArrayList<Object>();

            SQLiteDatabase database = DatabaseHelper.getReadableDatabase();
            if (database != null) {
                Cursor result = database.rawQuery("SELECT Z_PK FROM HISTORY", null);

                if (result.moveToFirst())
                    while (result.isAfterLast() == false) {
                        historyList.add(result.getInt(0));
                        result.moveToNext();
                    }

                result.close();
                database.close();
            }

            // An object is kept only if its id occurs in HISTORY, and an id with no matching
            // object is dropped. The int id is boxed, so contains compares by value.
            for(Object item : FragmentContent.getObjectList()) {
                if (historyList.contains(item.id)) {
                    objectList.add(item);
                }
            }
        }
        if (objectList.size() > 0) {
            objectListView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);

            // sort
            Collections.sort(objectList);

            //feeding adapter
            objectListView.setAdapter(new DataAdapter());
            // Restores the row saved by onPause; it is 0 after onDestroy.
            objectListView.setSelection(scrollPos);

            if (!isDisplayed && Globals.getInstance().isTablet()) {
                displayObject(0);
            }
        } else {
            // show empty history
            objectListView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);

            if (!isDisplayed && Globals.getInstance().isTablet()) {
                // -1 sends ACTION_CONTENT_CLEAR instead of an object, for an empty history.
                displayObject(-1);
            }
        }
    }

    private AdapterView.OnItemClickListener objectClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            displayObject(position);
        }
    };

    private void displayObject(int n) {
        isDisplayed = true;

        Bundle data = new Bundle();
        // ACTION_CONTENT_VIEW carries the object id and title. Any negative n sends
        // ACTION_CONTENT_CLEAR.
        if (n >= 0) {
            data.putInt("action", ACTION_CONTENT_VIEW);
            // n must be within objectList's bounds; the tablet call passes 0 only when the list is
            // non-empty.
            data.putInt("id", objectList.get(n).id);
            data.putString("title", objectList.get(n).title);
        } else {
            data.putInt("action", ACTION_CONTENT_CLEAR);
        }

        actionListener.OnAction(data);
    }

    class DataAdapter extends ArrayAdapter<Object> {
        DataAdapter() {
            super(getActivity(), R.layout.item_object, objectList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.item_object, parent, false);

                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.text.setText(objectList.get(position).text);
            // The bitmap is fetched by the object's id each time a row is drawn.
            holder.image.setImageBitmap(ImageManager.getInstance().getBitmap(objectList.get(position).id));
            return convertView;
        }
    }

    static class ViewHolder {
        int id;
        ImageView image;
        TextView text;
    }

    public interface OnActionListener {
        public void OnAction(Bundle data);
    }
}
