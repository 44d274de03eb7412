/*
 * Hosts the search screen as a single SearchFragment in a content frame, with the same fragment
 * swapping and back handling as the renewal activity but no billing choices.
 */
package mobi.ixtevan.foochat;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.fragments.SearchFragment;

public class SearchActivity extends BaseActivity {

	private BaseFragment current;

	@Override
	public void preGUI(Bundle savedInstanceState) {
		super.preGUI(savedInstanceState);
		isCancellable = true;
		// Placed without a back-stack entry, so back from the search fragment leaves the activity.
		replaceMiddleFragment(new SearchFragment(), false);
	}

	@Override
	public void GUI(Bundle savedInstanceState) {

	}

	/**
	 * Forwards dialog dismissal to the fragment on screen, and skips it if none has been placed.
	 */
	@Override
	public void onDialogDismissed() {
		super.onDialogDismissed();
		if (current != null)
			current.onDialogDismissed();
	}

	public void replaceMiddleFragment(final BaseFragment middleFragment) {
		replaceMiddleFragment(middleFragment, true);
	}

	public void replaceMiddleFragment(final BaseFragment middleFragment,
			boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.middleContentFrame, middleFragment);
		if (addToBackStack)
			ft.addToBackStack(null);
		ft.commit();
		current = middleFragment;
	}

	@Override
	public int getContentView(Bundle savedInstanceState) {
		return R.layout.activity_login;
	}

	/**
	 * Pops the child stack synchronously until it is empty, then queues one asynchronous pop per
	 * entry of the activity's stack.
	 */
	public void clearBackStack() {
		int backstackCount = current.getChildFragmentManager()
				.getBackStackEntryCount();
		while (backstackCount > 0) {
			current.getChildFragmentManager().popBackStackImmediate();
			backstackCount = current.getChildFragmentManager()
					.getBackStackEntryCount();
		}

		FragmentManager fm = getSupportFragmentManager();
		for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
			fm.popBackStack();
		}
	}

	/**
	 * Back pops the current fragment's child back stack when it has entries; otherwise the default
	 * back runs.
	 */
	@Override
	public void onBackPressed() {
		int backstackCount = current.getChildFragmentManager()
				.getBackStackEntryCount();
		if (backstackCount > 0) {
			current.getChildFragmentManager().popBackStackImmediate();
		} else
			super.onBackPressed();
	}

}
