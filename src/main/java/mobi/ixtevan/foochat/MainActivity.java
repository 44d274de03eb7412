/*
 * Hosts the main tabbed screen and ties it to the background ChatService. On each resume it starts
 * the service if needed, binds to it and registers ChatReceiver for connection broadcasts; on
 * pause it unbinds and unregisters, and on the next resume it resyncs the banner from
 * XmppManager.currentstatus. Both the broadcasts and the stored status go through
 * changeConnectionStatus, which slides a status banner, and the content below it, in or out. A
 * first-launch extra makes the activity ask the service to log in once it binds. A server time
 * sync runs in preGUI and an upgrade check at most daily in GUI.
 */
package mobi.ixtevan.foochat;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendatra.http.Inquiry;
import com.fendatra.util.fonts.FontUtils;
import com.melritix.TabPageIndicator;

import mobi.ixtevan.foochat.adapters.TabsPagerAdapter;
import mobi.ixtevan.foochat.base.BaseActivity;
import mobi.ixtevan.foochat.base.PetitionListener;
import mobi.ixtevan.foochat.base.PetitionSilentListener;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.XmppManager;
import mobi.ixtevan.foochat.comm.json.ServerTimestampHandler;
import mobi.ixtevan.foochat.comm.json.UpgradeHandler;
import mobi.ixtevan.foochat.fragments.ChatFragment;
import mobi.ixtevan.foochat.fragments.ContactsListFragment;
import mobi.ixtevan.foochat.utils.S;

public class MainActivity extends BaseActivity implements View.OnClickListener,
		PopupMenu.OnMenuItemClickListener {

	/**
	 * Log tag used only by the status log in GUI; the other log calls pass their own tags.
	 */
	private final static String TAG = "block";

	private TextView statustextview;
	private ProgressBar progress;

	private ChatFragment chatFragment;
	private ContactsListFragment contactsFragment;
	private ChatReceiver chatReceiver;
	private PopupMenu mPopupMenu;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; addChat calls through it, so
	 * it holds a service only while bound.
	 */
	public ChatService mBoundService;
	private RelativeLayout statuslayout;
	private LinearLayout belowlayout;
	/**
	 * Tracks whether chatReceiver is registered, so the registration in onResume and the removals
	 * in onPause and onDestroy each take effect at most once.
	 */
	private boolean isReceiverRegistered = false;
	/**
	 * Read from EXTRA_FIRST_LAUNCH in preGUI and cleared by connect after its single login
	 * request, so the rebind on each later resume does not log in again.
	 */
	private boolean firstLaunchConnect = false;
	private ViewPager pager;
	/**
	 * Index of the selected tab, updated by the pager listener set up in GUI.
	 */
	private int currentPage = 0;
	ImageButton settingsButton;

	/**
	 * Boolean intent extra; when true, the activity logs in through the service once it first
	 * binds.
	 */
	public static final String EXTRA_FIRST_LAUNCH = "firstlaunch";

	/**
	 * Opens the subscription renewal screen and finishes, so pressing back there does not return
	 * to this screen.
	 */
	@Override
	public void userUnauthorized() {
		Log.v("abed", "Main activity unauthorized called");
		Intent intent = new Intent(mContext, RenewSubscriptionActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Calls App.clearAll before returning to the splash screen, and finishes so this screen leaves
	 * the back stack.
	 */
	@Override
	public void userLoggedOut() {
		((App) getApplication()).clearAll();
		Intent intent = new Intent(mContext, SplashActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Runs each time the service binds, but sends the stored user ID and password only while
	 * firstLaunchConnect is set. Example: first launch binds, logs in and clears the flag; after
	 * pause and resume the rebind reaches here and does nothing.
	 */
	private void connect() {
		if (firstLaunchConnect) {
			mBoundService.connect(S.prefs
					.getUserID(mContext), S.prefs
					.getPassword(mContext));
			firstLaunchConnect = false;
		}
	}

	/**
	 * Maps an XmppManager status to the banner: CONNECTING and ERROR slide it down over 600 ms
	 * from one banner height above, and SUCCESS slides it back up. Any other status value leaves
	 * the views untouched. The same animation runs on belowlayout, so the content moves with the
	 * banner.
	 */
	private void changeConnectionStatus(int status) {
		switch (status) {
		case XmppManager.STATUS_CONNECTING:
			// For CONNECTING the banner changes only while XmppManager.connecting is also set;
			// otherwise this case does nothing.
			if (XmppManager.connecting) {
				statustextview.setText(getResources().getString(
						R.string.connecting));
				progress.setVisibility(View.VISIBLE);
				// A hide still running ends here, so its end does not hide the banner afterwards.
				statuslayout.clearAnimation();
				belowlayout.clearAnimation();
				// Animates only when the banner is hidden, so a repeated status just updates the
				// text. Before the first layout pass getHeight() is 0, so when called from GUI the
				// slide covers no distance and the banner simply appears.
				if (statuslayout.getVisibility() != View.VISIBLE) {
					statuslayout.setVisibility(View.VISIBLE);
					TranslateAnimation anim = new TranslateAnimation(0, 0,
							-statuslayout.getHeight(), 0);
					anim.setFillEnabled(true); // must
					// Fill-after holds both views at the end position once the 600 ms slide
					// finishes, instead of letting them snap back.
					anim.setFillAfter(true);
					anim.setDuration(600);
					statuslayout.startAnimation(anim);
					belowlayout.startAnimation(anim);
				}
			}

			break;
		// Unlike CONNECTING, this shows the banner without checking XmppManager.connecting, and it
		// hides the spinner.
		case XmppManager.STATUS_ERROR:
			statustextview.setText(getResources().getString(
					R.string.notconnected));
			progress.setVisibility(View.INVISIBLE);
			statuslayout.clearAnimation();
			belowlayout.clearAnimation();
			if (statuslayout.getVisibility() != View.VISIBLE) {
				statuslayout.setVisibility(View.VISIBLE);
				TranslateAnimation anim = new TranslateAnimation(0, 0,
						-statuslayout.getHeight(), 0);
				anim.setFillEnabled(true); // must
				anim.setFillAfter(true);
				anim.setDuration(600);
				statuslayout.startAnimation(anim);
				belowlayout.startAnimation(anim);
			}
			break;
		case XmppManager.STATUS_SUCCESS:
			// Skips the slide when the banner is already GONE, so a SUCCESS status with no banner
			// showing moves nothing.
			if (statuslayout.getVisibility() != View.GONE) {
				// Slides from 0 up to minus the banner height; fill-after keeps the banner out of
				// view until the listener hides it.
				TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
						-statuslayout.getHeight());
				anim.setFillEnabled(true); // must
				anim.setFillAfter(true);
				anim.setDuration(600);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						// Once the banner is GONE, the layout itself moves belowlayout up by the
						// banner height, so belowlayout's fill-after translation is cleared to
						// keep it from being shifted twice.
						statuslayout.setVisibility(View.GONE);
						belowlayout.clearAnimation();

					}
				});
				statuslayout.startAnimation(anim);
				belowlayout.startAnimation(anim);
			}

			break;
		}
	}

	/**
	 * On success, stores the server time together with the phone time at arrival, then recomputes
	 * the session's time difference. onRequestStart is overridden empty, so the base listener's
	 * start handling does not run, while errors go to the base class.
	 */
	private void getServerTimeStamp() {
		Petition.getServerTimeStamp(mContext)
				.setListener(new PetitionListener(MainActivity.this, false) {
					@Override
					public void onRequestStart(Inquiry<String> inquiry) {
					}

					@Override
					public void onRequestError(Inquiry<String> inquiry) {
						super.onRequestError(inquiry);
					}

					@Override
					public void onSuccessfull(Object result) {
						super.onSuccessfull(result);
						ServerTimestampHandler hand = (ServerTimestampHandler) result;
						S.prefs.setServerTimestamp(
								mContext, hand.timestamp);
						// The phone time is read when the response arrives, and both stamps are
						// stored before Session.calculateTimeDiff, which receives only the
						// context.
						S.prefs.setPhoneTimestamp(
								mContext, System.currentTimeMillis());

						Session.calculateTimeDiff(mContext);
					}
				}).run();
	}

	/**
	 * Adds sendByeToServer after the base class's own finishing work.
	 */
	@Override
	public void sendByeToServerWhenFinishing() {
		super.sendByeToServerWhenFinishing();
		sendByeToServer();
	}

	@Override
	public void preGUI(Bundle savedInstanceState) {
		super.preGUI(savedInstanceState);
		String extrachat = getIntent().getStringExtra("participant");
		String extraNickname = getIntent().getStringExtra("nickname");
		String avatarurl = getIntent().getStringExtra("avatarurl");
		S.utils.readEmoticons(mContext);
		getServerTimeStamp();
		chatReceiver = new ChatReceiver();
		firstLaunchConnect = getIntent().getBooleanExtra(EXTRA_FIRST_LAUNCH,
				false);

		// When both the participant and nickname extras are non-empty, a ChatActivity for that
		// chat opens on top of this one; avatarurl is passed along even when absent.
		if (extrachat != null && extraNickname != null && extrachat.length() > 0
				&& extraNickname.length() > 0) {
			Intent intent = new Intent(mContext, ChatActivity.class);
			intent.putExtra("participant", extrachat);
			intent.putExtra("nickname", extraNickname);
			intent.putExtra("avatarurl", avatarurl);
			startActivity(intent);
		}
	}

	@Override
	public void GUI(Bundle savedInstanceState) {
		// An EXIT extra finishes the activity before any view is looked up or the upgrade check
		// starts.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			Log.v("abed", "finish here woow");
			finish();
			return;
		}
		
		//Check if upgrade is available
		if(System.currentTimeMillis() - S.prefs.getLastCheckUpgrade(getApplicationContext()) > 86400000){
			// Reached only when more than 86400000 ms (24 hours) have passed since the stored
			// check time; for example, a check 23 hours ago gives 82800000, which is not greater,
			// so nothing runs. The time is stored only on a successful response, so a failed check
			// is tried again the next time GUI runs.
			Petition.checkUpgrade(getApplicationContext()).setListener(new PetitionSilentListener(null) {
				@Override
				public void onSuccessfull(Object result) {
					UpgradeHandler handler = (UpgradeHandler) result;
					S.prefs.setLastCheckUpgrade(getApplicationContext(), System.currentTimeMillis());
					if(handler.upgradeavailable){
						Intent intent = new Intent(getApplicationContext(), UpgradeDialog.class);
						intent.putExtra("versiontitle", handler.versiontitle);
						intent.putExtra("versionmessage", handler.versionmessage);
						intent.putExtra("forceupgrade", handler.forceupgrade);
						intent.putExtra("versionlink", handler.versionlink);
						startActivity(intent);
						// A forced upgrade finishes this activity after opening the dialog, so the
						// user cannot go back to the main screen.
						if(handler.forceupgrade){
							finish();
						}
					}
				}
			}).run();
		}
		
		statuslayout = (RelativeLayout) findViewById(R.id.connectionstatus);
		statustextview = (TextView) findViewById(R.id.connectiontv);
		progress = (ProgressBar) findViewById(R.id.progressbar);
		belowlayout = (LinearLayout) findViewById(R.id.belowlayout);
		settingsButton = (ImageButton) findViewById(R.id.settingsbutton);
		Log.v(TAG, "current status is: " + XmppManager.currentstatus);
		// Shows the status reached before this activity's receiver was registered, since
		// broadcasts sent earlier were not received here.
		changeConnectionStatus(XmppManager.currentstatus);

		ImageButton searchButton = (ImageButton) findViewById(R.id.searchbutton);
		searchButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);

		// The popup menu is anchored to the settings button and reports item clicks to
		// onMenuItemClick.
		mPopupMenu = new PopupMenu(mContext, settingsButton);
		mPopupMenu.setOnMenuItemClickListener(this);

		MenuInflater menuInflater = mPopupMenu.getMenuInflater();
		menuInflater.inflate(R.menu.mainmenu, mPopupMenu.getMenu());

		FragmentPagerAdapter adapter = new TabsPagerAdapter(
				getSupportFragmentManager(), mContext);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// Keeps up to three pages on each side of the current tab alive, so their fragments are
		// not rebuilt when tabs change.
		pager.setOffscreenPageLimit(3);

		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
			}
		});

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		FontUtils.fix(indicator, getFendatraFontProvider());
	}

	private void initContactsListFragment() {
		contactsFragment = new ContactsListFragment();
		contactsFragment.setRetainInstance(true);
	}

	/**
	 * On connect, casts the binder to ChatService.ChatBinder to reach the service instance, then
	 * lets connect decide whether to log in.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mBoundService = null;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((ChatService.ChatBinder) service).getService();
			connect();

		}
	};

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Binding happens on every resume and is undone in onPause, so the two calls stay paired.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Intent service = new Intent(mContext, ChatService.class);
		// A started service keeps running after onPause unbinds; the static serviceStarted flag
		// avoids a second start request.
		if (!ChatService.serviceStarted) {
			Log.v("chatservice", "service not started so starting it now");
			startService(service);
		}
		bindService(service, mConnection, Context.BIND_AUTO_CREATE);

		if (!isReceiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("mobi.ixtevan.foochat.action.CHAT_LISTENER_INITIALIZED");
			intentFilter
					.addAction("mobi.ixtevan.foochat.action.CONTACTS_LISTENER_INITIALIZED");
			intentFilter.addAction("mobi.ixtevan.foochat.action.CONNECTED");
			intentFilter.addAction("mobi.ixtevan.foochat.action.LOGGED_IN");
			intentFilter.addAction("mobi.ixtevan.foochat.action.NOT_CONNECTED");
			intentFilter.addAction("mobi.ixtevan.foochat.action.ERROR_CONNECTING");
			intentFilter.addAction("mobi.ixtevan.foochat.action.CONNECTING");
			// The system connectivity action is registered too, but ChatReceiver has no branch for
			// it, so it is only logged.
			intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			registerReceiver(chatReceiver, intentFilter);
			isReceiverRegistered = true;

			Log.v("chatservice", "Registered receiver!");
		}
		// Broadcasts sent while paused were missed because the receiver was unregistered, so the
		// banner is resynced from the stored status.
		changeConnectionStatus(XmppManager.currentstatus);
	}

	/**
	 * Guarded by isReceiverRegistered because Android throws IllegalArgumentException when
	 * unregistering a receiver that is not registered; both onPause and onDestroy call this.
	 */
	private void unregisterReceiver() {
		if (isReceiverRegistered) {
			unregisterReceiver(chatReceiver);
			isReceiverRegistered = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v("Pat", "Pausing!!!!");
		unbindService(mConnection);
		unregisterReceiver();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v("Pat", "Stopping!!!!");
	}

	@Override
	public void onDestroy() {
		// After onPause has already unregistered, this call does nothing because of the flag.
		unregisterReceiver();
		super.onDestroy();
	}

	@Override
	public int getContentView(Bundle savedInstanceState) {
		return R.layout.activity_main;
	}

	/**
	 * Depends on a bound service: mBoundService is null before onServiceConnected and after a
	 * disconnect.
	 */
	public void addChat(String chat) {
		mBoundService.addChat(chat);
	}

	/**
	 * Builds a retained ChatFragment with the jid as its participant argument and keeps it in
	 * chatFragment; no fragment transaction is made here.
	 */
	public void loadChatFragment(String jid) {
		chatFragment = new ChatFragment();
		chatFragment.setRetainInstance(true);
		Bundle args = new Bundle();
		args.putString("participant", jid);
		chatFragment.setArguments(args);
	}

	/**
	 * Matches the action name case-insensitively. CONNECTED and CHAT_LISTENER_INITIALIZED are only
	 * logged, and LOGGED_IN stores the logged-in flag and hides the banner. CONNECTING shows the
	 * banner with the spinner, while NOT_CONNECTED and ERROR_CONNECTING show the error text.
	 */
	public class ChatReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("abed", "Broadcast event received: " + intent.getAction());
			if (intent.getAction().equalsIgnoreCase(
					"mobi.ixtevan.foochat.action.CONNECTED")) {
				Log.v("chatservice", "called init chat listener");
			} else if (intent.getAction().equalsIgnoreCase(
					"mobi.ixtevan.foochat.action.NOT_CONNECTED")) {
				changeConnectionStatus(XmppManager.STATUS_ERROR);
				Log.v("chatservice", "not connected called try again");
			} else if (intent.getAction().equalsIgnoreCase(
					"mobi.ixtevan.foochat.action.CHAT_LISTENER_INITIALIZED")) {
				Log.v("chatservice", "CHAT_LISTENER_INITIALIZED");
			} else if (intent.getAction().equalsIgnoreCase(
					"mobi.ixtevan.foochat.action.CONTACTS_LISTENER_INITIALIZED")) {
				initContactsListFragment();
			} else if (intent.getAction().equalsIgnoreCase(
					"mobi.ixtevan.foochat.action.LOGGED_IN")) {
				S.prefs.setLoggedIn(mContext, true);
				changeConnectionStatus(XmppManager.STATUS_SUCCESS);
			} else if (intent.getAction().equalsIgnoreCase(
					"mobi.ixtevan.foochat.action.CONNECTING")) {
				changeConnectionStatus(XmppManager.STATUS_CONNECTING);
			} else if (intent
					.getAction()
					.equalsIgnoreCase(
							"mobi.ixtevan.foochat.action.ERROR_CONNECTING")) {
				changeConnectionStatus(XmppManager.STATUS_ERROR);
			}
		}

	}

	/**
	 * Back first pops the fragment back stack, then returns to the first tab, and only then
	 * leaves. Example: on tab 2 with an empty back stack, one press goes to tab 0 and a second
	 * press exits.
	 */
	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			Log.v("Pat", "Popping backstack");
			getSupportFragmentManager().popBackStackImmediate();
		} else if (pager.getCurrentItem() != 0) {
			pager.setCurrentItem(0);
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * The search button opens SearchActivity and the settings button opens SettingsActivity
	 * directly; other ids are ignored.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.searchbutton:
			intent = new Intent(mContext, SearchActivity.class);
			startActivity(intent);
			break;
		case R.id.settingsbutton:
			intent = new Intent(mContext, SettingsActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * The profile item opens SettingsActivity; false is returned for every item.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.action_profile:
			intent = new Intent(mContext, SettingsActivity.class);
			startActivity(intent);
			break;

		}
		return false;
	}
}
