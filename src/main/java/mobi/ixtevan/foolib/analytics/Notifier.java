/*
 * Static helpers for alert dialogs, progress dialogs, toasts and status-bar notifications. All
 * progress-dialog methods share one static dialog: each show call dismisses the visible one before
 * creating a replacement, and dismissCurrentProgressDialog closes it without firing its dismiss
 * listener. registerReceptor stores an activity in a static field, which
 * InActivity.unRegisterReceptor clears in both classes. Notifications are built from the legacy
 * Notification fields with setLatestEventInfo and posted under the caller's extra key as tag with
 * a fixed id.
 */
package mobi.ixtevan.foolib.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

/** A class for displaying alert dialogs, progress dialogs and toasts, or triggering notifications **/
public class Notifier {
	/**
	 * The single progress dialog that every show method replaces; the field keeps its reference
	 * after dismissal.
	 */
	static ProgressDialog dialog;
	static Activity activeActivity = null;
	
	public static void dismissCurrentProgressDialog(){
		if (dialog != null){
			// Removing the listener first means a callback passed to showCancellableProgressDialog
			// runs only when the user cancels, not when code closes the dialog.
			dialog.setOnDismissListener(null);
			dialog.dismiss();
		}
	}
	
	// register our receptor
	public static void registerReceptor(Activity activity){
		activeActivity = activity;
	}
	
		
	public static void showAlertDialog(Context context,String title,String msg){
		
		// With a null context nothing is shown and no error is raised.
		if(context != null){
			 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			 alertDialogBuilder.setTitle(title);
	    		 // Not cancelable, so the back key does nothing and the Ok button, which has no
	    		 // listener here, is the only way to close it.
	    		 alertDialogBuilder
	    		 .setMessage(msg)
	    		 .setCancelable(false)
	    		 .setPositiveButton("Ok",null);

	    		 AlertDialog alertDialog = alertDialogBuilder.create();
	    		 alertDialog.show();
		}
		
		
	}
	/**
	 * Same dialog as the overload above, but the given listener receives the Ok click.
	 */
	public static void showAlertDialog(Context context,String title,String msg, DialogInterface.OnClickListener listener){
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		 alertDialogBuilder.setTitle(title);
    		 alertDialogBuilder
    		 .setMessage(msg)
    		 .setCancelable(false)
    		 .setPositiveButton("Ok",listener);

    		 AlertDialog alertDialog = alertDialogBuilder.create();
    		 alertDialog.show();
		
		
	}
	public static void showCancellableProgressDialog(Context context,String title, String msg, DialogInterface.OnDismissListener dismissListener){
		
		// The old dialog must be dismissed before the field is overwritten, or it would stay on
		// screen with nothing left to close it.
		if (dialog != null){
			if (dialog.isShowing()){
				dialog.dismiss();
				}
		}
		// Indeterminate and cancelable: a back press cancels the dialog and then triggers
		// dismissListener.
		dialog = ProgressDialog.show(context, title, msg, true, true);
		dialog.setOnDismissListener(dismissListener);
		
	
	}
	
	public static void showProgressDialog(Context context,String title,String msg){
		
		if (dialog != null){
			if (dialog.isShowing()){
				dialog.dismiss();
				}
		}
		// Not cancelable, so only dismissCurrentProgressDialog or a later show call closes it.
		dialog = ProgressDialog.show(context, title, msg, true, false);
		
		
	}
	
	public static void showProgressDialog(Context context,String title,String msg, boolean indeterminate, boolean cancellable){
		
		if (dialog != null){
			if (dialog.isShowing()){
				dialog.dismiss();
				}
		}
		dialog = ProgressDialog.show(context, title, msg, indeterminate, cancellable);
		
		
	}

	 public static void showToast(Context context,Object msg){
		 
		 // String.valueOf turns any object into text; a null msg shows the text "null".
		 Toast.makeText(context, String.valueOf(msg), Toast.LENGTH_SHORT).show();
		 
	 }
	
	public static void triggerNotification(Context context,String ntitle, String message,Boolean passExtras ,String extraKey ,String extraValue,Class<?> open2Activity,int drawableResource){
        
		
		NotificationManager mNotifMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification();
        // The lights flag and auto-cancel remove the notification from the bar once it is tapped;
        // DEFAULT_ALL adds the default sound, vibration and lights.
        n.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        n.defaults = Notification.DEFAULT_ALL;
        n.tickerText = message;
        n.defaults = Notification.DEFAULT_ALL;
        n.icon = drawableResource;
        n.when = System.currentTimeMillis();
        // With no target activity the notification gets a null content intent, so tapping it opens
        // nothing.
        if(open2Activity != null){
        	Intent notificationIntent = new Intent(context, open2Activity);
            if (passExtras){
            	notificationIntent.putExtra(extraKey, extraValue);
            }
        // Request code 0 with FLAG_UPDATE_CURRENT makes a later pending intent for the same
        // activity reuse this one and overwrite its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        n.setLatestEventInfo(context, ntitle, message, contentIntent);
        }else {
        	n.setLatestEventInfo(context, ntitle, message, null);	
        }
       
        // Notifications share the same id, so a later call with the same extraKey tag replaces
        // this one instead of adding another.
        mNotifMan.notify(extraKey, 55652, n);
    }
	 
	

	/**
	 * Nested class for triggering a notification that opens an activity.
	 */	
	public static class InActivity{
	
	static ProgressDialog dialog;
	static Activity activeActivity = null;

	/**
	 * Unlike the outer method, this one always builds an activity intent and uses a fixed title
	 * instead of one supplied by the caller.
	 */
	public static void triggerNotification(Context context, String message,Boolean passExtras ,String extraKey ,String extraValue,Class<?> open2Activity,int drawableResource){
	        
			
			NotificationManager mNotifMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification n = new Notification();
	        n.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
	        n.defaults = Notification.DEFAULT_ALL;
	        n.tickerText = message;
	        n.defaults = Notification.DEFAULT_ALL;
	        n.icon = drawableResource;
	        n.when = System.currentTimeMillis();
	        
	        Intent notificationIntent = new Intent(context, open2Activity);
	        if (passExtras){
	        	notificationIntent.putExtra(extraKey, extraValue);
	        }
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        n.setLatestEventInfo(context, "Lawen Ray7in", message, contentIntent);
	        mNotifMan.notify(extraKey, 55652, n);
	        
	    }
	
	 /**
	  * Clears the stored activity both here and in the outer Notifier.
	  */
	 public static void unRegisterReceptor(){
		 	activeActivity = null;
		 	Notifier.activeActivity = null;
		 }
	 
	 
	 
	}
}
