/*
 * Shows a single web page whose URL is passed through newInstance and read back from the arguments
 * when the view is built.
 */
package mobi.ixtevan.foochat.fragments;

import android.os.Bundle;
import android.webkit.WebView;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.base.BaseFragment;

public class WebViewFragment extends BaseFragment {
	
	private String url;
	private WebView webview;
	private static final String PARAM_URL = "urltoopen";
	
	@Override
	public void GUI(Bundle savedInstanceState) {
		
		// Read in GUI rather than onCreate, so the URL is taken from the arguments each time the
		// view is built.
		url = getArguments().getString(PARAM_URL);
        
        webview = (WebView) findViewById(R.id.webview);
        webview.loadUrl(url);
    
		
	}

	@Override
	public int getContentView(Bundle savedInstanceState) {
		return R.layout.fragment_webview;
	}

    /**
     * Stores the URL under the key GUI reads, so pages must be opened through this factory.
     */
    public static BaseFragment newInstance(String url) {
    	WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_URL, url);
        fragment.setArguments(args);
        return fragment;
    }
	

}
