/*
 * Shows a user's profile (picture, nickname, region, gender and age) using either a User passed in
 * or one fetched by JID. preGUI chooses the source. A supplied User marks the profile local.
 * Without one, a getUserProfile Petition is sent; its success sets user and calls setupVisuals,
 * and its failure backs out. GUI binds the views, shows the edit button only when editable, and
 * calls setupVisuals itself when the user is already known.
 */
package mobi.ixtevan.foochat.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendatra.http.Inquiry;
import com.fendatra.util.ui.ImageViewLoading;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.SettingsActivity;
import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.base.PetitionListener;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.json.NumberInfoHandler;
import mobi.ixtevan.foochat.comm.json.objects.User;
import mobi.ixtevan.foochat.utils.S;

public class ProfileFragment extends BaseFragment {

	private ImageViewLoading profilepic;
	private ImageView overlay;
	private TextView username;
	private TextView regionvalue;
	private TextView gendervalue;
	private TextView agevalue;
	private LinearLayout backbutton;
	private User user;
	private static final String PARAM_USER = "paramuser";
	private static final String PARAM_USER_JID = "paramuserjid";
	private static final String PARAM_EDITABLE = "parameditable";
	private boolean editable;
	private Button editbutton;
	
	/**
	 * This is true only when the User came from the arguments; in that case the avatar is taken
	 * from S.prefs.getAvatarUrl instead of the User.
	 */
	private boolean local = false;
	
		

	@Override
	public void preGUI(Bundle state) {
		user = (User)this.getArguments().getSerializable(PARAM_USER);
		editable = this.getArguments().getBoolean(PARAM_EDITABLE);
		if(user == null){
			final String userjid = getArguments().getString(PARAM_USER_JID);
			Petition request = Petition.getUserProfile(mContext,userjid);
			
			request.setListener(new PetitionListener((BaseActivity)getActivity(),false){
				@Override
				public void onRequestError(Inquiry<String> inquiry) {
					super.onRequestError(inquiry);
					getActivity().onBackPressed();
				}

				@Override
				public void onSuccessfull(Object result) {
					super.onSuccessfull(result);
					NumberInfoHandler hand = (NumberInfoHandler)result;
					ProfileFragment.this.user = hand.user;
					setupVisuals();
				}
				
			});
			request.run();	
		}else{
			local = true;
		}
		super.preGUI(state);
	}
	
	/**
	 * Writes into the views bound in GUI, so it must not run before GUI has assigned them.
	 */
	private void setupVisuals(){
		// An avatar URL of 10 characters or fewer counts as absent, and the picture and overlay
		// are left as they are.
		if(user.getAvatarurl().length() > 10){
			Log.v("debug","debug the profile picture is local: "+local+" and avatarurl: "+S.prefs.getAvatarUrl(mContext)+" "+user.getAvatarurl());
			if(local)
				profilepic.setImageDrawable(S.prefs.getAvatarUrl(mContext));
			else
				profilepic.setImageDrawable(user.getAvatarurl());
			overlay.setVisibility(View.VISIBLE);
		}
		username.setText(user.getNickname());
		// If there is no region name, the region code is shown instead.
		regionvalue.setText(user.getRegionname() != null ? user.getRegionname() : user.getRegion());
		// Any gender other than "Male", ignoring case, is shown as female.
		if(user.getGender().equalsIgnoreCase("Male"))
			gendervalue.setText(getResources().getString(R.string.male));
		else
			gendervalue.setText(getResources().getString(R.string.female));
		// A birthdate with dashes is read as year-month-day and turned into an age. A value
		// without dashes is parsed as a number and shown as the age directly, formatted with the
		// default locale's digits.
		String[] bday = user.getBirthdate().split("-");
		if(bday.length > 1){
			Log.v("debug", "bday is : "+S.prefs.getBirthdate(mContext));
			int startYear = Integer.parseInt(bday[0]);
			int startMonth = Integer.parseInt(bday[1]);
			int startDay = Integer.parseInt(bday[2]);
			agevalue.setText(NumberFormat.getIntegerInstance().format(getAge(startYear, startMonth, startDay)));
		}else{
			agevalue.setText(NumberFormat.getIntegerInstance().format(Integer.parseInt(user.getBirthdate())));
		}
	}
	

	
	/**
	 * Counts whole years up to now, where now is the stored server timestamp if it is above -1 and
	 * the device clock otherwise. Both month values are zero-based. For example, take birth month
	 * 5, day 20, and a current month of 3 thirty years later: a starts at 30, current month index
	 * 2 is below 4, so the result is 29. A birthdate in the future throws
	 * IllegalArgumentException.
	 */
	public int getAge(int _year, int _month, int _day) {

        GregorianCalendar cal = new GregorianCalendar();
        long servertime = S.prefs.getServerTimestamp(mContext);
        if(servertime > -1)
        	cal.setTimeInMillis(servertime);
        int y, m, d, a;

        y = cal.get(Calendar.YEAR);
        m = cal.get(Calendar.MONTH);
        d = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(_year, _month-1, _day);
        a = y - cal.get(Calendar.YEAR);
        if ((m < cal.get(Calendar.MONTH))
                || ((m == cal.get(Calendar.MONTH)) && (d < cal.get(Calendar.DAY_OF_MONTH)))) {
            --a;
        }
        if(a < 0)
            throw new IllegalArgumentException("Age < 0");
        return a;
	}

	@Override
	public void GUI(Bundle state) {
		profilepic = (ImageViewLoading) findViewById(R.id.profilepicture);
		username = (TextView) findViewById(R.id.username);
		regionvalue = (TextView) findViewById(R.id.regionvalue);
		gendervalue = (TextView) findViewById(R.id.gendervalue);
		agevalue = (TextView) findViewById(R.id.agevalue);
		backbutton = (LinearLayout) findViewById(R.id.backButton);
		editbutton  = (Button) findViewById(R.id.editbutton);
		overlay = (ImageView) findViewById(R.id.overlay);
		// Only an editable profile shows the edit button, and its click handler assumes a
		// SettingsActivity host.
		if(editable){
			trackPage("UserProfile");
			editbutton.setVisibility(View.VISIBLE);
			editbutton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					((SettingsActivity)getActivity()).replaceMiddleFragment(new EditProfileFragment(),true);
				}
			});
		}
		else{
			trackPage("ContactProfile");
		}
			
		backbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		});
		// For a fetched profile, user is still null here, and the Petition callback calls
		// setupVisuals once the response arrives.
		if(user != null)
			setupVisuals();
		
	}

	@Override
	public int getContentView(Bundle state) {
		return R.layout.fragment_profile;
	}

	/**
	 * Passing a User skips the network request and marks the profile local. The JID overload below
	 * makes preGUI fetch the profile instead.
	 */
	public static BaseFragment newInstance(User user, boolean editable) {
		ProfileFragment fragment = new ProfileFragment();
		Bundle args = new Bundle();
		args.putSerializable(PARAM_USER, user);
		args.putBoolean(PARAM_EDITABLE, editable);
		fragment.setArguments(args);
		return fragment;

	}
	
	public static BaseFragment newInstance(String jid, boolean editable) {
		ProfileFragment fragment = new ProfileFragment();
		Bundle args = new Bundle();
		args.putString(PARAM_USER_JID, jid);
		args.putBoolean(PARAM_EDITABLE, editable);
		fragment.setArguments(args);
		return fragment;

	}

}
