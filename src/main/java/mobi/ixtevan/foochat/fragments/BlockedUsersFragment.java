/*
 * Lists the users the server reports as blocked for the current user. onCreate builds the
 * blocked-users Petition and starts it at once. Its listener either hides the empty-state view and
 * builds a fresh adapter from the returned users, or shows that view when the count is zero.
 * Tapping a user registers a chat and opens ChatActivity with participant, nickname and avatarurl
 * extras. If the dialog is dismissed while the request is still running, the request is stopped
 * and the screen is left.
 */
package mobi.ixtevan.foochat.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import mobi.ixtevan.foochat.ChatActivity;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.adapters.SearchResultsAdapter;
import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.PetitionListener;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.json.BlockedUsersHandler;
import mobi.ixtevan.foochat.comm.json.objects.User;
import mobi.ixtevan.foochat.utils.S;

public class BlockedUsersFragment extends DardashaFragment {

	private ArrayList<User> users;
	private ListView mResultsList;
	private SearchResultsAdapter mResultsAdapter;

	private View blockedtv;
	
	private LinearLayout backbutton;
	
	Petition req;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The success callback uses blockedtv and mResultsList, which are only assigned in GUI, so
		// it depends on GUI having run before the result arrives.
		req = Petition.getBlockedUsers(mContext, S.prefs.getUserID(mContext));
		req.setListener(new PetitionListener((BaseActivity)getActivity(), false) {

			@Override
			public void onSuccessfull(Object result) {
				super.onSuccessfull(result);
				BlockedUsersHandler hand = (BlockedUsersHandler) result;
				
				// A count of zero leaves users null and no adapter set; it only reveals the "no
				// blocked users" view.
				if(hand.count>0){
					blockedtv.setVisibility(View.GONE);
					users = hand.users;
					// initChatsList creates a new adapter on every success, so the notify call
					// that follows acts on that fresh adapter.
					initChatsList();
					mResultsAdapter.notifyDataSetChanged();
				}else{
					blockedtv.setVisibility(View.VISIBLE);

				}
			}
		}).run();
	}
	

	@Override
	public void onDialogDismissed() {
		super.onDialogDismissed();
		
		// Only a request still in RUNNING state is cancelled; a dismissal after it finished does
		// nothing beyond the superclass handling.
		if(req!=null && req.getStatus()== AsyncTask.Status.RUNNING){
			req.stopExecution();
			mActivity.onBackPressed();
		}
	}
	
	@Override
	public void GUI(Bundle state) {
		mResultsList = (ListView)findViewById(R.id.chatsList);	

		blockedtv = findViewById(R.id.noblockedtv);
		backbutton = (LinearLayout)findViewById(R.id.backButton);
		backbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		mResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				User user = (User)mResultsAdapter.getItem(position);
				
				// The chat is registered before ChatActivity starts, so the participant already
				// exists when that activity opens.
				addChat(user.getUserid() , user.getNickname(), user.getAvatarurl());

				Intent intent = new Intent(mContext, ChatActivity.class);
				intent.putExtra("participant", user.getUserid());
				intent.putExtra("nickname", user.getNickname());
				intent.putExtra("avatarurl", user.getAvatarurl());
				startActivity(intent);
			}
		});
		trackPage("BockedUser");
	}
	

	@Override
	protected IntentFilter getIntentFilter() {
		IntentFilter iff = new IntentFilter();
		iff.addAction("mobi.ixtevan.foochat.action.NEW_CHAT_RECEIVED");
		iff.addAction("mobi.ixtevan.foochat.action.MESSAGE_RECEIVED");
		return iff;
	}
	
	/**
	 * Nothing here depends on the bound service, so connecting to it needs no action.
	 */
	@Override
	protected void serviceConnected() {

	}

	@Override
	public int getContentView(Bundle state) {
		return R.layout.fragment_blocked_users;
	}
	
	/**
	 * Builds a new adapter over the current users list each time instead of reusing the old one.
	 */
	public void initChatsList() {
		
		mResultsAdapter = new SearchResultsAdapter(users, mContext, getFendatraFontProvider());
		mResultsList.setAdapter(mResultsAdapter);
	}
}
