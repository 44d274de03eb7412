/*
 * Turns app-level tracking calls into a small set of abstract hooks that a concrete backend
 * implements. Public send methods check isTracked, which init copies from CrashGuardSpace before
 * calling the backend's _init, and only then call the matching underscore hook. The UX and crash
 * helpers funnel into sendEvent, so they pass the same check. A map of timers pairs startTiming
 * with a later sendTiming for the same event, category and label and reports the elapsed time.
 */
package mobi.ixtevan.foocore.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import mobi.ixtevan.crashguard.apps.CrashGuardSpace;

@SuppressLint("UseSparseArrays")
public abstract class FooAnalytics implements AnalyticsInterface {
	public String trackingID = "";
	public Boolean isTracked= false;
	public String activeScreenName= "";
	/**
	 * Keyed by the hash code of a TrackingEvent built from event, category and label; an entry
	 * lives from startTiming until the matching sendTiming.
	 */
	HashMap<Integer, Timer> timers = new HashMap<Integer, Timer>();

	/**
	 * Does nothing if no timer was started for this triple; otherwise it sends the elapsed time
	 * and removes the entry so the next startTiming begins fresh.
	 */
	public void sendTiming(String event, String category, String label) {
		TrackingEvent tEvent = new TrackingEvent();
		tEvent.event= event;
		tEvent.category= category;
		tEvent.label= label;
		
		int code= tEvent.hashCode();
		if (timers.containsKey(code)){			
			Timer timer= timers.get(code);			
			long time= timer.getTime();
			
			// Category goes first, and the event becomes the timing name in the four-argument
			// overload.
			sendTiming(category, event, label, time);
			timers.remove(code);
		}
	}
	
	public void startTiming(String event, String category, String label) {
		TrackingEvent tEvent = new TrackingEvent();
		tEvent.event= event;
		tEvent.category= category;
		tEvent.label= label;
		
		int code= tEvent.hashCode();
		// A second start before the matching send is ignored, so timing runs from the first start.
		if (!timers.containsKey(code)){			
			Timer timer= new Timer();
			timer.startMeasuring();
			
			timers.put(code, timer);
		}
	}
	
	public void startTrackingScreen(String screenName) {
		setActiveScreen(screenName);
		_sendScreen(screenName);
	}

	@Override
	public void _sendAction(String label, String actionTag) {
		// Value is always 1; e.g. label "Login" and tag "submit" give action "Login/Action".
		sendEvent("UX", label+"/Action", actionTag, 1);
	}

	@Override
	public void _sendClick(String label, String clickedTag) {
		sendEvent("UX", label+"/Click", clickedTag, 1);
	}

	@Override
	public void _sendScreenAction(String actionTag) {
		// Uses the name last stored by setActiveScreen or startTrackingScreen, which is empty
		// before either is called.
		sendEvent("UX", activeScreenName+"/Action", actionTag, 1);
	}

	@Override
	public void _sendScreenClick(String clickedTag) {
		sendEvent("UX", activeScreenName+"/Click", clickedTag, 1);
	}

	@Override
	public void _sendCrash(Exception exception) {
		sendEvent("PROBLEMS", "Crash", Log.getStackTraceString(exception), 1);
	}
	
	
	public void setActiveScreen(String screenName){
		activeScreenName= screenName;
	}

	public String getActiveScreenName(){
		return activeScreenName;
	}
	
	public void init(Context context, String trackingId) {
		// The flag is set before _init, and _init runs whatever its value.
		this.isTracked = CrashGuardSpace.isAnalyticsTracked();
		_init(context, trackingId);
	}
	
	public void sendScreen(String screenName) {
		if (isTracked){
			_sendScreen(screenName);
		}
	}

	public void sendAction(String label, String actionTag) {
		if (isTracked){
			_sendAction(label, actionTag);
		}		
	}

	public void sendClick(String label, String clickedTag) {
		if (isTracked){
			_sendClick(label, clickedTag);		
		}
	}

	public void sendScreenAction(String actionTag) {
		if (isTracked){
			_sendScreenAction(actionTag);
		}
	}

	public void sendScreenClick(String clickedTag) {
		if (isTracked){
			_sendScreenClick(clickedTag);
		}
	}

	public void sendCrash(Exception exception) {
		if (isTracked){
			_sendCrash(exception);
		}
	}
	
	public void sendCrash(String stackTrace) {
		if (isTracked){
			_sendCrash(stackTrace);
			// Besides the backend's crash hook, this also logs an event with the uppercase action
			// "CRASH", while the exception overload uses "Crash".
			sendEvent("PROBLEMS", "CRASH", stackTrace, 1);
		}
	}

	public void sendException(Exception exception) {
		if (isTracked){
			_sendException(exception);
			sendEvent("PROBLEMS", "EXCEPTION", Log.getStackTraceString(exception), 1);
		}
	}	
	
	public void sendTiming(String category, String name, String label, long timing) {
		if (isTracked){
			_sendTiming(category, name, label, timing);
		}
	}	
		
	public void sendEvent(String category, String action, String label, long value) {
		if (isTracked){
			_sendEvent(category, action, label, value);
		}		
	}	

}
