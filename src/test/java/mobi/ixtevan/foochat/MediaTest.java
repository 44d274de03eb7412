/*
 * Robolectric tests of media messages in a chat between the signed-in user and a separate XMPP
 * peer connected through Smack. Each test opens the chat screen and goes through the attach menu
 * and then a picker, preview, map or drawing screen. It then follows the upload on the message row
 * with step() and await(), reads what the peer received with got(), and waits for the delivered
 * mark. For downloads, the peer echoes the message back with send(), and received() and
 * downloadAndOpen() follow the incoming row through the thumbnail, the download and the viewer
 * intent. The fields bob, chat and screen are set in nourAndBob() and chat() and read by the
 * helpers.
 */
package mobi.ixtevan.foochat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import backend.Backend;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.Server;
import mobi.ixtevan.foochat.fragments.ChatFragment;
import mobi.ixtevan.foochat.fragments.MediaPreviewFragment;
import mobi.ixtevan.foochat.ui.DrawingView;
import mobi.ixtevan.foochat.utils.DB;
import mobi.ixtevan.foochat.utils.S;
import mobi.fendatra.lebanesephotos.upload.AsyncUploadTask;
import mobi.jalviza.imageuploader.ImageUploadEngine;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

/**
 * Photos, videos, locations, drawings and emoticons in a chat with Bob (a plain Smack peer),
 * through the chat screen, against the backend stand-in's uploads, Prosody and the Maps stand-in.
 */
public class MediaTest extends ChatRig {

	/**
	 * The peer account: its connection c sends packets and its got queue collects what it
	 * receives.
	 */
	private Peer bob;
	/**
	 * Set by chat(); helpers read rows from it with lastRow, so it must be opened before attach(),
	 * received() and the like.
	 */
	private ChatFragment chat;
	/**
	 * The activity hosting the chat; activity results and the lookups of the preview and drawing
	 * fragments go through it.
	 */
	private ChatActivity screen;

	@Before
	public void nourAndBob() throws Exception {
		login("Nour");
		bob = peer("Bob");
		// Emoticons must be loaded before a chat shows text with image tags or opens the emoticon
		// popup.
		S.utils.readEmoticons(app); // as the main screen does at its start
	}

	/** Opens the chat with Bob, with the chat service connected or not yet. */
	private void chat(boolean online) throws Exception {
		// Offline, an uploaded photo waits unsent until connectivity is broadcast, as the
		// failed-upload test shows.
		if (online)
			connected();
		else
			startService(null, false);
		chat = openChat(bob.jid);
		screen = (ChatActivity) chat.getActivity();
	}

	/** Opens the attach menu and taps one of its entries. */
	private void attach(int entry) {
		chat.getView().findViewById(R.id.attachSomething).performClick();
		// The attach menu is a popup window, so its entries are found through the latest popup
		// Robolectric recorded, not through the chat's view tree.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
	}

	/** Answers the "choose existing" (positive) or "take new" (negative) question. */
	private static void choose(int button) {
		// The gallery and video entries ask through an alert dialog; idling afterwards lets the
		// resulting picker or camera start.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Picks existing media in the preview screen (as the gallery answers) and sends it. */
	private void pickAndSend(Uri media, boolean video) throws Exception {
		// The preview replaces the chat screen's middle content frame, so it is looked up there.
		MediaPreviewFragment preview = (MediaPreviewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.middleContentFrame);
		View shown = preview.getView().findViewById(video ? R.id.previewVideo : R.id.previewImage);
		// the platform's video view hands its player to the controls; the host's stand-in opens none
		((MediaController) field(preview, "mediaController")).setMediaPlayer((VideoView) preview.getView().findViewById(R.id.previewVideo));
		// The preview starts a content picker, which the test answers with the media URI as a
		// gallery would.
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media));
		// A video counts as shown once its view is visible, a photo once its image view has a
		// drawable.
		await("the preview", () -> video ? shown.getVisibility() == View.VISIBLE : ((ImageView) shown).getDrawable() != null);
		preview.getView().findViewById(R.id.sendButton).performClick();
	}

	/** Runs the app's main-thread work one task at a time until the condition holds, to see a state the next task ends. */
	private static void step(String what, Callable<Boolean> condition) throws Exception {
		// Runs at most 1000 rounds. When the looper is idle it sleeps 20 ms so background threads
		// can post work; otherwise it runs a single task and rechecks, so a short-lived state such
		// as a visible progress bar is seen before the next task hides it.
		for (int i = 0; i < 1000 && !condition.call(); i++)
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(20);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		// Evaluates the condition once more, so a timeout fails with the given description.
		assertTrue(what, condition.call());
	}

	private static boolean busy(View row) {
		// Rows without a progress bar count as not busy.
		View progress = row.findViewById(R.id.progressbar);
		return progress != null && progress.getVisibility() == View.VISIBLE;
	}

	/** The mark over a media row: upload, download or play; 0 for none. */
	private static int mark(View row) {
		ImageView v = (ImageView) row.findViewById(R.id.extraimage);
		// The shadow tells which resource the drawable came from, such as R.drawable.download; a
		// missing or hidden mark yields 0.
		return v != null && v.getVisibility() == View.VISIBLE ? shadowOf(v.getDrawable()).getCreatedFromResId() : 0;
	}

	/** Waits until the newest row shows the delivered mark. */
	private void delivered() throws Exception {
		await("delivered", () -> {
			ImageView v = (ImageView) lastRow(chat).findViewById(R.id.messageicon);
			// The newest row's status icon must be drawn and must come from the delivered
			// drawable.
			return v.getDrawable() != null && icon(lastRow(chat)) == R.drawable.delivered_icon;
		});
	}

	/** A column of the newest row of the chat with Bob. */
	private String newest(String column) {
		// Asks for one message of the chat and takes its first row as the newest; a limit of -1
		// elsewhere returns them all.
		Cursor c = DB.getInstance(app).getChatMessages(bob.jid, 1);
		c.moveToFirst();
		return c.getString(c.getColumnIndex(column));
	}

	private int status() {
		// STATUS is stored as text. The tests see 4 while downloading, 7 once downloaded, 5 after
		// a failed upload, 3 while retrying, 0 when uploaded but unsent, and 6 after a failed
		// download.
		return Integer.parseInt(newest("STATUS"));
	}

	/** The next message of this type Bob gets, while the app works. */
	private Message got(int type) throws Exception {
		// A one-element array holds the result because the lambda cannot assign a local variable.
		Message[] got = new Message[1];
		await("Bob gets type " + type, () -> {
			// Drains the peer's queue, dropping messages without a body or of another type; once a
			// match is found, polling stops, so later messages stay queued.
			for (Message m; got[0] == null && (m = bob.got.poll()) != null;)
				if (m.getBody() != null && ("" + type).equals(param(m, "messagetype")))
					got[0] = m;
			return got[0] != null;
		});
		return got[0];
	}

	private static String param(Message m, String name) {
		// All app fields, such as messagetype, extra1 and extra2, travel in one extension with
		// this element name and namespace.
		return ((DefaultPacketExtension) m.getExtension("customparameters", "customnamespace")).getValue(name);
	}

	/** Bob sends a message in the form the app sends. */
	private void send(String body, int type, String extra1, String extra2) throws Exception {
		// Addressed to the user's own jid, me, as a chat-type message.
		Message m = new Message(me, Message.Type.chat);
		m.setBody(body);
		DefaultPacketExtension p = new DefaultPacketExtension("customparameters", "customnamespace");
		p.setValue("nickname", "Bob");
		p.setValue("messagetype", "" + type);
		// Every message the peer sends carries this same id.
		p.setValue("messageid", "7");
		p.setValue("extra1", extra1);
		p.setValue("extra2", extra2);
		m.addExtension(p);
		// Sent over the peer's own connection, so it reaches the app through the chat server like
		// any other message.
		bob.c.sendPacket(m);
	}

	private static byte[] fetch(String url) throws Exception {
		// Reads the whole resource, to compare uploaded or opened files with what the server
		// serves.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Bob sends back the media he got: its row shows the stand-in's thumbnail and the download mark. */
	private View received(Message media) throws Exception {
		// Media messages carry an empty body; extra1 holds the thumbnail URL and extra2 the file
		// URL.
		assertEquals("", media.getBody());
		send("", Integer.parseInt(param(media, "messagetype")), param(media, "extra1"), param(media, "extra2"));
		// Incoming rows hide the status icon, which is how the peer's row is told from the user's
		// own.
		await("Bob's row", () -> lastRow(chat).findViewById(R.id.messageicon).getVisibility() == View.GONE);
		View row = lastRow(chat);
		ImageView thumb = (ImageView) row.findViewById(R.id.image);
		await("the thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null);
		// The thumbnail must have come from extra1, so the image loader's disk cache holds a file
		// for that URL.
		assertTrue(ImageLoader.getInstance().getDiscCache().get(param(media, "extra1")).exists()); // loaded from the stand-in
		assertEquals(R.drawable.download, mark(row));
		return row;
	}

	/** A tap downloads the media (the row shows progress meanwhile); then a tap opens the file with the viewer for its type. */
	private void downloadAndOpen(View row, Message media, int mark, String type) throws Exception {
		// The first tap starts the download, and step() catches the progress bar before it is
		// hidden.
		row.findViewById(R.id.image).performClick();
		step("downloading", () -> busy(lastRow(chat)));
		// Status is 4 while the row is busy and 7 once the file is on the device.
		assertEquals(4, status());
		// Photos end with no mark (0); videos show the play mark again.
		await("downloaded", () -> !busy(lastRow(chat)) && mark(lastRow(chat)) == mark);
		assertEquals(7, status());
		lastRow(chat).findViewById(R.id.image).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(type, open.getType());
		// The opened file must match, byte for byte, the file the server serves at extra2.
		assertArrayEquals(fetch(param(media, "extra2")), Files.readAllBytes(new File(open.getData().getPath()).toPath()));
	}

	@Test
	public void aPhotoTakenWithTheCameraIsUploadedSentDownloadedAndOpened() throws Exception {
		chat(true);
		attach(R.id.openGallery);
		// The negative button takes a new photo, starting the camera with EXTRA_OUTPUT set.
		choose(DialogInterface.BUTTON_NEGATIVE);
		Intent camera = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Writes a 2000 by 1500 JPEG where the camera would, then returns OK with no data, since
		// the output path was already given.
		ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		step("uploading", () -> busy(lastRow(chat)));
		// While uploading, the status icon is invisible and the progress bar shows.
		assertEquals(View.INVISIBLE, lastRow(chat).findViewById(R.id.messageicon).getVisibility());

		Message sent = got(1);
		// The 2000 px wide photo arrives 1024 px wide, so it was scaled down before the upload.
		assertEquals(1024, ImageIO.read(new URL(param(sent, "extra2"))).getWidth()); // shrunk before the upload
		assertTrue(param(sent, "extra1").startsWith("https://dardashaupload.foochat.example/files/"));
		delivered();
		assertFalse(busy(lastRow(chat)));

		// The same message, echoed back, is downloaded and opened as an image with no mark.
		downloadAndOpen(received(sent), sent, 0, "image/*");
	}

	@Test
	public void aChosenVideoIsPreviewedUploadedSentDownloadedAndPlayed() throws Exception {
		chat(true);
		Uri gallery = Uri.parse("content://mobi.example.gallery/video/5");
		byte[] frames = new byte[5000];
		Arrays.fill(frames, (byte) 7);
		// Robolectric's content resolver returns these 5000 bytes when the app opens this URI.
		shadowOf(app.getContentResolver()).registerInputStream(gallery, new ByteArrayInputStream(frames));
		attach(R.id.openVideo);
		choose(DialogInterface.BUTTON_POSITIVE);
		pickAndSend(gallery, true);
		// The chat's view may be null at first after sending from the preview, so it is checked
		// before reading a row.
		step("uploading", () -> chat.getView() != null && busy(lastRow(chat)));

		Message sent = got(2);
		assertTrue(param(sent, "extra2").endsWith(".mp4"));
		// The video reaches the server unchanged, under a name ending in .mp4.
		assertArrayEquals(frames, fetch(param(sent, "extra2")));
		delivered();
		// Once delivered, the sender's own row shows the play mark.
		assertEquals(R.drawable.play, mark(lastRow(chat)));

		downloadAndOpen(received(sent), sent, R.drawable.play, "video/*");
	}

	@Test
	public void aLocationFromTheMapIsSentAndAReceivedOneOpensTheMapThere() throws Exception {
		chat(true);
		// left before a fix, the map asks for no more
		LocationManager locations = (LocationManager) app.getSystemService(LocationManager.class);
		// The map is opened, its waiting dialog cancelled and the activity destroyed before any
		// fix, and no network location request may remain after that.
		MyMapActivity left = show(MyMapActivity.class);
		ShadowDialog.getLatestDialog().cancel();
		shownOf(left).pause().stop().destroy();
		assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

		attach(R.id.sendLocation);
		// The attach entry starts the map activity; its intent is kept so the result can be handed
		// back to the chat.
		Intent pick = started(screen, MyMapActivity.class);
		MyMapActivity map = show(MyMapActivity.class, pick);
		GoogleMap google = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // waits for a fix
		// Before a fix, tapping send leaves the map open.
		map.findViewById(R.id.sendbutton).performClick();
		assertFalse(map.isFinishing());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(33.8938);
		fix.setLongitude(35.5018);
		// Robolectric delivers a network fix; the map then hides the waiting dialog and places a
		// marker at it.
		shadowOf(locations).simulateLocation(fix);
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(33.8938, google.getMarkers().get(0).getPosition().latitude, 0);
		// With a fix, send finishes the map, and its result is passed back to the chat screen by
		// hand.
		map.findViewById(R.id.sendbutton).performClick();
		assertTrue(map.isFinishing());
		shadowOf(screen).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

		Message sent = got(5);
		// The coordinates travel as text: latitude in extra1 and longitude in extra2.
		assertEquals("33.8938", param(sent, "extra1"));
		assertEquals("35.5018", param(sent, "extra2"));
		delivered();

		// An incoming location has the same form; tapping it opens the map centred on it in view
		// mode, with send hidden and gestures on.
		send("", 5, "48.8584", "2.2945");
		await("Bob's row", () -> lastRow(chat).findViewById(R.id.messageicon).getVisibility() == View.GONE);
		lastRow(chat).findViewById(R.id.location).performClick();
		map = next(screen, MyMapActivity.class);
		google = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
		assertEquals(View.INVISIBLE, map.findViewById(R.id.sendbutton).getVisibility());
		assertEquals(48.8584, google.getCameraTarget().latitude, 0);
		assertEquals(2.2945, google.getMarkers().get(0).getPosition().longitude, 0);
		assertTrue(google.getUiSettings().isAllGesturesEnabled());
	}

	/** A stroke across the drawing, from left to right at height y. */
	private static void stroke(View drawing, float y) {
		// Runs from x 10 to 200 at height y, so the pixel at x 100 lies on the stroke.
		drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, y, 0));
		drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, y, 0));
	}

	/** Whether two colours are alike, channel by channel (the upload is a JPEG). */
	private static boolean near(int rgb, int color) {
		// Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha. For
		// example, 0xFF3366CC against Color.BLUE (0xFF0000FF) differs by 51 in blue, over the 40
		// allowed, so the result is false.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((rgb >> shift & 0xff) - (color >> shift & 0xff)) > 40)
				return false;
		return true;
	}

	private static int pixel(View drawing, int x, int y) {
		// Renders the whole view into a fresh ARGB bitmap each time, so the pixel reflects every
		// stroke drawn so far.
		Bitmap b = Bitmap.createBitmap(drawing.getWidth(), drawing.getHeight(), Bitmap.Config.ARGB_8888);
		drawing.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	/** Opens the brush (or eraser) dialog: its size bar, left where it was. */
	private static SeekBar sizeDialog(View tools, int button) {
		// seekBar1 is the size bar; the brush dialog also holds seekBar2 for opacity.
		tools.findViewById(button).performClick();
		return (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar1);
	}

	/** The drawing screen, from the attach menu: its tools. */
	private View draw() {
		attach(R.id.drawSomething);
		idle();
		// The drawing screen replaces the chat's middle content frame, where its tools view is
		// found.
		return screen.getSupportFragmentManager().findFragmentById(R.id.middleContentFrame).getView();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the strokes are drawn for real
	public void drawingToolsColourUndoAndClearTheStrokesAndKeepTheirSizes() throws Exception {
		// Offline is enough here, since nothing is sent.
		chat(false);
		View tools = draw();
		DrawingView drawing = (DrawingView) tools.findViewById(R.id.drawing);
		// Read before any stroke, so undo and clear can be checked against it.
		int background = pixel(drawing, 100, 60);

		// the brush dialog keeps the size it shows, however often it opens
		assertEquals(15, sizeDialog(tools, R.id.draw_btn).getProgress());
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(15, sizeDialog(tools, R.id.draw_btn).getProgress());
		ShadowDialog.getLatestDialog().dismiss();
		// Sets size 25 and opacity 95 on one opening and expects both on the next.
		sizeDialog(tools, R.id.draw_btn).setProgress(25);
		((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar2)).setProgress(95);
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(25, sizeDialog(tools, R.id.draw_btn).getProgress());
		assertEquals(95, ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar2)).getProgress());
		ShadowDialog.getLatestDialog().dismiss();
		// the eraser dialog has no opacity, and keeps its size too
		SeekBar eraser = sizeDialog(tools, R.id.erase_btn);
		Dialog eraserDialog = ShadowDialog.getLatestDialog();
		// The eraser dialog hides its opacity row.
		assertEquals(View.GONE, eraserDialog.findViewById(R.id.opacityLayout).getVisibility());
		eraser.setProgress(30);
		eraserDialog.dismiss();
		assertEquals(30, sizeDialog(tools, R.id.erase_btn).getProgress());
		ShadowDialog.getLatestDialog().dismiss();

		tools.findViewById(R.id.color7).performClick(); // blue, at opacity 100 of 255, out of eraser mode
		stroke(drawing, 60);
		int blue = pixel(drawing, 100, 60);
		// At opacity 100 the blue blends with the background, so it is not near pure blue, yet its
		// blue byte beats its red byte by more than 60.
		assertTrue(Integer.toHexString(blue), !near(blue, Color.BLUE) && (blue & 0xff) > (blue >> 16 & 0xff) + 60);
		tools.findViewById(R.id.color2).performClick(); // red
		sizeDialog(tools, R.id.draw_btn);
		((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar2)).setProgress(250);
		ShadowDialog.getLatestDialog().dismiss();
		stroke(drawing, 100);
		assertEquals(Color.RED, pixel(drawing, 100, 100));
		// Undo removes only the latest stroke, the red one; the blue stroke stays.
		tools.findViewById(R.id.undo_btn).performClick();
		assertEquals(background, pixel(drawing, 100, 100));
		assertEquals(blue, pixel(drawing, 100, 60));
		tools.findViewById(R.id.new_btn).performClick();
		// Declining the new-drawing question keeps the drawing, and accepting it clears the
		// drawing to the background.
		choose(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(blue, pixel(drawing, 100, 60));
		tools.findViewById(R.id.new_btn).performClick();
		choose(DialogInterface.BUTTON_POSITIVE);
		assertEquals(background, pixel(drawing, 100, 60));

		// the device's media store takes nothing here: the drawing stays open, unsent
		tools.findViewById(R.id.save_btn).performClick();
		idle();
		// The same tools view still fills the frame, so the screen did not close.
		assertSame(tools, screen.getSupportFragmentManager().findFragmentById(R.id.middleContentFrame).getView());
	}

	@Test
	public void aDrawingIsSavedUploadedAndSentAsAPhoto() throws Exception {
		chat(true);
		View tools = draw();
		View drawing = tools.findViewById(R.id.drawing);
		stroke(drawing, 60);
		// the device's media store keeps what is saved into it
		for (int id = 1; id <= 3; id++) {
			Uri saved = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id);
			ByteArrayOutputStream store = new ByteArrayOutputStream();
			shadowOf(app.getContentResolver()).registerOutputStream(saved, store);
			shadowOf(app.getContentResolver()).registerInputStreamSupplier(saved, () -> new ByteArrayInputStream(store.toByteArray()));
		}
		tools.findViewById(R.id.save_btn).performClick();
		step("uploading", () -> chat.getView() != null && busy(lastRow(chat)));

		BufferedImage sent = ImageIO.read(new URL(param(got(1), "extra2")));
		// The sent photo keeps the drawing view's size.
		assertEquals(drawing.getWidth(), sent.getWidth());
		assertEquals(drawing.getHeight(), sent.getHeight());
		delivered();

		// a second drawing, saved by a double tap, is sent once, from its own file: the first row keeps its drawing
		String first = newest(DB.COLUMN_MESSAGE);
		tools = draw();
		stroke(tools.findViewById(R.id.drawing), 100);
		tools.findViewById(R.id.save_btn).performClick();
		// A second tap right after the first must not send a second message.
		tools.findViewById(R.id.save_btn).performClick();
		got(1);
		delivered();
		assertNotEquals(first, newest(DB.COLUMN_MESSAGE));
		// Only the two drawings are in the chat, so the double tap added just one row.
		assertEquals(2, DB.getInstance(app).getChatMessages(bob.jid, -1).getCount());
	}

	@Test
	public void emoticonsFromThePopupTravelAsTextAndShowAsImagesOnBothSides() throws Exception {
		chat(true);
		View view = chat.getView();
		EditText edit = (EditText) view.findViewById(R.id.messageEdit);
		// the soft keyboard opens over the bottom 250 px of the screen
		edit.performClick();
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(view.getRootView().getHeight() - 250);
		view.getViewTreeObserver().dispatchOnGlobalLayout();
		view.findViewById(R.id.openemojis).performClick();
		idle();
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
		ViewGroup tabs = (ViewGroup) ((ViewGroup) popup.findViewById(R.id.indicator)).getChildAt(0);
		assertEquals(1 + 5 + 1, tabs.getChildCount()); // recent, five groups, back
		// The third tab (index 2) selects pager page 2.
		tabs.getChildAt(2).performClick();
		idle();
		ViewPager pager = (ViewPager) popup.findViewById(R.id.emoticons_pager);
		assertEquals(2, pager.getCurrentItem());
		GridView second = null;
		// The page is found by its first item, emoji2--01.png, rather than by its child position.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (((GridView) pager.getChildAt(i)).getAdapter().getItem(0).equals("emoji2--01.png"))
				second = (GridView) pager.getChildAt(i);
		// Grid children 3 and 5 are emoji2--04 and emoji2--06; the back tab then deletes the
		// latter, leaving --04 before " hi".
		second.getChildAt(3).performClick();
		second.getChildAt(5).performClick();
		tabs.getChildAt(tabs.getChildCount() - 1).performClick(); // deletes the last one
		edit.append(" hi");
		view.findViewById(R.id.sendMessage).performClick();

		Message m = got(0);
		delivered();
		// The emoticon travels as an img tag whose path is relative to its group folder.
		assertTrue(m.getBody(), m.getBody().contains("<img src=\"emoji2/emoji2--04.png\"> hi"));
		assertFalse(m.getBody().contains("emoji2--06"));
		Spanned own = (Spanned) ((TextView) lastRow(chat).findViewById(R.id.messageBody)).getText();
		// The user's own row renders that tag as a single image span.
		assertEquals(1, own.getSpans(0, own.length(), ImageSpan.class).length);

		send(m.getBody(), 0, "", "");
		await("Bob's row", () -> lastRow(chat).findViewById(R.id.messageicon).getVisibility() == View.GONE);
		Spanned his = (Spanned) ((TextView) lastRow(chat).findViewById(R.id.messageBody)).getText();
		assertEquals("emoji2/emoji2--04.png", his.getSpans(0, his.length(), ImageSpan.class)[0].getSource());
		// The image span replaces its tag with one character, so the text after it is " hi".
		assertEquals(" hi", his.toString().substring(1));
	}

	@Test
	public void aFailedUploadIsRetriedByATapAndSentOnConnectingAndAFailedDownloadCanBeTappedAgain() throws Exception {
		chat(false);
		// Expiring the backend session makes the next upload fail.
		Backend.control("expire", "number", number); // the backend session ran out
		File photo = new File(app.getCacheDir(), "beach.jpg");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		attach(R.id.openGallery);
		choose(DialogInterface.BUTTON_POSITIVE);
		pickAndSend(Uri.fromFile(photo), false);
		step("uploading", () -> chat.getView() != null && busy(lastRow(chat)));
		// A failed upload leaves the upload mark, status 5, the pending icon and a toast.
		await("failed", () -> mark(lastRow(chat)) == R.drawable.upload);
		View failed = lastRow(chat);
		assertEquals(5, status());
		assertFalse(busy(lastRow(chat)));
		assertEquals(R.drawable.pending_status, icon(lastRow(chat)));
		assertEquals("upload failed", ShadowToast.getTextOfLatestToast());

		// Signing in again renews the session before the retry.
		run(Petition.getUserLogin(app, me, password)); // signed in again
		lastRow(chat).findViewById(R.id.image).performClick();
		// The tap retries at once (status 3), and the row reaches 0 once the photo is uploaded but
		// still unsent, since the service is not connected.
		assertEquals(3, status());
		await("uploaded, not sent while offline", () -> status() == 0);
		// A connectivity broadcast makes the app send what it already uploaded.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Message sent = got(1);
		assertEquals("", sent.getBody());
		String link = param(sent, "extra2");
		// The original file's bytes reach the server unchanged.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(link));
		delivered();
		ListView rows = list(chat, R.id.messageList);
		// Rebinding the failed row's old view to the now-sent message must clear its upload mark.
		assertEquals(0, mark(rows.getAdapter().getView(rows.getCount() - 1, failed, rows))); // its old view, recycled

		// a photo whose file is gone from the server
		send("", 1, link, link.replace(".jpg", "_gone.jpg"));
		await("Bob's row", () -> mark(lastRow(chat)) == R.drawable.download);
		lastRow(chat).findViewById(R.id.image).performClick();
		// A failed download sets status 6 and keeps the download mark, so the row can be tapped
		// again.
		await("failed", () -> !busy(lastRow(chat)) && status() == 6);
		assertEquals(R.drawable.download, mark(lastRow(chat)));
	}

	@Test
	public void aVideoWhoseLinkIsNoUrlFailsToDownload() throws Exception {
		chat(true);
		// Plain file names instead of URLs must also end in status 6, with the download mark left.
		send("", 2, "clip.jpg", "clip.mp4");
		await("Bob's row", () -> mark(lastRow(chat)) == R.drawable.download);
		lastRow(chat).findViewById(R.id.image).performClick();
		await("failed", () -> status() == 6);
		assertEquals(R.drawable.download, mark(lastRow(chat)));
	}

	@Test
	public void aProfilePhotoUploadSendsNoChatMessage() throws Exception {
		// The service is started with no chat screen open.
		startService(null, false);
		File photo = new File(app.getCacheDir(), "me.jpg");
		ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		List<Intent> results = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				results.add(i);
			}
		}, new IntentFilter("mobi.ixtevan.foochat.action.UPLOAD_RESULT"));
		// The default server params plus profileimage=1 make up the avatar upload's text parts.
		List<NameValuePair> params = Server.getDefaultParams(app);
		params.add(new BasicNameValuePair("profileimage", "1"));
		// as the profile screens upload an avatar: no message id, no participant
		new AsyncUploadTask(app, ChatFragment.SERVICE_ID, Uri.parse(photo.getPath()), Server.uploadImage(), AsyncUploadTask.MIME_IMAGE,
				params, "uploaded_file", "", "", ImageUploadEngine.TYPE_IMAGE).start();
		// The task reports through a local broadcast of the upload-result action.
		await("the upload", () -> !results.isEmpty());
		assertEquals(Activity.RESULT_OK, results.get(0).getIntExtra("result", 0));
		// Idling lets any follow-up broadcasts post before checking that none of them announced a
		// received message.
		idle();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			assertNotEquals("mobi.ixtevan.foochat.action.MESSAGE_RECEIVED", i.getAction());
	}

	@Test
	public void anUploadsTextPartsArriveAsTyped() throws Exception {
		File photo = new File(app.getCacheDir(), "souk.jpg");
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// The marker makes this test's part findable among all the stored reports.
		String marker = String.valueOf(System.nanoTime());
		// the crash receiver keeps a text part named "report" as it arrives (a report, for the crash tests)
		new AsyncUploadTask(app, ChatFragment.SERVICE_ID, Uri.parse(photo.getPath()), "http://crash-reports.example/upload", AsyncUploadTask.MIME_IMAGE,
				Arrays.<NameValuePair>asList(new BasicNameValuePair("report", "{\"Note\":\"سوق بيروت " + marker + "\"}")), "uploaded_file", "", "",
				ImageUploadEngine.TYPE_IMAGE).start();
		await("the upload", () -> Backend.control("crashes").contains(marker));
		// The stored report must hold the non-ASCII text and the marker exactly as sent.
		assertTrue(Backend.control("crashes").contains("سوق بيروت " + marker));
	}
}
