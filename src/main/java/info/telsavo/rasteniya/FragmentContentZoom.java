/*
 * Shows one stored image full screen in a pinch-zoom view with up to 4x zoom. The record id and
 * pager position come from the fragment arguments; getObjectImage reads the matching IMG column
 * from ZENTITY, decrypts it with the app key and decodes it into a bitmap.
 */
package info.telsavo.rasteniya;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.telsavo.rasteniya.classes.TouchImageView;
import info.telsavo.rasteniya.util.Crypto;
import info.telsavo.rasteniya.util.DatabaseHelper;

public class FragmentContentZoom extends Fragment {
	
	public static final String TAG = "FragmentContentZoom"; 

	private TouchImageView touch;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.zoom, container, false);
    	touch = (TouchImageView) v.findViewById(R.id.image);  
    	return v;
    }


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setup();
	}


	private void setup() {
        touch.setImageBitmap(getObjectImage(getArguments().getInt("id"), getArguments().getInt("imageNum")));
        touch.setMaxZoom(4f);
	}
	
    public Bitmap getObjectImage(int objectID, int imageNum) {
    	// Stays null when no row matches or decoding fails.
    	Bitmap r = null;
    	// Position 0 reads IMG2, position 1 reads IMG3, and so on.
    	String field = "IMG" + (imageNum+2);
        SQLiteDatabase db = DatabaseHelper.getReadableDatabase(); 
        String sql = "SELECT " + field + " FROM ZENTITY WHERE Z_PK = ?"; 
        Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(objectID)});
        if (cursor.moveToFirst()) { 
        	byte[] bytes = Crypto.decrypt(Globals.getInstance().getKey(), cursor.getBlob(0));
        	// A decoding failure, including running out of memory, is swallowed and leaves r null,
        	// so the view gets no bitmap.
        	try {
				r = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			} catch (Throwable e) {
			}
        }
        cursor.close();
        db.close();
        return r;
    }
	
}
