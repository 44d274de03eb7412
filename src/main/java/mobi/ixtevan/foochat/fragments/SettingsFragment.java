/*
 * Settings screen that binds three notification checkboxes and a language spinner to stored
 * preferences and opens the profile, about and blocked-users screens. Each checkbox starts from
 * its stored value and writes the new value back as soon as it changes. Picking a different
 * language clears stored group data, tells the application to switch locale and records the new
 * language. The four buttons share the single onClick handler, which picks the action by view id
 * and swaps the middle fragment of the host SettingsActivity.
 */
package mobi.ixtevan.foochat.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import mobi.ixtevan.foochat.App;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.SettingsActivity;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.comm.json.objects.User;
import mobi.ixtevan.foochat.utils.DB;
import mobi.ixtevan.foochat.utils.S;
import mobi.ixtevan.foochat.utils.SoundManager;

public class SettingsFragment extends BaseFragment implements android.view.View.OnClickListener {

	private RelativeLayout aboutbutton;
	private LinearLayout backbutton;
	private RelativeLayout profilebutton;
	private RelativeLayout blockedbutton;
	private CheckBox inapp;
	private CheckBox vibrate;
	private CheckBox messagenotif;
	private Spinner languagespinner;
	
    @Override
    public void preGUI(final Bundle savedInstanceState) {
        super.preGUI(savedInstanceState);
        
    }
    
	@Override
	public void GUI(Bundle savedInstanceState) {
		trackPage("Settings");
	    
	    backbutton = (LinearLayout) findViewById(R.id.backButton);
	    profilebutton = (RelativeLayout) findViewById(R.id.profilebutton);
	    inapp = (CheckBox) findViewById(R.id.inappnotiftoggle);
	    vibrate = (CheckBox) findViewById(R.id.vibratenotiftoggle);
	    messagenotif = (CheckBox) findViewById(R.id.messagenotiftoggle);
	    languagespinner = (Spinner) findViewById(R.id.languagepinner);
	    aboutbutton = (RelativeLayout) findViewById(R.id.aboutbutton);
	    blockedbutton = (RelativeLayout) findViewById(R.id.blockedbutton);
	    
	    // Sets the stored state before attaching the listener, so the initial value is not written
	    // back.
	    inapp.setChecked(S.prefs.isInAppSound(mContext));
	    inapp.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Keeps the in-memory sound flag in step with the stored preference; the flag
				// holds the opposite of the checkbox.
				SoundManager.isSoundTurnedOff = ! isChecked;
				S.prefs.setInAppSound(mContext,isChecked);
				
			}
		});
	    
	    vibrate.setChecked(S.prefs.isVibrate(mContext));
	    vibrate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				S.prefs.setVibrate(mContext,isChecked);
				
			}
		});

	    messagenotif.setChecked(S.prefs.isNotifSound(mContext));
	    messagenotif.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				S.prefs.setNotifSound(mContext,isChecked);
				
			}
		});

	    // Index 0 is chosen for English and index 1 for any other stored language; with no stored
	    // language the spinner keeps its default selection.
	    String currentLanguage = S.prefs.getLanguage(mContext);
	    if (currentLanguage != null){
		    languagespinner.setSelection(currentLanguage.equalsIgnoreCase("English") ? 0 : 1);
	    }
	    languagespinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String selectedlanguage = (String) parent.getItemAtPosition(position);
				// Matches either of the two labels the spinner may show for English, so the check
				// works whichever language the entries are in.
				if (selectedlanguage.equalsIgnoreCase("English") || selectedlanguage.equalsIgnoreCase("الإنجليزية")){
					// Acts only when the stored language differs, so the listener call for the
					// selection already in place does not clear anything.
					if (!S.prefs.getLanguage(mContext).equals("English")){
						trackClick("Change", "en", "Language");
						// Zeroes the group cache date and deletes stored groups and their
						// messages, then switches the application language and deletes the cached
						// regions entry.
						S.prefs.setGroupCacheDate(mContext, 0L);
						DB.getInstance(mContext).clearGroupMessages();
						DB.getInstance(mContext).clearGroups();
						((App) getActivity().getApplication()).updateLanguage("en");
						S.prefs.setLanguage(mContext, "English");
						S.cache.delete(mContext, "regions");
						
					}
				}else if (selectedlanguage.equalsIgnoreCase("Arabic") || selectedlanguage.equalsIgnoreCase("العربية")){
					// Same reset as the English branch, applied when the stored language is not
					// already Arabic.
					if (!S.prefs.getLanguage(mContext).equals("Arabic")){
						trackClick("Change", "ar", "Language");
						S.prefs.setGroupCacheDate(mContext, 0L);
						DB.getInstance(mContext).clearGroupMessages();
						DB.getInstance(mContext).clearGroups();
						((App) getActivity().getApplication()).updateLanguage("ar");
						S.prefs.setLanguage(mContext, "Arabic");
						S.cache.delete(mContext, "regions");
					}
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
	    });
	    
 
	    // All four buttons go to this fragment's onClick, which tells them apart by view id.
	    backbutton.setOnClickListener(this);
	    profilebutton.setOnClickListener(this);
	    aboutbutton.setOnClickListener(this);
	    blockedbutton.setOnClickListener(this);
	    
	    
	
	}
	
	@Override
	public int getContentView(Bundle savedInstanceState) {
		return R.layout.fragment_settings;
	}

	@Override
	public void onClick(View v) {
		// Each branch except back casts the host to SettingsActivity, so this fragment must be
		// shown inside that activity.
		switch (v.getId()) {
		case R.id.backButton:
			getActivity().onBackPressed();
			break;
		case R.id.aboutbutton:
			((SettingsActivity) getActivity()).replaceMiddleFragment(new AboutFragment());
			break;
		case R.id.profilebutton:
			// Builds the current user from stored preferences instead of asking the server, then
			// opens it in ProfileFragment with the flag set to true.
			User current = new User(S.prefs.getUsername(mContext),
					S.prefs.getRegion(mContext), S.prefs.getRegionName(mContext), S.prefs.getGender(mContext), S.prefs.getBirthdate(mContext), S.prefs.getAvatarUrl(mContext));
			((SettingsActivity) getActivity()).replaceMiddleFragment(ProfileFragment.newInstance(current, true));
			break;
		case R.id.blockedbutton:
			((SettingsActivity) getActivity()).replaceMiddleFragment(new BlockedUsersFragment());
			break;
		default:
			break;
		}
		
	}
	
	
	
	
}
