/*
 * Checks that logging through L follows the application's manifest meta-data. The helper puts a
 * bundle into the package's meta-data, resets the space and runs onCreate again, clears the shadow
 * log, logs "hello" under the application's tag and collects "tag:message" strings. The one test
 * runs three starts in turn: logging on with the tag "foochat", logging off, and no meta-data at
 * all.
 */
package com.fendatra.space;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.fendatra.TestApp;
import com.fendatra.util.logging.L;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LoggingTest {

	/** Starts the application anew with this meta-data, logs "hello" and returns what reached the log. */
	private List<String> logAfterStartWith(Bundle meta) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric's package info is changed in place so that the onCreate below sees this
		// bundle; null leaves the application with no meta-data.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		TestApp.resetSpace();
		app.onCreate();
		// Clearing after onCreate keeps the start's own log lines out of the list, so the "off"
		// and "no meta-data" cases can require it to be empty.
		ShadowLog.clear();
		L.createI(FendatraApplication.get().getTag()).log("hello");
		List<String> seen = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			seen.add(item.tag + ":" + item.msg);
		}
		return seen;
	}

	@Test
	public void loggingFollowsTheManifestMetaData() throws Exception {
		Bundle on = new Bundle();
		on.putBoolean(FendatraSpace.PROPERTY_LOGGING, true);
		on.putString(FendatraSpace.PROPERTY_LOGGING_TAG, "foochat");
		assertTrue(logAfterStartWith(on).contains("foochat:hello"));

		Bundle off = new Bundle();
		off.putBoolean(FendatraSpace.PROPERTY_LOGGING, false);
		assertTrue(logAfterStartWith(off).isEmpty());

		List<String> noMeta = logAfterStartWith(null);
		assertTrue(noMeta.isEmpty());
		// With no tag given, the tag is expected to fall back to the package name.
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), FendatraApplication.get().getTag());
	}
}
