package mobi.ixtevan.foochat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The intent's action is never checked, so any broadcast delivered here starts the service.
 */
public class BootReceiver extends BroadcastReceiver {

	/**
	 * Starts the ChatService when a broadcast (such as the device finishing its boot)
	 * is received. Failures to start the service are ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("chatservice","BootReceiver received an event wooooohooooo");
		try {
			// The explicit intent targets ChatService directly.
			Intent startServiceIntent = new Intent(context, ChatService.class);
			context.startService(startServiceIntent);
		} catch (Exception e) { }
	}

}
