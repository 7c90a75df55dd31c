/*
 * Hosts a navigation drawer and one or two fragment panes, and switches between the app's screens.
 * On phones there is a single container and the screen is locked to portrait; when the layout has
 * a right container, the device is treated as a tablet with a list pane and a detail pane. Drawer
 * clicks go through selectItem, which swaps the top-level fragment and clears the back stack.
 * Fragments report back through OnAction with a Bundle whose "action" int picks the view to open.
 * The current and previous fragment tags and titles are shared state: the back-stack listener
 * restores the previous pair when an entry is popped, and onSaveInstanceState stores them for
 * onCreate to restore.
 */
package info.telsavo.rasteniya;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.rasteniya.classes.Navigation;
import info.telsavo.rasteniya.util.DatabaseHelper;
import info.telsavo.rasteniya.util.IConstants;
import info.telsavo.rasteniya.util.ImageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class Main extends ActionBarActivity implements FragmentContent.OnActionListener,
	FragmentHistory.OnActionListener, FragmentFav.OnActionListener,
	FragmentFilters.OnActionListener, FragmentFiltersView.OnActionListener, 
	FragmentContentView.OnActionListener, FragmentInfo.OnActionListener, IConstants {
    
	/**
	 * Built in onCreate and shown by DataAdapter. Drawer positions index this list, not
	 * navigationArray, because entries 4 and 5 may be left out.
	 */
	private ArrayList<Navigation> navigation;
	/**
	 * Raw labels from the nav_array resource. selectItem compares item text against these to
	 * decide which fragment a position means.
	 */
	private String navigationArray[];
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;    
    /**
     * setTitle moves title into oldTitle, so only one earlier title is kept.
     */
    private CharSequence title;
    private CharSequence oldTitle;
    private String currentFragmentTag;
    private String oldFragmentTag;
    /**
     * When true, the next back-stack shrink keeps the current tag and title instead of restoring
     * the previous ones, and then clears the flag.
     */
    private boolean skipTitle;
    /**
     * Back-stack count seen by the last listener call. A lower new count is how a pop is detected.
     */
    private int fragmentsCount;
    private boolean isTablet;
    private boolean isLoadComplete;
    private View leftContainer;
    private View rightContainer;
    /**
     * Set in onCreate and returned by getInstance; null until the first onCreate.
     */
    private static Main self;
    /**
     * Stays null until showRightFragment runs, so setTitle only stores the title before that.
     */
    private ActionBar actionBar;
    
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        self = this;
        leftContainer = findViewById(R.id.fragmentContainer);
        rightContainer = findViewById(R.id.fragmentContainerRight);
        // Only the tablet layout defines the right container, so its presence sets the mode.
        if (rightContainer != null) {
        	isTablet = true;
        } else {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenSizeX = dm.widthPixels;
		int screenSizeY = dm.heightPixels;

		// Integer division happens before the float multiply. For example, a 1000-pixel-wide
		// tablet gives 1000/3=333, then 666, then 532.8, cast to 532. A 1080-pixel-wide phone
		// gives 864.
		int pagerAdapterPreviewSize;
		if (isTablet) {
			if (screenSizeX > screenSizeY){
				pagerAdapterPreviewSize = (int) (screenSizeX / 3 * 2 * 0.8f);
				screenSizeY = screenSizeX / 3;
			} else {
				pagerAdapterPreviewSize = (int) (screenSizeX / 3 * 2 * 0.8f);
				screenSizeY = screenSizeY / 3;
			}
		} else {
			pagerAdapterPreviewSize = (int) (screenSizeX * 0.8f);
		}
		Globals.getInstance().init("Y6a1", pagerAdapterPreviewSize, isTablet);
		
		DatabaseHelper.setDatabasePath(getIntent().getStringExtra("path"));
		// The image manager is set up only on a fresh start, with "cache" and 10 * 1024 * 1024 =
		// 10485760.
		if (savedInstanceState == null) {
			ImageManager.getInstance().init(this, "cache", 10 * 1024 * 1024);
		}	      
		
		navigation = new ArrayList<Navigation>();
		navigationArray = getResources().getStringArray(R.array.nav_array);
		navigation.add(new Navigation(navigationArray[0], R.drawable.ic_content));
		navigation.add(new Navigation(navigationArray[1], R.drawable.ic_filter));
		navigation.add(new Navigation(navigationArray[2], R.drawable.ic_fav));
		navigation.add(new Navigation(navigationArray[3], R.drawable.ic_history));
		// A "-" in the resource drops that entry, so the list holds four to six items and later
		// entries move up one position.
		if (!navigationArray[4].equals("-")) navigation.add(new Navigation(navigationArray[4], R.drawable.ic_glossary));
		if (!navigationArray[5].equals("-")) navigation.add(new Navigation(navigationArray[5], R.drawable.ic_info));
		
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new DataAdapter());
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Pushes only update fragmentsCount. When an entry is popped, the previous tag and title
		// come back unless skipTitle asks to keep the current ones. The drawer is unlocked again
		// because the zoom view locks it.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				int newCount = getSupportFragmentManager().getBackStackEntryCount();

				if(newCount < fragmentsCount) { 
					if (skipTitle){
						skipTitle = false;
					} else {
						currentFragmentTag = oldFragmentTag;
						setTitle(oldTitle);	
					}					
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);				
				}
				fragmentsCount = newCount;
			}
		});

		// The initial title is the activity's own label, so the first setTitle moves it into
		// oldTitle.
		title = getTitle();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The drawer stays locked closed until showRightFragment unlocks it on the first
		// ACTION_LOAD_COMPLETE.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerLayoutFix();
		
		// Both description string resources are passed as 0, and the open and close callbacks do
		// nothing.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, 0, 0) {
			public void onDrawerClosed(View view) {
			}

			public void onDrawerOpened(View drawerView) {
			}
		};


		mDrawerLayout.setDrawerListener(mDrawerToggle);
		if (savedInstanceState == null) {
			// An empty tag makes the contents check in selectItem pass, so position 0 always
			// creates FragmentContent here.
			currentFragmentTag = "";
			selectItem(0);
			if (isTablet && !isLoadComplete){
				// The right pane stays hidden until ACTION_LOAD_COMPLETE calls showRightFragment.
				rightContainer.setVisibility(View.GONE);
			}
		} else {
			// restoring after a configuration change
			currentFragmentTag = savedInstanceState.getString("currentFragmentTag");
			oldFragmentTag = savedInstanceState.getString("oldFragmentTag");
			title = savedInstanceState.getString("title");
			oldTitle = savedInstanceState.getString("oldTitle");
			// The glossary uses only the right pane, so the left one is hidden again.
			// showRightFragment then configures the action bar and unlocks the drawer, which
			// onCreate had locked.
			if (isTablet){
				if (currentFragmentTag.equals("FragmentGlossary")){
					leftContainer.setVisibility(View.GONE);
		    	} 
				showRightFragment();					
				setTitle(title.toString());
			}
		}

		
    }  

	@Override
	protected void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);	
		saveState.putBoolean("rotate", true);
		saveState.putString("currentFragmentTag", currentFragmentTag);
		saveState.putString("oldFragmentTag", oldFragmentTag);
		saveState.putCharSequence("title", title);
		saveState.putCharSequence("oldTitle", oldTitle);
	}    

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after any restore in onCreate has happened.
        mDrawerToggle.syncState();
    }
    
    public static Main getInstance(){		
    	return self;
	}

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
        // Pass the event to ActionBarDrawerToggle, which handles the app icon touch event 
        return mDrawerToggle.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = false;
    	// From filters, info or glossary, Back returns to the contents list instead of leaving.
    	// Other cases use default handling, which pops the back stack or finishes the activity.
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		if (currentFragmentTag.equals("FragmentFilters") || currentFragmentTag.equals("FragmentInfo") || currentFragmentTag.equals("FragmentGlossary")) {
    			selectItem(0);
    			result = true;
    		} else {
    			result = super.onKeyDown(keyCode, event);
    		}
    	} else {
    		result = super.onKeyDown(keyCode, event);
    	}
		return result;    
    }
    

    /**
     * Picks the fragment by comparing the item's text with the resource labels. If that screen is
     * already current, fragment stays null and only the drawer closes. For example, when
     * navigationArray[4] is "-", position 4 holds the info entry, whose text equals
     * navigationArray[5], so FragmentInfo is chosen.
     */
    private void selectItem(int position) {
      Fragment fragment = null;  
      // The tag is recorded before any change, even when nothing gets replaced.
      oldFragmentTag = currentFragmentTag;
      if (navigation.get(position).text.equals(navigationArray[0]) && !currentFragmentTag.equals("FragmentContent")){
    	  fragment = new FragmentContent();
    	  currentFragmentTag = "FragmentContent";
      } else if (navigation.get(position).text.equals(navigationArray[1]) && !currentFragmentTag.equals("FragmentFilters")) {
    	  fragment = new FragmentFilters();
    	  currentFragmentTag = "FragmentFilters";
      } else if (navigation.get(position).text.equals(navigationArray[2]) && !currentFragmentTag.equals("FragmentFav")) {
    	  fragment = new FragmentFav();
    	  currentFragmentTag = "FragmentFav";
      } else if (navigation.get(position).text.equals(navigationArray[3]) && !currentFragmentTag.equals("FragmentHistory")) {
    	  fragment = new FragmentHistory();
    	  currentFragmentTag = "FragmentHistory";
      } else if (navigation.get(position).text.equals(navigationArray[4]) && !currentFragmentTag.equals("FragmentGlossary")) {
    	  fragment = new FragmentGlossary();
    	  currentFragmentTag = "FragmentGlossary";
      } else if (navigation.get(position).text.equals(navigationArray[5]) && !currentFragmentTag.equals("FragmentInfo")) {
    	  fragment = new FragmentInfo();
    	  currentFragmentTag ="FragmentInfo";
      }
      
      if (fragment != null){
    	  // Switching sections clears the whole back stack. skipTitle stops the listener, which
    	  // fires after the pop, from restoring the old tag and title over the new ones.
    	  if (getSupportFragmentManager().getBackStackEntryCount() > 0){
    		  skipTitle = true;
        	  getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        	  mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
          }
    	  if (isTablet){
    		  // The glossary takes the right pane alone; the left pane is emptied and hidden.
    		  if (currentFragmentTag == "FragmentGlossary"){
    			  leftContainer.setVisibility(View.GONE);
    			  getSupportFragmentManager().beginTransaction().
    	          replace(R.id.fragmentContainer, new FragmentEmpty()).commit();
    			  getSupportFragmentManager().beginTransaction().
    	          replace(R.id.fragmentContainerRight, fragment, currentFragmentTag).commit();
    		  } else {        	  
    			  // Other sections use the left pane, and the right pane is reset to an empty
    			  // fragment.
    			  leftContainer.setVisibility(View.VISIBLE);
    			  getSupportFragmentManager().beginTransaction().
    	    	  replace(R.id.fragmentContainerRight, new FragmentEmpty()).commit();
    			  
    			  getSupportFragmentManager().beginTransaction().
        	      replace(R.id.fragmentContainer, fragment, currentFragmentTag).commit();        		  
    		  }        	  
    	  } else {
    		  getSupportFragmentManager().beginTransaction().
    	      replace(R.id.fragmentContainer, fragment, currentFragmentTag).commit();
    	  }

    	  // No title is set for the contents item here. ACTION_LOAD_COMPLETE sets it once loading
    	  // has finished.
    	  if (position != 0){
    		  setTitle(navigation.get(position).text);
    	  }      
      }
      // The drawer closes in every case, including when the current item is chosen again.
      mDrawerLayout.closeDrawer(mDrawerList);
    }

    @SuppressLint("NewApi")
	@Override
    public void setTitle(CharSequence newTitle) {
      oldTitle = title;
      title = newTitle;
      if (actionBar != null) {
    	  actionBar.setTitle(title);
      }
    }
    
	/**
	 * Uses reflection to read DrawerLayout's private left ViewDragHelper and multiplies its edge
	 * size by 5, which widens the strip that starts a drawer drag. Any exception leaves the
	 * default width.
	 */
	private void drawerLayoutFix() {
    	try {
	        Field mDragger = mDrawerLayout.getClass().getDeclaredField("mLeftDragger");
	        mDragger.setAccessible(true);
	        ViewDragHelper draggerObj = (ViewDragHelper) mDragger.get(mDrawerLayout);
	        Field mEdgeSize = draggerObj.getClass().getDeclaredField("mEdgeSize");
	        mEdgeSize.setAccessible(true);
	        int edge = mEdgeSize.getInt(draggerObj);
	        mEdgeSize.setInt(draggerObj, edge * 5);
    	} catch(Exception e) {}
    }
    
	//---OnActionListener interfaces ---
	@SuppressLint("NewApi")
	@Override
	public void OnAction(Bundle data) {
		FragmentContentView contentView;
		FragmentTransaction t;
		int action = data.getInt("action");
			// ACTION_CONTENT_VIEW opens an entry. On tablets it clears the back stack and replaces the
			// right pane. On phones it is pushed onto the back stack, and the tag and title are
			// tracked.
			if (action == ACTION_CONTENT_VIEW) {
				contentView = new FragmentContentView(); 
				contentView.setArguments(data);
				t = getSupportFragmentManager().beginTransaction();
				if (isTablet){
					// On tablets the back stack is cleared first, so a zoom view pushed earlier is
					// dropped. The tag and title are not changed.
					getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					t.replace(R.id.fragmentContainerRight, contentView, "FragmentContentView");				
				} else {
					t.replace(R.id.fragmentContainer, contentView, "FragmentContentView");
					t.addToBackStack("FragmentContentView");
					setTitle(data.getString("title"));
					oldFragmentTag = currentFragmentTag;
					currentFragmentTag ="FragmentContentView";
				}
				t.commit();
			} else if (action == ACTION_CONTENT_CLEAR) {
				// ACTION_CONTENT_CLEAR empties the right pane, and only on tablets.
				if (isTablet){
					t = getSupportFragmentManager().beginTransaction();
					t.replace(R.id.fragmentContainerRight, new FragmentEmpty());
					t.commit();
				}
			} else if (action == ACTION_INFO_VIEW) {
				FragmentInfoView infoView = new FragmentInfoView(); 
				infoView.setArguments(data);
				t = getSupportFragmentManager().beginTransaction();
				if (isTablet){
					// Unlike the other views, the info view sets its title on both phones and
					// tablets.
					t.replace(R.id.fragmentContainerRight, infoView);
				} else {
					t.replace(R.id.fragmentContainer, infoView);
					t.addToBackStack("FragmentInfoView");
					oldFragmentTag = currentFragmentTag;
					currentFragmentTag ="FragmentInfoView";
				}
				t.commit();
				setTitle(data.getString("title"));
				
			} else if (action == ACTION_FILTER_VIEW) {
				FragmentFiltersView filtersView = new FragmentFiltersView(); 
				filtersView.setArguments(data);
				t = getSupportFragmentManager().beginTransaction();
				if (isTablet){
					t.replace(R.id.fragmentContainerRight, filtersView, "FragmentFiltersView");				
				} else {
					t.replace(R.id.fragmentContainer, filtersView);
					t.addToBackStack("FragmentFiltersView");
					oldFragmentTag = currentFragmentTag;
					currentFragmentTag ="FragmentFiltersView";
				}
				t.commit();
				setTitle(data.getString("filter"));
				
			} else if (action == ACTION_FILTER_APPLY) {
				// Returns to the contents list. selectItem creates it again only if contents are
				// not already the current tag.
				selectItem(0);
			} else if (action == ACTION_CONTENT_ZOOM){
				// ACTION_CONTENT_ZOOM opens the zoom view. On phones it is added over the list rather
				// than replacing it, and the drawer is locked.
				FragmentContentZoom zoom = new FragmentContentZoom(); 
				zoom.setArguments(data);				
				t = getSupportFragmentManager().beginTransaction();
				if (isTablet){
					t.replace(R.id.fragmentContainerRight, zoom);
				} else {
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					t.add(R.id.fragmentContainer, zoom);
				}	
				// The zoom view goes on the back stack on both form factors. skipTitle stays set
				// through the push, so popping the zoom keeps the current title.
				t.addToBackStack("FragmentContentZoom");
				t.commit();
				skipTitle = true;
			} else if (action == ACTION_LOAD_COMPLETE){
				// ACTION_LOAD_COMPLETE marks that the contents have finished loading. It requires a
				// fragment tagged "FragmentContent" to exist.
				showRightFragment();
				FragmentContent f = (FragmentContent) getSupportFragmentManager().findFragmentByTag("FragmentContent");
				// A non-negative count gives a formatted title, for example 12 filled into
				// R.string.filtered. A negative count shows the plain contents label.
				if (f.getFilteredCount() >= 0){
					setTitle(String.format(getString(R.string.filtered), f.getFilteredCount()));
				} else {
					setTitle(navigation.get(0).text);
				}
			}
	}

	/**
	 * Unlocks the drawer, sets up the action bar once on first use, and shows the tablet's right
	 * pane.
	 */
	private void showRightFragment() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		if (actionBar == null){
			actionBar = getSupportActionBar();
			if (actionBar != null){
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
				actionBar.setIcon(R.drawable.ic_ab);
			}
		} 
		if (isTablet){
			rightContainer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Drawer rows backed by the navigation list, reusing each row's view through ViewHolder.
	 */
	class DataAdapter extends ArrayAdapter<Navigation> {
		
		DataAdapter(){
			super(Main.this, R.layout.item_nav, navigation);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A row is inflated only when no recycled view is given; the row layout's root is
			// itself the TextView.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_nav, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) convertView;
				convertView.setTag(holder);
			}
			holder = (ViewHolder) convertView.getTag();
			Navigation item = navigation.get(position);
			holder.id = position;
			holder.text.setText(item.text);
            // The entry's icon is drawn to the left of its label.
            holder.text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(item.drawableID), null, null, null);
			return convertView;
		}	
	}	

	/**
	 * Passes the clicked position straight to selectItem.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
			selectItem(position);
		}
	}
	
    static class ViewHolder {
    	int id;
    	TextView text;
    }
}
