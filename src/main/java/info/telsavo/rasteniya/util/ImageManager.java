/*
 * The single shared instance must get init before any other call, since only init sets the folder
 * and the memory cache. put writes to memory and then to a PNG named after the id. getBitmap reads
 * memory first; on a miss it decodes the file and puts the bitmap back into memory, so the files
 * outlast memory evictions.
 */
package info.telsavo.rasteniya.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Process-wide thumbnail cache keyed by object id: a memory cache of limited size over PNG files
 * in a folder of the app's cache directory.
 */
public class ImageManager {

	private static ImageManager instance;

	private LruCache<Integer, Bitmap> memory;
	private File folder;

	private ImageManager() {
	}

	public static synchronized ImageManager getInstance() {
		if (instance == null) {
			instance = new ImageManager();
		}
		return instance;
	}

	/**
	 * @param name folder under the app's cache directory
	 * @param size memory cache size in bytes
	 */
	public void init(Context context, String name, int size) {
		folder = new File(context.getCacheDir(), name);
		folder.mkdirs();
		memory = new LruCache<Integer, Bitmap>(size) {
			@Override
			protected int sizeOf(Integer id, Bitmap bitmap) {
				// Counting bytes makes the size given to init a byte budget rather than an entry
				// count.
				return bitmap.getByteCount();
			}
		};
	}

	public boolean containsImage(int id) {
		return memory.get(id) != null || file(id).exists();
	}

	public void put(int id, Bitmap bitmap) {
		if (bitmap == null) return;
		memory.put(id, bitmap);
		try {
			FileOutputStream out = new FileOutputStream(file(id));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			// the image stays in memory only
		}
	}

	public Bitmap getBitmap(int id) {
		Bitmap bitmap = memory.get(id);
		if (bitmap == null && file(id).exists()) {
			bitmap = BitmapFactory.decodeFile(file(id).getPath());
			if (bitmap != null) memory.put(id, bitmap);
		}
		// Null when neither memory nor a file holds the id, or when the file fails to decode.
		return bitmap;
	}

	private File file(int id) {
		return new File(folder, id + ".png");
	}
}
