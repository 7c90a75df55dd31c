/*
 * Lists the records whose ids are in the FAVORITES table, drawn from the objects FragmentContent
 * has loaded, sorted and shown in a ListView or replaced by an empty message. setup rebuilds the
 * list from the database on every resume and whenever update is called, such as after a favorite
 * is toggled elsewhere. Tapping an item, or on a tablet the first setup, sends an action Bundle to
 * the hosting activity's OnActionListener. The list and scroll position live in static fields, so
 * all instances share them until onDestroy.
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

public class FragmentFav extends Fragment implements IConstants {

	public static final String TAG = "FragmentFav"; 
	
	/**
	 * Current favorites, rebuilt by setup; the adapter reads it directly.
	 */
	private static ArrayList<Object> objectList;
	/**
	 * First visible row, saved in onPause and restored by setup.
	 */
	private static int scrollPos;
	private OnActionListener actionListener;
	private ListView objectListView;
	private TextView emptyText;
	/**
	 * Set once an item or clear action has been sent; stops later setups from auto-opening on
	 * tablets.
	 */
	private boolean isDisplayed;
	
	@Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      try {
    	  actionListener = (OnActionListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException("Parent must implement On...SelectedListener");
      }
      // Retained across activity re-creation, so isDisplayed keeps its value.
      setRetainInstance(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.content, container, false);
    	
    	// The shared content layout is shown directly because nothing loads asynchronously here;
    	// the search box is hidden when the layout has one.
    	v.findViewById(R.id.layoutContent).setVisibility(View.VISIBLE);
    	v.findViewById(R.id.progress).setVisibility(View.GONE);
    	v.findViewById(R.id.progressText).setVisibility(View.GONE);
    	
    	objectListView = (ListView) v.findViewById(R.id.objectsListView);
    	objectListView.setOnItemClickListener(objectClick);
    	
    	emptyText = (TextView) v.findViewById(R.id.emptyText);
    	emptyText.setText(R.string.empty_fav);
    	
    	if (v.findViewById(R.id.search) != null) v.findViewById(R.id.search).setVisibility(View.GONE);
    	return v;
    }
    
    @Override
	public void onResume() {
		super.onResume();
		setup();
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Saved before leaving so the next setup scrolls back to the same row.
    	scrollPos = objectListView.getFirstVisiblePosition();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Static state is reset so a new instance starts from the top.
    	objectList.clear();
    	objectList = null;
    	scrollPos = 0;
    }

    public void update() {
    	setup();
    }
    
    private void setup() {
		// A fresh list on each call, so repeated setups never collect duplicates.
		objectList = new ArrayList<Object>();
        ArrayList<Integer> favList = new ArrayList<Integer>();
    	SQLiteDatabase db = DatabaseHelper.getReadableDatabase();
        if (db != null) {
	        String sql = "SELECT Z_PK FROM FAVORITES"; 
	        Cursor cursor = db.rawQuery(sql, null); 
	        if (cursor.moveToFirst()) { 
	            while (!cursor.isAfterLast()) {
	                favList.add(cursor.getInt(0));
	                cursor.moveToNext(); 
	            } 
	        } 
	        cursor.close();
	        db.close();
        }
    	// Only objects already loaded by FragmentContent can appear; a favorite id with no loaded
    	// object is dropped.
    	for (Object item : FragmentContent.getObjectList()) {
    		if (favList.contains(item.id)) objectList.add(item);
    	}
        if (objectList.size() > 0) {
        	objectListView.setVisibility(View.VISIBLE);
        	emptyText.setVisibility(View.GONE);
            // Sorted by the objects' own natural order.
            Collections.sort(objectList);
    		objectListView.setAdapter(new DataAdapter());
            objectListView.setSelection(scrollPos);
            // On a tablet the first setup opens the first favorite, or clears the detail pane when
            // there are none.
            if (!isDisplayed && Globals.getInstance().isTablet()) displayObject(0);
        } else {
        	objectListView.setVisibility(View.GONE);
        	emptyText.setVisibility(View.VISIBLE);
            if (!isDisplayed && Globals.getInstance().isTablet()) displayObject(-1);
        }
    }

    
    class DataAdapter extends ArrayAdapter<Object> {
    	
    	DataAdapter() {
    		super(getActivity(), R.layout.item_object, objectList);
    	}
    	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    ViewHolder holder;
		    // Inflates and caches the child views only for new rows; recycled rows reuse the
		    // holder stored in their tag.
		    if (convertView == null) {
		    	convertView = getActivity().getLayoutInflater().inflate(R.layout.item_object, parent, false);
		    	holder = new ViewHolder();
		    	holder.image = (ImageView) convertView.findViewById(R.id.image);
		    	holder.text = (TextView) convertView.findViewById(R.id.text);
		    	convertView.setTag(holder);
		    } else {
		        holder = (ViewHolder) convertView.getTag();
		    }
		    holder.text.setText(objectList.get(position).text);
		    // Thumbnail looked up by the object's id.
		    holder.image.setImageBitmap(ImageManager.getInstance().getBitmap(objectList.get(position).id));
		    return convertView;
		}
    }
    
    static class ViewHolder {
    	int id;
    	TextView text;
    	ImageView image;
    }
    
	private AdapterView.OnItemClickListener objectClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			displayObject(position);
		}
	};	
	
	/**
	 * Non-negative n sends ACTION_CONTENT_VIEW with the item's title and id. Negative n sends
	 * ACTION_CONTENT_CLEAR with no object. Either way, later setups stop auto-opening.
	 */
	private void displayObject(int n) {
		isDisplayed = true;
    	Bundle data = new Bundle();
		if (n >= 0) {
	    	data.putInt("action", ACTION_CONTENT_VIEW);
	    	data.putString("title", objectList.get(n).title);
	    	data.putInt("id", objectList.get(n).id);
        } else {
        	data.putInt("action", ACTION_CONTENT_CLEAR);
        }
    	actionListener.OnAction(data);
	}

	public interface OnActionListener {
	    public void OnAction(Bundle bundle);
	} 
}
