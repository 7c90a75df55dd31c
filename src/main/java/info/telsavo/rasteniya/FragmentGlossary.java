/*
 * The info_view layout must have a WebView as its root, since the inflated view is cast to one and
 * then pointed at a fixed asset URL.
 */
package info.telsavo.rasteniya;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the glossary document from assets.
 */
public class FragmentGlossary extends Fragment {
	public static final String TAG = "FragmentGlossary";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		WebView web = (WebView) inflater.inflate(R.layout.info_view, container, false);
		web.loadUrl("file:///android_asset/html/glossary.html");
		return web;
	}
}
