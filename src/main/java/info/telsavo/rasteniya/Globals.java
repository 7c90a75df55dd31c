/*
 * Holds app-wide settings in one lazily created instance, built under the class lock; init stores
 * the key, preview size and tablet flag, and until init runs the getters return null, 0 and false.
 */
package info.telsavo.rasteniya;

public class Globals {
	private String key;
	private int pagerAdapterPreviewSize;
	private boolean isTablet;

	private static Globals instance;

	private Globals(){
	}

	public static synchronized Globals getInstance() {
		if (instance == null) {
			instance = new Globals();
        }

		return instance;
    }

	public void init(String key, int pagerAdapterPreviewSize, boolean isTablet){
		this.key = key;
		this.pagerAdapterPreviewSize = pagerAdapterPreviewSize;
		this.isTablet = isTablet;
	}

	public String getKey(){
		return key;
    }

	public int getPreviewAdapterSize(){
        return pagerAdapterPreviewSize;
    }

	public boolean isTablet(){
        return isTablet;
    }
}
