package mobi.ixtevan.foochat.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.jalviza.imageuploader.ImageUploadEngine;

/**
 * Downloads one photo of a chat into DARDASHA/DARDASHAIMAGES on external storage, the photo twin
 * of VideoDownloadTask: the row shows downloading (status 4), and the outcome goes out as a local
 * DOWNLOAD_RESULT broadcast.
 */
public class PhotoDownloadTask extends AsyncTask<Void, Void, String> {

	private final Context mContext;
	private final String url, messageid, name, participant;
	private File file;
	private boolean failed = false;

	public PhotoDownloadTask(Context context, String url, String messageID, String name,
			String participant) {
		mContext = context;
		this.url = url;
		this.messageid = messageID;
		this.name = name;
		this.participant = participant;
	}

	@Override
	protected String doInBackground(Void... params) {
		DB.getInstance(mContext).updateMessageStatus(messageid, DB.STATUS_DOWNLOADING);
		Intent messageIntent = new Intent("mobi.ixtevan.foochat.action.MESSAGE_RECEIVED");
		messageIntent.putExtra("participant", participant);
		mContext.sendBroadcast(messageIntent);
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "DARDASHA"
					+ File.separator + "DARDASHAIMAGES");
			dir.mkdirs();
			file = new File(dir, name);
			// A name such as "../x" would leave the photos folder.
			if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
				throw new IOException("Invalid photo file name: " + name);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				IoUtils.copyStream(in, out);
			} finally {
				in.close();
				out.close();
			}
		} catch (Exception e) {
			failed = true;
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (!failed)
			new SingleMediaScanner(mContext, file, null);
		Intent intent = new Intent("mobi.ixtevan.foochat.action.DOWNLOAD_RESULT");
		intent.putExtra("failed", failed);
		intent.putExtra("messageid", messageid);
		intent.putExtra("path", file == null ? "" : file.getPath());
		intent.putExtra("participant", participant);
		intent.putExtra("mediatype", ImageUploadEngine.TYPE_IMAGE);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
