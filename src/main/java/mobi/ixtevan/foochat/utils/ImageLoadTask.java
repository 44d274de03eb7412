package mobi.ixtevan.foochat.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the image at a content Uri into a file and gives that file's path, or null when it
 * cannot be read.
 */
public class ImageLoadTask extends AsyncTask<Uri, Void, String> {

	private final Context mContext;
	private final File target;

	public ImageLoadTask(Context context, File target) {
		mContext = context.getApplicationContext();
		this.target = target;
	}

	@Override
	protected String doInBackground(Uri... uris) {
		try {
			InputStream in = mContext.getContentResolver().openInputStream(uris[0]);
			OutputStream out = new FileOutputStream(target);
			try {
				IoUtils.copyStream(in, out);
			} finally {
				in.close();
				out.close();
			}
			return target.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
