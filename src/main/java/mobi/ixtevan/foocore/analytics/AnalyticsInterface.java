/*
 * Declares the calls an analytics back end must answer: setup with a tracking id, then screens,
 * actions, clicks, crashes, exceptions, timings and events.
 */
package mobi.ixtevan.foocore.analytics;

import android.content.Context;

/**
 * What an analytics back end implements; FooAnalytics gates the calls and GA sends them.
 */
public interface AnalyticsInterface {
	public void _init(Context ctx, String trackingId);

	public void _sendScreen(String screenName);

	public void _sendAction(String label, String actionTag);

	public void _sendClick(String label, String clickedTag);

	public void _sendScreenAction(String actionTag);

	public void _sendScreenClick(String clickedTag);

	/**
	 * A crash comes either as the Exception itself or as a stack trace already made into text.
	 */
	public void _sendCrash(Exception e);

	public void _sendCrash(String stackTrace);

	public void _sendException(Exception e);

	public void _sendTiming(String category, String name, String label, long timing);

	public void _sendEvent(String category, String action, String label, long value);
}
