/*
 * Shows the settings screen by placing SettingsFragment in the middle content frame and tracking
 * whichever fragment was placed there last in current. The back button and clearBackStack first
 * empty the child back stack of that fragment and only then act on the activity's own fragment
 * stack.
 */
package mobi.ixtevan.foochat;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.fragments.SettingsFragment;

public class SettingsActivity extends BaseActivity {
	private BaseFragment current;

	@Override
	public void preGUI(Bundle savedInstanceState) {
		super.preGUI(savedInstanceState);
		isCancellable = true;
		// The first fragment is not added to the back stack, so pressing back on it leaves the
		// activity.
		replaceMiddleFragment(new SettingsFragment(),false);
	}
	
	@Override
	public void GUI(Bundle savedInstanceState) {
	}
	
	@Override
	public void onDialogDismissed() {
		super.onDialogDismissed();
		// current stays null until a fragment is placed, so dismissals before then are not passed
		// on.
		if(current!=null)
			current.onDialogDismissed();
	}
	
	public void replaceMiddleFragment(BaseFragment middleFragment){
		replaceMiddleFragment(middleFragment,true);
	}
	
	public void replaceMiddleFragment(BaseFragment middleFragment,boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.middleContentFrame,middleFragment);
		if(addToBackStack)
			ft.addToBackStack(null);
		ft.commit();
		current = middleFragment;
	}
	
	@Override
	public int getContentView(Bundle savedInstanceState) {
		return R.layout.activity_editprofile;
	}
	
	public void clearBackStack(){
		// popBackStackImmediate runs at once, so the count is read again after each pop until the
		// child stack is empty.
		int backstackCount = current.getChildFragmentManager().getBackStackEntryCount();
		while(backstackCount>0){
			current.getChildFragmentManager().popBackStackImmediate();
			backstackCount = current.getChildFragmentManager().getBackStackEntryCount();
		}
		FragmentManager fm = getSupportFragmentManager();
	    // popBackStack is queued rather than run at once, so the count stays the same during the
	    // loop and one pop is queued per entry.
	    for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
	        fm.popBackStack();
	    }
	}
	@Override
	public void onBackPressed() {
		// Nested screens inside the current fragment close one at a time before back reaches the
		// activity.
		int backstackCount = current.getChildFragmentManager().getBackStackEntryCount();
		if(backstackCount>0){
			current.getChildFragmentManager().popBackStackImmediate();
		}else{
			super.onBackPressed();
		}
	}
}
