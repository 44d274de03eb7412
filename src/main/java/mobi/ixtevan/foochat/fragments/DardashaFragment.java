/*
 * Binds the hosting activity to ChatService and passes selected broadcasts on to subclasses.
 * Binding starts in onCreate and again in onResume, where the service is first started if
 * ChatService.serviceStarted is false, and onPause unbinds it. When the connection arrives,
 * mBoundService is set, chatReceiver is registered with the subclass's getIntentFilter and
 * serviceConnected runs. Each matching broadcast then reaches broadcastRecieved, and
 * isReceiverRegistered keeps the receiver from being registered or unregistered twice.
 */
package mobi.ixtevan.foochat.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import mobi.ixtevan.foochat.ChatService;
import mobi.ixtevan.foochat.base.BaseFragment;
import mobi.ixtevan.foochat.utils.DB;

public class DardashaFragment extends BaseFragment {
    /**
     * Null until onServiceConnected and again after a disconnect, so addChat and other callers
     * need the binding in place.
     */
    public ChatService mBoundService;
    
     public void addChat(String participant,String nickname,String avatarurl) {
	 // Defaults the user type to DB.USER_NORMAL.
	 addChat(participant, nickname, avatarurl,DB.USER_NORMAL);
     }
    public void addChat(String participant,String nickname,String avatarurl,int usertype) {
	mBoundService.addChat(participant,nickname,avatarurl,usertype);
    }
    protected ChatReceiver chatReceiver;
    protected boolean isReceiverRegistered = false;
    
    /**
     * The default filter has no actions; subclasses add the ones they handle.
     */
    protected IntentFilter getIntentFilter() {
	return new IntentFilter();
    }
    private void registerReciever() {
	// Skips when the receiver is already registered, when onCreate has not created it yet, or when
	// no activity is attached. It runs from both onResume and the connection callback, and this
	// check turns the second call into a no-op.
	if (!isReceiverRegistered && (chatReceiver != null) && (getActivity() != null)) {
	    getActivity().registerReceiver(chatReceiver, getIntentFilter());
	    isReceiverRegistered = true;
	    Log.v("tarek","Registered receiver!");
	}
    }
    protected void broadcastRecieved(Context context, Intent intent) {
	
    }
    
        public class ChatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
      
            broadcastRecieved( context, intent);
        }
    }
    
  

    private Intent chatServiceIntent;

    /**
     * Hook that runs after each connection, once the receiver is registered.
     */
    protected void serviceConnected(){
	
	
    }
       /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName className) {

                mBoundService = null;
            }

            @Override
            public void onServiceConnected(ComponentName svcName, IBinder binder) {
                mBoundService = ((ChatService.ChatBinder) binder).getService();
		registerReciever();
		serviceConnected();

            }
        };
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatServiceIntent = new Intent(mContext, ChatService.class);
        getActivity().bindService(chatServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        chatReceiver = new ChatReceiver();
    }

    
    
    @Override
    public void GUI(Bundle state) {

    }

    @Override
    public int getContentView(Bundle state) {
	return 0;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	Log.v("Lou", "onActivityCreated fragment");

    }
    @Override
    public void onDestroy() {

	unregisterReceiver();

	super.onDestroy();
    }

    @Override
    public void onPause() {
	super.onPause();

	unregisterReceiver();
	getActivity().unbindService(mConnection);

    }
    
    private void unregisterReceiver() {
	if (isReceiverRegistered) {
	    getActivity().unregisterReceiver(chatReceiver);

	    isReceiverRegistered = false;
	}
    }

    @Override
    public void onResume() {
	super.onResume();
	registerReciever();
	Intent intent = new Intent(mContext, ChatService.class);
	// Started explicitly, not only bound, when the flag reports the service is not running.
	if (!ChatService.serviceStarted) {
	    Log.v("chatservice", "service not started so starting it now");
	    getActivity().startService(intent);
	}
	  
	getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

}
