/*
 * Shows the locally stored chats from DB.getChatList in a cursor-backed list and keeps the list
 * current. refreshChatsList swaps in a fresh cursor on resume and on each NEW_CHAT_RECEIVED or
 * MESSAGE_RECEIVED broadcast. A tap opens ChatActivity from the row's PARTICIPANT, NICKNAME and
 * IMAGE columns. A long press asks for confirmation, then deletes the chat from the database and
 * from the bound service's chat map before refreshing. An info view is shown whenever the list is
 * empty, and the adapter's cursor is dropped in onDestroy.
 */
package mobi.ixtevan.foochat.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import mobi.ixtevan.foochat.ChatActivity;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.SearchActivity;
import mobi.ixtevan.foochat.adapters.ChatListFragmentAdapter;
import mobi.ixtevan.foochat.utils.DB;

public class ChatsListFragment extends DardashaFragment {

	private ListView mChatsList;
	private View mInfoTV;
	private Button mSearchButton;

	private ChatListFragmentAdapter mChatsListAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void broadcastRecieved(Context context, Intent intent) {
		Log.v("chatdebug", "refreshing chat list in chatlist fragment");
		// refreshChatsList uses mChatsListAdapter directly, so this relies on initChatsList having
		// created the adapter first.
		refreshChatsList();
	}
	
	@Override
	public void GUI(Bundle state) {
		trackPage("Chats");

		mChatsList = (ListView)findViewById(R.id.chatsList);
		mInfoTV = findViewById(R.id.infotextview);
		mSearchButton = (Button)findViewById(R.id.searchbutton);
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SearchActivity.class);
				getActivity().startActivity(intent);
			}
		});
		initChatsList();
		
		mChatsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				trackClick("Start", "Normal", "Chat");
				// The adapter item is the cursor moved to the tapped row, so columns are read from
				// it by name.
				Cursor chat = (Cursor)mChatsListAdapter.getItem(position);
				
				Intent intent = new Intent(mContext, ChatActivity.class);
				intent.putExtra("participant", chat.getString(chat.getColumnIndex("PARTICIPANT")));
				intent.putExtra("nickname", chat.getString(chat.getColumnIndex("NICKNAME")));
				intent.putExtra("avatarurl" , chat.getString(chat.getColumnIndex("IMAGE")));
				getActivity().startActivity(intent);
			}
		});
		
		
		mChatsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {

				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				            //Yes button clicked
				        	trackClick("Delete", "Normal", "Chat");
							// The row is read again when the user confirms, not when the dialog
							// opens; the negative button falls to default and changes nothing.
							Cursor chat = (Cursor)mChatsListAdapter.getItem(position);
							
							String participant = chat.getString(chat.getColumnIndex("PARTICIPANT"));
							
							DB.getInstance(mContext).deleteChat(participant);
							
							// The service map entry is removed only when the map exists and holds
							// this participant, so a missing map or key is skipped.
							if(mBoundService.getChats()!=null && mBoundService.getChats().containsKey(participant)){
								mBoundService.getChats().remove(participant);
							}
							
							refreshChatsList();
				            break;
				        default:
				            break;
				        }
				    }
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(getResources().getString(R.string.delete_chat))
				   .setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
				   .setNegativeButton(getResources().getString(R.string.no), dialogClickListener)
				   .show();
				// Returning true consumes the long press, so the item click handler does not also
				// open the chat.
				return true;
			}
			
		});
	}

	
	@Override
	protected IntentFilter getIntentFilter() {
		IntentFilter iff = new IntentFilter();
		iff.addAction("mobi.ixtevan.foochat.action.NEW_CHAT_RECEIVED");
		iff.addAction("mobi.ixtevan.foochat.action.MESSAGE_RECEIVED");
		return iff;
	}
	
	@Override
	protected void serviceConnected() {
		// Called again once the service connects; the null check in initChatsList keeps the
		// existing adapter and only re-attaches it.
		initChatsList();
	}

	@Override
	public int getContentView(Bundle state) {
		return R.layout.fragment_chats_list;
	}
	
	private Cursor getChatListsCursor() {
		return DB.getInstance(mContext).getChatList();
	}
	
	public void initChatsList() {
		// The adapter is created once per fragment instance, so repeated calls from GUI and
		// serviceConnected reuse the same adapter.
		if(mChatsListAdapter==null){
			mChatsListAdapter = new ChatListFragmentAdapter(mContext, getChatListsCursor() , getFendatraFontProvider());
		}
		mChatsList.setAdapter(mChatsListAdapter);
		
		// A count below 1 means no rows, e.g. an empty chat table, so the info text replaces the
		// blank list.
		if(mChatsList.getCount()<1){
			mInfoTV.setVisibility(View.VISIBLE);
		}else{
			mInfoTV.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshChatsList();
	}

	@Override
	public void onDestroy() {
		if (mChatsListAdapter != null)
			mChatsListAdapter.changeCursor(null);
		super.onDestroy();
	}
	
	public void refreshChatsList() {		
		// Each refresh runs a new query, so deletions and newly arrived chats appear without
		// rebuilding the adapter.
		mChatsListAdapter.changeCursor(getChatListsCursor());
		if(mChatsList.getCount()<1){
			mInfoTV.setVisibility(View.VISIBLE);
		}else{
			mInfoTV.setVisibility(View.GONE);
		}
	}

}
