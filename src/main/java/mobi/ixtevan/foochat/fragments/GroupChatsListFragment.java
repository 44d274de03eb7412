/*
 * Shows the group chat rooms stored in the local database as a list with sticky headers, and
 * refreshes that table from the server when the saved fetch time is zero or at least twelve hours
 * old. The list's cursor is rebuilt after a fetch succeeds, on resume and on each new-chat or
 * new-message broadcast. Tapping a subscribed room opens ChatActivity, but only while the bound
 * service is connected. Tapping an unsubscribed room opens a Yes/No dialog; Yes requests billing
 * info, then finalStep picks the renewal path from the operator's billing model. The room id, SMS
 * text and short code are stored on click and read later by finalStep.
 */
package mobi.ixtevan.foochat.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.fendatra.http.Inquiry;

import java.util.Calendar;

import mobi.ixtevan.foochat.ChatActivity;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.RenewSubscriptionActivity;
import mobi.ixtevan.foochat.Session;
import mobi.ixtevan.foochat.adapters.GroupChatListFragmentAdapter;
import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.PetitionListener;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.json.GroupsHandler;
import mobi.ixtevan.foochat.comm.json.objects.Group;
import mobi.ixtevan.foochat.utils.DB;
import mobi.ixtevan.foochat.utils.S;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@SuppressLint("ValidFragment")
public class GroupChatsListFragment extends DardashaFragment {
	private GroupChatListFragmentAdapter mGroupChatsListAdapter;
	private StickyListHeadersListView mGroupsList;
	private boolean groupsFetched = false;
	private Button addChatButton;
	private boolean groupsExist = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A stored time of zero means groups were never fetched; otherwise the age in milliseconds
		// is compared with 43200000 ms (twelve hours), so a fetch at 08:00 is reused until 20:00.
		if (S.prefs.getGroupCacheDate(mContext) == 0
				|| (Calendar.getInstance().getTimeInMillis() - S.prefs
						.getGroupCacheDate(mContext)) >= 43200000) {
			updateGroups();
		}
	}

	private void updateGroups() {
		Petition groupPetition = Petition.getGroups(mContext);
		// Read before the request starts, so the start callback below calls the base start
		// handling only when no groups are stored yet.
		groupsExist = DB.getInstance(mContext).groupsExist();
		groupPetition.setListener(new PetitionListener(
				(BaseActivity) getActivity(), false) {
			@Override
			public void onRequestStart(Inquiry<String> request) {
				if (!groupsExist) {
					super.onRequestStart(request);
				}
			}

			@Override
			public void onSuccessfull(Object result) {
				super.onSuccessfull(result);
				// Group messages and groups are both cleared before inserting, so the table holds
				// exactly the fetched list and no duplicates.
				DB.getInstance(mContext).clearGroupMessages();
				DB.getInstance(mContext).clearGroups();
				GroupsHandler groupsHandler = (GroupsHandler) result;
				groups = groupsHandler.groups;
				for (int i = 0; i < groups.length; i++) {
					Log.v("chatlog",
							"groups exit and adding this group now: "
									+ groups[i].getName());
					DB.getInstance(mContext).addGroup(groups[i]);
				}
				// The fetch time is saved only after every group is inserted; a failed request
				// leaves the old time, so the next onCreate tries again.
				S.prefs.setGroupCacheDate(mContext, Calendar
						.getInstance().getTimeInMillis());
				refreshGroupsList();
			}
		}).run();
	}

	/**
	 * Holds the array from the last successful fetch; it is only read by the insert loop.
	 */
	private Group[] groups;
	/**
	 * Set on each item click and read by finalStep, which runs later, after the dialog and a
	 * network reply.
	 */
	private String selectedRoomId = "";
	private String selectedMessage, selectedShortcode;

	@Override
	protected void broadcastRecieved(Context context, Intent intent) {
		Log.v("chatlog", "refreshing chat list in chatlist fragment");
		refreshGroupsList();
	}

	@Override
	public void GUI(Bundle savedInstanceState) {
		trackPage("Groups");
		mGroupsList = (StickyListHeadersListView) findViewById(R.id.groupsList);
		initGroupChatsList();
		mGroupsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter returns its own cursor moved to this row; the room's SMS text and
				// short code are copied now, because the cursor moves on or closes later.
				Cursor group = (Cursor) mGroupChatsListAdapter
						.getItem(position);
				selectedRoomId = group.getString(group
						.getColumnIndex("GROUP_ID"));
				selectedMessage = group.getString(group.getColumnIndex("MESSAGE"));
				selectedShortcode = group.getString(group.getColumnIndex("SHORTCODE"));
				if (group.getInt(group
						.getColumnIndex("GROUP_SUBSCRIBED")) == 0) {
					MyDialogFragment subscribeDialog = new MyDialogFragment();
					subscribeDialog.show(getFragmentManager(), "MyDialog");
				} else {
					// A subscribed room opens only while the bound service reports a connection;
					// otherwise a toast asks the user to go online.
					if (mBoundService.isConnected()) {
						Intent intent = new Intent(mContext, ChatActivity.class);
						intent.putExtra("groupid", group
								.getString(group
										.getColumnIndex("GROUP_ID")));
						intent.putExtra(
								"groupname",
								group.getString(group
										.getColumnIndex("GROUP_NAME")));
						intent.putExtra("isspecial",
								true);
						intent.putExtra(
								"participant",
								group.getString(group
										.getColumnIndex("PARTICIPANT")));
						intent.putExtra(
								"avatarurl",
								group.getString(group
										.getColumnIndex("IMAGE")));
						getActivity().startActivity(intent);
					} else {
						Toast.makeText(
								mContext,
								"Please make sure you are connected to the internet.",
								Toast.LENGTH_LONG).show();

					}
				}
			}
		});
	}

	@Override
	protected IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("mobi.ixtevan.foochat.action.NEW_CHAT_RECEIVED");
		filter.addAction("mobi.ixtevan.foochat.action.MESSAGE_RECEIVED");
		return filter;
	}

	@Override
	protected void serviceConnected() {
		// Runs again once the service binds; initGroupChatsList reuses an existing adapter and
		// only reattaches it.
		initGroupChatsList();
	}

	@Override
	public int getContentView(Bundle savedInstanceState) {
		return R.layout.fragment_groups_list;
	}

	private Cursor getGroupsListsCursor() {
		return DB.getInstance(mContext).getGroupsList();
	}

	/**
	 * Does nothing until GUI has found the list view; the adapter is built once, on the first call
	 * that has a view.
	 */
	public void initGroupChatsList() {
		if (mGroupsList != null) {
			if (mGroupChatsListAdapter == null)
				mGroupChatsListAdapter = new GroupChatListFragmentAdapter(
						mContext, getGroupsListsCursor(),
						getFendatraFontProvider());
			mGroupsList.setAdapter(mGroupChatsListAdapter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshGroupsList();
	}

	/**
	 * Swaps in a fresh database cursor, so the adapter must already exist, which needs GUI and
	 * initGroupChatsList to have run first.
	 */
	public void refreshGroupsList() {
		mGroupChatsListAdapter.changeCursor(getGroupsListsCursor());

	}

	/**
	 * Unlike the branch below, the "MT" branch asks the server to renew the room, unless a request
	 * was sent for this room less than 300 seconds ago. In that case it reopens the renewal screen
	 * without a new request. The "MOMT" branch passes the row's SMS text and short code to the
	 * renewal screen. Any other billing model does nothing.
	 */
	private void finalStep() {
		String billingtype = Session.get().getOperator()
				.getRoombillingmodel();
		if (billingtype.equals("MT")) {
			if (Session.get().getRegisterTimes().containsKey(selectedRoomId)) {
				long timestamp = Session.get().getRegisterTimes().get(selectedRoomId);
				// Integer seconds since the recorded request; for example, 299,999 ms gives 299,
				// which still counts as recent.
				long time = (System.currentTimeMillis() - timestamp) / 1000;
				if (time < 300) // less than 5 minutes since the last renewal request
				{
					Intent intent = new Intent(mContext,
							RenewSubscriptionActivity.class);
					intent.putExtra("roomidextra", selectedRoomId);
					intent.putExtra("isroomextra", true);
					mContext.startActivity(intent);
					return;
				} else {
					// An entry 300 seconds old or older is dropped and saved, and a new renewal
					// request follows.
					Session.get().getRegisterTimes().remove(selectedRoomId);
					Session.get().save();
				}

			}
			Petition.userRenewSubscriptionRoom(mContext,
					S.prefs.getCountryCode(mContext),
					S.prefs.getMobileNumber(mContext),
					selectedRoomId).setListener(
					new PetitionListener(mActivity, false) {
						@Override
						public void onSuccessfull(Object result) {
							super.onSuccessfull(result);
							Intent intent = new Intent(mContext,RenewSubscriptionActivity.class);
							intent.putExtra("roomidextra", selectedRoomId);
							intent.putExtra("isroomextra", true);
							mContext.startActivity(intent);
							// The time is recorded only after the server accepts the request,
							// which starts the 300-second reuse window for this room.
							Session.get().getRegisterTimes().put(selectedRoomId, System.currentTimeMillis());
							Session.get().save();
						}
					}).run();
		} else if (billingtype.equals("MOMT")) {
			Intent intent = new Intent(mContext, RenewSubscriptionActivity.class);
			intent.putExtra("roomidextra", selectedRoomId);
			intent.putExtra("isroomextra", true);
			intent.putExtra("message", selectedMessage);
			intent.putExtra("shortcode", selectedShortcode);
			mContext.startActivity(intent);
		}

	
	}

	class MyDialogFragment extends DialogFragment {

		public MyDialogFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					mContext);

			// set title
			alertDialogBuilder.setTitle(getResources().getString(
					R.string.not_subscribed));

			// set dialog message
			alertDialogBuilder
					.setMessage(getResources().getString(R.string.subscribe_msg));

			// set positive button: Yes message
			alertDialogBuilder.setPositiveButton(
					getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// finalStep runs only after this billing request succeeds, and it
							// reads the room fields set by the last click.
							Petition.billingInfo(mContext,Session.get().getOperator().getOperatorid())
							.setListener(new PetitionListener(mActivity, false) {
										@Override
										public void onSuccessfull(Object result) {
											super.onSuccessfull(result);
											finalStep();
										}
									}).run();
						}
					});

			// set negative button: No message
			alertDialogBuilder.setNegativeButton(
					getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			// create alert dialog
			return alertDialogBuilder.create();
		}
	}
}
