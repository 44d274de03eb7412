/*
 * Gathers app-wide helpers behind static instances and nested classes. Prefs reads and writes
 * string, long and boolean values in one private preferences file, and each setter commits at
 * once. Utils loads emoticon assets into a shared bitmap map, which is used when stored HTML is
 * turned back into styled text. Utils also formats dates, hashes text and builds the
 * unread-messages notification from DB rows. Cache serializes objects into files named after a
 * key, and ImagesManager writes downscaled JPEG copies of large pictures.
 */
package mobi.ixtevan.foochat.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import mobi.ixtevan.foochat.MainActivity;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.objects.FooMessage;

/**
 * Shortcuts used all over the app: S.prefs (the user's stored values), S.utils (sizes, dates,
 * emoticons, notifications), S.cache (serialized objects) and S.ImagesManager.
 */
public final class S {

	/**
	 * Prefs and Cache keep no state of their own, and Utils keeps only its emoticon lists and
	 * image map, so one shared instance of each serves every caller.
	 */
	public static final Prefs prefs = new Prefs();
	public static final Utils utils = new Utils();
	public static final Cache cache = new Cache();

	private S() {
	}

	/**
	 * The user's values, in their own preferences file. The UI language code ("shushlang") is
	 * App's and lives in the default preferences; getLanguage here is the chosen language's display
	 * name, "English" or "Arabic", and "" until one is chosen.
	 */
	public static final class Prefs {
		private static final String FILE = "foochat";

		/**
		 * The file is looked up by name on every call, so callers may pass any Context of the app.
		 */
		private SharedPreferences p(Context c) {
			return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
		}

		private String str(Context c, String key, String def) {
			return p(c).getString(key, def);
		}

		private void put(Context c, String key, String value) {
			// commit writes synchronously and blocks the caller until the value is stored; each
			// setter commits its own edit, so setting several values costs one write each.
			p(c).edit().putString(key, value).commit();
		}

		private void put(Context c, String key, long value) {
			p(c).edit().putLong(key, value).commit();
		}

		private void put(Context c, String key, boolean value) {
			p(c).edit().putBoolean(key, value).commit();
		}

		/** The full JID, local@domain. */
		public String getUserID(Context c) { return str(c, "userid", ""); }
		public void setUserID(Context c, String v) { put(c, "userid", v); }
		public String getPassword(Context c) { return str(c, "password", ""); }
		public void setPassword(Context c, String v) { put(c, "password", v); }
		public String getUsername(Context c) { return str(c, "username", ""); }
		public void setUsername(Context c, String v) { put(c, "username", v); }
		public String getMobileNumber(Context c) { return str(c, "mobilenumber", ""); }
		public void setMobileNumber(Context c, String v) { put(c, "mobilenumber", v); }
		public String getCountryCode(Context c) { return str(c, "countrycode", ""); }
		public void setCountryCode(Context c, String v) { put(c, "countrycode", v); }
		public String getCountryIso(Context c) { return str(c, "countryiso", ""); }
		public void setCountryIso(Context c, String v) { put(c, "countryiso", v); }
		public String getLanguage(Context c) { return str(c, "language", ""); }
		public void setLanguage(Context c, String v) { put(c, "language", v); }
		public String getAvatarUrl(Context c) { return str(c, "avatarurl", ""); }
		public void setAvatarUrl(Context c, String v) { put(c, "avatarurl", v); }
		public String getAvatarThumbUrl(Context c) { return str(c, "avatarthumburl", ""); }
		public void setAvatarThumbUrl(Context c, String v) { put(c, "avatarthumburl", v); }
		/** "yyyy-M-d" */
		public String getBirthdate(Context c) { return str(c, "birthdate", ""); }
		public void setBirthdate(Context c, String v) { put(c, "birthdate", v); }
		public String getGender(Context c) { return str(c, "gender", ""); }
		public void setGender(Context c, String v) { put(c, "gender", v); }
		public String getRegion(Context c) { return str(c, "region", ""); }
		public void setRegion(Context c, String v) { put(c, "region", v); }
		public String getRegionName(Context c) { return str(c, "regionname", ""); }
		public void setRegionName(Context c, String v) { put(c, "regionname", v); }
		/** null until a registration request is stored. */
		public String getRegistrationCode(Context c) { return str(c, "registrationcode", null); }
		public void setRegistrationCode(Context c, String v) { put(c, "registrationcode", v); }
		public String getValidationCode(Context c) { return str(c, "validationcode", ""); }
		public void setValidationCode(Context c, String v) { put(c, "validationcode", v); }
		public String getDeviceId(Context c) { return str(c, "deviceid", ""); }
		public void setDeviceId(Context c, String v) { put(c, "deviceid", v); }

		public boolean isLoggedIn(Context c) { return p(c).getBoolean("loggedin", false); }
		public void setLoggedIn(Context c, boolean v) { put(c, "loggedin", v); }
		public boolean isValidated(Context c) { return p(c).getBoolean("validated", false); }
		public void setValidated(Context c, boolean v) { put(c, "validated", v); }
		public boolean isVibrate(Context c) { return p(c).getBoolean("vibrate", true); }
		public void setVibrate(Context c, boolean v) { put(c, "vibrate", v); }
		public boolean isNotifSound(Context c) { return p(c).getBoolean("notifsound", true); }
		public void setNotifSound(Context c, boolean v) { put(c, "notifsound", v); }
		public boolean isInAppSound(Context c) { return p(c).getBoolean("inappsound", true); }
		public void setInAppSound(Context c, boolean v) { put(c, "inappsound", v); }

		/** 1 means not authorized: the subscription must be renewed. */
		public long getUserStatus(Context c) { return p(c).getLong("userstatus", 0); }
		public void setUserStatus(Context c, long v) { put(c, "userstatus", v); }
		/** Server time in ms, -1 until known. */
		public long getServerTimestamp(Context c) { return p(c).getLong("servertimestamp", -1); }
		public void setServerTimestamp(Context c, long v) { put(c, "servertimestamp", v); }
		/** Phone time in ms at the moment getServerTimestamp was read, -1 until known. */
		public long getPhoneTimestamp(Context c) { return p(c).getLong("phonetimestamp", -1); }
		public void setPhoneTimestamp(Context c, long v) { put(c, "phonetimestamp", v); }
		public long getGroupCacheDate(Context c) { return p(c).getLong("groupcachedate", 0); }
		public void setGroupCacheDate(Context c, long v) { put(c, "groupcachedate", v); }
		public long getLastCheckUpgrade(Context c) { return p(c).getLong("lastcheckupgrade", 0); }
		public void setLastCheckUpgrade(Context c, long v) { put(c, "lastcheckupgrade", v); }
		public long getLastPushUpdate(Context c) { return p(c).getLong("lastpushupdate", 0); }
		/**
		 * Stamps phone time, not server time. The reset stores 0, the same value getLastPushUpdate
		 * returns when nothing was ever stored.
		 */
		public void setLastPushUpdate(Context c) { put(c, "lastpushupdate", System.currentTimeMillis()); }
		public void resetLastPushUpdate(Context c) { put(c, "lastpushupdate", 0L); }
	}

	public static final class Utils {
		/**
		 * The ids keep the messages summary and an alert from replacing each other, and notify
		 * reuses each id as its PendingIntent request code, which keeps their intents apart too.
		 */
		private static final int NOTIFICATION_MESSAGES = 1;
		private static final int NOTIFICATION_ALERT = 2;
		/**
		 * Caps how many unread rows updateLocalNotification reads from DB.
		 */
		private static final int NOTIFICATION_LIMIT = 20;

		/**
		 * One array of asset file names per emoticon folder. A file is named
		 * "&lt;folder&gt;--&lt;name&gt;" and read from "&lt;folder&gt;/&lt;folder&gt;--&lt;name&gt;".
		 */
		public ArrayList<String[]> paths = new ArrayList<String[]>();
		/**
		 * Decoded asset bitmaps keyed by asset path, filled by getImage and never evicted.
		 */
		private final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

		public int dipToPixels(Context c, float dp) {
			// Adding 0.5 rounds to the nearest pixel for positive values: 25 dp at density 1.5
			// gives 37.5 + 0.5, truncated to 38.
			return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
		}

		/** The emoticon folders under assets, one tab each, in tab order. */
		private static final String[] EMOTICON_FOLDERS = { "emoji1", "emoji2", "emoji3", "emoji4",
				"emoji5" };

		/**
		 * Fills paths from the emoticon folders, each folder's files in name order.
		 */
		public synchronized void readEmoticons(Context c) {
			// Synchronized with this early return, so the folders are listed only once even when
			// two threads call at the same time. A folder that fails to list ends the loop and
			// keeps the folders listed before it.
			if (!paths.isEmpty())
				return;
			try {
				for (String folder : EMOTICON_FOLDERS) {
					String[] files = c.getAssets().list(folder);
					// AssetManager.list promises no order, so sorting keeps each tab's icons in a
					// stable order.
					Arrays.sort(files);
					paths.add(files);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Synchronized because the shared map is also read through the image getter in
		 * getMessageByHTML.
		 */
		public synchronized Bitmap getImage(Context c, String path) {
			Bitmap b = images.get(path);
			if (b == null) {
				try {
					InputStream in = c.getAssets().open(path);
					b = BitmapFactory.decodeStream(in);
					in.close();
					images.put(path, b);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return b;
		}

		/**
		 * The wire form of a typed message: HTML in ASCII, emoticons as &lt;img src="path"&gt;.
		 */
		public String getMessageByAscii(Spanned text) {
			// Whitespace-only text becomes "", so a blank message produces nothing to send.
			return text.toString().trim().length() == 0 ? "" : Html.toHtml(text);
		}

		/**
		 * The inverse of getMessageByAscii: the emoticons become images 25 dp wide.
		 */
		public Spanned getMessageByHTML(final Context c, String message) {
			Html.ImageGetter getter = new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					Bitmap b = getImage(c, source);
					if (b == null)
						return null;
					Drawable d = new BitmapDrawable(c.getResources(), b);
					int width = dipToPixels(c, 25);
					// The height keeps the aspect ratio: at density 2 the width is 50 px, so a
					// 64x32 bitmap gets bounds of 50 by 25.
					d.setBounds(0, 0, width, width * b.getHeight() / b.getWidth());
					return d;
				}
			};
			// A null message is treated as empty. Each img src is passed to getImage as an asset
			// path.
			Spanned sp = Html.fromHtml(message == null ? "" : message, getter, null);
			int end = sp.length();
			// Drops trailing whitespace, such as the newlines that the paragraph markup written by
			// getMessageByAscii turns into.
			while (end > 0 && Character.isWhitespace(sp.charAt(end - 1)))
				end--;
			return (Spanned) sp.subSequence(0, end);
		}

		/**
		 * The date in the given pattern; in a list row (not a header) a message of today shows
		 * its time instead.
		 */
		public String getDateForMessage(String millis, Context c, String pattern, boolean header) {
			// millis is epoch milliseconds written as a decimal string; parseLong throws
			// NumberFormatException for anything else.
			Date date = new Date(Long.parseLong(millis));
			SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
			// Both dates are formatted as yyyyMMdd in the default time zone to compare calendar
			// days. For example, 23:59 yesterday and 00:01 today differ, so yesterday's row shows
			// its date. Locale.US keeps the digits the same in both strings whatever the user's
			// locale is.
			if (!header && day.format(date).equals(day.format(new Date())))
				return getTime(millis);
			return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
		}

		public String getTime(String millis) {
			return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Long
					.parseLong(millis)));
		}

		/**
		 * Lowercase hex MD5; "" for null.
		 */
		public String md5(String s) {
			if (s == null)
				return "";
			try {
				byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
				// BigInteger(1, d) reads the digest as unsigned, and %032x pads leading zeros, so
				// a digest starting with byte 0x0a still yields 32 characters.
				return String.format("%032x", new BigInteger(1, d));
			} catch (Exception e) {
				return "";
			}
		}

		public void sendLocalNotification(Context c, String title, String text, Intent target,
				boolean alert) {
			target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notify(c, NOTIFICATION_ALERT, title, text, target, alert);
		}

		/**
		 * Shows the unread private messages as one notification, or removes it when none is
		 * unread. When they all come from one chat, a tap opens that chat through MainActivity.
		 */
		public void updateLocalNotification(Context c, boolean alert) {
			// Up to NOTIFICATION_LIMIT unread rows; the notification text comes from the last row
			// in the cursor's order.
			Cursor cur = DB.getInstance(c).getUnreadChatMessages(NOTIFICATION_LIMIT);
			try {
				// An empty cursor means nothing is unread, so the messages notification is
				// removed.
				if (!cur.moveToLast()) {
					((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
							.cancel(NOTIFICATION_MESSAGES);
					return;
				}
				String participant = cur.getString(cur.getColumnIndex(DB.COLUMN_PARTICIPANT));
				String text = messageText(c, cur);
				boolean onechat = true;
				// Every row is compared with the last row's participant, and &= keeps false once
				// any row differs. With rows A, A and B, onechat ends false, the title stays the
				// app name and MainActivity gets no chat extras.
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
					onechat &= participant.equals(cur.getString(cur
							.getColumnIndex(DB.COLUMN_PARTICIPANT)));
				Intent intent = new Intent(c, MainActivity.class);
				// CLEAR_TOP brings an existing MainActivity forward instead of stacking another
				// one on top of it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				String title = c.getString(R.string.app_name);
				if (onechat) {
					Cursor chat = DB.getInstance(c).getNickNameFromJID(participant);
					// When the participant has no nickname row, the title stays the app name and
					// no extras are added, even for a single chat.
					if (chat.moveToFirst()) {
						title = chat.getString(chat.getColumnIndex(DB.COLUMN_NICKNAME));
						intent.putExtra("participant", participant);
						intent.putExtra("nickname", title);
						intent.putExtra("avatarurl",
								chat.getString(chat.getColumnIndex(DB.COLUMN_IMAGE)));
					}
					chat.close();
				}
				notify(c, NOTIFICATION_MESSAGES, title, text, intent, alert);
			} finally {
				cur.close();
			}
		}

		private String messageText(Context c, Cursor cur) {
			// Image, video and location rows show fixed strings; text rows go through
			// getMessageByHTML, and toString keeps only the characters, so the markup is dropped.
			switch (cur.getInt(cur.getColumnIndex(DB.COLUMN_MESSAGE_TYPE))) {
			case FooMessage.TYPE_IMAGE:
				return c.getString(R.string.msg_image);
			case FooMessage.TYPE_VIDEO:
				return c.getString(R.string.msg_video);
			case FooMessage.TYPE_LOCATION:
				return c.getString(R.string.msg_location);
			default:
				return getMessageByHTML(c, cur.getString(cur.getColumnIndex(DB.COLUMN_MESSAGE)))
						.toString();
			}
		}

		/**
		 * Sound and vibration follow the settings, and only when alert is set.
		 */
		private void notify(Context c, int id, String title, String text, Intent target,
				boolean alert) {
			// FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
			// id, so a tap on the updated summary opens the current chat and not a stale one.
			PendingIntent pi = PendingIntent.getActivity(c, id, target,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// Lights are always requested; sound and vibration are added below.
			int defaults = Notification.DEFAULT_LIGHTS;
			if (alert && prefs.isNotifSound(c))
				defaults |= Notification.DEFAULT_SOUND;
			if (alert && prefs.isVibrate(c))
				defaults |= Notification.DEFAULT_VIBRATE;
			// With alert false, setOnlyAlertOnce keeps a re-post from sounding again; auto-cancel
			// removes the notification when it is tapped.
			NotificationCompat.Builder b = new NotificationCompat.Builder(c)
					.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
					.setContentText(text).setTicker(text).setAutoCancel(true)
					.setOnlyAlertOnce(!alert).setDefaults(defaults).setContentIntent(pi);
			((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id,
					b.build());
		}

	}

	/**
	 * Serialized objects in the app's files folder, which the system does not clear like the
	 * cache folder.
	 */
	public static final class Cache {
		private File file(Context c, String key) {
			// The prefix keeps cache files apart from other files in the files folder: key
			// "groups" becomes files/cache_groups.
			return new File(c.getFilesDir(), "cache_" + key);
		}

		public boolean save(Context c, String key, Serializable value) {
			try {
				// Overwrites any earlier value under the key. A value that cannot be serialized
				// throws an IOException subclass, so save returns false.
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(c, key)));
				out.writeObject(value);
				out.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * null when nothing readable is stored under key.
		 */
		public Object load(Context c, String key) {
			try {
				// A missing file, a corrupt stream or a class that no longer matches all end in
				// the catch, which returns null.
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(c, key)));
				try {
					return in.readObject();
				} finally {
					in.close();
				}
			} catch (Exception e) {
				return null;
			}
		}

		public void delete(Context c, String key) {
			// File.delete reports failure only through its return value, which is ignored here, so
			// deleting an absent key does nothing.
			file(c, key).delete();
		}
	}

	public static final class ImagesManager {
		private static final int MAX_SIDE = 1024;

		/**
		 * A picture larger than MAX_SIDE on a side is scaled down into a JPEG in the app's
		 * files; the new path is returned, or the same path for a picture small enough.
		 */
		public static String shrinkBitmap(String path, Context c) throws IOException {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the size into o and decodes no pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			// A file that is not a decodable image leaves the sizes at -1.
			if (o.outWidth <= 0 || o.outHeight <= 0)
				throw new IOException("Not an image: " + path);
			if (o.outWidth <= MAX_SIDE && o.outHeight <= MAX_SIDE)
				return path;
			int sample = 1;
			// Halves by powers of two until each side is at most 2 * MAX_SIDE: a 4000x3000 picture
			// stops at sample 2, which decodes to 2000x1500.
			while (o.outWidth / sample > 2 * MAX_SIDE || o.outHeight / sample > 2 * MAX_SIDE)
				sample *= 2;
			o = new BitmapFactory.Options();
			o.inSampleSize = sample;
			Bitmap b = BitmapFactory.decodeFile(path, o);
			if (b == null)
				throw new IOException("Not an image: " + path);
			// Fits the longer side to MAX_SIDE: for 2000x1500 the scale is min(0.512, 0.683) =
			// 0.512, giving 1024x768.
			float scale = Math.min((float) MAX_SIDE / b.getWidth(), (float) MAX_SIDE / b.getHeight());
			if (scale < 1)
				b = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * scale),
						Math.round(b.getHeight() * scale), true);
			// A time-stamped name for each output; the original file at path is left as it was.
			File out = new File(c.getFilesDir(), "shrunk_" + System.currentTimeMillis() + ".jpg");
			FileOutputStream fos = new FileOutputStream(out);
			try {
				b.compress(Bitmap.CompressFormat.JPEG, 85, fos);
			} finally {
				fos.close();
			}
			return out.getPath();
		}
	}
}
