/*
 * Shows one record from the local SQLite database as a detail screen: onCreate loads the field
 * captions and the record, onActivityCreated builds one row per caption, and images go into a
 * ViewPager with dot indicators. The record is held in obj, which setup, the pager adapter, the
 * page fragments and the menu all read, and onDestroy releases it. Opening a record also logs it
 * to HISTORY, and the menu star toggles its FAVORITES row and refreshes the favorites list if that
 * fragment exists. The zoom button sends its request through the hosting activity's
 * OnActionListener.
 */
package info.telsavo.rasteniya;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.telsavo.rasteniya.classes.Object;
import info.telsavo.rasteniya.util.DatabaseHelper;
import info.telsavo.rasteniya.util.IConstants;

import java.util.ArrayList;
import java.util.Arrays;

public class FragmentContentView extends Fragment implements IConstants {
	
	public static final String TAG = "FragmentContentView"; 
	
	/**
	 * Captions in SEQUENCE query order; setup reads obj.textFields by the same position.
	 */
	private String[] fields;
	/**
	 * Captions from the skip_fields resource that setup never shows as text rows.
	 */
	private ArrayList<String> skipFields;
	private Object obj;
	private OnActionListener actionListener;
	/**
	 * Last instance whose onCreate ran.
	 */
	private static FragmentContentView self;
    private LinearLayout contentLayout;  
    private ImageAdapter mAdapter;
    private ViewPager mPager;
    /**
     * One dot per image, built only when there is more than one image; the selected page's dot
     * uses image_nav_active.
     */
    private ArrayList<ImageView> imageNav;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Kept so getInstance can hand this fragment to other code.
        self = this;
        fields = getFields();
        skipFields = new ArrayList<String>(Arrays.asList(getActivity().getResources().getStringArray(R.array.skip_fields)));
        // The null check keeps an already loaded record; getObject also adds the id to HISTORY, so
        // the history entry is made once per load.
        if (obj == null) obj = getObject(getArguments().getInt("id"));
        
        setHasOptionsMenu(true);
    }
	
	
    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      try {
    	  actionListener = (OnActionListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException("Parent must implement On...SelectedListener");
      }
      // Retained across activity re-creation, so obj and fields survive and onCreate is not run
      // again for the same instance.
      setRetainInstance(true);
    }
    
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.content_view, container, false);
    	contentLayout = (LinearLayout) v.findViewById(R.id.contentLayout);
    	return v;
    }


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setup needs contentLayout from onCreateView and obj from onCreate, both set by now; with
		// no record the screen stays empty.
		if (obj != null) setup();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	    if (obj != null) {
	    	// Releases the record's resources; obj is nulled so LoadData and the menu handlers see
	    	// no record.
	    	obj.destroy();
	    	obj = null;
	    }
	}


	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	    // The icon reflects the stored state each time the menu is prepared.
	    if (isFavorite()) {
	    	menu.findItem(R.id.menu_fav).setIcon(R.drawable.ic_fav_on);
	    } else {
	    	menu.findItem(R.id.menu_fav).setIcon(R.drawable.ic_fav_off);
	    }
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fav, menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	        case R.id.menu_fav:
	        	// changeFavorite writes the database, so the icon is read back from obj afterward
	        	// rather than simply flipped.
	        	if (obj != null) changeFavorite();
	        	item.setIcon(isFavorite() ? R.drawable.ic_fav_on : R.drawable.ic_fav_off);
	        	handled = true;
	        	break;
	    }
	    if (!handled) handled = super.onOptionsItemSelected(item);
	    return handled;
	}
	
	
	public static FragmentContentView getInstance() {
		return self;
	}
	
	
	/**
	 * False when no record was loaded.
	 */
	public boolean isFavorite() {
		return obj != null && obj.isFavorite;
	}

	
	/**
	 * Builds rows in caption order. Captions containing IMG are skipped entirely, the image
	 * caption gets one pager row, and any other caption gets a text row only when it is not in
	 * skipFields and its value is non-empty. Example: captions [Name, IMG2, Family] give index 0,
	 * 1, 2, so Family reads textFields.get(2).
	 */
	private void setup() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		LinearLayout row = null;
		int index = 0;
		for (String field: fields) {
			if (!field.contains("IMG")) {
				// Reset so a caption that adds nothing does not re-add the previous row.
				row = null;
				if (field.contains("Изображение")) {
					row = (LinearLayout)inflater.inflate(R.layout.item_object_image, contentLayout, false);
					TextView txtField = (TextView) row.getChildAt(0);
					txtField.setText("Изображение");
				    Button btnZoom = (Button) row.findViewById(R.id.btnZoom);
				    btnZoom.setOnClickListener(zoomClickListener);
					mAdapter = new ImageAdapter(this);
					mPager = (ViewPager)row.findViewById(R.id.pager);
					// Dots are built only for two or more images; with one image the nav layout is
					// not made visible here.
					if (obj.getImagesCount() > 1) {
						LinearLayout layoutImageNav = (LinearLayout) row.findViewById(R.id.layoutImageNav);
						layoutImageNav.setVisibility(View.VISIBLE);
						mPager.setOnPageChangeListener(pageChangeListener);
						imageNav = new ArrayList<ImageView>();
						for (int i = 0; i < obj.getImagesCount(); i++) {
							ImageView img = new ImageView(getActivity());
							img.setImageResource(R.drawable.image_nav);
							imageNav.add(img);
						}
						// The pager starts on page 0, so its dot starts active.
						imageNav.get(0).setImageResource(R.drawable.image_nav_active);
				    	// 5 dp converted to pixels for the current screen density, e.g. 10 px at
				    	// density 2.0.
				    	int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics());
				    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				    	params.setMargins(padding, padding, padding, padding);
						for (int i = 0; i < imageNav.size(); i++) layoutImageNav.addView(imageNav.get(i),params);
					}
				} else {
					if (!skipFields.contains(field) && obj.textFields.get(index).length() > 0) {
						row = (LinearLayout)inflater.inflate(R.layout.item_object_text, contentLayout, false);
						TextView txtField = (TextView) row.getChildAt(0);
						txtField.setText(field);
						TextView txtText = (TextView) row.getChildAt(1);
						txtText.setText(obj.textFields.get(index));
					}
				}
				if (row != null) contentLayout.addView(row);
			}
			// Incremented for IMG captions too, keeping index equal to the caption's position in
			// fields.
			index++;
		}
		// The adapter is attached only once images are ready: right away, or after LoadData
		// finishes in the background.
		if (obj.imagesReady()) mPager.setAdapter(mAdapter);
		else new LoadData().execute();
	}

    
    /**
     * Decrypts the large images off the main thread, then attaches the adapter back on the main
     * thread.
     */
    class LoadData extends AsyncTask<Void, Void, Boolean> {
    	
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		if (obj != null) obj.decryptBigImages();
    		return true;
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean res) {
    		// Leaves the pager alone when the fragment is no longer added or the record was
    		// released in onDestroy.
    		if (isAdded()) {
    			if (obj != null) mPager.setAdapter(mAdapter);
    		}
    	}
    }
	

	/**
	 * One pager page showing image mNum of its parent FragmentContentView's object. mNum is 0 when
	 * no arguments were given.
	 */
	public static class ArrayFragment extends Fragment {
		int mNum;
	    static ArrayFragment newInstance(int num) {
	        ArrayFragment f = new ArrayFragment();
	        Bundle args = new Bundle();
	        args.putInt("num", num);
	        f.setArguments(args);
	        return f;
	    }


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mNum = getArguments() != null ? getArguments().getInt("num") : 0;
		}

		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.item_image_pager, container, false);
            ImageView img = (ImageView)v.findViewById(R.id.imagePager);
            // getParentFragment is the FragmentContentView because ImageAdapter uses its child
            // fragment manager; mNum indexes that record's images.
            img.setImageBitmap(((FragmentContentView) getParentFragment()).obj.getImage(mNum));
			return v;
	    }
	    
	}
    

    public class ImageAdapter extends FragmentPagerAdapter {
        public ImageAdapter(Fragment fragment) {
            // The child fragment manager ties page fragments to this fragment, which ArrayFragment
            // relies on to reach obj.
            super(fragment.getChildFragmentManager());
        }
        
        @Override
        public int getCount() {
            return obj.getImagesCount();
        }

        @Override
        public Fragment getItem(int position) {
        	return ArrayFragment.newInstance(position);
        }
    }
    
    
    /**
     * Returns every fieldCaption in query order, or null when no database is available; an empty
     * table gives an empty array.
     */
    private String[] getFields() {  
		String[] fields = null; 
        SQLiteDatabase db = DatabaseHelper.getReadableDatabase(); 
        if (db != null) { 
	        String sql = "SELECT fieldCaption FROM SEQUENCE"; 
	        Cursor cursor = db.rawQuery(sql, null); 
	        fields = new String[cursor.getCount()];
	        int i = 0;
	        if (cursor.moveToFirst()) { 
	            while (!cursor.isAfterLast()) {
	                fields[i++] = cursor.getString(0);
	                cursor.moveToNext(); 
	            } 
	        } 
	        cursor.close();
	        db.close();
        }
        return fields; 
    }
    
    
    /**
     * Builds a column list from the caption-to-column mapping, adds IMG3 to IMG7 when ZENTITY has
     * an IMG5 column, loads the row whose Z_PK equals objectID, and marks it favorite if FAVORITES
     * holds that id.
     */
    private Object getObject(int objectID) {
    	Object obj = null;
        SQLiteDatabase db = DatabaseHelper.getReadableDatabase(); 
        if (db != null) {
        	String sqlData = "";
            String sql = "SELECT t2.fieldName FROM SEQUENCE t1 JOIN CONFORM t2 on t1.fieldCaption = t2.fieldCaption"; 
            Cursor cursor = db.rawQuery(sql, null); 
	        if (cursor.moveToFirst()) { 
	            while (!cursor.isAfterLast()) {
	            	// Each name is followed by a comma and space, so the list ends ready for the
	            	// fixed columns. Example: names A and B give "A, B, " and the query SELECT A,
	            	// B, Z_PK FROM ZENTITY WHERE Z_PK = ?.
	            	sqlData+= cursor.getString(0) + ", ";
	                cursor.moveToNext(); 
	            } 
	        } 
	        cursor.close();
        
            boolean extendedTable = false;
            // Column 1 of each table_info row is the column name.
            sql = "PRAGMA table_info(zentity)";
            cursor = db.rawQuery(sql, null);
	        if (cursor.moveToFirst()) { 
	            while (!cursor.isAfterLast()) {
	            	if (cursor.getString(1).equals("IMG5")) {
	            		extendedTable = true;
	            		break;
	            	}
	                cursor.moveToNext(); 
	            } 
	        }
	        cursor.close();
	        
	        if (extendedTable) {
	            sql = "SELECT " + sqlData + "IMG3, IMG4, IMG5, IMG6, IMG7, Z_PK"+
	            		" FROM ZENTITY WHERE Z_PK = ?"; 
	            cursor = db.rawQuery(sql, new String[] {String.valueOf(objectID)});
	            if (cursor.moveToFirst()) { 
            		obj = new Object(cursor);
            		obj.id = objectID;
    	        }
	        } else {
	            sql = "SELECT " + sqlData + "Z_PK FROM ZENTITY WHERE Z_PK = ?"; 
	            cursor = db.rawQuery(sql, new String[] {String.valueOf(objectID)});
	            if (cursor.moveToFirst()) { 
            		obj = new Object(cursor);
            		obj.id = objectID;
	            }
	        }
			cursor.close();
	        
            sql = "SELECT * FROM FAVORITES WHERE Z_PK = ?"; 
            cursor = db.rawQuery(sql, new String[] {String.valueOf(objectID)});
            if (cursor.moveToFirst()) {
            	obj.isFavorite = true;
	        }
            cursor.close();
	        db.close();
        }
        // Runs even when no database was opened or no row matched.
        addToHistory(objectID);
        return obj;
    }    
    
    
    /**
     * Toggles the FAVORITES row: inserts obj.id when absent, deletes it when present, and mirrors
     * the result in obj.isFavorite.
     */
    public void changeFavorite() {
        SQLiteDatabase db = DatabaseHelper.getWritableDatabase(); 
        if (db != null) {
            String sql = "SELECT COUNT(*) FROM FAVORITES WHERE Z_PK = ?"; 
            Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(obj.id)});
            if (cursor.moveToFirst()) {
            	int count = cursor.getInt(0);
            	if (count == 0) {
                    ContentValues values = new ContentValues();
                    values.put("Z_PK", obj.id);
                    db.insert("FAVORITES", null, values);
                    obj.isFavorite = true;
            	} else {
                	db.delete("FAVORITES", "Z_PK = ?", new String[]{String.valueOf(obj.id)});
                	obj.isFavorite = false;					
				}
			}
            cursor.close();
	        db.close();
        }

        // Refreshes the favorites list if that fragment is currently registered under its tag.
        Fragment fragment = getFragmentManager().findFragmentByTag("FragmentFav");
        if (fragment != null) ((FragmentFav)fragment).update();
    }
    
    
    /**
     * Adds objectID only if absent, so a revisited record keeps its old position. After an insert,
     * rows beyond the 50 highest _id values are deleted: with 50 rows, a new one drops the lowest
     * _id.
     */
    public void addToHistory(int objectID) {
        SQLiteDatabase db = DatabaseHelper.getWritableDatabase(); 
        if (db != null) {
            String sql = "SELECT COUNT(*) FROM HISTORY WHERE Z_PK = ?"; 
            Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(objectID)});
            int count = 0; 
            if (cursor.moveToFirst()) {
            	count = cursor.getInt(0);
            	if (count == 0) {
	                ContentValues values = new ContentValues();
	                values.put("Z_PK", objectID);
	                db.insert("HISTORY", null, values);
	                db.execSQL("DELETE FROM HISTORY WHERE _id NOT IN "+
	            			"(SELECT _id FROM history ORDER BY _id DESC LIMIT 50)");
            	}
			}
            cursor.close();
	        db.close();
        }
    }
    

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Clears every dot before lighting the selected one.
			for (int j = 0; j < obj.getImagesCount(); j++) imageNav.get(j).setImageResource(R.drawable.image_nav);
			imageNav.get(position).setImageResource(R.drawable.image_nav_active);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		
		@Override
		public void onPageScrollStateChanged(int state) {}
	};
	
    
	private View.OnClickListener zoomClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
	    	Bundle data = new Bundle();
	    	// ACTION_CONTENT_ZOOM opens the zoom view. imageNum is the pager position, which
	    	// FragmentContentZoom maps to column IMG(imageNum+2).
	    	data.putInt("action", ACTION_CONTENT_ZOOM);
	    	data.putInt("id", getArguments().getInt("id"));
	    	data.putInt("imageNum", mPager.getCurrentItem());
	    	actionListener.OnAction(data);
		}
	};
	

	public interface OnActionListener {
	    public void OnAction(Bundle bundle);
	} 
}
