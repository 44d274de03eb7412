/*
 * Lets the user enter the validation PIN that completes a subscription renewal, for either a
 * mobile number or a chat room. A 45 second countdown runs from onCreate and keeps the back button
 * hidden until it ends. Submit sends the PIN through a Petition whose listener handles success. A
 * room PIN updates the local group record and leaves the screen. A mobile PIN stores the verified
 * user in preferences, then either opens MainActivity or switches to profile creation.
 */
package mobi.ixtevan.foochat.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;

import mobi.ixtevan.foochat.MainActivity;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.RenewSubscriptionActivity;
import mobi.ixtevan.foochat.Session;
import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.base.PetitionListener;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.json.VerifyUserHandler;
import mobi.ixtevan.foochat.comm.json.objects.Registration;
import mobi.ixtevan.foochat.utils.DB;
import mobi.ixtevan.foochat.utils.S;

public class RenewPinFragment extends BaseFragment implements View.OnClickListener {
	private static final String PARAM_REGISTRATION = "registrationparam";
	private static final String PARAM_ROOM_ID = "roomidparam";
	private static final String PARAM_IS_ROOM = "isroomparam";
	private Button backbutton;
	private Button submitbutton;
	private TextView countdowntext;
	private EditText enterpin;
	/**
	 * Becomes true only in the timer's onFinish, after the countdowntime of 45,000 ms has run out;
	 * canGoBack exposes this to callers.
	 */
	private boolean cangoback=false;
	private long countdowntime=45000;
	private boolean isRoom=false;
	private String roomid="";
	private CountDownTimer cdt;
	

	public RenewPinFragment(){
	
	}
	public boolean canGoBack(){
		return cangoback;
	}
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without these keys, getBoolean falls back to false and getString yields null for roomid,
		// so the fragment runs in mobile mode.
		if (getArguments()!=null){
			
			isRoom=getArguments().getBoolean(PARAM_IS_ROOM,false);
			roomid=getArguments().getString(PARAM_ROOM_ID);
		}
		
		// Ticks every 1000 ms for countdowntime in total; the timer starts as soon as the fragment
		// is created.
		cdt=new CountDownTimer(countdowntime,1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division drops the fraction, so 44,600 ms left shows as 44, formatted
				// with the default locale's digits.
				countdowntext.setText(NumberFormat.getIntegerInstance().format(millisUntilFinished/1000)+"");
			}
			
			@Override
			public void onFinish() {
				// Runs in room mode as well, where the number was only invisible, so the back
				// button appears there too after 45 seconds.
				cangoback=true;
				backbutton.setVisibility(View.VISIBLE);
				countdowntext.setVisibility(View.GONE);
			}
		};
		cdt.start();
	}

	@Override
	public void onDestroy() {
		// Cancelling stops further onTick and onFinish callbacks, which would otherwise touch this
		// fragment's views after it is destroyed.
		cdt.cancel();
		super.onDestroy();
	}


	@Override
	public void GUI(Bundle savedInstanceState) {
		trackPage("RenewPin");
		submitbutton=(Button) findViewById(R.id.submitbutton);
		backbutton=(Button) findViewById(R.id.backbutton);
		countdowntext=(TextView) findViewById(R.id.timertext);
		
		// Room mode hides the number but keeps its space (INVISIBLE rather than GONE) until
		// onFinish removes it.
		if (isRoom){
			countdowntext.setVisibility(View.INVISIBLE);
		}
		
		enterpin=(EditText) findViewById(R.id.validationcode);
	
		backbutton.setOnClickListener(this);
		submitbutton.setOnClickListener(this);
		
		// The Handler posts to the current thread's looper, so the keyboard opens on the PIN field
		// one second after the views are bound.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		   @Override
		   public void run() {
		       showSoftKeyboard(enterpin);
		   }
		}, 1000);
				
	}
	
	/**
	 * Sends the typed PIN together with roomid; on success it records subscription value 1 for
	 * roomid in the local DB and leaves through the activity's back handling.
	 */
	private void validateRoomPin(){
		Petition.validateRoomMT(mContext,enterpin.getText().toString(),roomid).setListener(new PetitionListener((BaseActivity) getActivity(),false){

			@Override
			public void onSuccessfull(Object result) {
				super.onSuccessfull(result);
				DB.getInstance(mContext).updateGroupSubscription(roomid, 1);
				getActivity().onBackPressed();	
			}
		}).run();
	}
	
	/**
	 * Validates the PIN against the operator id held in Session; the success path casts the host
	 * to RenewSubscriptionActivity, so it must be that type.
	 */
	private void validateMobile(){
		Petition.validateMobileMT(
				mContext,
				Session.get().getOperator().getOperatorid(),
				enterpin.getText().toString()
		)
		.setListener(new PetitionListener((BaseActivity) getActivity(),false){
			@Override
			public void onSuccessfull(Object result) {
				super.onSuccessfull(result);
				// The verified user's credentials and profile are copied into preferences before
				// branching, and user status is reset to 0, so both branches start from a
				// validated user.
				VerifyUserHandler hand=(VerifyUserHandler) result;
			RenewSubscriptionActivity activity=(RenewSubscriptionActivity) getActivity();
				S.prefs.setValidated(mContext, true);
				S.prefs.setMobileNumber(mContext, hand.user.getUseridhaf());
				S.prefs.setPassword(mContext, hand.user.getPassword());
				S.prefs.setUserID(mContext, hand.user.getUserid());
				S.prefs.setAvatarUrl(mContext, hand.user.getAvatarurl());
				S.prefs.setAvatarThumbUrl(mContext, hand.user.getAvatarthumburl());
				S.prefs.setBirthdate(mContext,hand.user.getBirthdate());
				S.prefs.setGender(mContext,hand.user.getGender());
				S.prefs.setRegion(mContext,hand.user.getRegion());
				S.prefs.setRegionName(mContext,hand.user.getRegionname());
				S.prefs.setUserStatus(mContext,0l);

				Log.v("server", "bday is: "+hand.user.getBirthdate());
				// A registered user goes to MainActivity with the firstlaunch flag and is marked
				// logged in, and this activity finishes; otherwise the back stack is cleared and
				// CreateProfileFragment takes the middle slot.
				if (hand.user.isRegistered()){
					Intent i=new Intent(mContext, MainActivity.class);
					i.putExtra("firstlaunch", true);
					startActivity(i);
					S.prefs.setLoggedIn(mContext, true);
					S.prefs.setUsername(mContext, hand.user.getNickname());
					activity.finish();
				}
				else{
					
					activity.clearBackStack();
					activity.replaceMiddleFragment(CreateProfileFragment.newInstance(null));
					
					// The keyboard opened in GUI is hidden explicitly because the activity stays
					// alive in this branch.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(enterpin.getWindowToken(), 0);
				}
			}
		}).run();	
	}
	
	@Override
	public int getContentView(Bundle savedInstanceState) {
		return R.layout.fragment_renewpin;
	}
	
	/**
	 * Only PARAM_REGISTRATION is stored here; onCreate reads just the room keys, so an instance
	 * built this way runs in mobile mode.
	 */
	public static BaseFragment newInstance(Registration registration) {
		RenewPinFragment fragment = new RenewPinFragment();
		Bundle args=new Bundle();
		args.putSerializable(PARAM_REGISTRATION, registration);
		fragment.setArguments(args);
		return fragment;
	}
	
	
	
	/**
	 * Sends the fixed text "1" to the operator's short code without sent or delivery intents, so
	 * "SMS Sent!" only means the call returned; any exception shows the retry toast instead.
	 */
	public void sendSMS() {
		String phoneNumber=Session.get().getOperator().getShortcode();
		String message="1";
		try {
			// Get the default instance of the SmsManager
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage(phoneNumber, null, message, null, null);
			Toast.makeText(mContext, "SMS Sent!",
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(mContext,
					"SMS failed please try again",
					Toast.LENGTH_LONG).show();
			
		}
	}
	/**
	 * Both values go in with putSerializable; the Boolean and String objects read back through
	 * getBoolean and getString in onCreate.
	 */
	public static BaseFragment newInstance(boolean isRoom,String roomid){
		RenewPinFragment fragment = new RenewPinFragment();
		Bundle args = new Bundle();
		args.putSerializable(PARAM_IS_ROOM, isRoom);
		args.putSerializable(PARAM_ROOM_ID, roomid);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onClick(View view) {


		switch (view.getId()) {

			case R.id.submitbutton:
				// An empty PIN is ignored with no feedback; otherwise isRoom chooses between room
				// and mobile validation.
				if (enterpin.getText().toString().length() > 0) {
					if (isRoom){
						validateRoomPin();
					}
					else {
						validateMobile();
					}
				}
				break;
			case R.id.backbutton:
				getActivity().onBackPressed();

				break;
		}
	}
}
