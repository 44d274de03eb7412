/*
 * Runs the profile sign-up form. It collects a nickname, gender, region, birthday and optional
 * avatar, then sends them to the server with the stored mobile number, validation code and session
 * values. Regions come from the S.cache entry keyed "regions". When that entry is null, a location
 * request stores its result under the same key and loads the region spinner. An avatar goes from
 * the upload engine through onResult and onChosen to an AsyncUploadTask, and the UPLOAD_RESULT
 * broadcast handled by mReceiver fills the avatar fields that registration sends. A successful
 * registration reply, or a USER_CREATED broadcast, saves the profile values, marks the user logged
 * in and opens MainActivity.
 */
package mobi.ixtevan.foochat.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fendatra.util.ui.ImageViewLoading;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import mobi.ixtevan.foochat.LoginActivity;
import mobi.ixtevan.foochat.MainActivity;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.Session;
import mobi.ixtevan.foochat.adapters.RegionAdapter;
import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.base.PetitionListener;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.Server;
import mobi.ixtevan.foochat.comm.json.ImageUploadHandler;
import mobi.ixtevan.foochat.comm.json.RegionHandler;
import mobi.ixtevan.foochat.comm.json.objects.Region;
import mobi.ixtevan.foochat.comm.json.objects.Registration;
import mobi.ixtevan.foochat.utils.S;
import mobi.jalviza.imageuploader.ImageUploadEngine;
import mobi.jalviza.imageuploader.LoadingListener;
import mobi.fendatra.lebanesephotos.upload.AsyncUploadTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Extends DardashaFragment for the chat service binding and its broadcast hook, and is itself the
 * click listener for the form's three controls and the callback target for the upload engine.
 */
public class CreateProfileFragment extends DardashaFragment implements
	View.OnClickListener, ImageUploadEngine.MediaChooseCallback, LoadingListener {
    private ImageUploadEngine uploadEngine;
    private Button datepickerbutton;
    private Spinner regionSpinner;
    private Spinner genderSpinner;
    private EditText nicknameText;
    private TextView edittext;
    /**
     * Set to true when onChosen starts an upload and back to false when mReceiver handles the
     * result.
     */
    private boolean uploading = false;
    private ImageViewLoading imagebutton;
    private LinearLayout registerbutton;
    private Region selectedregion;
    /**
     * Mirrors the gender spinner: position 0 gives "Male" and any other position gives "Female".
     * The default matches position 0 before any selection event arrives.
     */
    private String currentGender = "Male";
    /**
     * Full and thumbnail avatar links from the last successful upload. They stay empty until then
     * and are sent as they are at registration.
     */
    private String currentAvatarPath = "";
    private String currentAvatarThumbPath = "";
    private static final String PARAM_REGISTRATION = "registrationparam";
    private boolean regionsCached = false;
    private View imagelayout;
    Region regions[];
    /**
     * Passed as the id argument of each AsyncUploadTask started here.
     */
    public static final int SERVICE_ID = -1869574000;

    Calendar calendar = Calendar.getInstance();
    // default birthday shown in the picker: 18 years before today
    int startYear = calendar.get(Calendar.YEAR) - 18;
    /**
     * The month is kept 1-based here, so January is 1. It is converted back to Calendar's 0-based
     * months when the picker opens.
     */
    int startMonth = calendar.get(Calendar.MONTH) + 1;
    int startDay = calendar.get(Calendar.DAY_OF_MONTH);

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	uploadEngine = new ImageUploadEngine.Builder(this, savedInstanceState).setLoadingListener(this).build();
	
	// A null result means no regions were stored yet, which triggers the request below.
	regions = (Region[]) S.cache.load(mContext, "regions");

	// The renewal of an unregistered number shows this screen in RenewSubscriptionActivity.
	if (getActivity() instanceof LoginActivity)
	    ((LoginActivity) getActivity()).clearBackStack();
	// regions are not cached yet, fetch them from the server
	if (regions == null) {
	    // Requests regions for the stored country ISO code. Until the reply arrives,
	    // selectedregion stays null, so registerUser shows the error dialog instead of sending.
	    Petition.getLocations(mContext, S.prefs.getCountryIso(mContext)).setListener(
		    new PetitionListener((BaseActivity) getActivity(), false) {

			@Override
			public void onSuccessfull(Object result) {
			    super.onSuccessfull(result);

			    RegionHandler hand = (RegionHandler) result;
			    regions = hand.regions;
			    S.cache.save(mContext, "regions", regions);
			    setupRegions();
			}
		    }).run();
	}
    }


    /**
     * Used for freshly fetched regions. Unlike setRegionAdapter, it always selects the first
     * entry, so the array must hold at least one region.
     */
    private void setupRegions() {
	RegionAdapter adapter = new RegionAdapter(getActivity(), regions, getFendatraFontProvider());
	selectedregion = regions[0];
	regionSpinner.setAdapter(adapter);
	regionSpinner.setSelection(0);

    }

    @Override
    public void onPause() {
	super.onPause();
	// Paired with the registration in onResume, so upload results are received only while the
	// fragment is resumed.
	LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
	super.onResume();
	LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver,
		new IntentFilter("mobi.ixtevan.foochat.action.UPLOAD_RESULT"));
    }

    /**
     * Handles the upload result broadcast and hides the loader shown in onChosen, whatever the
     * outcome.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {

	    uploading = false;
	    ImageUploadHandler hand = new ImageUploadHandler(mContext);
	    String result = intent.getStringExtra("reply");
	    mActivity.hideLoader();
	    // A parse failure is only logged; the check below then decides the outcome.
	    try {
		hand.parse(result);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    // Both conditions are needed. The "result" extra defaults to 0, which is
	    // Activity.RESULT_CANCELED, so a broadcast without it counts as failed even if the reply
	    // parsed.
	    if (intent.getIntExtra("result", 0) == Activity.RESULT_OK && hand.image != null) {

		Toast.makeText(mContext, "SUCCESS", Toast.LENGTH_SHORT).show();

		imagebutton.setImageDrawable(hand.image.getThumblink());
		edittext.setText(getResources().getString(R.string.edit));
		// These two links are what registerUser and xmppRegisterUser send as the avatar.
		currentAvatarThumbPath = hand.image.getThumblink();
		currentAvatarPath = hand.image.getLink();

	    } else {

		Toast.makeText(mContext, "upload failed", Toast.LENGTH_SHORT).show();
	    }
	}
    };

    @Override
    public void GUI(Bundle state) {
	trackPage("CreateProfile");
	datepickerbutton = (Button) findViewById(R.id.birthbutton);
	registerbutton = (LinearLayout) findViewById(R.id.registerButton);
	genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
	regionSpinner = (Spinner) findViewById(R.id.regionSpinner);
	nicknameText = (EditText) findViewById(R.id.nickname);
	imagebutton = (ImageViewLoading) findViewById(R.id.uploadimage);
	edittext = (TextView) findViewById(R.id.edittext);
	datepickerbutton.setOnClickListener(this);

	registerbutton.setOnClickListener(this);

	imagebutton.setOnClickListener(this);
	// Each selection updates currentGender or selectedregion, and registerUser reads those fields
	// rather than the spinners.
	genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		if (position == 0)
		    currentGender = "Male";
		else
		    currentGender = "Female";

	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {

	    }
	});

	regionSpinner = (Spinner) findViewById(R.id.regionSpinner);
	regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		selectedregion = (Region) parent.getItemAtPosition(position);

	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {

	    }
	});

	// Fills the region spinner now only if regions are already loaded; otherwise setupRegions does
	// it when the request returns.
	setRegionAdapter();



    }

    private void setRegionAdapter() {
	if (regions == null) {
	    return;
	}
	RegionAdapter adapter = new RegionAdapter(getActivity(), regions, getFendatraFontProvider());
	// Keeps the previously chosen region across a rebuild by matching names, and the last match
	// wins. If nothing matches or nothing was chosen, index 0 is used. With regions A, B and C and
	// B chosen, selected becomes 1.
	int selected = 0;
	for (int x = 0; x < regions.length; x++) {
	    if (selectedregion != null && regions[x].getName().equals(selectedregion.getName()))
		selected = x;

	}
	selectedregion = regions[selected];
	regionSpinner.setAdapter(adapter);
	regionSpinner.setSelection(selected);

    }

    @Override
    public int getContentView(Bundle state) {
	return R.layout.fragment_signup;
    }

    @Override
    public void onClick(View v) {

	switch (v.getId()) {
	case R.id.registerButton:
	    registerUser();
	    break;
	case R.id.uploadimage:
	    openImagePicker();
	    break;
	case R.id.birthbutton:
	    openDatePicker();
	    break;

	}

    }
    private void openImagePicker() {
	// The engine reports the outcome through onResult below, which dispatches to onChosen,
	// onCanceled or onError.
	uploadEngine.performImageAsk(R.string.app_name, R.string.newphoto, R.string.oldphoto, R.string.choose, R.drawable.ic_launcher);
    }

    private void registerUser() {

	final String nickname = nicknameText.getText().toString();
	final String date = datepickerbutton.getText().toString();
	// All three are required. An empty nickname, an empty date label or a null region skips the
	// request and shows the error dialog instead.
	if (nickname.length() > 0 && date.length() > 0 && selectedregion != null) {
	    // The user id sent is the part of the stored id before the first "@", so "5551234@host"
	    // gives "5551234"; an id without "@" is sent whole. The session secret is passed through
	    // S.utils.md5 first.
	    Petition.userNewAccount(
		    mContext,
		    S.prefs.getMobileNumber(mContext),
		    currentGender,
		    S.prefs.getValidationCode(mContext),
		    date,
		    currentAvatarPath,
		    currentAvatarThumbPath,
		    nickname,
		    Session.get().getOperator().getOperatorid(),
		    selectedregion.getId(),
		    Session.get().getSessionid(),
		    S.utils.md5(Session.get().getSecret()),
		    S.prefs.getUserID(mContext).split("@")[0],
		    S.prefs.getPassword(mContext))
		    .setListener(new PetitionListener((BaseActivity) getActivity(), false) {

			@Override
			public void onSuccessfull(Object result) {
			    // Values are read again from the views at reply time, so edits made while the
			    // request was pending are what get saved.
			    final String nickname = nicknameText.getText().toString();
			    final String date = datepickerbutton.getText().toString();
			    Log.v("server", "bday before save is: " + datepickerbutton.getText().toString());
			    S.prefs.setUsername(mContext, nickname);

			    S.prefs.setBirthdate(mContext, date);
			    S.prefs.setRegion(mContext, selectedregion.getId());

			    S.prefs.setGender(mContext, currentGender);
			    S.prefs.setAvatarUrl(mContext, currentAvatarPath);
			    S.prefs.setAvatarThumbUrl(mContext, currentAvatarThumbPath);

			    S.prefs.setRegionName(mContext, selectedregion.getName());

			    // The user is marked logged in only after every profile value above is stored.
			    S.prefs.setLoggedIn(mContext, true);
			    Log.v("server", "bday before save is: " + date);

			    // Queued on the current thread's looper, so the activity switch runs after this
			    // callback returns. Finishing the activity closes the sign-up screen behind
			    // MainActivity.
			    new Handler().post(new Runnable() {

				@Override
				public void run() {
				    Intent i = new Intent(mContext, MainActivity.class);
				    i.putExtra("firstlaunch", true);
				    startActivity(i);

				    getActivity().finish();

				}
			    });






			}
		    }).run();
	}else {
	    // build GUI with error message
	    mActivity.showMessageDialog(getResources().getString(R.string.error_register), getResources().getString(
		    R.string.error_register_message), new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			    // Posts an empty task; after the dialog is dismissed, the form stays as it was for
			    // another try.
			    mActivity.post(new Runnable() {

				@Override
				public void run() {
				}
			    });
			}
		    });
	}
    }

    /**
     * Sends the same profile to the bound chat service as an attribute map. mBoundService is set
     * only once DardashaFragment's binding connects, so this needs the service bound. The loader
     * shown here is hidden in broadcastRecieved.
     */
    private void xmppRegisterUser(String nickname, String date) {
	mActivity.showLoader();
	HashMap<String, String> attributes = new HashMap<String, String>();


	// Trims the user id the same way as registerUser.
	String userid = S.prefs.getUserID(mContext).split("@")[0];
	String password = S.prefs.getPassword(mContext);

	if (currentGender.equals("ذكر"))
	    currentGender = "Male";
	if (currentGender.equals(""))
	    currentGender = "Female";

	attributes.put("gender", currentGender);
	attributes.put("region", selectedregion.getId());
	attributes.put("birthday", date);
	attributes.put("nickname", nickname);
	attributes.put("mobilenumber", S.prefs.getMobileNumber(mContext));
	String regid = S.prefs.getRegistrationCode(mContext);
	// Optional keys are added only when present: registrationid when non-null, session values when
	// the session is valid, and avatar links when an upload succeeded.
	if (regid != null)
	    attributes.put("registrationid", regid);
	attributes.put("authenticationcode", S.prefs.getValidationCode(mContext));
	attributes.put("operator", Session.get().getOperator().getOperatorid());
	Log.v("server", "bday is: " + date);
	if (Session.init(mContext).isValid()) {
	    attributes.put("sessionid", Session.init(mContext).getSessionid());
	    attributes.put("secret", S.utils.md5(Session.init(mContext).getSecret()));
	}

	if (currentAvatarPath.length() > 0) {
	    attributes.put("avatarurl", currentAvatarPath);
	}
	if (currentAvatarThumbPath.length() > 0) {
	    attributes.put("avatarthumburl", currentAvatarThumbPath);
	}
	mBoundService.createNewUser(userid, password,attributes);
    }



    private void openDatePicker() {
	DialogFragment dialogFragment = new StartDatePicker();
	// Making this fragment the target lets the dialog read and write the birthday fields, even
	// after it is recreated.
	dialogFragment.setTargetFragment(this, 0);
	dialogFragment.show(getFragmentManager(), "start_date_picker");
    }

    /** Static, so a recreated screen can restore it; it reaches the form through its target fragment. */
    public static class StartDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    CreateProfileFragment f = (CreateProfileFragment) getTargetFragment();
	    // Converts the stored 1-based month back to the picker's 0-based one, so 3 for March opens
	    // on index 2.
	    return new DatePickerDialog(getActivity(), this, f.startYear, f.startMonth - 1, f.startDay);
	    
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    CreateProfileFragment f = (CreateProfileFragment) getTargetFragment();
	    f.startYear = year;
	    // Stored 1-based, so the next opening starts at the chosen date. The label has no zero
	    // padding, so 5 March 1990 shows "1990-3-5", and that label text is what registration
	    // sends as the birthday.
	    f.startMonth = monthOfYear + 1;
	    f.startDay = dayOfMonth;

	    f.datepickerbutton.setText(f.startYear + "-" + f.startMonth + "-" + f.startDay);

	}
    }

    /**
     * Create a instance of this fragment.
     */
    public static BaseFragment newInstance(Registration registration) {
	CreateProfileFragment fragment = new CreateProfileFragment();
	Bundle args = new Bundle();
	// The registration goes into the arguments bundle, which the framework keeps when the fragment
	// is recreated.
	args.putSerializable(PARAM_REGISTRATION, registration);
	fragment.setArguments(args);
	return fragment;

    }

    
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Pairs with the Builder receiving savedInstanceState in onCreate, so the engine can
        // restore its own state.
        uploadEngine.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The engine returns true for results it handled; anything else goes to the default
        // handling.
        if (!uploadEngine.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



    public void onChosen(ImageUploadEngine engine, String path, boolean newPicture ,int type) {
	Log.v("tarek", "started upload");
	mActivity.showLoader();
       
        // Upload parameters are the defaults from Server plus the upload flag, the user's mobile
        // number and type "image". The file itself is sent under "uploaded_file".
        String mime = AsyncUploadTask.MIME_IMAGE;
        List<NameValuePair> params = Server.getDefaultParams(mContext);

        params.add(new BasicNameValuePair("upload", "1"));
        params.add(new BasicNameValuePair("userisdn", S.prefs.getMobileNumber(mContext)));

       

        String url = Server.uploadImage();

        params.add(new BasicNameValuePair("type","image"));
        
  	        String paramname = "uploaded_file";
  	        
  	        
  	        // If shrinking fails, the exception is logged and the original path is uploaded
  	        // unchanged.
  	        try {
  	            	path = S.ImagesManager.shrinkBitmap(path,mContext);
  	            	Log.v("messages", "path of image after compression is: " + path);
  	    	        } catch (IOException e) {
  	    		    e.printStackTrace();
  	    		}

           
            AsyncUploadTask uploader = new AsyncUploadTask(mContext, SERVICE_ID, Uri.parse(path), url, mime, params,
        	    paramname, "", "", type);
            // mReceiver, listening for the upload result action, hides the loader shown above.
            uploader.start();

            uploading = true;
      
	
    }

    public void onCanceled(ImageUploadEngine engine) {
	
    }

    public void onError(ImageUploadEngine engine, Exception ex) {
	Log.e("tarek", "error ya tarek error");
	
    }
    
    @Override
    protected void broadcastRecieved(Context context, Intent intent) {
	Log.v("tarek","broadcast recieved in createprofile");
	  mActivity.hideLoader();
	if (intent.getAction().equalsIgnoreCase("mobi.ixtevan.foochat.action.USER_CREATED")) {
	    // Same saving and navigation as a successful registerUser reply, including marking the
	    // user logged in last.
	    final String nickname = nicknameText.getText().toString();
	    final String date = datepickerbutton.getText().toString();
	    Log.v("server", "bday before save is: " + datepickerbutton.getText().toString());
	    S.prefs.setUsername(mContext, nickname);

	    S.prefs.setBirthdate(mContext, date);
	    S.prefs.setRegion(mContext, selectedregion.getId());

	    S.prefs.setGender(mContext, currentGender);
	    S.prefs.setAvatarUrl(mContext, currentAvatarPath);
	    S.prefs.setAvatarThumbUrl(mContext, currentAvatarThumbPath);

	    S.prefs.setRegionName(mContext, selectedregion.getName());

	    S.prefs.setLoggedIn(context, true);
	    Log.v("server", "bday before save is: " + date);

	    new Handler().post(new Runnable() {

		@Override
		public void run() {
		    Intent i = new Intent(mContext, MainActivity.class);
		    i.putExtra("firstlaunch", true);
		    startActivity(i);

		    getActivity().finish();

		}
	    });

	} else {
	    // Only USER_NOT_CREATED shows the error dialog; any other action is ignored.
	    if (intent.getAction().equalsIgnoreCase("mobi.ixtevan.foochat.action.USER_NOT_CREATED")) {

		// build GUI with error message
		mActivity.showMessageDialog(getResources().getString(R.string.error_user), getResources().getString(
			R.string.error_user_message), new DialogInterface.OnDismissListener() {

		    @Override
		    public void onDismiss(DialogInterface dialog) {
			mActivity.post(new Runnable() {

			    @Override
			    public void run() {
			    }
			});
		    }
	    });
	}
	}

    }
    
    @Override
    protected IntentFilter getIntentFilter() {
	// DardashaFragment uses this filter when registering chatReceiver, so only these two actions
	// reach broadcastRecieved.
	IntentFilter intentFilter = new IntentFilter();
	intentFilter.addAction("mobi.ixtevan.foochat.action.USER_CREATED");
	intentFilter.addAction("mobi.ixtevan.foochat.action.USER_NOT_CREATED");
	return intentFilter;
    }


    /**
     * These upload engine loader callbacks show and hide the hosting activity's loader.
     */
    @Override
    public void onLoadingDone() {
	((BaseActivity)getActivity()).hideLoader();
    }


    @Override
    public void onLoadingStarted() {
	((BaseActivity)getActivity()).showLoader();
    }


    @Override
    public void onResult(ImageUploadEngine.Result result) {
        // Exactly one branch runs. Canceled takes precedence over error, and any other result is
        // treated as a chosen image.
        if (result.isCanceled()) {

            onCanceled(result.getEngine());

        } else if (result.isError()) {

            onError(result.getEngine(), result.getException());
        } else {
            onChosen(result.getEngine(), result.getPath(), result.isNewfile(),result.getType());
        }

	
    }
    
}
