/*
 * Shows an about screen: it sets the version label from the package info returned by
 * Server.getVersion, and sends taps on the back, terms and privacy rows through one onClick. The
 * terms and privacy rows ask the host activity, cast to SettingsActivity, to show a
 * WebViewFragment for a URL taken from Server. A long press on the version label shows the stored
 * device id in a toast.
 */
package mobi.ixtevan.foochat.fragments;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.SettingsActivity;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.comm.Server;
import mobi.ixtevan.foochat.utils.S;

public class AboutFragment extends BaseFragment implements View.OnClickListener{

	private LinearLayout backbutton;
	private RelativeLayout termsbutton;
	private RelativeLayout privacybutton;
	
	private TextView version;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The page is tracked here with an empty name and again as "About" once GUI has wired the
		// views.
		trackPage("");
		
	}

	@Override
	public void GUI(Bundle state) {
		backbutton = (LinearLayout)findViewById(R.id.backButton);
		termsbutton = (RelativeLayout)findViewById(R.id.termsofusebutton);
		privacybutton = (RelativeLayout)findViewById(R.id.privacypolicybutton);
		
		version = (TextView)findViewById(R.id.appversion);
		
		
		
		version.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mContext, S.prefs.getDeviceId(mContext)+"", Toast.LENGTH_LONG).show();
				// Returning true consumes the long press, so it is not also handled as a normal
				// click.
				return true;
			}
		});
		
		PackageInfo pi = Server.getVersion(mContext);		
		// When getVersion returns null the label reads "3.00"; otherwise it shows versionName, and
		// the +"" turns a null name into the text "null".
		version.setText(pi==null ? "3.00" : pi.versionName+"");
		
		backbutton.setOnClickListener(this);
		termsbutton.setOnClickListener(this);
		privacybutton.setOnClickListener(this);
		trackPage("About");
	}

	@Override
	public int getContentView(Bundle state) {
		return R.layout.fragment_about;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.backButton:
			getActivity().onBackPressed();
			break;
		// Both web rows cast the host to SettingsActivity, so hosting this fragment in any other
		// activity makes these taps throw ClassCastException.
		case R.id.privacypolicybutton:
			String url2 = Server.getPrivacyPolicy();
			((SettingsActivity)getActivity()).replaceMiddleFragment(WebViewFragment.newInstance(url2));
			break;
		case R.id.termsofusebutton:
			String url = Server.getTermsAndConditions();
			((SettingsActivity)getActivity()).replaceMiddleFragment(WebViewFragment.newInstance(url));
			break;
		}
	}


}
