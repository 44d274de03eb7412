/*
 * Downloads one chat video on a background thread into a fixed folder on external storage, then
 * announces the outcome. doInBackground marks the message as downloading in DB, broadcasts a
 * message-received intent and runs the blocking download. The download records its outcome in the
 * failed and file fields, and onPostExecute reads them on the main thread to start a media scan
 * and send a local DOWNLOAD_RESULT broadcast. decodeFile is a separate helper that loads a
 * downsampled bitmap.
 */
package mobi.ixtevan.foochat.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import mobi.jalviza.imageuploader.ImageUploadEngine;

public class VideoDownloadTask extends AsyncTask<Void, Integer, String> {

	private Context mContext;
	/**
	 * Set once by the constructor; messageid and participant go out again in both broadcasts so
	 * receivers can match the result to a chat message.
	 */
	private String videoname,videourl,participant,messageid;
	private File file;
	private static final int SERVER_STATUS_UPLOADED = 1; 
	private boolean uploadFlag;
	private static final int SECURITY_ERROR = -2;
	private static final int OTHER_INTERNAL_ERROR = -3;
	private static final int CANCELED = -4;
	private SSLSocketFactory defaultSSLSocketFactory = null;
	
	int currentindex=-1;
	
	/**
	 * Running total of bytes written, increased after each buffer write.
	 */
	int bytesDownloaded=0;
	/**
	 * Set by downloadVideosToSdCard on any exception and read by onPostExecute; it stays false
	 * only if the whole stream was copied.
	 */
	boolean failed=false;
	
	public VideoDownloadTask(Context context,String videourl,String messageID,String videoname,String participant) {
		mContext = context;
		this.videoname = videoname;
		this.videourl = videourl;
		this.participant = participant;
		this.messageid = messageID;
		
	}
	/**
	 * Blocking; every failure, from a malformed URL to an I/O error, is caught at the end and
	 * turned into failed = true rather than thrown.
	 */
	private void downloadVideosToSdCard() {
		try {
			  
			URL url = new URL(videourl);
			
			String path = Environment.getExternalStorageDirectory().toString()
					+ File.separator 
					+ "DARDASHA"
					+ File.separator 
					+ "DARDASHAVIDEOS"
					+ File.separator;
			File videosDirectory = new File(path);
			// The result is ignored; if the folder can't be made, opening the output stream below
			// throws and the catch marks the download failed.
			videosDirectory.mkdirs();
			Random generator = new Random();
			int n = 10000;
			n = generator.nextInt(n);
			file = new File(path, videoname);
			// Canonical paths resolve ".." segments, so a videoname like "../x.mp4" lands outside
			// videosDirectory, fails the prefix test and is rejected before any network traffic;
			// the appended separator keeps a sibling folder with the same leading name from
			// passing.
			if (!file.getCanonicalPath().startsWith(
					videosDirectory.getCanonicalPath() + File.separator)) {
				throw new IOException("Invalid video file name: " + videoname);
			}
			
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setRequestMethod("GET");
			httpConn.connect();
		
			InputStream inputStream = null;
			// On any status other than 200 the stream stays null, so the first read below throws
			// and the catch marks the download failed.
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = httpConn.getInputStream();
			}
		
			// Opened before the copy so the finally block closes it, the input stream and the
			// connection whether the loop ends normally or by exception.
			FileOutputStream fos = new FileOutputStream(file);
			try {
				int size = 1024 * 1024;
				byte[] buf = new byte[size];
				while(true){
					// Reads up to 1 MiB per pass; -1 ends the loop, and any smaller count is
					// written as is.
					int byteRead = inputStream.read(buf);
					if(byteRead == -1)
					{
						break;
					}
					fos.write(buf, 0, byteRead);
					bytesDownloaded = bytesDownloaded + byteRead;
				}
			} finally {
				fos.close();
				if (inputStream != null)
					inputStream.close();
				httpConn.disconnect();
			}
		} catch (Exception e) {
			failed = true;
			e.printStackTrace();
		}
	}
	@Override
	protected String doInBackground(Void... arg0) {
		// The status is written before the download starts, so the message reads as downloading
		// while bytes arrive.
		DB.getInstance(mContext).updateMessageStatus(messageid, DB.STATUS_DOWNLOADING);
		Intent messageIntent= new Intent();
		messageIntent.setAction("mobi.ixtevan.foochat.action.MESSAGE_RECEIVED");
		messageIntent.putExtra("participant", participant);
		mContext.sendBroadcast(messageIntent);
		downloadVideosToSdCard();
		// The result string is unused; the outcome travels through the failed and file fields.
		return null;
	}
	
	@Override
	protected void onCancelled() {
		Log.v("abed", "onCancelled() ");
		publishProgress(CANCELED);
	}
	
	@Override
	protected void onProgressUpdate(Integer... statusCode) {
		switch (statusCode[0]) {
		case SERVER_STATUS_UPLOADED:
			if(!uploadFlag)
			{	
				uploadFlag = true;
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onPostExecute(String sResponse) {
		Intent intent= new Intent();
		intent.setAction("mobi.ixtevan.foochat.action.DOWNLOAD_RESULT");
		// Only a completed copy is handed to the media scanner.
		if (!failed)
			new SingleMediaScanner(mContext,file,null);
		intent.putExtra("failed", failed);
		intent.putExtra("messageid", messageid);
		// file is still null when the URL is malformed, because that throws before file is
		// assigned, so an empty string is sent instead.
		intent.putExtra("path", file == null ? "" : file.getPath());
		intent.putExtra("participant", participant);
		intent.putExtra("mediatype", ImageUploadEngine.TYPE_VIDEO);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	
	 /**
	  * A first pass with inJustDecodeBounds reads only the dimensions, and the second decodes with
	  * the power-of-two sample size found; e.g. 3000x2000 halves to 1500x1000 (scale 2), width
	  * 1500 is still not below 1024, so 750x500 gives inSampleSize 4.
	  */
	 public Bitmap decodeFile(String fileName){
	     BitmapFactory.Options options = new BitmapFactory.Options();
	     options.inJustDecodeBounds = true;
	     BitmapFactory.decodeFile(fileName,options);
	     final int REQUIRED_SIZE=1024;
	     int width_tmp=options.outWidth, height_tmp=options.outHeight;
	     int scale=1;
	     // halve until both dimensions fall below the limit
	     while(true){
	         if(width_tmp<REQUIRED_SIZE && height_tmp<REQUIRED_SIZE)
	             break;
	         width_tmp/=2;
	         height_tmp/=2;
	         scale*=2;
	     }
	     BitmapFactory.Options o2 = new BitmapFactory.Options();
	     o2.inSampleSize=scale;
	     return BitmapFactory.decodeFile(fileName, o2);
	 }

	 private void installDefaultSocketFactory() {
		    // Install a socket factory backed by the platform's default trust managers
		    try {
		    	this.defaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		            SSLContext sc = SSLContext.getInstance("TLS");
		            sc.init(null, null, new SecureRandom());
		            HttpsURLConnection
		                            .setDefaultSSLSocketFactory(sc.getSocketFactory());
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}

	    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		    @Override
		    public boolean verify(String hostname, SSLSession session) {
		            return true;
		    }
	    };
	    
}
