/*
 * Static helpers for decrypting a byte array with a key, classifying external storage state,
 * checking for an active network and reading a DOM node's first-child value.
 */
package info.telsavo.rasteniya.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.w3c.dom.Node;

public class Util {

	public static String decode(byte[] text, String key) {
		String result = null;
		try {
			// the last byte is not part of the encrypted data
			byte[] data = new byte[text.length - 1];
			System.arraycopy(text, 0, data, 0, text.length - 1);
			result = new String(Crypto.decrypt(key, data));
		} catch (Exception e) {
			// null is returned when decryption fails
		}
		return result;
	}

	public static int checkStatusSD() {
		String state = Environment.getExternalStorageState();
		// Returns 0 when storage is mounted read-write, 1 when it is mounted read-only, and 2 for
		// every other state.
		return Environment.MEDIA_MOUNTED.equals(state) ? 0
				: Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ? 1 : 2;
	}

	public static boolean checkNetwork(Context ctx) {
		boolean status = true;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			status = false;
		}
		return status;
	}
	
	public static String getStringValue(Node node) {
		// Returns an empty string for a childless node; otherwise only the first child's value is
		// read.
		return node.hasChildNodes() ? node.getFirstChild().getNodeValue() : "";
	}
}
