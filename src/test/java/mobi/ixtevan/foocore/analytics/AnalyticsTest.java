/*
 * Checks GA's hits through the tracker that GoogleAnalytics keeps for the id passed to init. With
 * CrashGuardSpace.isAnalyticsTracked on, a timing started once is sent only once, and a crash
 * sends an exception hit followed by a CRASH event.
 */
package mobi.ixtevan.foocore.analytics;

import static org.junit.Assert.*;

import android.app.Application;

import com.google.analytics.tracking.android.GoogleAnalytics;

import java.util.List;
import java.util.Map;

import mobi.ixtevan.crashguard.apps.CrashGuardSpace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTest {

	@Test
	public void timingsMeetTheirStartAndCrashesAreSent() {
		CrashGuardSpace.isAnalyticsTracked = true;
		GA ga = new GA();
		ga.init(RuntimeEnvironment.getApplication(), "UA-1");
		ga.startTiming("load", "chat", "history");
		ga.sendTiming("load", "chat", "history");
		ga.sendTiming("load", "chat", "history");
		ga.sendCrash("trace");
		List<Map<String, String>> hits = GoogleAnalytics.getInstance(null).getTracker("UA-1").getHits();
		// Three hits, in order: the timing, the exception and the event. The second sendTiming,
		// which has no new start, adds no hit.
		assertEquals(3, hits.size());
		assertEquals("timing", hits.get(0).get("&t"));
		assertEquals("chat", hits.get(0).get("&utc"));
		assertEquals("trace", hits.get(1).get("&exd"));
		assertEquals("1", hits.get(1).get("&exf"));
		assertEquals("CRASH", hits.get(2).get("&ea"));
	}
}
