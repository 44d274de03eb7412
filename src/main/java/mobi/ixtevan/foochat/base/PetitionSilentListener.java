/*
 * Listener variant for background requests that shows no loader or dialogs and never finishes the
 * activity. onRequestDone calls onSuccessfull or onSuccessfullNot directly, without posting, from
 * the BaseHandler success flag. Connection errors are ignored unless a subclass overrides
 * onRequestError.
 */
package mobi.ixtevan.foochat.base;

import com.fendatra.http.Inquiry;

import mobi.ixtevan.foochat.comm.json.BaseHandler;

import org.apache.http.client.ResponseHandler;

public class PetitionSilentListener extends PetitionListener {

	public PetitionSilentListener(BaseActivity activity) {
		super(activity, false);
	}

	@Override
	public void onSuccessfull(Object result) {
	}

	/**
	 * Called instead of onSuccessfull when the server reports failure, including the error-code
	 * path that PetitionListener would treat as a logout.
	 */
	public void onSuccessfullNot(Object result) {
	}

	@Override
	public void onRequestError(Inquiry<String> inquiry) {

	}

	@Override
	public void onRequestStart(Inquiry<String> inquiry) {

	}

	@Override
	public void onRequestDone(Inquiry<String> inquiry,
			ResponseHandler<String> result) {
		BaseHandler mHandler = (BaseHandler) result;
		if (mHandler.isSuccessfull()) {
			onSuccessfull(result);
		} else
			onSuccessfullNot(result);
	}
}
