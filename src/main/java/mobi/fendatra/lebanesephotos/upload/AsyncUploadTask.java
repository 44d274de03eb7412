/*
 * Uploads one file, found through a Uri, as a multipart HTTP POST on a background thread, and
 * reports the outcome with a local broadcast. The constructors store the request parts, and
 * start() launches the task. doInBackground resolves the file path through getPath, posts the file
 * plus every string parameter, and returns the reply body, or null on any failure. onPostExecute
 * hands that value to done, which cancels the notification and broadcasts the message id,
 * participant, media type, group flag and result code. showNotification and done share
 * mNotificationId, which doInBackground sets.
 */
package mobi.fendatra.lebanesephotos.upload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.fendatra.util.logging.L;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.comm.Petition;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

@SuppressLint("NewApi")
public class AsyncUploadTask extends AsyncTask<Void, Void, String> {

	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_DESCRIPTION = "description";
	public static final String EXTRA_PATH = "path";
	public static final String EXTRA_PARTICIPANT = "participant";
	public static final String EXTRA_MESSAGE_ID = "messageid";
	public static final String EXTRA_MEDIA_TYPE = "mediatype";
	public static final String EXTRA_BROADCAST = "broadcast";
	public static final String EXTRA_FAILED = "failed";
	public static final String EXTRA_GROUP_CHAT = "groupchat";

	public final static String INTENT_PORTFOLIO_ADDED = "mobi.ixtevan.android.mistatus.PORTFOLIO_ADDED";
	public final static String INTENT_PROFILEPIC_UPLOADED = "mobi.ixtevan.android.mistatus.PROFILE_PIC_UPLOAD_ENDED";
	public static final String RESULT_REPLY = "reply";
	private String mUrl;
	private String filemanagerstring;
	private String selectedImagePath;

	public static String MIME_VIDEO = "video/mp4";
	public static String MIME_IMAGE = "image/jpeg";

	private NotificationManager notificationManager;
	private String messageid;
	private String participant;
	private int mediatype;

	private String[] projection = { MediaStore.MediaColumns.DATA };
	private List<NameValuePair> mParams;
	private String mParamName;
	private Uri uri;
	private Context mContext;

	private int mNotificationId;

	private String mMime;
	private int mMax = 1000000;
	private int count = 0;
	private boolean isGroupChat = false;

	/**
	 * Behaves like the ten-argument constructor and also records the group-chat flag, which done
	 * copies into the broadcast.
	 */
	public AsyncUploadTask(Context context, int notificationid, Uri uri,
			String url, String mime, List<NameValuePair> params,
			String paramName, String messageid, String participant,
			int mediaType, boolean isGroupChat) {
		this(context, notificationid, uri, url, mime, params, paramName,
				messageid, participant, mediaType);
		this.isGroupChat = isGroupChat;
	}

	/**
	 * Nothing is validated here. params must be non-null because doInBackground iterates it,
	 * paramName becomes the form field of the file part, and mime becomes that part's content
	 * type.
	 */
	public AsyncUploadTask(Context context, int notificationid, Uri uri,
			String url, String mime, List<NameValuePair> params,
			String paramName, String messageid, String participant,
			int mediaType) {

		mParams = params;
		mParamName = paramName;
		this.uri = uri;
		mContext = context;
		mUrl = url;
		mMime = mime;
		notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		this.messageid = messageid;
		this.participant = participant;
		this.mediatype = mediaType;

	}

	@Override
	protected String doInBackground(Void... unsued) {

		try {
			// A DATA column found by getPath takes priority over the Uri's own path. So a media
			// content Uri resolves to its stored file path, and otherwise the Uri path is used as
			// is.
			filemanagerstring = uri.getPath();
			getPath(uri);

			// Current milliseconds truncated to int, so the id can be negative.
			mNotificationId = (int) System.currentTimeMillis();

			String filename = null;
			if (selectedImagePath != null) {
				filename = selectedImagePath;
			} else if (filemanagerstring != null) {
				filename = filemanagerstring;
			} else {
				// With no usable path the task returns null, and done then broadcasts
				// RESULT_CANCELED.
				return null;
			}

			File file = new File(filename);

			HttpClient client = Petition.getNewHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(mUrl);

			CustomMultipartEntity entity = new CustomMultipartEntity(
					new CustomMultipartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {

							count++;
							if (count == 30) {
								count = 0;
							}
						}
					});
			// The file part comes first, then each name/value pair as a UTF-8 text part, in list
			// order.
			entity.addPart(mParamName, new FileBody(file, mMime));
			for (int i = 0; i < mParams.size(); i++) {
				entity.addPart(mParams.get(i).getName(),
						new StringBody(mParams.get(i).getValue(), Charset.forName("UTF-8")));
			}
			L.v(mUrl, mParams);
			mMax = (int) entity.getContentLength();
			httpPost.setEntity(entity);
			// Blocks this worker thread until the server answers. The whole response body is then
			// read into one string.
			HttpResponse response = client.execute(httpPost, localContext);
			String reply = EntityUtils.toString(response.getEntity());
			L.v(reply);

			return reply;
		} catch (Exception e) {
			// Any exception, such as network, I/O or a bad URL, ends in a null result and so a
			// RESULT_CANCELED broadcast.
			e.printStackTrace();
			try {
				return null;
			} catch (final Exception ex) {
				e.printStackTrace();
			}
		}
		return null;

	}

	@Override
	protected void onPostExecute(String response) {
		super.onPostExecute(response);

		done(response);
	}

	/**
	 * From Honeycomb on, plain execute() runs tasks one at a time. THREAD_POOL_EXECUTOR lets
	 * several uploads run in parallel, which older versions already did with execute().
	 */
	public void start() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			execute();
		} else {
			executeOnExecutor(THREAD_POOL_EXECUTOR, (Void[]) null);
		}
	}

	/**
	 * Called on the UI thread from onPostExecute. Any non-null reply, even an empty string, counts
	 * as RESULT_OK and is attached under RESULT_REPLY.
	 */
	protected void done(String reply) {
		Log.v("dev", "sending upload broadcast");
		notificationManager.cancel(mNotificationId);
		Intent i = new Intent("mobi.ixtevan.foochat.action.UPLOAD_RESULT");
		i.putExtra(EXTRA_MESSAGE_ID, messageid);
		i.putExtra(EXTRA_PARTICIPANT, participant);
		i.putExtra(EXTRA_MEDIA_TYPE, mediatype);
		i.putExtra(EXTRA_GROUP_CHAT, isGroupChat);
		if (reply != null) {
			i.putExtra("result", Activity.RESULT_OK);
			i.putExtra(RESULT_REPLY, reply);
		} else {
			i.putExtra("result", Activity.RESULT_CANCELED);
		}
		// Only receivers registered with LocalBroadcastManager in this process receive the result.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
	}

	/**
	 * FLAG_ONGOING_EVENT keeps the notification from being swiped away until done cancels it by
	 * the same id. Tapping it fires an empty Intent.
	 */
	public void showNotification(RemoteViews remoteView, String ticker) {

		Notification notification = new Notification(R.drawable.ic_launcher,
				ticker, System.currentTimeMillis());
		notification.contentView = remoteView;
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notificationManager.notify(mNotificationId, notification);

	}

	/**
	 * Reads the DATA column of the first row into selectedImagePath. If the query returns no
	 * cursor, the field keeps its previous value.
	 */
	private void getPath(Uri uri) {
		Cursor cursor = mContext.getContentResolver().query(uri, projection,
				null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
			cursor.moveToFirst();
			try {
				selectedImagePath = cursor.getString(column_index);
			} finally {
				cursor.close();
			}
		}

	}

}
