/*
 * Base for the app's activities, combining presence reporting, push registration, language
 * tracking, authorization handling and a shared loading dialog. Two flags set in startActivity and
 * finish let onPause tell leaving the app apart from moving to another of its own screens or
 * closing this one. onResume resets those flags, reports the app online again after a background
 * period and restarts the activity if the stored language changed. preGUI must run before post or
 * the dialog methods, because it creates both handlers. A broadcast receiver registered in
 * onResume and unregistered in onPause routes unauthorized and logged-out events to overridable
 * hooks.
 */
package mobi.ixtevan.foochat.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.fendatra.http.Inquiry;
import com.fendatra.util.activity.impl.SkeletonActivity;

import mobi.ixtevan.foochat.App;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.push.PushService;
import mobi.ixtevan.foochat.utils.S;

public abstract class BaseActivity extends SkeletonActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	protected boolean isCancellable = false;
	/**
	 * Created in preGUI and registered and unregistered on every resume and pause, so both calls
	 * must stay paired.
	 */
	private AuthorizeReciever reciever;
	/**
	 * Holds the language seen at the last pause. onResume compares it with the app's current
	 * language to decide on a restart.
	 */
	private String currentLocale;
	private Dialog dialog;
	/**
	 * A child activity that returns this result code triggers a silent login retry in
	 * onActivityResult.
	 */
	private static final int RESULT_LOGOUT = 1111;

	/**
	 * Hook called from onPause when this activity is finishing. By default it does nothing, so
	 * closing a screen does not mark the user away.
	 */
	public void sendByeToServerWhenFinishing() {

	}

	/**
	 * Default response to an unauthorized state, either from the broadcast or from the status
	 * check in onResume. It only closes the activity, and subclasses may override it.
	 */
	public void userUnauthorized() {
		Log.v("tomas", "Base activity unauthorized called");
		finish();
	}

	public void userLoggedOut() {
		finish();
	}

	/**
	 * Broadcasts the away status locally and records that the app is in the background. The next
	 * onResume in any BaseActivity then sends the online status.
	 */
	public void sendByeToServer() {

		// SENDING BYE
		Log.v("presence", "SENDING BYE TO SERVER");
		Intent intent = new Intent();
		intent.setAction("mobi.ixtevan.foochat.action.SET_STATUS_AWAY");
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		((App) getApplication()).isInBackground = true;
	}

	/**
	 * isJumping marks a move to another activity and isFinishing marks that finish was called.
	 * Both are cleared in onResume. This field is separate from Activity.isFinishing(), which the
	 * dialog code calls.
	 */
	private boolean isJumping = false, isFinishing = false;

	@Override
	public void startActivity(Intent intent) {
		isJumping = true;
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		isJumping = true;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void finish() {
		isFinishing = true;
		super.finish();
	}

	@Override
	public void preGUI(Bundle savedInstanceState) {

		dialogHandler = new Handler();
		reciever = new AuthorizeReciever();

		// With no stored registration id the device registers with GCM. Otherwise the id is sent
		// to the server again only when the last update is older than one day.
		final String regId = GCMRegistrar.getRegistrationId(mContext);
		if (regId == null || regId.equals("")) {
			GCMRegistrar.register(mContext, PushService.ID);
		} else {
			// refresh the push registration on the server at most once a day
			long milli = S.prefs.getLastPushUpdate(mContext);
			// 24 * 3600 * 1000 = 86,400,000 ms. The L suffix makes the product a long.
			long delta_dayMilli = 24 * 3600 * 1000L;
			if (System.currentTimeMillis() - milli > delta_dayMilli) {
				PushService.register(mContext, regId);
			}
		}

		mHandler = new Handler();
		currentLocale = ((App) getApplication()).getCurrentLanguage();

	}

	@Override
	public void postGUI(Bundle savedInstanceState) {
	}

	public void changeLanguage(String language) {
		((App) getApplication()).updateLanguage(language);
	}

	/**
	 * The order here matters. The receiver is removed first, then presence is reported, then the
	 * language is saved and the preference listener removed before the superclass call.
	 */
	@Override
	protected void onPause() {
		unregisterReceiver(reciever);

		// Finishing calls the finishing hook instead of sending bye. Starting another activity
		// sends nothing, because that activity's onResume takes over. Only a pause with neither
		// flag set means the app went to the background.
		if (isFinishing)
			sendByeToServerWhenFinishing();
		else if (!isJumping)
			sendByeToServer();

		// The stored language is read with App.getFirstLanguage() as the default. This lets
		// onResume detect a change made while this activity was paused.
		currentLocale = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getString("shushlang", App.getFirstLanguage());

		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();

		Log.v("tomas",
				"onResume IS IN BACKGROUND: "
						+ ((App) getApplication()).isBackground());
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		if (key.equals("shushlang")) {
			restartActivity();
		}
	}

	/**
	 * finish sets isFinishing before the relaunch, so the following onPause calls the finishing
	 * hook instead of reporting the app as away.
	 */
	protected void restartActivity() {
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	@Override
	protected void onResume() {

		// Both flags are cleared so the next pause is judged only on what happens after this
		// resume.
		isJumping = false;
		isFinishing = false;

		super.onResume();

		// listen for authorization events
		IntentFilter filter = new IntentFilter();
		filter.addAction("mobi.ixtevan.foochat.action.AUTHORIZED");
		filter.addAction("mobi.ixtevan.foochat.action.UNAUTHORIZED");
		filter.addAction("mobi.ixtevan.foochat.action.LOGGED_OUT");
		registerReceiver(reciever, filter);

		// A logged-in user whose stored status is 1 is handled as unauthorized. The online
		// broadcast, the language check and the preference listener are then all skipped.
		if (S.prefs.isLoggedIn(mContext)
				&& S.prefs.getUserStatus(mContext) == 1) {
			userUnauthorized();
		} else {

			// SENDING HI
			if (((App) getApplication()).isInBackground) {
				Log.v("presence", " SENDING HI TO SERVER ");
				Intent onlineIntent = new Intent();
				onlineIntent.setAction("mobi.ixtevan.foochat.action.SET_STATUS_ONLINE");
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(
						onlineIntent);

				((App) getApplication()).isInBackground = false;
			}

			// The preference listener is registered only when no restart is needed, so a restart
			// cannot be triggered twice by one language change.
			if (((App) getApplication()).requiresRestart(currentLocale)) {
				restartActivity();
			} else {
				PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.registerOnSharedPreferenceChangeListener(this);
			}
		}

	}

	private Handler mHandler;

	/**
	 * mHandler is created in preGUI, so calling post before that fails with a null handler.
	 */
	public void post(Runnable r) {
		mHandler.post(r);
	}

	public void showLoader() {
		showLoadingDialog(getString(R.string.loading),
				getString(R.string.loading_message));
	}

	private Handler dialogHandler;

	/**
	 * Posting to dialogHandler lets callers on any thread show the dialog. Any earlier dialog is
	 * dismissed first, so at most one loading dialog is tracked in dialog.
	 */
	@Override
	public void showLoadingDialog(final String title, final String message) {
		dialogHandler.post(new Runnable() {

			public void run() {
				if (dialog != null && !isFinishing())
					dialog.dismiss();
				// The last argument decides whether the user may cancel the dialog. A cancel then
				// reaches onDialogDismissed through the dismiss listener.
				dialog = ProgressDialog.show(BaseActivity.this, title,
						message, true, isCancellable);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						onDialogDismissed();
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Hook for subclasses, called when the loading dialog is dismissed by any means other than
	 * dismissLoadingDialog.
	 */
	public void onDialogDismissed() {
	}

	@Override
	public void dismissLoadingDialog() {
		dialogHandler.post(new Runnable() {

			public void run() {
				if (dialog != null && !isFinishing()) {
					// The listener is removed first so a programmatic dismiss does not call
					// onDialogDismissed. Only user cancels and replacements by showLoadingDialog
					// reach it.
					dialog.setOnDismissListener(null);
					dialog.dismiss();
				}
			}
		});
	}

	public void hideLoader() {
		dismissLoadingDialog();
	}

	/**
	 * Logs in again with the stored user id and password through a silent listener, so no loader
	 * or message dialog appears and the result is not handled here.
	 */
	public void onLoginRequired() {
		Petition.getUserLogin(mContext,
				S.prefs.getUserID(mContext),
				S.prefs.getPassword(mContext))
				.setListener(new PetitionSilentListener(this) {

					@Override
					public void onRequestStart(Inquiry<String> inquiry) {

					}

					@Override
					public void onSuccessfull(Object result) {

						super.onSuccessfull(result);
					}

					@Override
					public void onRequestError(Inquiry<String> inquiry) {

						super.onRequestError(inquiry);
					}

				}).run();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_LOGOUT) {
			onLoginRequired();
		}
	}

	public class AuthorizeReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("tomas",
					"Broadcast event received in base activity: "
							+ intent.getAction());
			if (intent.getAction().equalsIgnoreCase(
					"mobi.ixtevan.foochat.action.AUTHORIZED")) {
				// nothing to do when authorized
			} else if (intent.getAction().equalsIgnoreCase(
					"mobi.ixtevan.foochat.action.UNAUTHORIZED")) {
				userUnauthorized();
			} else if (intent.getAction().equalsIgnoreCase(
					"mobi.ixtevan.foochat.action.LOGGED_OUT")) {
				userLoggedOut();
			}
		}
	}

	/**
	 * Both overloads look up the TextView by id. A value of null hides the view, as INVISIBLE
	 * keeping its space or as GONE removing it, while any other value sets the text and makes the
	 * view visible.
	 */
	public void setTextOrInvisible(int resourceId, String value) {
		TextView tv = (TextView) findViewById(resourceId);
		setTextOrInvisible(tv, value);
	}

	public void setTextOrGone(int resourceId, String value) {
		TextView tv = (TextView) findViewById(resourceId);
		setTextOrGone(tv, value);
	}

	public static void setTextOrInvisible(TextView textView, String value) {
		setTextOr(textView, value, View.INVISIBLE);
	}

	public static void setTextOrGone(TextView textView, String value) {
		setTextOr(textView, value, View.GONE);
	}

	private static void setTextOr(TextView textView, String value,
			int visibilityIfNull) {
		if (value == null) {
			textView.setVisibility(visibilityIfNull);
		} else {
			textView.setText(value);
			textView.setVisibility(View.VISIBLE);
		}
	}
}
