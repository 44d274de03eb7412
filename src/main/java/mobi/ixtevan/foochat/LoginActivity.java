/*
 * Hosts the login flow in one frame, where each step replaces the fragment shown. preGUI picks the
 * first step: an unvalidated user gets a validation fragment chosen by the operator's billing
 * model. A validated user who is not logged in gets profile creation. Back presses first unwind
 * the child stack of the current fragment.
 */
package mobi.ixtevan.foochat;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.fragments.CreateProfileFragment;
import mobi.ixtevan.foochat.fragments.INValidationFragment;
import mobi.ixtevan.foochat.fragments.MOValidationFragment;
import mobi.ixtevan.foochat.utils.S;

public class LoginActivity extends BaseActivity {
	@Override
	public void preGUI(Bundle state) {
		super.preGUI(state);
		if (!S.prefs.isValidated(mContext)) {
			String billingmodel = Session.get().getOperator()
					.getBillingmodel();
			Log.v("operator", "billingmodel is: " + billingmodel);
			// MOMT selects MO validation, IM or IN selects IN validation, and any other model
			// places no fragment.
			if (billingmodel.equals("MOMT"))
				replaceMiddleFragment(new MOValidationFragment(), false);
			else if (billingmodel.equals("IM") || billingmodel.equals("IN"))
				replaceMiddleFragment(new INValidationFragment(), false);
		} else {
			// Validated and logged in: no fragment is placed.
			if (!S.prefs.isLoggedIn(mContext))
				replaceMiddleFragment(new CreateProfileFragment(), false);
		}
	}

	@Override
	public void GUI(Bundle state) {

	}

	/**
	 * Last fragment placed in the frame; back handling and clearBackStack use its child fragment
	 * manager.
	 */
	private BaseFragment current;

	public void replaceMiddleFragment(BaseFragment middleFragment) {
		replaceMiddleFragment(middleFragment, true);
	}

	/**
	 * preGUI passes false, so back from the first step cannot reveal an empty frame.
	 */
	public void replaceMiddleFragment(BaseFragment middleFragment,
			boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		ft.replace(R.id.middleContentFrame, middleFragment);
		if (addToBackStack)
			ft.addToBackStack(null);
		ft.commit();

		current = middleFragment;
	}

	@Override
	public int getContentView(Bundle state) {
		return R.layout.activity_login;
	}

	/**
	 * Does nothing until a fragment has been placed. Child entries are popped at once, one by one,
	 * until none remain.
	 */
	public void clearBackStack() {
		if (current != null) {
			int backstackCount = current.getChildFragmentManager()
					.getBackStackEntryCount();
			while (backstackCount > 0) {
				current.getChildFragmentManager()
						.popBackStackImmediate();
				backstackCount = current.getChildFragmentManager()
						.getBackStackEntryCount();
			}

			FragmentManager fm = getSupportFragmentManager();
			// popBackStack is asynchronous, so the count stays the same during the loop and one
			// pop is queued per entry.
			for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
				fm.popBackStack();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// A pending child entry is popped first; only an empty child stack falls through to the
		// default back behaviour.
		if (current != null) {
			int backstackCount = current.getChildFragmentManager()
					.getBackStackEntryCount();
			if (backstackCount > 0)
				current.getChildFragmentManager().popBackStackImmediate();
			else
				super.onBackPressed();
		} else
			super.onBackPressed();
	}
}
