/*
 * Stopwatch on SystemClock.elapsedRealtime, unaffected by wall-clock changes; before
 * startMeasuring, getTime counts from boot.
 */
package mobi.ixtevan.foocore.analytics;

import android.os.SystemClock;

/**
 * Measures the milliseconds since startMeasuring.
 */
public class Timer {
	private long start;

	public void startMeasuring() {
		start = SystemClock.elapsedRealtime();
	}

	public long getTime() {
		return SystemClock.elapsedRealtime() - start;
	}
}
