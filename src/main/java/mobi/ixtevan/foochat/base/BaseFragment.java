/*
 * Base for the app's fragments that keeps a typed reference to the host BaseActivity and supplies
 * empty lifecycle and dialog hooks for subclasses.
 */
package mobi.ixtevan.foochat.base;

import android.app.Activity;
import android.os.Bundle;

import com.fendatra.util.activity.impl.SkeletonFragment;

public abstract class BaseFragment extends SkeletonFragment {

	protected BaseActivity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a BaseActivity. Only the first attached activity is
		// kept, even if the fragment is later attached again.
		if (mActivity == null)
			mActivity = (BaseActivity) activity;
	}

	@Override
	public void preGUI(Bundle savedInstanceState) {

	}

	@Override
	public void postGUI(Bundle savedInstanceState) {

	}

	public void onDialogDismissed() {
	}

}
