/*
 * Holds one plant either as a light list entry (id, title and text) or as a full card read from
 * one cursor row. Card images stay as encrypted blobs until decryptBigImages turns them all into
 * bitmaps at once. getImage works only after that call, which imagesReady reports, and destroy
 * drops both forms.
 */
package info.telsavo.rasteniya.classes;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import info.telsavo.rasteniya.Globals;
import info.telsavo.rasteniya.util.Crypto;
import info.telsavo.rasteniya.util.Util;

import java.util.ArrayList;

/**
 * A plant: title and text for the lists; for the card, one text per selected column and the
 * encrypted images of its IMG columns, decrypted on demand.
 */
public class Object implements Comparable<Object> {
	public int id;
	public String title;
	public String text;
	public ArrayList<String> textFields = new ArrayList<String>();
	public boolean isFavorite;

	private ArrayList<byte[]> images = new ArrayList<byte[]>();
	private Bitmap[] bigImages;

	public Object(int id, String title, String text) {
		this.id = id;
		this.title = title;
		this.text = text;
	}

	/**
	 * Takes one textFields entry per column before Z_PK, in order, so that caption indexes match;
	 * IMG columns give an empty text and, when filled, an image.
	 */
	public Object(Cursor cursor) {
		String key = Globals.getInstance().getKey();
		// Every column except Z_PK adds exactly one textFields entry, in cursor order. An IMG
		// column, or a text that decodes to null, still takes its slot as an empty string.
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String name = cursor.getColumnName(i);
			if (name.equals("Z_PK")) {
				id = cursor.getInt(i);
				continue;
			}
			byte[] data = cursor.getBlob(i);
			String value = null;
			if (name.startsWith("IMG")) {
				if (data != null) images.add(data);
			} else {
				value = Util.decode(data, key);
			}
			textFields.add(value == null ? "" : value);
		}
	}

	public int getImagesCount() {
		return images.size();
	}

	public boolean imagesReady() {
		return bigImages != null;
	}

	/**
	 * Decrypts and decodes every image, scaled to the pager's preview width.
	 */
	public void decryptBigImages() {
		Bitmap[] result = new Bitmap[images.size()];
		int width = Globals.getInstance().getPreviewAdapterSize();
		String key = Globals.getInstance().getKey();
		for (int i = 0; i < result.length; i++) {
			byte[] data = Crypto.decrypt(key, images.get(i));
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// A failed decode stays null in the array. Otherwise the height keeps the aspect
			// ratio: a width of 440 and a 22x33 image give 440*33/22 = 660.
			if (bitmap != null && width > 0) {
				bitmap = Bitmap.createScaledBitmap(bitmap, width, width * bitmap.getHeight() / bitmap.getWidth(), true);
			}
			result[i] = bitmap;
		}
		bigImages = result;
	}

	public Bitmap getImage(int n) {
		return bigImages[n];
	}

	public void destroy() {
		images.clear();
		bigImages = null;
	}

	@Override
	public int compareTo(Object another) {
		return title.compareTo(another.title);
	}
}
