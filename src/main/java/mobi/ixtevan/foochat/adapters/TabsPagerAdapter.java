/*
 * Supplies the three tabs of a fragment view pager: chats, group chats and contacts. Tab titles
 * come from string resources loaded in the constructor and are shown in upper case. getItem builds
 * a new fragment for positions 0 to 2, and getCount limits the pager to those three positions.
 */
package mobi.ixtevan.foochat.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.fragments.ChatsListFragment;
import mobi.ixtevan.foochat.fragments.ContactsListFragment;
import mobi.ixtevan.foochat.fragments.DardashaFragment;
import mobi.ixtevan.foochat.fragments.GroupChatsListFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {

	/**
	 * The English defaults are overwritten by the localized strings in the constructor, so they
	 * show only if that assignment is removed.
	 */
	private String CONTENT[] = { "Chats", "Groups", "Contacts" };
	private Context mContext;

	public TabsPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
		// update contents with strings
		CONTENT[0] = mContext.getResources().getString(R.string.chats);
		CONTENT[1] = mContext.getResources().getString(R.string.groups);
		CONTENT[2] = mContext.getResources().getString(R.string.contacts);
	}

	@Override
	public Fragment getItem(int index) {

		// An index outside 0 to 2 leaves this null. Because getCount returns 3, the pager does not
		// request such an index.
		DardashaFragment fragment = null;
		switch (index) {
		case 0:
			fragment = new ChatsListFragment();
			break;
		case 1:
			fragment = new GroupChatsListFragment();

			break;

		case 2:
			fragment = new ContactsListFragment();

			break;
		}
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The modulo keeps any position inside the array. For example, position 4 gives 4 % 3 = 1,
		// which is the groups title.
		return CONTENT[position % CONTENT.length].toUpperCase();
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}

}
