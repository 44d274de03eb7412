/*
 * Google Analytics backend for FooAnalytics, sending each hook as a hit through a Tracker obtained
 * for the tracking ID. tracker stays null until _init runs, so every send method needs init to
 * have been called first.
 */
package mobi.ixtevan.foocore.analytics;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class GA extends FooAnalytics {
	public EasyTracker easyTracker;	
	public Tracker tracker;
	
	@Override
	public void _init(Context context, String trackingID) {		
		easyTracker = EasyTracker.getInstance(context);		
		// "&tid" is the tracking-ID parameter; EasyTracker gets the same ID as the tracker below.
		easyTracker.set("&tid", trackingID); 
		
		GoogleAnalytics mGaInstance = GoogleAnalytics.getInstance(context);
    	tracker = mGaInstance.getTracker(trackingID); 
	}

	@Override
	public void _sendScreen(String screenName) {
		// "&cd" is the screen-name parameter; set on the tracker, it stays on later hits from it
		// until changed.
		tracker.set("&cd", screenName); 
		tracker.send(MapBuilder.createAppView().build()); 
	}
	
	@Override
	public void _sendCrash(String stackTrace) {		
		// true marks the hit as fatal; _sendException sends false for a non-fatal one.
		tracker.send(MapBuilder.createException(stackTrace, true).build());
	}
	
	@Override
	public void _sendException(Exception exception) {		
		tracker.send(MapBuilder.createException(Log.getStackTraceString(exception), false).build());
	}

	@Override
	public void _sendTiming(String category, String name, String label, long timing) {
		// MapBuilder takes the interval second, then name and label.
		tracker.send(MapBuilder.createTiming(category, timing, name, label).build());
	}

	@Override
	public void _sendEvent(String category, String action, String label, long value) {
		tracker.send(MapBuilder.createEvent(category, action, label, value).build());
	}		

}
