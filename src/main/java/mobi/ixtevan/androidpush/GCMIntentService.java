/*
 * Abstract GCM service base. It routes registration and message callbacks to subclass hooks and
 * offers a helper that posts a notification. onMessage and onRegistered are final: messages go to
 * onMessageReceived, and a new registration ID goes either to onRegisteredToken or to
 * onTokenChanged, depending on the ID GCMRegistrar last stored. Subclasses implement onError,
 * onUnregistered and the three hooks declared below.
 */
package mobi.ixtevan.androidpush;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public abstract class GCMIntentService extends GCMBaseIntentService {
	@Override
	protected abstract void onError( Context context,  String errorId);

	@Override final
	protected void onMessage( Context context,  Intent com_from_gcm ) {
		onMessageReceived( context, com_from_gcm );
	}

	@Override
	protected abstract void onUnregistered( Context context,  String registration );

	@Override final
	protected void onRegistered ( Context context, String registrationId ) {
		String last_regId = GCMRegistrar.getLastRegistrationId( context );
		// An empty stored ID and an unchanged ID both lead to onRegisteredToken. Only a stored ID
		// that is non-empty and different leads to onTokenChanged, which also receives the old ID.
		if ( last_regId.equals( "" ) || last_regId.equals( registrationId ) )  {
			onRegisteredToken( context, registrationId ); 
		} else {
			onTokenChanged( context, registrationId, last_regId );
		}
	}
	
	protected abstract void onRegisteredToken( Context context,  String registrationid );
	protected abstract void onMessageReceived( Context context,  Intent com_from_gcm );
	protected abstract void onTokenChanged( Context context, String registrationId, String lastRegId);
	
	
	@SuppressLint("NewApi")
	protected void sendNotification( String title, CharSequence contentTitle, CharSequence ticker,
			CharSequence contentText, Intent ACTION_call, int icon_resId, int ID) {
		// ID is used both as the PendingIntent request code and as the notification id. With
		// FLAG_UPDATE_CURRENT, a second call with the same ID updates the existing intent's extras
		// and replaces the earlier notification rather than adding a new one.
		PendingIntent contentIntent = PendingIntent.getActivity( this, ID, ACTION_call, PendingIntent.FLAG_UPDATE_CURRENT );

		NotificationCompat.Builder builder = new NotificationCompat.Builder( getApplicationContext() );
		// DEFAULT_ALL turns on the default sound, vibration and lights. Auto-cancel dismisses the
		// notification when it is tapped, and only-alert-once keeps updates to the same ID from
		// alerting again. BigTextStyle shows the full contentText when the notification is
		// expanded.
		builder.setDefaults( Notification.DEFAULT_ALL )  
		 .setAutoCancel( true )
		 .setOnlyAlertOnce( true )
		 .setSmallIcon( icon_resId )
		 .setTicker( ticker )
		 .setContentTitle( contentTitle )
		 .setContentText( contentText )
		 .setStyle( new NotificationCompat.BigTextStyle().bigText(contentText) )
		 .setWhen( System.currentTimeMillis() )
		 .setContentIntent( contentIntent );
		Notification n = builder.build();
		
	     NotificationManager mNotificationManager =  (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
	     mNotificationManager.notify( ID, n );
	}
		
	public static String PROPERTY_PUSHCLASS = "mobi.ixtevan.pushclass";
	
}
