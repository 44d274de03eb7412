/*
 * Shows a single chat screen. preGUI reads the participant, nickname, avatar and group flags from
 * the launching intent and hands them to loadChatFragment. That method packs them into a Bundle on
 * a new ChatFragment and places it in the middle content frame through replaceMiddleFragment. The
 * fragment is created only on a fresh start, and hard-keyboard configuration changes are reported
 * with toasts.
 */
package mobi.ixtevan.foochat;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.fragments.ChatFragment;

public class ChatActivity extends BaseActivity {

	public static final String EXTRA_PARTICIPANT = "participant";
	public static final String EXTRA_NICKNAME = "nickname";
	public static final String EXTRA_AVATAR = "avatarurl";
	public static final String EXTRA_IS_GROUP = "isgroup";
	public static final String EXTRA_IS_SPECIAL = "isspecial";
	public static final String EXTRA_GROUP_ID = "groupid";

	public static final String EXTRA_GROUP_NAME = "groupname";
	
	private boolean groupChat = false;
	
	private boolean isSpecial = false;
	
	public String drawingResult = "";
	public String mediaPath = "";
	public int mediaType = -1;
	
	private ChatFragment chatFragment;

	@Override
	public void preGUI(Bundle savedInstanceState) {
		super.preGUI(savedInstanceState);
		
		// Both flags default to false when the intent lacks them, which gives a one-to-one chat.
		groupChat = getIntent().getBooleanExtra(EXTRA_IS_GROUP, false);
		isSpecial = getIntent().getBooleanExtra(EXTRA_IS_SPECIAL, false);
		
		String groupId = "",groupName = "";
		
		// Group id and name are read only for special chats. A plain group chat (groupChat true,
		// isSpecial false) keeps both as "" and later passes those empty strings to the fragment.
		if(isSpecial){
			groupName = getIntent().getStringExtra(EXTRA_GROUP_NAME);
			groupId = getIntent().getStringExtra(EXTRA_GROUP_ID);
		}
		
		
		// Skipping this when state is saved avoids placing a second fragment over the one the
		// fragment manager restores; in that case chatFragment stays null in this instance.
		// Passing false keeps the first fragment off the back stack, so pressing back leaves the
		// activity.
		if (savedInstanceState == null) {
			loadChatFragment(getIntent().getStringExtra(EXTRA_PARTICIPANT),
					getIntent().getStringExtra(EXTRA_NICKNAME),
					getIntent().getStringExtra(EXTRA_AVATAR),
					groupId,groupName, groupChat,isSpecial,
					false);
		}
	}

	@Override
	public void GUI(Bundle savedInstanceState) {
	}

	@Override
	public int getContentView(Bundle savedInstanceState) {
		return R.layout.activity_chat;
	}

	/**
	 * Loads the chat fragment for the given participant or group.
	 * 
	 * @param participant
	 *            The user in the chat conversation
	 * @param nickname
	 *            The nickname of the user
	 * @param avatarurl
	 *            The avatar of the user
	 */
	public void loadChatFragment(String participant, String nickname,
			String avatarurl,String groupid,String groupName,boolean groupChat,boolean special,
			boolean addToBackStack) {

		chatFragment = new ChatFragment();
		chatFragment.setRetainInstance(true);

		Bundle args = new Bundle();
		args.putString(EXTRA_PARTICIPANT, participant);
		args.putString(EXTRA_NICKNAME, nickname);
		args.putString(EXTRA_AVATAR, avatarurl);

		args.putBoolean(EXTRA_IS_GROUP, groupChat);
		args.putBoolean(EXTRA_IS_SPECIAL, special);

		// Group extras are added only for group or special chats, so ChatFragment gets no group
		// keys in a one-to-one chat.
		if (groupChat || special) {
			args.putString(EXTRA_GROUP_ID, groupid);
			args.putString(EXTRA_GROUP_NAME, groupName);
		}

		chatFragment.setArguments(args);

		replaceMiddleFragment(chatFragment, addToBackStack);
	}

	/**
	 * This overload always adds the replacement to the back stack, so pressing back returns to the
	 * previous fragment.
	 */
	public void replaceMiddleFragment(BaseFragment middleFragment) {
		replaceMiddleFragment(middleFragment, true);
	}

	public void replaceMiddleFragment(BaseFragment middleFragment,
			boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.middleContentFrame, middleFragment);

		if (addToBackStack) {
			ft.addToBackStack(null);
		}

		ft.commit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v("abed", "onconfigurationchanged called!!!!");
		// Only the two definite hard-keyboard states show a toast; HARDKEYBOARDHIDDEN_UNDEFINED
		// shows nothing.
		if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
			Toast.makeText(mContext, "keyboard visible", Toast.LENGTH_SHORT).show();
		}else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			Toast.makeText(mContext, "keyboard hidden", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onBackPressed() {
		Log.v("abed", "back pressed in chat");
		super.onBackPressed();
	}
}
