/*
 * Verifies a PIN for either the user's mobile number or a room subscription, and lets the user ask
 * for that PIN by SMS through a link in the description text. onCreate reads the mode, room id,
 * SMS body and shortcode from the arguments and builds the clickable phrases. GUI then turns those
 * phrases into links and wires the submit button. Tapping a link calls sendSMS. Submitting a
 * non-empty PIN calls validateRoomPin or validateUserPin, and each success listener stores the
 * outcome and navigates away.
 */
package mobi.ixtevan.foochat.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.ixtevan.foochat.LoginActivity;
import mobi.ixtevan.foochat.MainActivity;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.Session;
import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.base.PetitionListener;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.json.VerifyUserHandler;
import mobi.ixtevan.foochat.utils.DB;
import mobi.ixtevan.foochat.utils.S;

public class MOValidationFragment extends BaseFragment implements OnClickListener {

	private Button submitbutton;
	private EditText enterpin;
	private TextView getpindesciption;
	private List<ClickableWord> clickablewords;
	/**
	 * These defaults hold when there are no arguments; otherwise they carry the values given to
	 * newInstance, and a missing string key reads back as null rather than the empty default.
	 */
	private boolean isRoom = false;
	private String roomid = "";
	private String message = "";
	private String shortcode = "";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null){
			roomid= getArguments().getString("roomidextra");
			message= getArguments().getString("message");
			shortcode = getArguments().getString("shortcode");
			isRoom = getArguments().getBoolean("isroomextra",false); 
		}
		// Both the Arabic and the English phrase share getpinspan, so whichever language the
		// description string uses, the matched phrase triggers sendSMS.
		clickablewords = new ArrayList<MOValidationFragment.ClickableWord>();
		ClickableWord arabic = new MOValidationFragment.ClickableWord(
				"إحصل على رمز ال PIN", getpinspan);
		ClickableWord english = new MOValidationFragment.ClickableWord(
				"Get PIN code", getpinspan);
		clickablewords.add(arabic);
		clickablewords.add(english);
	}

	/**
	 * This is a field initializer, so it already exists when onCreate builds the ClickableWord
	 * list that refers to it.
	 */
	private ClickableSpan getpinspan = new ClickableSpan() {

		@Override
		public void onClick(View widget) {
			Log.v("debug", "clicked on span");
			sendSMS();
		}
	};

	@Override
	public void GUI(Bundle state) {
		trackPage("MoValidation");
		trackPage("Login");
		submitbutton = (Button) findViewById(R.id.submitbutton);
		getpindesciption = (TextView) findViewById(R.id.description1);
		// Without LinkMovementMethod the phrase would still be drawn, but taps would never reach
		// the span's onClick.
		getpindesciption.setMovementMethod(LinkMovementMethod.getInstance());
		getpindesciption.setText(addClickablePart(getResources().getString(
				R.string.nopindescription), clickablewords));
		enterpin = (EditText) findViewById(R.id.validationcode);
		submitbutton.setOnClickListener(this);
		
		// The Handler is bound to the thread running GUI, so the keyboard request runs on that
		// same thread one second later.
		Handler handler = new Handler();
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				showSoftKeyboard(enterpin);
			}
		};

		handler.postDelayed(r, 1000);

	}
	
	
	private void validateRoomPin() {
		// Sends the typed PIN with the room id. On success it calls updateGroupSubscription for
		// the room with 1, then leaves through a back press.
		Petition request = Petition.validateRoomMT(mContext,
				enterpin.getText().toString(),this.roomid);

		request.setListener(new PetitionListener((BaseActivity) getActivity(),
				false) {
			@Override
			public void onSuccessfull(Object result) {
				super.onSuccessfull(result);
				DB.getInstance(mContext).updateGroupSubscription(roomid, 1);
				getActivity().onBackPressed();
			}

		});
		request.run();
	}

	private void validateUserPin() {
		// Checks the typed PIN against the current Session operator. On success each user field
		// from the VerifyUserHandler response goes to its matching S.prefs setter before the next
		// screen is chosen.
		Petition request = Petition.validateMobileMT(mContext, Session.get()
				.getOperator().getOperatorid(), enterpin.getText().toString());

		request.setListener(new PetitionListener((BaseActivity) getActivity(),
				false) {
			@Override
			public void onSuccessfull(Object result) {
				super.onSuccessfull(result);
				VerifyUserHandler hand = (VerifyUserHandler) result;
				// The host must be a LoginActivity, or this cast throws ClassCastException.
				LoginActivity activity = (LoginActivity) getActivity();
				S.prefs.setValidated(mContext, true);
				S.prefs.setMobileNumber(mContext, hand.user.getUseridhaf());
				S.prefs.setPassword(mContext, hand.user.getPassword());
				S.prefs.setUserID(mContext, hand.user.getUserid());
				S.prefs.setAvatarUrl(mContext, hand.user.getAvatarurl());
				S.prefs.setAvatarThumbUrl(mContext, hand.user.getAvatarthumburl());
				S.prefs.setBirthdate(mContext, hand.user.getBirthdate());
				S.prefs.setGender(mContext, hand.user.getGender());
				S.prefs.setRegion(mContext, hand.user.getRegion());
				S.prefs.setRegionName(mContext, hand.user.getRegionname());
				S.prefs.setUserStatus(mContext, 0L);
				S.prefs.setValidationCode(mContext, enterpin.getText().toString());
				Log.v("server", "bday is: " + hand.user.getBirthdate());
				// A registered user goes to MainActivity with firstlaunch set, and the login
				// activity finishes. Otherwise the back stack is cleared, CreateProfileFragment
				// replaces this fragment and the keyboard is dismissed.
				if (hand.user.isRegistered()) {
					Intent i = new Intent(mContext, MainActivity.class);
					i.putExtra("firstlaunch", true);
					startActivity(i);
					S.prefs.setLoggedIn(mContext, true);
					S.prefs.setUsername(mContext, hand.user.getNickname());
					activity.finish();
				} else {
					activity.clearBackStack();
					activity.replaceMiddleFragment(CreateProfileFragment
							.newInstance(null));
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(enterpin.getWindowToken(), 0);
				}
			}
		});
		request.run();
	}

	@Override
	public int getContentView(Bundle state) {
		return R.layout.fragment_movalidation;
	}

	/**
	 * In room mode it texts the room's message to the shortcode from the arguments; otherwise it
	 * texts "1" to the operator's shortcode. No sent or delivery intents are passed, so the
	 * success toast only means sendTextMessage did not throw.
	 */
	public void sendSMS() {
		
		String phoneNumber;
		if(isRoom){
			phoneNumber = shortcode;
		}
		else{
			phoneNumber = Session.get().getOperator().getShortcode();
		}
		
		
		
	   String text;
	   if(isRoom){
		   text = message;
	   }else
	   {
		   text = "1"; 
	   }

	   try{
	      SmsManager smsManager = SmsManager.getDefault();
	      smsManager.sendTextMessage(phoneNumber, null, text, null, null);
	      Toast.makeText(mContext, "SMS Sent!",
	      Toast.LENGTH_LONG).show();
	    }
	    catch (Exception e)
	   {
	      Toast.makeText(mContext,
	      "SMS failed please try again",
	      Toast.LENGTH_LONG).show();
	   }
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.submitbutton:
			// An empty PIN is ignored with no feedback.
			if (enterpin.getText().toString().length() > 0){
				if(isRoom){
					validateRoomPin();
				}
				else{
					validateUserPin();
				}
			}
			break;

		default:
			break;
		}
	}

	public static class ClickableWord {
		private String word;
		private ClickableSpan clickableSpan;

		public ClickableWord(String word, ClickableSpan clickableSpan) {
			this.word = word;
			this.clickableSpan = clickableSpan;
		}

		public String getWord() {
			return this.word;
		}

		public ClickableSpan getClickableSpan() {
			return this.clickableSpan;
		}
	}

	/**
	 * Finds every occurrence of each phrase in str and spans it, resuming the search at the end of
	 * the last match. For example, the 12-character "Get PIN code" found at index 5 is spanned
	 * from 5 to 17, and the next search starts at 17.
	 */
	private SpannableStringBuilder addClickablePart(String str,
			List<ClickableWord> clickableWords) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(str);

		for (ClickableWord clickableWord : clickableWords) {
			int idx1 = str.indexOf(clickableWord.getWord());
			while (idx1 != -1) {
				int idx2 = idx1 + clickableWord.getWord().length();
				ssb.setSpan(clickableWord.getClickableSpan(), idx1, idx2, 0);
				idx1 = str.indexOf(clickableWord.getWord(), idx2);
			}
		}
		return ssb;
	}
	
	/**
	 * All four values are always written, even null ones, so onCreate reads back exactly what was
	 * passed here.
	 */
	public static BaseFragment newInstance(boolean isRoom, String roomid, String message, String shortcode) {
		MOValidationFragment fragment = new MOValidationFragment();
		Bundle args = new Bundle();
		args.putBoolean("isroomextra", isRoom);
		args.putString("roomidextra", roomid);
		args.putString("message", message);
		args.putString("shortcode", shortcode);
		fragment.setArguments(args);
		return fragment;

	}

}
