package mobi.jalviza.imageuploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks existing media or captures new media for a fragment, and hands the fragment (a
 * MediaChooseCallback) a Result with a plain file path. Picked media that is not a file is copied
 * into one. The fragment forwards onActivityResult and onSaveInstanceState, and passes its saved
 * state to the Builder, so a pending capture survives the fragment's re-creation.
 */
public class ImageUploadEngine {
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;

	public interface MediaChooseCallback {
		public void onResult(ImageUploadEngine.Result result);
	}

	/** Request codes: base + 10 * action + type, within the 16 bits a support fragment may use. */
	private static final int REQUEST_BASE = 7100;
	private static final int ACTION_CHOOSE = 1;
	private static final int ACTION_TAKE = 2;

	private static final String STATE_PATH = ImageUploadEngine.class.getName() + ".path";

	/** Creates the (empty) file a capture or a copy is written to. */
	private static final ImageFileCreator FILE_CREATOR = new ImageFileCreator() {
		@Override
		public File createFile(String filePath) throws ImageFileCreationException {
			try {
				File f = new File(filePath);
				f.getParentFile().mkdirs();
				f.createNewFile();
				return f;
			} catch (IOException e) {
				throw new ImageFileCreationException(e);
			}
		}
	};

	private final Fragment mFragment;
	private LoadingListener mLoadingListener;
	private String mPendingPath;

	private ImageUploadEngine(Fragment fragment, Bundle savedInstanceState) {
		mFragment = fragment;
		if (savedInstanceState != null) {
			mPendingPath = savedInstanceState.getString(STATE_PATH);
		}
	}

	public static class Builder {
		private final Fragment fragment;
		private final Bundle savedInstanceState;
		private LoadingListener loadingListener;

		public Builder(Fragment fragment, Bundle savedInstanceState) {
			this.fragment = fragment;
			this.savedInstanceState = savedInstanceState;
		}

		public Builder setLoadingListener(LoadingListener listener) {
			this.loadingListener = listener;
			return this;
		}

		public ImageUploadEngine build() {
			ImageUploadEngine engine = new ImageUploadEngine(fragment, savedInstanceState);
			engine.mLoadingListener = loadingListener;
			return engine;
		}
	}

	/**
	 * What came of a pick or a capture: canceled, an error (with its exception), or a file path of
	 * the given type, new when it was captured.
	 */
	public static class Result {
		private final ImageUploadEngine engine;
		private final boolean canceled;
		private final Exception exception;
		private final String path;
		private final boolean newfile;
		private final int type;

		Result(ImageUploadEngine engine, boolean canceled, Exception exception, String path,
				boolean newfile, int type) {
			this.engine = engine;
			this.canceled = canceled;
			this.exception = exception;
			this.path = path;
			this.newfile = newfile;
			this.type = type;
		}

		public boolean isCanceled() {
			return canceled;
		}

		public boolean isError() {
			return exception != null;
		}

		public boolean isNewfile() {
			return newfile;
		}

		public ImageUploadEngine getEngine() {
			return engine;
		}

		public Exception getException() {
			return exception;
		}

		public String getPath() {
			return path;
		}

		public int getType() {
			return type;
		}
	}

	/**
	 * Asks whether to take a new image or choose an existing one.
	 */
	public void performImageAsk(int titleRes, int takeNewRes, int chooseExistingRes, int messageRes, int iconRes) {
		new AlertDialog.Builder(mFragment.getActivity())
				.setTitle(titleRes)
				.setMessage(messageRes)
				.setIcon(iconRes)
				.setPositiveButton(chooseExistingRes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						performMediaChoose(TYPE_IMAGE);
					}
				})
				.setNegativeButton(takeNewRes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						performMediaTake(TYPE_IMAGE);
					}
				})
				.show();
	}

	public void performMediaChoose(int type) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(type == TYPE_VIDEO ? "video/*" : "image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		start(intent, ACTION_CHOOSE, type);
	}

	public void performMediaTake(int type) {
		File f;
		try {
			f = FILE_CREATOR.createFile(newFilePath(mFragment.getActivity(), type, null));
		} catch (ImageFileCreationException e) {
			deliver(new Result(this, false, e, null, true, type));
			return;
		}
		mPendingPath = f.getAbsolutePath();
		Intent intent = new Intent(type == TYPE_VIDEO ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		start(intent, ACTION_TAKE, type);
	}

	private void start(Intent intent, int action, int type) {
		try {
			mFragment.startActivityForResult(intent, REQUEST_BASE + 10 * action + type);
		} catch (Exception e) {
			deliver(new Result(this, false, e, null, action == ACTION_TAKE, type));
		}
	}

	/**
	 * True when the result was one of this engine's requests; the callback then gets the Result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		int action = (requestCode - REQUEST_BASE) / 10;
		final int type = (requestCode - REQUEST_BASE) % 10;
		if ((action != ACTION_CHOOSE && action != ACTION_TAKE) || (type != TYPE_IMAGE && type != TYPE_VIDEO)) {
			return false;
		}
		final boolean take = (action == ACTION_TAKE);
		final String pending = mPendingPath;
		if (take) {
			mPendingPath = null;
		}
		if (resultCode != Activity.RESULT_OK) {
			if (pending != null) {
				new File(pending).delete();
			}
			deliver(new Result(this, true, null, null, take, type));
			return true;
		}
		final Uri uri = (data == null) ? null : data.getData();
		final Context context = mFragment.getActivity().getApplicationContext();
		new AsyncTask<Void, Void, Result>() {
			@Override
			protected void onPreExecute() {
				if (mLoadingListener != null)
					mLoadingListener.onLoadingStarted();
			}

			@Override
			protected Result doInBackground(Void... params) {
				try {
					return new Result(ImageUploadEngine.this, false, null, resolve(context, take, pending, uri, type), take, type);
				} catch (Exception e) {
					return new Result(ImageUploadEngine.this, false, e, null, take, type);
				}
			}

			@Override
			protected void onPostExecute(Result result) {
				if (mLoadingListener != null)
					mLoadingListener.onLoadingDone();
				deliver(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return true;
	}

	/**
	 * The file path of the result: the capture's file, a picked file as it is, or a copy of picked
	 * content (and of a capture the camera returned as content instead of writing the file).
	 */
	private static String resolve(Context context, boolean take, String pending, Uri uri, int type) throws Exception {
		if (take && pending != null && new File(pending).length() > 0) {
			return pending;
		}
		if (uri == null) {
			throw new IOException("no media was returned");
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		ContentResolver resolver = context.getContentResolver();
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
		File f = (take && pending != null) ? new File(pending) : FILE_CREATOR.createFile(newFilePath(context, type, extension));
		InputStream in = resolver.openInputStream(uri);
		if (in == null) {
			throw new IOException("cannot read " + uri);
		}
		OutputStream out = new FileOutputStream(f);
		try {
			IoUtils.copyStream(in, out);
		} finally {
			in.close();
			out.close();
		}
		return f.getAbsolutePath();
	}

	/**
	 * A new name in the app's pictures (or movies) folder, or in its files folder when there is no
	 * external storage.
	 */
	private static String newFilePath(Context context, int type, String extension) {
		File dir = context.getExternalFilesDir(type == TYPE_VIDEO ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		if (extension == null) {
			extension = (type == TYPE_VIDEO) ? "mp4" : "jpg";
		}
		String name = (type == TYPE_VIDEO ? "VID_" : "IMG_") + System.currentTimeMillis() + "." + extension;
		return new File(dir, name).getAbsolutePath();
	}

	private void deliver(Result result) {
		((MediaChooseCallback) mFragment).onResult(result);
	}

	/**
	 * Keeps the pending capture, for the Builder to restore.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(STATE_PATH, mPendingPath);
	}
}
