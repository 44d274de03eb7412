package mobi.ixtevan.foochat.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.fendatra.util.ui.ImageViewLoading;

import mobi.jalviza.imageuploader.ImageUploadEngine;

/**
 * Puts the thumbnail of a local photo or video into a chat row's image, made off the UI thread.
 * A row recycled in the meantime for another file keeps its own thumbnail.
 */
public class Thumbnailer {

	private static final int SIZE = 256;

	public static void nail(final String path, final ImageViewLoading target, final int mediaType,
			boolean isOwnMessage) {
		target.setTag(path);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				if (mediaType == ImageUploadEngine.TYPE_VIDEO)
					return ThumbnailUtils.createVideoThumbnail(path,
							MediaStore.Images.Thumbnails.MINI_KIND);
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, o);
				o.inSampleSize = 1;
				while (o.outWidth / (2 * o.inSampleSize) >= SIZE
						&& o.outHeight / (2 * o.inSampleSize) >= SIZE)
					o.inSampleSize *= 2;
				o.inJustDecodeBounds = false;
				Bitmap b = BitmapFactory.decodeFile(path, o);
				return b == null ? null : ThumbnailUtils.extractThumbnail(b, SIZE, SIZE);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null && path.equals(target.getTag()))
					target.setImageBitmap(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
