/*
 * Lets the user type the verification code received for a registration and sends it to the server.
 * The Registration passed through newInstance supplies the request id and international number for
 * the call. A successful reply is copied into preferences; a user the server reports as registered
 * goes straight to MainActivity, anyone else goes on to profile creation. The description text
 * carries a clickable terms link that opens the terms page in a WebViewFragment.
 */
package mobi.ixtevan.foochat.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.ixtevan.foochat.LoginActivity;
import mobi.ixtevan.foochat.MainActivity;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.base.PetitionListener;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.Server;
import mobi.ixtevan.foochat.comm.json.VerifyUserHandler;
import mobi.ixtevan.foochat.comm.json.objects.Registration;
import mobi.ixtevan.foochat.utils.S;

public class ValidationCodeFragment extends BaseFragment {

	private Registration registration;
	private static final String PARAM_REGISTRATION = "registrationparam";
	private EditText verificationcode;
	private Button nextbutton;
	private TextView description1;
	/**
	 * Words in the description text to be made clickable, each paired with the span to run when it
	 * is tapped.
	 */
	private List<MOValidationFragment.ClickableWord> clickablewords;
	
	/**
	 * Opens the terms URL inside the login flow, so the host activity must be a LoginActivity.
	 */
	private ClickableSpan terms =  new ClickableSpan() {
		
		@Override
		public void onClick(View widget) {
			
	    	String url = Server.getTermsAndConditions();
	    	
	    	((LoginActivity) getActivity()).replaceMiddleFragment(WebViewFragment.newInstance(url));
			
		}
		
		
	};

	
    private ClickableSpan conditions =  new ClickableSpan() {
		
		@Override
		public void onClick(View widget) {
			
		}
	};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration saved by newInstance; userVerify reads its request id and number, and it is
        // handed on to CreateProfileFragment.
        registration = (Registration) getArguments().getSerializable(PARAM_REGISTRATION);
        

        
    }
    
	// Attaches each word's span to every occurrence of the word in the text
	private SpannableStringBuilder addClickablePart(String str, List<MOValidationFragment.ClickableWord> clickablewords) {

	    SpannableStringBuilder ssb = new SpannableStringBuilder(str);

	    for (MOValidationFragment.ClickableWord clickableWord : clickablewords) {
	    	// Searching again from idx2 finds every non-overlapping occurrence; for "Read the
	    	// Terms and conditions" the word is found at 9, spans 9 to 29, and the next search
	    	// from 29 returns -1. Words must not be empty, since an empty word would leave idx1
	    	// unchanged.
	    	int idx1 = str.indexOf(clickableWord.getWord());
	    	while (idx1 != -1) {
		        int idx2 = idx1 + clickableWord.getWord().length();
		        ssb.setSpan(clickableWord.getClickableSpan() ,idx1, idx2, 0);
		        idx1 = str.indexOf(clickableWord.getWord(), idx2);
	    	}
	    	
		}
	    // Spans only respond to taps when the TextView has a link movement method, so description1
	    // must be found before this is called.
	    description1.setMovementMethod(LinkMovementMethod.getInstance());
	    
	    return ssb;

	}
	
	@Override
	public void GUI(Bundle savedInstanceState) {
		trackPage("ValidatePin");
		
		verificationcode = (EditText) findViewById(R.id.validationcode);
		description1 = (TextView) findViewById(R.id.description1);
		nextbutton = (Button) findViewById(R.id.submitbutton);
		clickablewords = new ArrayList<MOValidationFragment.ClickableWord>();
		
		MOValidationFragment.ClickableWord arabic = new MOValidationFragment.ClickableWord("Terms and conditions", terms);
		MOValidationFragment.ClickableWord english = new MOValidationFragment.ClickableWord("Terms and conditions", terms);
		clickablewords.add(arabic);clickablewords.add(english);
	
		
		// The string resource is searched for the English phrase, so the link only appears where
		// the resource contains that exact text.
		description1.setText(addClickablePart(getResources().getString(R.string.agreetoterms), clickablewords));
		
		verificationcode.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Treats the keyboard's Next action as a submit and returns true so the action is
                // consumed; other actions are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                	userVerify();
                    return true;
                }
                return false;
            }
        });
		
		nextbutton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				userVerify();
				
			}
		});
		
	    // Opens the keyboard on the code field one second after the views are set up.
	    new Handler().postDelayed(new Runnable() {

	        @Override
	        public void run() {
	            showSoftKeyboard(verificationcode);
	        }

	    }, 1000);
		
	}
	
	
	private void userVerify(){
		final String code = verificationcode.getText().toString();
		// An empty field sends nothing and shows no message.
		if (code.length() > 0) {
			Petition.userVerify(mContext,code,registration.getRegistrationrequest(),registration.getInternationalnumber()).setListener(new PetitionListener((BaseActivity) getActivity(),false){
			
				@Override
				public void onSuccessfull(Object result) {
			        super.onSuccessfull(result);
			        
			        VerifyUserHandler hand = (VerifyUserHandler) result;
			        
			                
			                LoginActivity activity = (LoginActivity) getActivity();
			                
			                // Stores the number, request id and code that were verified, then the
			                // user details from the server reply, and sets the user status to 0.
			                S.prefs.setValidated(mContext, true);
			                S.prefs.setMobileNumber(mContext, registration.getInternationalnumber());
			                S.prefs.setRegistrationCode(mContext, registration.getRegistrationrequest());
			                S.prefs.setValidationCode(mContext,code);
			                S.prefs.setPassword(mContext,hand.user.getPassword());
			                S.prefs.setUserID(mContext,hand.user.getUserid());
			                S.prefs.setAvatarUrl(mContext,hand.user.getAvatarurl());
			                S.prefs.setAvatarThumbUrl(mContext, hand.user.getAvatarthumburl());
			                S.prefs.setBirthdate(mContext, hand.user.getBirthdate());
			                S.prefs.setGender(mContext, hand.user.getGender());
			                S.prefs.setRegion(mContext, hand.user.getRegion());
			                S.prefs.setRegionName(mContext, hand.user.getRegionname());
			                S.prefs.setUserStatus(mContext, 0L);
			                Log.v("server","bday is: " + hand.user.getBirthdate());
			                
			                // A registered user is marked logged in with the server's nickname and
			                // the login activity is finished; otherwise the back stack is cleared
			                // before profile creation so Back cannot return to this screen, and
			                // the keyboard is hidden.
			                if (hand.user.isRegistered()){
			                	Intent i = new Intent(mContext, MainActivity.class);
			                	i.putExtra("firstlaunch", true);
			                	startActivity(i);
			                	S.prefs.setLoggedIn(mContext, true);
			                	S.prefs.setUsername(mContext, hand.user.getNickname());
			                	activity.finish();
				                

			                }else{
				                activity.clearBackStack();
				                activity.replaceMiddleFragment((CreateProfileFragment.newInstance(registration)));
				        	    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				        	    	      Context.INPUT_METHOD_SERVICE);
				        	    	imm.hideSoftInputFromWindow(verificationcode.getWindowToken(), 0);
			                    
			                }

			            }	
				
			    }).run();
						
			
						
			
		}
	
	}

	@Override
	public int getContentView(Bundle savedInstanceState) {
		return R.layout.fragment_validationcode;
	}

    public static BaseFragment newInstance(Registration registration) {
    	ValidationCodeFragment fragment = new ValidationCodeFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_REGISTRATION, registration);
        fragment.setArguments(args);
        return fragment;
    }
	
	
}
