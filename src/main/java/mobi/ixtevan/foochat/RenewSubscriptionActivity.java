/*
 * Shows the subscription renewal flow in a single content frame, choosing its first fragment in
 * preGUI. For a room, the operator's room billing model picks it: "MT" gives a PIN renewal
 * fragment, and "MOMT" gives a validation fragment built from the shortcode and message extras.
 * Any other model adds no fragment. Outside a room, a general renewal fragment is shown. Back
 * presses unwind the current fragment's child back stack before leaving.
 */
package mobi.ixtevan.foochat;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.fragments.MOValidationFragment;
import mobi.ixtevan.foochat.fragments.RenewPinFragment;
import mobi.ixtevan.foochat.fragments.RenewSubscriptionFragment;

public class RenewSubscriptionActivity extends BaseActivity {

	/**
	 * The fragment last placed by replaceMiddleFragment; back handling and clearBackStack work on
	 * its child fragments.
	 */
	private BaseFragment current;
	
	// Extras
	public static final String EXTRA_SHORTCODE = "shortcode";
	public static final String EXTRA_IS_ROOM = "isroomextra";
	public static final String EXTRA_ROOM_ID = "roomidextra";
	public static final String EXTRA_MESSAGE = "message";
	private boolean isRoom = false;
	private String roomid = "";

	private String shortcode = "";
	private String message = "";


	/**
	 * Left empty: MainActivity sends unauthorized users to this screen, so here the callback takes
	 * no action.
	 */
	@Override
	public void userUnauthorized() {
	}

	@Override
	public void preGUI(Bundle savedInstanceState) {
		super.preGUI(savedInstanceState);
		isRoom = getIntent().getBooleanExtra(EXTRA_IS_ROOM, false);
		roomid = getIntent().getStringExtra(EXTRA_ROOM_ID);
		Log.v("abed", "isroom: " + isRoom);
		if(isRoom){
			String billingtype = Session.get().getOperator().getRoombillingmodel();
			if(billingtype.equals("MT")){
				// The first fragment is placed without a back-stack entry, so back from it leaves
				// the activity.
				replaceMiddleFragment(RenewPinFragment.newInstance(isRoom, roomid), false);
			}
			else if(billingtype.equals("MOMT")){
				shortcode = getIntent().getStringExtra(EXTRA_SHORTCODE);
				message = getIntent().getStringExtra(EXTRA_MESSAGE);
				replaceMiddleFragment(MOValidationFragment.newInstance(isRoom, roomid, message, shortcode), false);
			}
		}else{
			replaceMiddleFragment(new RenewSubscriptionFragment(), false);
		}
	}

	@Override
	public void GUI(Bundle savedInstanceState) {

	}

	public void replaceMiddleFragment(final BaseFragment middleFragment) {
		replaceMiddleFragment(middleFragment, true);
	}

	/**
	 * Replaces whatever is in middleContentFrame and records the new fragment in current; the
	 * one-argument form always adds a back-stack entry.
	 */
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
	 * Pops the current fragment's child stack synchronously until it is empty. Because
	 * popBackStack is asynchronous, the count does not drop during the loop, so one pop is queued
	 * for each entry of the activity's stack.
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
	 * Back goes to the child back stack first. A RenewPinFragment can refuse through canGoBack,
	 * and then the press does nothing. With an empty child stack the default back runs.
	 */
	@Override
	public void onBackPressed() {
		int backstackCount = current.getChildFragmentManager()
				.getBackStackEntryCount();
		if (backstackCount > 0) {
			if (current instanceof RenewPinFragment) {
				RenewPinFragment renew = (RenewPinFragment) current;
				if (renew.canGoBack()) {
					current.getChildFragmentManager().popBackStackImmediate();
				}
			} else {
				current.getChildFragmentManager().popBackStackImmediate();
			}
		} else
			super.onBackPressed();
	}

}
