/*
 * Runs one chat screen inside ChatActivity in one of three modes read from the fragment arguments:
 * one-to-one, group, or a "special" chat that shows history without an input footer. onCreate
 * reads the mode and ids, GUI builds the views and popups for each new view, and serviceConnected
 * (once the bound service is available) builds the message adapter, joins the group or registers
 * the chat, and starts the typing timer. Service broadcasts then refresh the list, presence and
 * typing line, while chosen media goes through onChosen, which stores a placeholder message and
 * starts an upload. The text watcher and timer share isTyping and lastWriteTime, and the keyboard
 * layout listener feeds keyboardHeight to the emoji popup.
 */
package mobi.ixtevan.foochat.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.fendatra.util.ui.ImageViewLoading;
import com.melritix.TabPageIndicator;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import mobi.ixtevan.foochat.ChatActivity;
import mobi.ixtevan.foochat.ChatService;
import mobi.ixtevan.foochat.MyMapActivity;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.Session;
import mobi.ixtevan.foochat.adapters.ChatFragmentAdapter;
import mobi.ixtevan.foochat.adapters.EmoticonsTabPagerAdapter;
import mobi.ixtevan.foochat.comm.Server;
import mobi.ixtevan.foochat.comm.json.ImageUploadHandler;
import mobi.ixtevan.foochat.objects.FooContact;
import mobi.ixtevan.foochat.objects.FooMessage;
import mobi.ixtevan.foochat.utils.DB;
import mobi.ixtevan.foochat.utils.RoundedBitmap;
import mobi.ixtevan.foochat.utils.S;
import mobi.ixtevan.foochat.utils.SingleMediaScanner;
import mobi.jalviza.imageuploader.ImageUploadEngine;
import mobi.jalviza.imageuploader.LoadingListener;
import mobi.fendatra.lebanesephotos.upload.AsyncUploadTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;

public class ChatFragment extends DardashaFragment implements
		ImageUploadEngine.MediaChooseCallback, View.OnClickListener,
		PopupMenu.OnMenuItemClickListener, LoadingListener,
		TabPageIndicator.BackButtonInterface {

	/**
	 * Request code for the map screen started by sendLocation; onActivityResult checks it only
	 * after the upload engine has declined the result.
	 */
	public static final int MAP_REQUEST_ID = 1223;
	/**
	 * Extra keys the map result intent must carry; a missing extra reads as 0.0, so such a result
	 * would send the location 0,0.
	 */
	public static final String EXTRA_LAT = "extralat";
	public static final String EXTRA_LNG = "extralng";

	/**
	 * Id of the other user in one-to-one and special chats; onCreate reads it only outside group
	 * mode, so it stays null for group chats. It keys the DB queries, the Session history index
	 * and the contacts lookup.
	 */
	private String participant;
	private String nickname;
	/**
	 * Read for group and special chats only; groupName falls back to groupID when the argument is
	 * missing.
	 */
	private String groupID;
	private String avatarurl;
	/**
	 * Both flags are read once in onCreate and decide the broadcast filter, which views GUI hides,
	 * and whether messages and uploads target groupID or participant.
	 */
	private boolean isGroupChat;
	private boolean isSpecialChat;
	private String groupName;
	public static final int SELECT_PICTURE = 1;
	private ImageUploadEngine uploadEngine;
	private Button openGallery;
	private Button openVideo;
	private Button drawSomething;
	private Button sendlocation;
	private View popUpView;
	private PopupWindow popupWindow;
	private Button openGroupChat;

	private View attachView;

	/**
	 * Refreshed from the DB in serviceConnected and after each block action; it sets the title of
	 * menu item 1 and hides lastSeen while blocked.
	 */
	private boolean blocked = false;

	private LinearLayout emoticonsCover;
	/**
	 * Pixel height of the soft keyboard as measured by the layout listener; it stays 0 until a
	 * keyboard has been seen, and the emoji popup only opens once it is above 0.
	 */
	private int keyboardHeight;
	private boolean isKeyBoardVisible;

	/**
	 * Last gap between the root view height and the visible frame bottom; a fall of more than 50
	 * px between two layouts is taken as the keyboard closing and dismisses the emoji popup.
	 */
	private int previousHeightDiffrence = 0;

	/**
	 * The view that already has the keyboard layout listener, so repeated checkKeyboardHeight
	 * calls don't stack listeners.
	 */
	private View keyboardWatched;

	/**
	 * Whether "composing" was the last chat state sent; written by the text watcher on the UI
	 * thread and by the timer task on the timer thread.
	 */
	private boolean isTyping = false;

	/**
	 * Set by GROUP_JOINED or any group message broadcast and cleared by GROUP_JOIN_FAILED; while
	 * false, serviceConnected and LOGGED_IN attempt the join again.
	 */
	private boolean groupChatJoined = false;

	private Chat mChat;

	private PopupWindow attachWindow;

	private Timer typingTimer;

	private ImageViewLoading profileimage;

	private TextView lastSeen;

	private Button loadMore;

	/**
	 * Presence text shown in lastSeen, kept so a PAUSED broadcast can replace the "typing" text
	 * with it.
	 */
	private String lastPresenceState = "";

	/**
	 * Time of the last text change; the timer task compares it against the current time.
	 */
	private Date lastWriteTime;

	/**
	 * Id handed to every AsyncUploadTask that onChosen starts.
	 */
	public static final int SERVICE_ID = -1869574000;

	private TimerTask typingTask;

	private RelativeLayout parentLayout;

	private RelativeLayout footer;

	private LinearLayout backbutton;

	private PopupMenu mPopupMenu;

	/**
	 * Handles an upload reply broadcast: it hides the loader, parses the "reply" JSON with
	 * ImageUploadHandler (printing parse errors), and on success sends an image message carrying
	 * the thumbnail and full links under the broadcast's messageid, only when the handler produced
	 * an image.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ImageUploadHandler hand = new ImageUploadHandler(mContext);
			String result = intent.getStringExtra("reply");
			String messageid = intent.getStringExtra("messageid");
			mActivity.hideLoader();
			try {
				hand.parse(result);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A missing "result" extra reads as 0, which differs from RESULT_OK (-1), so it is
			// reported as a failed upload.
			if (intent.getIntExtra("result", 0) == Activity.RESULT_OK) {
				Toast.makeText(mContext, "SUCCESS", Toast.LENGTH_SHORT).show();
				if (hand.image != null)
					mBoundService.sendImage(participant, "", messageid,
							hand.image.getThumblink(), hand.image.getLink());
			} else {
				Toast.makeText(mContext, "upload failed", Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	private ImageButton attachsomething;

	private ImageButton emojisbutton;

	ViewPager pager;
	boolean shouldShowEmojis = false;

	private CursorAdapter messageListAdapter;

	private ImageButton sendButton;

	private ImageButton settingsbutton;

	private ListView messageList;

	private EditText messageEdit;

	private TextView participantName;

	/**
	 * Closes the attach popup, then asks where the image comes from: the positive "old photo"
	 * button opens MediaPreviewFragment for images, and the negative "new photo" button has the
	 * upload engine capture one, whose result comes back through onResult.
	 */
	private void openImagePicker() {
		if (attachWindow.isShowing())
			attachWindow.dismiss();

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					openPreview(ImageUploadEngine.TYPE_IMAGE);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					uploadEngine
							.performMediaTake(ImageUploadEngine.TYPE_IMAGE);
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(
				getResources().getString(R.string.choose))
				.setPositiveButton(
						getResources().getString(R.string.oldphoto),
						dialogClickListener)
				.setNegativeButton(
						getResources().getString(R.string.newphoto),
						dialogClickListener).show();
	}

	/**
	 * Same two-button flow as openImagePicker, with the same button labels, but for TYPE_VIDEO.
	 */
	private void openVideoPicker() {
		if (attachWindow.isShowing())
			attachWindow.dismiss();

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					openPreview(ImageUploadEngine.TYPE_VIDEO);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					uploadEngine
							.performMediaTake(ImageUploadEngine.TYPE_VIDEO);
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(
				getResources().getString(R.string.choose))
				.setPositiveButton(
						getResources().getString(R.string.oldphoto),
						dialogClickListener)
				.setNegativeButton(
						getResources().getString(R.string.newphoto),
						dialogClickListener).show();
	}

	@Override
	public void onAttach(Activity activity) {
		Log.v("Pat", "Getting activity: " + activity);
		super.onAttach(activity);

	}

	/**
	 * Group chats listen for group message and join broadcasts; one-to-one and special chats
	 * listen for the per-participant message, typing, new-chat and presence broadcasts. CONNECTED
	 * and LOGGED_IN are added in every mode.
	 */
	@Override
	protected IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("mobi.ixtevan.foochat.action.CONNECTED");
		filter.addAction("mobi.ixtevan.foochat.action.LOGGED_IN");
		if (isGroupChat) {
			filter.addAction("mobi.ixtevan.foochat.action.GROUP_MESSAGE_RECEIVED");
			filter.addAction("mobi.ixtevan.foochat.action.GROUP_JOINED");
			filter.addAction("mobi.ixtevan.foochat.action.GROUP_JOIN_FAILED");
		} else {
			filter.addAction("mobi.ixtevan.foochat.action.MESSAGE_RECEIVED");
			filter.addAction("mobi.ixtevan.foochat.action.COMPOSING");
			filter.addAction("mobi.ixtevan.foochat.action.PAUSED");
			filter.addAction("mobi.ixtevan.foochat.action.NEW_CHAT_RECEIVED");
			filter.addAction("mobi.ixtevan.foochat.action.PRESENCE_CHANGED");
			filter.addAction("mobi.ixtevan.foochat.action.PRESENCE_INITIALIZED");
		}

		return filter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps the adapter, chat, timer and flags across configuration
		// changes, so onCreate runs once while GUI runs for each new view.
		setRetainInstance(true);
		// The engine gets the saved state and this fragment as its loading listener, so
		// onLoadingStarted and onLoadingDone drive the activity loader.
		uploadEngine = new ImageUploadEngine.Builder(this, savedInstanceState)
				.setLoadingListener(this).build();

		// Requires an arguments bundle; absent flags default to false, which means a one-to-one
		// chat.
		isGroupChat = this.getArguments().getBoolean("isgroup", false);
		isSpecialChat = this.getArguments().getBoolean("isspecial", false);
		if (isGroupChat || isSpecialChat) {
			groupID = this.getArguments().getString("groupid");
			groupName = this.getArguments().getString("groupname");
			if (groupName == null)
				groupName = groupID;
		}
		avatarurl = this.getArguments().getString("avatarurl");
		if (isGroupChat) {
			// Group chats clear stored group messages on opening. Other chats instead mark the
			// participant's messages read, update the notification and reset the history window
			// that getMessageCursor pages through.
			DB.getInstance(mContext).clearGroupMessages();
		} else {
			participant = this.getArguments().getString("participant");
			if (isSpecialChat) {
				nickname = groupName;
			} else {
				nickname = this.getArguments().getString("nickname");
			}

			DB.getInstance(mContext).emptyUnreadMessages(participant);
			S.utils.updateLocalNotification(mContext, false);
			Session.get().resetChatHistoryIndex(participant);
		}
	}

	/**
	 * Runs once the service is bound and is the first point where mBoundService is used. The
	 * adapter is built only once, because the retained instance keeps it. The menu and lastSeen
	 * updates here need GUI to have created those views already.
	 */
	@Override
	protected void serviceConnected() {
		Log.v("rami", "service Connected");

		if (messageListAdapter == null) {
			initMessageListAdapter();
		}

		if (isGroupChat) {
			if (!groupChatJoined) {
				mBoundService.joinGroupChat(groupID);
			}
		} else {

			updateUserPresence();
			if (isSpecialChat) {
				// Registers the chat with the service as a special or normal user type; special
				// chats pass the group name and no avatar.
				mBoundService.addChat(participant, groupName, "", DB.USER_SPECIAL);
			} else {

				mBoundService.addChat(participant, nickname, avatarurl, DB.USER_NORMAL);
			}
			mChat = mBoundService.getChat(participant);
			// isGroupChat is always false in this branch, so the test only separates special
			// chats, which get menu item 1 hidden instead of a block title.
			if (!isSpecialChat&&!isGroupChat) {

				blocked = DB.getInstance(mContext).isUserBlocked(participant);
				mPopupMenu
						.getMenu()
						.getItem(1)
						.setTitle(
								blocked ? getResources().getString(
										R.string.unblockuser) : getResources()
										.getString(R.string.blockuser));
				lastSeen.setVisibility(blocked ? View.INVISIBLE : View.VISIBLE);

			} else {
				mPopupMenu.getMenu().getItem(1).setVisible(false);
			}
			// The null check keeps one timer per fragment, even when the service connects again.
			if (typingTask == null) {
				// Switches the chat state to paused once typing has stopped for more than two seconds
				typingTask = new TimerTask() {

					@Override
					public void run() {
						if (lastWriteTime != null && isTyping) {
							long diffInMs = Calendar.getInstance().getTime()
									.getTime() - lastWriteTime.getTime();
							// Worked timing: the task runs every second, and toSeconds truncates,
							// so with the last keystroke at 0 s a check at 2.9 s gives 2 (not
							// above 2) and a check at 3.x s sends "paused". The pause therefore
							// follows about three to four seconds after typing stops.
							if (TimeUnit.MILLISECONDS.toSeconds(diffInMs) > 2
									&& mChat != null) {
								try {
									ChatStateManager
											.getInstance(
													mBoundService
															.getConnection())
											.setCurrentState(ChatState.paused,
													mChat);
									isTyping = false;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				};
				typingTimer = new Timer();

				// Starts at once with a 1000 ms period on the Timer's own thread, so the chat
				// state call runs off the UI thread; onDestroy cancels it.
				typingTimer.schedule(typingTask, 0, 1 * 1000);

			}
		}
	}

	/**
	 * Reloads the chat fragment through ChatActivity with the current participant, nickname,
	 * avatar, group id and name, plus the three flag values loadChatFragment expects. It is wired
	 * to the special chat's open-group button.
	 */
	private void openGroupChat() {
		((ChatActivity) getActivity()).loadChatFragment(participant, nickname,
				avatarurl, groupID, groupName, true, false, true);

	}

	/**
	 * Rebuilds all view references for each new view. It sets visibility by mode, builds the
	 * attach and emoji popups and the overflow menu, hooks the keyboard listener, consumes media
	 * or a drawing left in ChatActivity, and reattaches an adapter that survived from a previous
	 * view.
	 */
	@Override
	public void GUI(Bundle savedInstanceState) {

		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		sendButton = (ImageButton) findViewById(R.id.sendMessage);
		settingsbutton = (ImageButton) findViewById(R.id.settingsbutton);
		attachsomething = (ImageButton) findViewById(R.id.attachSomething);
		messageList = (ListView) findViewById(R.id.messageList);
		messageEdit = (EditText) findViewById(R.id.messageEdit);
		participantName = (TextView) findViewById(R.id.participantName);
		profileimage = (ImageViewLoading) findViewById(R.id.profilepic);
		backbutton = (LinearLayout) findViewById(R.id.topback);
		lastSeen = (TextView) findViewById(R.id.lastseen);
		parentLayout = (RelativeLayout) findViewById(R.id.parent);
		footer = (RelativeLayout) findViewById(R.id.messagefooter);
		emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
		openGroupChat = (Button) findViewById(R.id.opengroupbutton);

		// The load-more header takes list position 0, so list positions run one ahead of adapter
		// rows, and messageList counts include it.
		View header = getLayoutInflater(savedInstanceState).inflate(
				R.layout.view_loadmore, null);
		loadMore = (Button) header.findViewById(R.id.loadmore);
		messageList.addHeaderView(header);
		loadMore.setOnClickListener(this);
		messageList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@SuppressLint("NewApi")
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						boolean result = false;
						// Only text messages are copied to the clipboard; returning true consumes
						// the long press only in that case.
						Cursor cur = (Cursor) messageList
								.getItemAtPosition(position);

						int messagetype = cur.getInt(cur
								.getColumnIndex("MESSAGE_TYPE"));
						if (messagetype == FooMessage.TYPE_TEXT) {
							String messagebody = cur.getString(cur
									.getColumnIndex("MESSAGE"));

							ClipboardManager clipboard = (ClipboardManager) mActivity
									.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData
									.newPlainText("", messagebody);
							clipboard.setPrimaryClip(clip);

							Toast.makeText(
									mContext,
									getResources().getString(
											R.string.textcopied),
									Toast.LENGTH_SHORT).show();
							result = true;
						}
						return result;
					}
				});
		// Group and special chats hide settings, attach and last-seen; special chats also hide the
		// input footer and show the open-group button. Each mode reports its own page name.
		if (isGroupChat || isSpecialChat) {
			settingsbutton.setVisibility(View.GONE);
			attachsomething.setVisibility(View.GONE);
			lastSeen.setVisibility(View.GONE);
			if (isSpecialChat) {
				footer.setVisibility(View.GONE);
				openGroupChat.setVisibility(View.VISIBLE);
				trackPage("GroupAdmin");
			} else {
				trackPage("GroupChat");
			}
		} else {

			trackPage("Chat");
		}

		attachView = getActivity().getLayoutInflater().inflate(
				R.layout.attach_popup, null);
		// A focusable 200 x 160 dp popup; setting a background drawable lets touches outside the
		// window close it.
		attachWindow = new PopupWindow(attachView,
				S.utils.dipToPixels(mContext, 200),
				S.utils.dipToPixels(mContext, 160), true);
		attachWindow.setBackgroundDrawable(new BitmapDrawable());
		attachWindow.setOutsideTouchable(true);
		sendlocation = (Button) attachView.findViewById(R.id.sendLocation);
		openGallery = (Button) attachView.findViewById(R.id.openGallery);
		openVideo = (Button) attachView.findViewById(R.id.openVideo);
		drawSomething = (Button) attachView.findViewById(R.id.drawSomething);

		popUpView = getActivity().getLayoutInflater().inflate(
				R.layout.emoticons_popup, null);
		emojisbutton = (ImageButton) findViewById(R.id.openemojis);
		if (isGroupChat)
			participantName.setText(groupName);
		else
			participantName.setText(nickname);
		Log.v("abed", "Opening chat fragment: Participant: " + participant
				+ " : : " + getActivity());

		// The avatar loads only when the URL is longer than 6 characters. When loading finishes
		// with a bitmap, it is replaced by a RoundedBitmap built from the dp values 10, 0, 50 and
		// 50 converted to pixels.
		if (avatarurl != null && avatarurl.length() > 6) {
			profileimage.setListener(new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String arg0, View arg1) {

				}

				@Override
				public void onLoadingFailed(String arg0, View arg1,
						FailReason arg2) {

				}

				@Override
				public void onLoadingComplete(String arg0, View view,
						Bitmap bm) {
					if (bm != null) {
						Log.v("abed", "rounded image should be set now");
						profileimage.setImageDrawable(new RoundedBitmap(bm,
								S.utils.dipToPixels(
										view.getContext(), 10), 0,
								S.utils.dipToPixels(
										view.getContext(), 50),
								S.utils.dipToPixels(
										view.getContext(), 50)));
					}

				}

				@Override
				public void onLoadingCancelled(String arg0, View arg1) {

				}
			});

			profileimage.setImageDrawable(avatarurl);
		}
		isTyping = false;
		// Only one-to-one and special chats with a Chat object send chat states. Typing into an
		// empty idle field sends "composing", and clearing the field sends "paused" at once,
		// without waiting for the timer.
		messageEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mChat != null && !isGroupChat) {
					// Every keystroke counts, so the typing timer pauses only after a real pause.
					lastWriteTime = Calendar.getInstance().getTime();

					// Example: typing "h" into an empty field (isTyping false, length 1) sends
					// composing; deleting it back to "" (isTyping true, length 0) sends paused.
					// Further keystrokes while typing send nothing.
					if (isTyping == false && s.length() != 0) {
						try {
							ChatStateManager
									.getInstance(mBoundService.getConnection())
									.setCurrentState(ChatState.composing, mChat);
							isTyping = true;

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (isTyping == true && s.length() == 0) {
						try {
							ChatStateManager
									.getInstance(mBoundService.getConnection())
									.setCurrentState(ChatState.paused, mChat);
							isTyping = false;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.v("messages", "after text changed called");

			}
		});

		emojisbutton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		sendlocation.setOnClickListener(this);
		openGallery.setOnClickListener(this);
		openGroupChat.setOnClickListener(this);
		attachsomething.setOnClickListener(this);
		backbutton.setOnClickListener(this);
		openVideo.setOnClickListener(this);
		drawSomething.setOnClickListener(this);

		// The menu is built fresh per view. Item 1 gets its title from the current blocked value,
		// which is still false on the first GUI until serviceConnected reads the DB.
		mPopupMenu = new PopupMenu(mContext, settingsbutton);
		MenuInflater menuInflater = mPopupMenu.getMenuInflater();
		menuInflater.inflate(R.menu.chatmenu, mPopupMenu.getMenu());

		mPopupMenu.setOnMenuItemClickListener(this);
		mPopupMenu
				.getMenu()
				.getItem(1)
				.setTitle(
						blocked ? getResources().getString(R.string.unblockuser)
								: getResources().getString(R.string.blockuser));
		settingsbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mPopupMenu.show();
			}
		});
		// enablePopUpView must run first, because the keyboard listener and the edit-text click
		// listener both use the popupWindow it creates.
		enablePopUpView();
		checkKeyboardHeight(parentLayout);

		enableFooterView();
		if (isSpecialChat)
			hideKeyboard();
		// Media left in ChatActivity is uploaded here once, without a media scan. The path and
		// type are then reset to "" and -1 so a later rebuild doesn't upload it again.
		if (((ChatActivity) getActivity()).mediaPath.length() > 0
				&& ((ChatActivity) getActivity()).mediaType != -1) {
			onChosen(null, ((ChatActivity) getActivity()).mediaPath, false,
					((ChatActivity) getActivity()).mediaType);
			((ChatActivity) getActivity()).mediaPath = "";
			((ChatActivity) getActivity()).mediaType = -1;
		}
		// A pending drawing is uploaded as a new image, then cleared the same way.
		if (((ChatActivity) getActivity()).drawingResult.length() > 0) {
			onDrawingChosen(((ChatActivity) getActivity()).drawingResult);
			((ChatActivity) getActivity()).drawingResult = "";
		}
		// The adapter is still null on a first GUI that runs before the service connects;
		// initMessageListAdapter sets it later.
		if (messageListAdapter != null) {
			Log.v("fatima", "messageListAdapter != null");
			messageList.setAdapter(messageListAdapter);
		} else {
			Log.v("fatima", "messageListAdapter == null");
		}
	}

	/**
	 * Group chats get every stored message for groupID. Other chats first mark the participant's
	 * messages read, then load a window sized by the Session history index. Because init, refresh
	 * and loadMore all come through here, each of them also clears the unread count.
	 */
	private Cursor getMessageCursor() {
		Cursor cursor;
		if (isGroupChat)
			cursor = DB.getInstance(mContext).getGroupChatMessages(groupID);
		else {
			DB.getInstance(mContext).emptyUnreadMessages(participant);
			cursor = DB.getInstance(mContext).getChatMessages(participant,
					Session.get().getChatHistoryIndex(participant));

		}
		return cursor;
	}

	@SuppressWarnings("deprecation")
	public void initMessageListAdapter() {
		messageListAdapter = new ChatFragmentAdapter(mContext,
				getMessageCursor(), getFendatraFontProvider(), isGroupChat);
		messageList.setAdapter(messageListAdapter);
		// count - 1 is the newest row, because the list count includes the header.
		messageList.setSelection(messageList.getCount() - 1);
		// Counts the messages alone, not the load-more header. History is paged in steps of 20.
		if (messageListAdapter.getCount() >= Session.CHAT_DEFAULT_INDEX)
			enableMore();
	}

	/**
	 * Swaps in a fresh cursor and scrolls to the bottom only when rows were added. For example,
	 * going from 21 to 22 jumps to the new message, while an unchanged count (such as a status
	 * update) keeps the scroll position.
	 */
	public void refreshMessageList() {
		if (messageListAdapter != null) {

			int oldcount = messageList.getCount();
			Log.v("fatima", "old count is: " + oldcount);
			messageListAdapter.changeCursor(getMessageCursor());
			int newcount = messageList.getCount();
			Log.v("fatima", "new count is: " + newcount);
			if (newcount > oldcount) {
				messageList.setSelection(messageList.getCount() - 1);
			}
		}
	}

	/**
	 * Widens the participant's history window, reloads it, and treats the row difference as the
	 * number of older messages added. Fewer than a full load-more step means history has run out,
	 * so the header is hidden.
	 */
	public void loadMore() {
		if (messageListAdapter != null) {
			Session.get().loadMoreChatHistoryIndex(participant);
			int currentItemCount = messageListAdapter.getCount();
			messageListAdapter.changeCursor(getMessageCursor());
			int newCount = messageListAdapter.getCount();

			int offset = newCount - currentItemCount;
			if (offset < Session.CHAT_DEFAULT_LOAD_MORE)
				disableMore();
			else
				enableMore();
			// With the header at position 0, selecting list position offset shows adapter row
			// offset - 1, the last newly loaded message. For example, going from 20 to 40 rows
			// selects row 19, so the message that was on top sits just below it.
			messageList.setSelection(offset);
		}
	}

	/**
	 * Never shown for group chats, whose cursor has no history window to widen.
	 */
	private void enableMore() {
		if (!isGroupChat)
			loadMore.setVisibility(View.VISIBLE);
	}

	private void disableMore() {
		loadMore.setVisibility(View.GONE);
	}

	@Override
	public int getContentView(Bundle savedInstanceState) {
		return R.layout.fragment_chat;
	}

	public String getParticipant() {
		return participant;
	}

	/**
	 * Dispatches service broadcasts by action. CONNECTED and PRESENCE_INITIALIZED refresh
	 * presence, LOGGED_IN retries a pending group join, and group messages refresh the list only
	 * when their groupid matches. The per-participant actions run only when the "participant"
	 * extra equals this chat's participant.
	 */
	@Override
	protected void broadcastRecieved(Context context, Intent intent) {
		Log.v("abed",
				"chat fragment just recieved a broadcast with action: "
						+ intent.getAction() + " and participant is: "
						+ participant);
		if (intent.getAction().equalsIgnoreCase("mobi.ixtevan.foochat.action.CONNECTED")
				|| intent.getAction().equalsIgnoreCase(
						"mobi.ixtevan.foochat.action.PRESENCE_INITIALIZED")) {
			updateUserPresence();

		} else if (intent.getAction().equalsIgnoreCase("mobi.ixtevan.foochat.action.LOGGED_IN")
				|| intent.getAction().equalsIgnoreCase(
						"mobi.ixtevan.foochat.action.PRESENCE_INITIALIZED")) {
			if (isGroupChat && !groupChatJoined) {
				if (ChatService.isInternetAvailable
						&& mBoundService.isConnected()) {
					mBoundService.joinGroupChat(groupID);
				}
			}
		} else if (intent.getAction().equalsIgnoreCase(
				"mobi.ixtevan.foochat.action.GROUP_MESSAGE_RECEIVED")) {
			groupChatJoined = true;
			if (intent.hasExtra("groupid")) {
				final String msgid = intent.getStringExtra("groupid");

				if (msgid.equals(groupID)) {
					refreshMessageList();
				}
			}
		} else if (intent.getAction().equalsIgnoreCase(
				"mobi.ixtevan.foochat.action.GROUP_JOINED")) {
			groupChatJoined = true;
		} else if (intent.getAction().equalsIgnoreCase(
				"mobi.ixtevan.foochat.action.GROUP_JOIN_FAILED")) {
			// Each failed join triggers another join straight away, as long as the network is
			// marked available and the service is connected.
			groupChatJoined = false;
			if (ChatService.isInternetAvailable && mBoundService.isConnected()) {
				mBoundService.joinGroupChat(groupID);
			}
		} else if (intent.getExtras() != null
				&& intent.hasExtra("participant")
				&& intent.getStringExtra("participant") != null
				&& intent.getStringExtra("participant").equals(participant)) {

			if (intent.getAction().equalsIgnoreCase(
					"mobi.ixtevan.foochat.action.MESSAGE_RECEIVED")) {
				refreshMessageList();
			} else if (intent.getAction().equalsIgnoreCase(
					"mobi.ixtevan.foochat.action.COMPOSING")) {
				lastSeen.setText(getResources().getString(R.string.typing));
			} else if (intent.getAction().equalsIgnoreCase(
					"mobi.ixtevan.foochat.action.PAUSED")) {
				lastSeen.setText(lastPresenceState);
			} else if (intent.getAction().equalsIgnoreCase(
					"mobi.ixtevan.foochat.action.NEW_CHAT_RECEIVED")) {
				mChat = mBoundService.getChat(participant);
			} else if (intent.getAction().equalsIgnoreCase(
					"mobi.ixtevan.foochat.action.PRESENCE_CHANGED")) {
				Log.v("presence", "presence changed called in chat fragment");

				updateUserPresence();
			}
		}
	}

	/**
	 * Does nothing while the service has no contacts map. Otherwise it defaults to "offline" and
	 * shows "online" only for a contact that is online with mode available or no mode. An online
	 * contact in another mode, such as away, therefore shows "offline".
	 */
	private void updateUserPresence() {
		Log.v("presence", "called updateUserPresence()");
		if (mBoundService.getContacts() != null) {
			lastPresenceState = getResources().getString(R.string.offline);
			Log.v("presence", "mBoundService.getContacts() != null and participant: "+participant);
			FooContact contact = mBoundService.getContacts().get(participant);
			if (contact != null) {
				Log.v("presence", "contact!=null");
				if (contact.isOnline()
						&&
						(contact.getOnlineStatus() == Presence.Mode.available 
						|| contact.getOnlineStatus()==null)) {
					lastPresenceState = getResources().getString(
							R.string.online);
				}
			}
			lastSeen.setText(lastPresenceState);

		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("ug", "kjkl");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Session holds the participant of the chat on screen while it is resumed; onPause clears it
	 * to "".
	 */
	@Override
	public void onResume() {
		super.onResume();
		Session.get().setCurrentParticipant(participant);

	}

	@Override
	public void onPause() {
		super.onPause();
		Session.get().setCurrentParticipant("");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The typing timer runs on its own thread; it ends with the chat.
		if (typingTimer != null)
			typingTimer.cancel();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Builds the upload request and a local placeholder message with the file path as its body and
	 * uploading status. It stores the placeholder in the DB to get its row id, refreshes the list
	 * so it shows, then starts AsyncUploadTask for that id and target. If shrinking an image
	 * throws, the original path is used.
	 */
	public void onChosen(ImageUploadEngine engine, String path,
			boolean newPicture, int type) {
		Log.v("abed", "started upload");
		String url = "";
		String mime = "";
		String paramname = "uploaded_file";
		List<NameValuePair> params = Server.getDefaultParams(mContext);
		params.add(new BasicNameValuePair("upload", "1"));
		FooMessage fooMessage = new FooMessage();
		params.add(new BasicNameValuePair("userisdn",
				S.prefs.getMobileNumber(mContext)));
		if (type == ImageUploadEngine.TYPE_VIDEO) {
			url = Server.uploadVideo();
			mime = AsyncUploadTask.MIME_VIDEO;
			params.add(new BasicNameValuePair("type", "video"));
			fooMessage.setBody(path);
			fooMessage.setMessagestatus(DB.STATUS_UPLOADING);
			fooMessage.setMessagetype(FooMessage.TYPE_VIDEO);
			fooMessage.setFrom(S.prefs.getUserID(mContext));
			fooMessage.setTo(isGroupChat ? groupID : participant);

		} else if (type == ImageUploadEngine.TYPE_IMAGE) {
			url = Server.uploadImage();
			mime = AsyncUploadTask.MIME_IMAGE;
			params.add(new BasicNameValuePair("type", "image"));
			Log.v("messages",
					"path of image before compression is: " + path);
			try {
				path = S.ImagesManager.shrinkBitmap(path,
						mContext);

				Log.v("messages", "path of image after compression is: "
						+ path);

			} catch (IOException e) {
				e.printStackTrace();
			}
			fooMessage.setBody(path);
			fooMessage.setMessagestatus(DB.STATUS_UPLOADING);
			fooMessage.setMessagetype(FooMessage.TYPE_IMAGE);
			fooMessage.setFrom(S.prefs.getUserID(mContext));
			fooMessage.setTo(isGroupChat ? groupID : participant);

		}
		// New captures are passed to SingleMediaScanner; picks from existing files are not.
		if (newPicture)
			new SingleMediaScanner(mContext, new File(path), null);
		// The DB row id of the placeholder, as a string, ties the upload task to that message.
		String tempmssageid;
		if (isGroupChat) {
			tempmssageid = Long.toString(DB.getInstance(mContext)
					.addGroupMessage(groupID,
							S.prefs.getUsername(mContext),
							fooMessage));
		} else {
			tempmssageid = Long.toString(DB.getInstance(mContext).addMessage(
					participant, fooMessage));
		}

		refreshMessageList();

		AsyncUploadTask uploader = new AsyncUploadTask(mContext, SERVICE_ID,
				Uri.parse(path), url, mime, params, paramname, tempmssageid,
				isGroupChat ? groupID : participant, type, isGroupChat);
		uploader.start();
	}

	/**
	 * Inserts an emoticon at the cursor as an image span built with Html.fromHtml. The ImageGetter
	 * ignores the img source and loads the given path, scaled to 25 dp wide with the aspect kept.
	 * For example, a 100 x 80 px image on a device where 25 dp is 50 px gets multiplier 0.5 and
	 * bounds 50 x 40.
	 */
	public void onEmoticonClicked(final String path) {

		Html.ImageGetter imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable d = new BitmapDrawable(getResources(),
						S.utils.getImage(mContext, path));
				float multiplier = (float) S.utils.dipToPixels(
						mContext, 25) / d.getIntrinsicWidth();
				int width = (int) (d.getIntrinsicWidth() * multiplier);
				int height = (int) (d.getIntrinsicHeight() * multiplier);
				d.setBounds(0, 0, width, height);

				return d;
			}
		};

		Spanned cs = Html.fromHtml("<img src ='" + path + "'/>", imageGetter,
				null);
		int start = messageEdit.getSelectionStart();
		messageEdit.getText().insert(start, cs);

	}

	public void onCanceled(ImageUploadEngine engine) {

	}

	public void onError(ImageUploadEngine engine, Exception ex) {
		Log.e("abed", "error ya abed error");
	}

	/**
	 * Reacts only to hardware keyboard changes, and only with a toast.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v("abed", "onconfigurationchanged called!!!!");
		if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
			Toast.makeText(mContext, "keyboard visible", Toast.LENGTH_SHORT)
					.show();
		} else if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
			Toast.makeText(mContext, "keyboard hidden", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Routes clicks from the header, footer, attach popup and top bar buttons, all registered in
	 * GUI with this fragment as listener.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.openGallery:
			openImagePicker();

			break;
		case R.id.openVideo:
			openVideoPicker();
			break;
		case R.id.sendLocation:
			sendLocation();
			break;
		case R.id.drawSomething:
			if (attachWindow.isShowing())
				attachWindow.dismiss();
			((ChatActivity) getActivity()).replaceMiddleFragment(
					new DrawFragment(), true);
			break;
		case R.id.topback:
			getActivity().onBackPressed();
			break;
		case R.id.attachSomething:
			// Closes the emoji popup and keyboard before dropping the attach window below the
			// settings button.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				hideKeyboard();
			}
			attachWindow.showAsDropDown(settingsbutton);
			break;
		case R.id.sendMessage:
			sendMessage();
			break;
		case R.id.openemojis:
			// The icon becomes a keyboard when the popup is about to open. The keyboard is raised
			// and measured first, and the popup opens only once a height is known, so a press
			// before any keyboard has been seen only brings the keyboard up.
			shouldShowEmojis = !popupWindow.isShowing();
			if (shouldShowEmojis) {

				emojisbutton.setImageResource(R.drawable.keyboard_icon);
			} else {
				emojisbutton.setImageResource(R.drawable.emojisselector);
			}

			messageEdit.requestFocus();
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(messageEdit, 0);
			checkKeyboardHeight(parentLayout);
			if (keyboardHeight > 0) {
				if (!popupWindow.isShowing()) {
					Log.v("abed", "should open keyboard!");
					messageEdit.requestFocus();
					InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(messageEdit, 0);
					checkKeyboardHeight(parentLayout);
					// The popup takes the keyboard's height so it covers exactly the keyboard
					// area. emoticonsCover fills that space in the layout only when no keyboard is
					// visible.
					popupWindow.setHeight(keyboardHeight);
					if (isKeyBoardVisible) {
						emoticonsCover.setVisibility(View.GONE);
					} else {
						emoticonsCover.setVisibility(View.VISIBLE);
					}

					popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0,
							0);
				} else {
					popupWindow.dismiss();
				}

			}

			break;
		case R.id.opengroupbutton:
			openGroupChat();
			break;
		case R.id.loadmore:
			loadMore();
			break;
		default:
			break;
		}
	}

	/**
	 * Converts the spanned text, emoticons included, with getMessageByAscii and trims it. The
	 * field is cleared only after a non-empty send, so whitespace-only text stays in it.
	 */
	private void sendMessage() {
		Spanned sp = messageEdit.getText();
		String message = S.utils.getMessageByAscii(sp);
		message = message.trim();

		messageEdit.setText(sp);
		if (message.length() > 0) {
			Log.v("messages", "1 - sending message " + message);
			if (isGroupChat) {
				mBoundService.sendGroupMessage(groupID, message, true, "",
						0, "", "");
			} else {
				mBoundService.sendMessage(participant, message);
			}
			messageEdit.setText("");
		}
	}

	@SuppressLint("NewApi")
	private void sendLocation() {
		if (attachWindow.isShowing())
			attachWindow.dismiss();
		Intent intent = new Intent(mContext, MyMapActivity.class);
		startActivityForResult(intent, MAP_REQUEST_ID);
	}

	/**
	 * The upload engine gets the result first, and any exception from it counts as not handled. A
	 * map result then sends lat and lng as strings to the participant.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		try {
			handled = uploadEngine.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
		}

		if (!handled) {

			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {

			case MAP_REQUEST_ID:
				if (resultCode == Activity.RESULT_OK) {
					double lat = data.getDoubleExtra(EXTRA_LAT, 0.0);
					double lng = data.getDoubleExtra(EXTRA_LNG, 0.0);
					Log.v("messages", "should send location to user " + lat
							+ ":" + lng);
					mBoundService.sendLocation(participant, lat + "", lng + "");

				}
			}
		}
	}

	/**
	 * Block re-reads the state from the DB after a successful blockUser call instead of flipping
	 * the flag, so the title and lastSeen follow what was stored. The method returns false for
	 * every item.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_profile:
			hideKeyboard();
			((ChatActivity) getActivity()).replaceMiddleFragment(
					ProfileFragment.newInstance(participant, false), true);
			break;

		case R.id.action_block:
			if (blocked) {
				trackClick("Unblock", "", "Chat");
			} else {
				trackClick("Block", "", "Chat");
			}

			if (mBoundService.getConnectionManager().blockUser(participant)) {
				blocked = DB.getInstance(mContext).isUserBlocked(participant);
				mPopupMenu
						.getMenu()
						.getItem(1)
						.setTitle(
								blocked ? getResources().getString(
										R.string.unblockuser) : getResources()
										.getString(R.string.blockuser));
				lastSeen.setVisibility(blocked ? View.INVISIBLE : View.VISIBLE);
			} else
				Toast.makeText(mContext, "try again", Toast.LENGTH_SHORT)
						.show();

			break;
		default:
			break;
		}

		return false;
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageEdit.getWindowToken(), 0);
	}

	/**
	 * The keyboard height is taken as the root view height minus the visible frame bottom. For
	 * example, a 1920 px root with the frame bottom at 1100 gives 820, which is above 100, so the
	 * keyboard counts as visible and 820 is stored. When it closes, the gap falls from 820 to near
	 * 0, a drop above 50, and the emoji popup is dismissed.
	 */
	private void checkKeyboardHeight(final View parentLayout) {

		// One global layout listener for each view made; later calls for the same view add none.
		if (keyboardWatched == parentLayout)
			return;
		keyboardWatched = parentLayout;
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						Rect r = new Rect();
						parentLayout.getWindowVisibleDisplayFrame(r);

						int screenHeight = parentLayout.getRootView()
								.getHeight();

						int heightDifference = screenHeight - (r.bottom);
						if (previousHeightDiffrence - heightDifference > 50) {
							popupWindow.dismiss();
						}

						previousHeightDiffrence = heightDifference;
						if (heightDifference > 100) {

							isKeyBoardVisible = true;
							changeKeyboardHeight(heightDifference);

						} else {

							isKeyBoardVisible = false;

						}

					}
				});

	}

	/**
	 * Builds the emoji pager over S.utils.paths, with this fragment passed to the adapter, and
	 * links the tab indicator, whose back button calls onBackButtonPressed.
	 */
	private void enablePopUpView() {
		pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
		// Keeps up to 5 pages on each side of the current one alive.
		pager.setOffscreenPageLimit(5);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		EmoticonsTabPagerAdapter adapter = new EmoticonsTabPagerAdapter(
				mContext, S.utils.paths, this);
		pager.setAdapter(adapter);
		TabPageIndicator indicator = (TabPageIndicator) popUpView
				.findViewById(R.id.indicator);
		indicator.setBackButtonInterface(this);
		indicator.setViewPager(pager);
		// Opens on the second tab.
		indicator.setCurrentItem(1);

		// The popup is not focusable, so the EditText keeps input while it shows. Its initial
		// height is keyboardHeight at build time, which can be 0, and it is set again before each
		// show.
		popupWindow = new PopupWindow(popUpView, RelativeLayout.LayoutParams.MATCH_PARENT,
				keyboardHeight, false);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				emoticonsCover.setVisibility(View.GONE);
			}
		});

	}

	private void changeKeyboardHeight(int height) {

		// Only heights above 100 px are stored, so the emoji cover and popup are never sized from
		// a closed keyboard. An unchanged height sets nothing, or each layout would request the next.
		if (height > 100 && height != keyboardHeight) {
			keyboardHeight = height;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
			emoticonsCover.setLayoutParams(params);
		}
	}

	/**
	 * Tapping the text field closes the emoji popup and restores the emoji icon, and the
	 * keyboard's Send action sends the message.
	 */
	private void enableFooterView() {
		messageEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					emojisbutton.setImageResource(R.drawable.emojisselector);
					popupWindow.dismiss();
				}
			}
		});

		messageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean result = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendMessage();
					result = true;
				}
				return result;
			}
		});

	}

	/**
	 * Lets the emoji panel's back button delete one character by sending a single DEL key-down
	 * event to the text field, marked as coming from the soft keyboard.
	 */
	@Override
	public void onBackButtonPressed() {
		KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0,
				0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
		messageEdit.dispatchKeyEvent(event);

	}

	@Override
	public void onLoadingDone() {
		mActivity.hideLoader();
	}

	@Override
	public void onLoadingStarted() {
		mActivity.showLoader();
	}

	/**
	 * Canceled and error results go to their handlers, and only a new file is uploaded. Any other
	 * result does nothing.
	 */
	@Override
	public void onResult(ImageUploadEngine.Result result) {
		if (result.isCanceled())
			onCanceled(result.getEngine());
		else if (result.isError())
			onError(result.getEngine(), result.getException());
		else if (result.isNewfile())
			onChosen(result.getEngine(), result.getPath(), result.isNewfile(),
					result.getType());
	}

	/**
	 * Opens the preview with an empty path and the media type. GUI later uploads whatever path and
	 * type ChatActivity holds when this view is rebuilt.
	 */
	private void openPreview(int mediatype) {
		((ChatActivity) getActivity()).replaceMiddleFragment(
				MediaPreviewFragment.newInstance("", mediatype), true);
	}

	/**
	 * A drawing is treated as a new image: it is media-scanned, shrunk and uploaded like a camera
	 * capture.
	 */
	public void onDrawingChosen(String path) {
		onChosen(null, path, true, ImageUploadEngine.TYPE_IMAGE);

	}

}
