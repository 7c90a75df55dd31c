/*
 * Loads one bundled HTML page, named by the "type" argument, into a WebView, so arguments must be
 * set before the view is created; for "doc3" it loads doc3.html from the html folder of the app's
 * assets.
 */
package info.telsavo.rasteniya;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class FragmentInfoView extends Fragment {
    public static final String TAG = "FragmentInfoView";

	private WebView web;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        web = (WebView) inflater.inflate(R.layout.info_view, container, false);
		
		return web;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setup();
	}

	private void setup() {
		String type = getArguments().getString("type");
		String htmlFile = "file:///android_asset/html/" + type + ".html";

		web.loadUrl(htmlFile);
	}
}
