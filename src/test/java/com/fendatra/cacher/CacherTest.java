/*
 * Robolectric tests of Cacher, each on a fresh singleton. A value set with a lifetime is served
 * before and after the RAM cache is cleared, and an expired or unknown key gives null. writeFile
 * overwrites the backing file, so a returned value shows whether it came from RAM or from disk.
 */
package com.fendatra.cacher;

import static org.junit.Assert.*;

import com.fendatra.TestApp;
import com.fendatra.cacher.sql.CacheAdapter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class CacherTest {

	private final Cacher cacher = Cacher.getInstance(RuntimeEnvironment.getApplication());

	@After
	public void tearDown() {
		// Without this, the static instance and its memory limit would carry into the next test.
		Cacher.destroy();
	}

	/** Overwrites the file behind key, so a read that still gives the old text came from RAM. */
	private void writeFile(String key, String text) throws Exception {
		File f = new File(new CacheAdapter(RuntimeEnvironment.getApplication()).getResource(key).getLocation());
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes());
		out.close();
	}

	@Test
	public void storesServesAndExpires() throws Exception {
		assertTrue(cacher.set("regions", "[\"Beirut\"]", 60000));
		assertEquals("[\"Beirut\"]", cacher.get("regions"));
		cacher.clearRamCache();
		assertEquals("[\"Beirut\"]", cacher.get("regions"));

		// A 1 ms lifetime is over after the 10 ms sleep.
		cacher.set("short", "soon gone", 1);
		Thread.sleep(10);
		assertNull(cacher.get("short"));
		assertNull(cacher.get("never set"));
		cacher.deleteCache();
		assertNull(cacher.get("regions"));
	}

	@Test
	public void entryThatNeverExpiresIsServedFromRam() throws Exception {
		cacher.set("forever", "in ram", 0);
		writeFile("forever", "on disk");
		assertEquals("in ram", cacher.get("forever"));
	}

	@Test
	public void ramCountFollowsReplacedAndClearedEntries() throws Exception {
		// With a limit of 8, two length-5 values under one key fit only if the replaced value
		// stops counting; 9 characters exceed the limit, so big is read from disk.
		cacher.setMaxMemoryToUse(8);
		cacher.set("k", "aaaaa", 0);
		cacher.set("k", "bbbbb", 0);
		writeFile("k", "disk");
		assertEquals("bbbbb", cacher.get("k"));

		cacher.clearRamCache();
		cacher.set("j", "ccccc", 0);
		writeFile("j", "disk");
		assertEquals("ccccc", cacher.get("j"));

		cacher.set("big", "123456789", 0);
		writeFile("big", "disk");
		assertEquals("disk", cacher.get("big"));
	}
}
