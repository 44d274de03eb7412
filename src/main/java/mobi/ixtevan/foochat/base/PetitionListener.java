/*
 * Routes the outcome of an HTTP request to the activity's loader and message dialogs. A start
 * shows the loader, and a completion hides it and checks the BaseHandler result. Success calls
 * onSuccessfull after any message dialog closes, and error code "20" logs out and asks for a new
 * login. Other failures and connection errors show a dialog and, when dofinish is set, close the
 * activity.
 */
package mobi.ixtevan.foochat.base;

import android.content.DialogInterface;

import com.fendatra.http.Inquiry;
import com.fendatra.http.InquiryListener;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.Session;
import mobi.ixtevan.foochat.comm.json.BaseHandler;

import org.apache.http.client.ResponseHandler;

public class PetitionListener implements InquiryListener<String> {

	private BaseActivity mActivity;
	/**
	 * When true, a failed request ends the activity after its message is dismissed, or at once if
	 * no message is shown.
	 */
	private boolean dofinish = false;

	public PetitionListener(BaseActivity activity, boolean dofinish) {
		this.dofinish = dofinish;
		this.mActivity = activity;
	}

	/**
	 * Success callback for subclasses. It always runs through the activity's handler, never
	 * directly inside onRequestDone.
	 */
	public void onSuccessfull(Object result) {
	}

	protected BaseActivity getActivity() {
		return mActivity;
	}

	@Override
	public void onRequestStart(Inquiry<String> inquiry) {
		mActivity.showLoader();
	}

	@Override
	public void onRequestDone(Inquiry<String> inquiry,
			final ResponseHandler<String> result) {
		// The early return on a finishing activity also skips hideLoader and every callback, so
		// onSuccessfull does not run for such requests.
		if (mActivity.isFinishing())
			return; // the activity is not even visible anymore so no handler is
					// required to wait for the dialogs to finish ;)
		mActivity.hideLoader();
		// The cast requires every request using this listener to be built with a BaseHandler as
		// its response handler.
		final BaseHandler mHandler = (BaseHandler) result;
		// With a message to show, onSuccessfull waits until the user dismisses the dialog.
		// Otherwise it is posted at once.
		if (mHandler.isSuccessfull()) {
			if (mHandler.doShow())
				mActivity.showMessageDialog(mHandler.getMessageTitle(),
						mHandler.getMessage(), new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								mActivity.post(new Runnable() {
									public void run() {
										onSuccessfull(result);
									}
								});
							}
						});
			else
				mActivity.post(new Runnable() {
					public void run() {
						onSuccessfull(result);
					}
				});
		} else {
			// handle session expiration
			if ("20".equals(mHandler.getErrorCode())) {
				// The session is cleared before the dialog appears, and the login retry starts
				// only after the dialog is dismissed.
				Session.get().logout();
				mActivity.showMessageDialog(mHandler.getMessageTitle(),
						mHandler.getMessage(), new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								mActivity.post(new Runnable() {
									public void run() {
										mActivity.onLoginRequired();
									}
								});
							}
						});

			} else {
				if (mHandler.doShow())
					mActivity.showMessageDialog(mHandler.getMessageTitle(),
							mHandler.getMessage(),
							dofinish ? new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									mActivity.finish();
								}
							} : null);
				else if (dofinish) {
					mActivity.post(new Runnable() {
						public void run() {
							mActivity.finish();
						}
					});
				}
			}
		}
	}

	@Override
	public void onRequestError(Inquiry<String> inquiry) {
		if (mActivity.isFinishing())
			return; // the activity is not even visible anymore so no handler is
					// required to wait for the dialogs to finish ;)
		mActivity.hideLoader();
		// A connection error always shows the same localized dialog, whatever the request was, and
		// honours dofinish the same way as a server failure.
		mActivity.showMessageDialog(
				mActivity.getString(R.string.error_connection),
				mActivity.getString(R.string.error_connection_message),
				dofinish ? new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						mActivity.finish();
					}
				} : null);
	}
}
