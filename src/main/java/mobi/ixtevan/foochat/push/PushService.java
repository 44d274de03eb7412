/*
 * Receives push callbacks and uses them to start the chat service and keep the server's push
 * registration current. An incoming push only starts ChatService when it is not already running. A
 * new or changed token resets the stored last-update mark and is sent to the server through
 * register, whose listener records a new mark only on a successful response.
 */
package mobi.ixtevan.foochat.push;

import android.content.Context;
import android.content.Intent;

import com.fendatra.http.Inquiry;
import com.fendatra.http.InquiryListener;

import mobi.ixtevan.androidpush.GCMIntentService;
import mobi.ixtevan.foochat.ChatService;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.json.BaseHandler;
import mobi.ixtevan.foochat.utils.S;

import org.apache.http.client.ResponseHandler;

public class PushService extends GCMIntentService {

	public static final String ID = "225228395840";
	
	@Override
	protected void onMessageReceived(Context context, Intent intent) {

		intent.getExtras();
		Intent serviceintent = new Intent(context, ChatService.class);
		if ( !ChatService.serviceStarted )
			startService(serviceintent);
	}

	@Override
	protected void onTokenChanged(Context context, String newToken, String oldToken) {
		S.prefs.resetLastPushUpdate(context);
		register(context, newToken);
	}
	
	@Override
	protected void onRegisteredToken(Context context, String token) {
		S.prefs.resetLastPushUpdate(context);
		register(context, token);
	}

	@Override
	protected void onUnregistered(Context context, String token) {
		
	}

	@Override
	protected void onError(Context context, String errorId) {
		
	}
	
	@Override
	protected String getSenderId() {
		// Sender id the GCM base class registers with.
		return ID;
	}
	
	/**
	 * Returns true once the request has run without throwing, not when the server accepted it. The
	 * server's answer only affects whether the last-push-update mark is saved.
	 */
	public static boolean register(Context context, String token) {
		
		boolean result = false;
		try {
			Petition.registerPush(context, token).setListener(new InquiryListener<String>() {
				@Override
				public void onRequestError(Inquiry<String> inquiry) { }

				@Override
				public void onRequestStart(Inquiry<String> inquiry) { }

				@Override
				public void onRequestDone(Inquiry<String> inquiry, ResponseHandler<String> result) {
					BaseHandler h = (BaseHandler)result;
					if (h.isSuccessfull()) {
						S.prefs.setLastPushUpdate(context);
					}
				}
			}).run();
			result = true;
		} catch ( Exception ex ) {}
		return result;	
	}
	

}
