/*
 * Exercises ImageUploadEngine from inside a Picker fragment added to a bare FragmentActivity. Each
 * test calls performMediaChoose or performMediaTake and inspects the intent the activity recorded
 * for a result. answer() then feeds a result code and data back through the activity to
 * Picker.onActivityResult, which hands them to the engine, and waits until the engine's callback
 * stores a Result. The cases are a picked file path, content copied into a file, a capture that
 * outlives a rebuilt engine, and cancelled, data-less and foreign results.
 */
package mobi.jalviza.imageuploader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageUploadEngineTest {

	public static class Picker extends Fragment implements ImageUploadEngine.MediaChooseCallback, LoadingListener {
		ImageUploadEngine engine;
		ImageUploadEngine.Result result;
		/**
		 * Appends one word per listener call, so "started done" proves exactly one start followed
		 * by one finish.
		 */
		String loading = "";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			engine = new ImageUploadEngine.Builder(this, savedInstanceState).setLoadingListener(this).build();
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The engine answers false for request codes it did not issue, so those fall through
			// to the fragment's default handling.
			if (!engine.onActivityResult(requestCode, resultCode, data))
				super.onActivityResult(requestCode, resultCode, data);
		}

		public void onResult(ImageUploadEngine.Result result) { this.result = result; }
		public void onLoadingStarted() { loading += "started "; }
		public void onLoadingDone() { loading += "done"; }
	}

	private FragmentActivity activity;
	private Picker picker;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		picker = new Picker();
		activity.getSupportFragmentManager().beginTransaction().add(picker, "picker").commit();
		// Runs the add at once, so Picker.onCreate has built the engine before any test touches
		// picker.engine.
		activity.getSupportFragmentManager().executePendingTransactions();
	}

	/** Answers the last request the picker made and waits for the engine's result. */
	private ImageUploadEngine.Result answer(int resultCode, Intent data) throws Exception {
		// Removes the request from the queue; receiveResult then returns the result to the
		// activity, which passes it to the fragment that asked.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, resultCode, data);
		// Polls at most 500 times at 10 ms, about five seconds, idling the main looper each round
		// so a result posted there is delivered. On timeout it returns null and the caller fails.
		for (int i = 0; i < 500 && picker.result == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return picker.result;
	}

	private Intent lastRequest() {
		// Peeks without removing, so answer() can still take the same request.
		return shadowOf(activity).peekNextStartedActivityForResult().intent;
	}

	@Test
	public void returnsAPickedFilesPath() throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		picker.engine.performMediaChoose(ImageUploadEngine.TYPE_IMAGE);
		assertEquals(Intent.ACTION_GET_CONTENT, lastRequest().getAction());
		assertEquals("image/*", lastRequest().getType());

		ImageUploadEngine.Result r = answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// A file URI comes back as it is: not an error, not cancelled and not a new file.
		assertFalse(r.isError() || r.isCanceled() || r.isNewfile());
		assertEquals(photo.getAbsolutePath(), r.getPath());
		assertEquals(ImageUploadEngine.TYPE_IMAGE, r.getType());
		assertEquals("started done", picker.loading);
	}

	@Test
	public void pickedContentIsCopiedIntoAFile() throws Exception {
		Uri video = Uri.parse("content://mobi.example.files/video/12");
		// The resolver serves these bytes for the URI; reading them back from the result's path
		// shows the engine copied the content into a file.
		shadowOf(activity.getApplication().getContentResolver()).registerInputStream(video, new ByteArrayInputStream("frames".getBytes()));
		picker.engine.performMediaChoose(ImageUploadEngine.TYPE_VIDEO);
		assertEquals("video/*", lastRequest().getType());

		ImageUploadEngine.Result r = answer(Activity.RESULT_OK, new Intent().setData(video));
		assertEquals(ImageUploadEngine.TYPE_VIDEO, r.getType());
		assertEquals("frames", new String(Files.readAllBytes(new File(r.getPath()).toPath())));
	}

	@Test
	public void aCaptureSurvivesTheFragmentsSavedStateAndIsANewFile() throws Exception {
		picker.engine.performMediaTake(ImageUploadEngine.TYPE_IMAGE);
		Intent capture = lastRequest();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File out = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream camera = new FileOutputStream(out);
		// Writes to the EXTRA_OUTPUT file, as a camera would, before the result arrives.
		camera.write(new byte[] { 1, 2, 3 });
		camera.close();

		Bundle state = new Bundle();
		picker.engine.onSaveInstanceState(state);
		// A new engine built from the saved bundle, as after the fragment is recreated, must still
		// know the pending capture's output file; the result then names this new engine.
		picker.engine = new ImageUploadEngine.Builder(picker, state).build();
		ImageUploadEngine.Result r = answer(Activity.RESULT_OK, null);
		assertTrue(r.isNewfile());
		assertEquals(out.getAbsolutePath(), r.getPath());
		assertSame(picker.engine, r.getEngine());
	}

	@Test
	public void canceledAndFailedPicksAndForeignResults() throws Exception {
		// A request code the engine did not issue is left alone and produces no callback.
		assertFalse(picker.engine.onActivityResult(1223, Activity.RESULT_OK, null));
		assertNull(picker.result);

		picker.engine.performMediaTake(ImageUploadEngine.TYPE_VIDEO);
		File out = new File(((Uri) lastRequest().getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(answer(Activity.RESULT_CANCELED, null).isCanceled());
		// A cancelled capture removes its output file.
		assertFalse(out.exists());

		// Cleared so answer() waits for the next result rather than returning the cancelled one at
		// once.
		picker.result = null;
		picker.engine.performMediaChoose(ImageUploadEngine.TYPE_IMAGE);
		ImageUploadEngine.Result r = answer(Activity.RESULT_OK, new Intent());
		// An OK result with no data URI is reported as an error that carries its exception.
		assertTrue(r.isError());
		assertNotNull(r.getException());
	}
}
