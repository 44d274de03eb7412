/*
 * Lets the user edit their nickname, birthdate, region and avatar, sends them to the server, and
 * stores them in preferences. preGUI loads the cached region list, fetching and caching it when
 * absent, and splits the saved birthdate. GUI then fills the form from preferences. An avatar is
 * picked through ImageUploadEngine, shrunk and sent by an AsyncUploadTask, and mReceiver handles
 * the upload result broadcast only between onResume and onPause. On submit, a changed nickname is
 * first checked for uniqueness; updateProfile then sends the form with the uploaded avatar links,
 * and on success the preferences are updated and the activity finishes.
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
import java.util.List;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.Session;
import mobi.ixtevan.foochat.adapters.RegionAdapter;
import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.base.PetitionListener;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.Server;
import mobi.ixtevan.foochat.comm.json.BaseHandler;
import mobi.ixtevan.foochat.comm.json.ImageUploadHandler;
import mobi.ixtevan.foochat.comm.json.RegionHandler;
import mobi.ixtevan.foochat.comm.json.UniqueNameHandler;
import mobi.ixtevan.foochat.comm.json.objects.Region;
import mobi.ixtevan.foochat.utils.S;
import mobi.jalviza.imageuploader.ImageUploadEngine;
import mobi.jalviza.imageuploader.LoadingListener;
import mobi.fendatra.lebanesephotos.upload.AsyncUploadTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EditProfileFragment extends BaseFragment implements View.OnClickListener, ImageUploadEngine.MediaChooseCallback,LoadingListener{
    
    /**
     * Passed to AsyncUploadTask as its service id.
     */
    public static final int SERVICE_ID = 0x90909090;
	private static final String PARAM_REGISTRATION = "registrationparam";
	private ImageViewLoading imagebutton;
	private TextView edittext;
    private LinearLayout registerbutton;
    private Button datepickerbutton;
    private EditText nicknameText;
    private Spinner regionSpinner;
	private boolean uploading = false;
	Region[] regions;
    private Spinner genderSpinner;
    /**
     * Gender is read from preferences only, and the spinner is disabled, so this value is set only
     * in GUI.
     */
    private String currentGender = "Male";
    /**
     * Both avatar paths stay empty until an upload succeeds; updateProfile sends whatever they
     * hold at submit time.
     */
    private String currentAvatarThumbPath = "";
    private String currentAvatarPath = "";
    private boolean regionsCached = false;
    private Region selectedregion;
	private ImageUploadEngine uploadEngine;
    @Override
	public void preGUI(Bundle savedInstanceState) {
		super.preGUI(savedInstanceState);
		
		
        uploadEngine = new ImageUploadEngine.Builder(this, savedInstanceState).setLoadingListener(this).build();

		regions = (Region[]) S.cache.load(mContext, "regions");
        // The saved birthdate must be three dash-separated integers, year first. For example,
        // "1990-5-3" gives year 1990, month 5 and day 3; these overwrite the field defaults.
        String[] bday = S.prefs.getBirthdate(mContext).split("-");
        Log.v("dev","bday is : "+S.prefs.getBirthdate(mContext));
        startYear = Integer.parseInt(bday[0]);
        startMonth = Integer.parseInt(bday[1]);
        startDay = Integer.parseInt(bday[2]);

		if(regions==null){
			// With no cached regions, they are fetched for the saved country and cached under the
			// same key. GUI also calls setRegionAdapter, so whichever of the fetch or GUI finishes
			// later binds the spinner.
			Petition.getLocations(mContext, S.prefs.getCountryIso(mContext)).setListener(new PetitionListener((BaseActivity) getActivity(), false){
				@Override
				public void onSuccessfull(Object result) {
					super.onSuccessfull(result);
					RegionHandler hand = (RegionHandler)result;
					regions = hand.regions;
					S.cache.save(mContext, "regions", regions);
                    setRegionAdapter();
				}
			}).run();
		}
	}

    
    @Override
    public void onPause() {
    	super.onPause();
    	// Paired with the register call in onResume: an upload result broadcast that arrives while
    	// paused is not delivered to this fragment.
    	LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }
    
	@Override
	public void GUI(Bundle state) {
		
		trackPage("EditProfile");
		datepickerbutton = (Button) findViewById(R.id.birthbutton);
		registerbutton = (LinearLayout) findViewById(R.id.registerButton);
		genderSpinner = (Spinner)findViewById(R.id.genderSpinner);
		regionSpinner = (Spinner)findViewById(R.id.regionSpinner);
		nicknameText = (EditText) findViewById(R.id.nickname);
		imagebutton = (ImageViewLoading) findViewById(R.id.uploadimage);
		edittext = (TextView) findViewById(R.id.edittext);
		
        datepickerbutton.setOnClickListener(this);
		registerbutton.setOnClickListener(this);
        imagebutton.setOnClickListener(this);
        String avatarurl = S.prefs.getAvatarUrl(mContext);
        // A stored avatar URL longer than 10 characters counts as set: the label switches to
        // "edit" and the image loads from that URL.
        if(avatarurl!=null&&avatarurl.length()>10){
        	
        	edittext.setText(getResources().getString(R.string.edit));
        	imagebutton.setImageDrawable(avatarurl);
        }
        datepickerbutton.setText(startYear+"-"+startMonth+"-"+startDay);
        nicknameText.setText(S.prefs.getUsername(mContext));
        int position = 0;
        // Anything other than "Female", including no saved value, selects position 0 and "Male".
        if(S.prefs.getGender(mContext) != null && S.prefs.getGender(mContext).equals("Female")){
        	position = 1;
        }
        currentGender = position == 1 ? "Female" : "Male";
        genderSpinner.setSelection(position);
		genderSpinner.setEnabled(false);
		
	    regionSpinner = (Spinner)findViewById(R.id.regionSpinner);
	    regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            // Keeps selectedregion in step with the spinner, because updateNow sends its id.
	            selectedregion = (Region) parent.getItemAtPosition(position);
	        }

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
	    });
        setRegionAdapter();
    }

    
    private void setRegionAdapter(){
        if(regions !=null){
    		RegionAdapter adapter = new RegionAdapter(getActivity(), regions, getFendatraFontProvider());
    	    int position=0;
    	    // Looks for the saved region id; if several match the last one wins, and if none
    	    // matches the first region is chosen. selectedregion is set here directly so that
    	    // updateUser has a region before the spinner reports a selection.
    	    for(int i =0;i<regions.length;i++){
    	    	if(regions[i].getId().equals(S.prefs.getRegion(mContext))){
    	    		position = i;
    	    	}
    	    }
    	    selectedregion = regions[position];
    	    regionSpinner.setAdapter(adapter);
    	    regionSpinner.setSelection(position);
        }
    }
	@Override
	public int getContentView(Bundle state) {
		return R.layout.fragment_editprofile;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.registerButton:
            updateUser();
		break;
        case R.id.uploadimage:
            openImagePicker();
        break;
        case R.id.birthbutton:
            openDatePicker();
            break;
		}
	}
    private void openImagePicker(){
        uploadEngine.performImageAsk(R.string.app_name, R.string.newphoto, R.string.oldphoto, R.string.choose, R.drawable.ic_launcher);
    }
	private void updateUser() {
		final String nickname = nicknameText.getText().toString();
		final String date = datepickerbutton.getText().toString();
		// Nickname and birthdate must both be non-empty and a region chosen (none is while the
		// regions have not come), otherwise an error dialog is shown.
		if(nickname.length()>0&&date.length()>0&&selectedregion!=null){
			// The server uniqueness check runs only when the nickname has changed, and the update
			// then runs only if the server reports the name as available.
			if(!nickname.equals(S.prefs.getUsername(mContext))){
				
				Petition.checkUniqueUsername(mContext, nickname, S.prefs.getMobileNumber(mContext)).setListener(new PetitionListener((BaseActivity) getActivity(), false){
					@Override
					public void onSuccessfull(Object result) {
						UniqueNameHandler handler = (UniqueNameHandler) result;
						if (handler.available) {
							updateNow(nickname,date);
						}
					}
				}).run();
			}else{
				
				updateNow(nickname,date);
			}
		}else{
			mActivity.showMessageDialog(getResources().getString(R.string.error_register), getResources().getString(R.string.error_register_message), new DialogInterface.OnDismissListener() {
				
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
	
	private void updateNow(final String nickname, final String date) {
		// selectedregion is non-null here, because updateUser checked it before calling.
		Petition.updateProfile(mContext, currentGender, selectedregion.getId(), date, nickname, currentAvatarPath, currentAvatarThumbPath).setListener(new PetitionListener((BaseActivity) getActivity(), false){
			@Override
			public void onSuccessfull(Object result) {
				super.onSuccessfull(result);
				BaseHandler hand = (BaseHandler)result;
				if(hand.isSuccessfull()){
					
					
					// Preferences are written only after the server reports success, so a failed
					// update leaves the stored profile unchanged.
					S.prefs.setUsername(mContext, nickname);
					S.prefs.setBirthdate(mContext, date);
				    S.prefs.setRegion(mContext, selectedregion.getId());
				    S.prefs.setRegionName(mContext, selectedregion.getName());
				    S.prefs.setGender(mContext, currentGender);
				    
				    Log.v("dev", "avatar thumb url: "+currentAvatarThumbPath+" and avatar url: "+currentAvatarPath);
				    
				    getActivity().finish();
				}
			}
		}).run();
	}
	private void openDatePicker() {
		// The target fragment is how StartDatePicker reads and writes this form's date fields.
		DialogFragment dialogFragment = new StartDatePicker();
		dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "start_date_picker");
		
	}
	
	/**
	 * Defaults are today's day and 1-based month, eighteen years back; preGUI replaces them with
	 * the saved birthdate.
	 */
	Calendar c = Calendar.getInstance();
    int startYear = c.get(Calendar.YEAR)-18;
    int startMonth = c.get(Calendar.MONTH)+1;
    int startDay = c.get(Calendar.DAY_OF_MONTH);
    
    /** Static, so a recreated screen can restore it; it reaches the form through its target fragment. */
    public static class StartDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            EditProfileFragment f = (EditProfileFragment) getTargetFragment();
            // DatePickerDialog months are 0-based while the fields are 1-based. For example,
            // stored month 5 opens the dialog at 4, and a picked 4 is stored back as 5.
            return new DatePickerDialog(getActivity(), this, f.startYear, f.startMonth-1, f.startDay);
        }
    
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            EditProfileFragment f = (EditProfileFragment) getTargetFragment();
        	f.startYear = year;
        	f.startMonth = monthOfYear+1;
        	f.startDay = dayOfMonth;
            f.datepickerbutton.setText(f.startYear+"-"+f.startMonth+"-"+f.startDay);
        }
        
    }
    
	/**
	 * This handles the upload result broadcast. If parsing fails, the error is only logged and
	 * the upload counts as failed.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The reply JSON comes in the "reply" extra, and the loader is hidden whatever the
			// outcome.
			uploading = false;
		    ImageUploadHandler hand = new ImageUploadHandler(mContext);
            String result = intent.getStringExtra("reply");
		    mActivity.hideLoader();
		    
		    try{
		    	hand.parse(result);
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
			
			// The "result" extra and a parsed image decide success. A missing extra counts as failure.
			if(intent.getIntExtra("result", 0)==Activity.RESULT_OK&&hand.image!=null){
				Toast.makeText(mContext, "SUCCESS", Toast.LENGTH_SHORT).show();
				// On success the thumbnail is shown, and both links are saved to the fields for
				// updateProfile and to preferences at once, before the profile itself is
				// submitted.
				imagebutton.setImageDrawable(hand.image.getThumblink());
				edittext.setText(getResources().getString(R.string.edit));
				currentAvatarThumbPath=hand.image.getThumblink();
				currentAvatarPath=hand.image.getLink();
				S.prefs.setAvatarUrl(mContext, currentAvatarPath);
				S.prefs.setAvatarThumbUrl(mContext, currentAvatarThumbPath);
			}else{
				Toast.makeText(mContext, "upload failed", Toast.LENGTH_SHORT).show();
			}
		}
		
	};



	@Override
	public void onSaveInstanceState(Bundle outState) {
		uploadEngine.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The engine consumes the results of its own picker requests; any other result goes to the
	    // base class.
	    if (uploadEngine.onActivityResult(requestCode, resultCode, data))
	        return;
	    super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the upload request: the server's default params plus upload flags, the session id and
	 * secret, the device id and the phone number, with the file sent under "uploaded_file".
	 */
	public void onChosen(ImageUploadEngine engine, String path, boolean newPicture, int type) {
		 Log.v("dev","started upload");
         mActivity.showLoader();
         String mime = AsyncUploadTask.MIME_IMAGE;
         List<NameValuePair> params = Server.getDefaultParams(mContext);
         params.add(new BasicNameValuePair("upload", "1"));
         String url = Server.uploadImage();

         params.add(new BasicNameValuePair("type", "image"));
         params.add(new BasicNameValuePair("profileimage", "1"));
         params.add(new BasicNameValuePair("session", Session.get().getSessionid()));
         params.add(new BasicNameValuePair("sessionsecret", Session.get().getSecret()));
         params.add(new BasicNameValuePair("deviceid", S.prefs.getDeviceId(mContext)));
         params.add(new BasicNameValuePair("userisdn", S.prefs.getMobileNumber(mContext)));

         
         String paramname = "uploaded_file";
         //check for file size and reduce if necessary

         try {
        	 // If shrinking throws, the original path is uploaded unchanged.
        	 path = S.ImagesManager.shrinkBitmap(path, mContext);
             Log.v("messages", "path of image after compression is: "+path );
         } catch (IOException e) {
             e.printStackTrace();
         }

         AsyncUploadTask uploader = new AsyncUploadTask (mContext, SERVICE_ID, Uri.parse(path), url, mime,
                 params, paramname, "", "", type);
         uploader.start();
         // uploading stays true until mReceiver handles an upload result broadcast.
         uploading = true;
	}


	public void onCanceled(ImageUploadEngine engine) {
		
	}


	public void onError(ImageUploadEngine engine, Exception ex) {
		Log.e("dev","error ya dev error");
	}


	@Override
	public void onLoadingDone() {
		( (BaseActivity)(this.getActivity())).hideLoader();		
	}


	/**
	 * Engine loading callbacks drive the host's loader, so the host activity must be a
	 * BaseActivity.
	 */
	@Override
	public void onLoadingStarted() {
		( (BaseActivity)(this.getActivity())).showLoader();
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver ,new IntentFilter("mobi.ixtevan.foochat.action.UPLOAD_RESULT"));
	}
	@Override
	public void onResult(ImageUploadEngine.Result result) {
		// Exactly one handler runs for each result: cancel is checked first, then error, and
		// otherwise the chosen path is uploaded.
		if (result.isCanceled()) {
			onCanceled(result.getEngine());
		} else if (result.isError()) {
			onError(result.getEngine(), result.getException());
		} else {
			onChosen(result.getEngine(), result.getPath(), result.isNewfile(), result.getType());
		}
	}
}
