/*
 * Application class that builds the process-wide FendatraSpace and configures the global
 * ImageLoader when the app starts. onCreate builds the space once, then sets up the image loader,
 * then calls the onPostCreate hook. The space takes its logging flag and tag from metadata
 * properties read through Utils, and its font provider from initFontProvider. The class also
 * implements FendatraSpace by delegating to that static instance, so those getters work only after
 * onCreate has run. NormalActivity feeds the two activity counters through the notify methods, and
 * isForeground and isBackground are derived from them.
 */
package com.fendatra.space;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.HttpClientImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.fendatra.util.fonts.FontProvider;
import com.fendatra.util.fonts.ResourcesFontProvider;

import java.io.File;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class FendatraApplication extends Application implements FendatraSpace {
	/**
	 * Static so that getFendatraSpace() and get() work from any context. It is built only when still
	 * null in onCreate, and is null before that.
	 */
	private static FendatraSpace mFendatraSpace;

	/**
	 * Activities created but not yet destroyed; NormalActivity raises it in onCreate and lowers it
	 * in onDestroy.
	 */
	private int mRunningActivities = 0;
	/**
	 * Activities between onResume and onPause, kept the same way by NormalActivity.
	 */
	private int mShowingActivities = 0;

	/**
	 * Number of threads the image loader uses for downloads.
	 */
	private static final int DEFAULT_THREAD_POOL_SIZE = 3;

	public FendatraApplication() {
		mRunningActivities = 0;
		mShowingActivities = 0;
	}

	/**
	 * Delegates to the static space, which stays null until onCreate has built it.
	 */
	@Override
	public FontProvider getFontProvider() {
		return mFendatraSpace.getFontProvider();
	}

	@Override
	public boolean doLog() {
		return mFendatraSpace.doLog();
	}

	@Override
	public String getTag() {
		return mFendatraSpace.getTag();
	}

	public void notifyDestroy() {
		mRunningActivities--;
	}

	public void notifyCreate() {
		mRunningActivities++;
	}

	public int openActivities() {
		return mRunningActivities;
	}

	public void notifyResume() {
		mShowingActivities++;
	}

	public void notifyPause() {
		mShowingActivities--;
	}

	public boolean isForeground() {
		return mShowingActivities > 0;
	}

	/**
	 * Example: 2 running and 0 showing gives true, while 0 running gives false even though nothing
	 * is showing.
	 */
	public boolean isBackground() {
		return mRunningActivities > 0 && mShowingActivities == 0;
	}

	/**
	 * Final, so subclasses cannot skip the setup and use onPostCreate instead. The space must be
	 * built before buildImageLoader, because that method calls doLog(), which reads
	 * mFendatraSpace.
	 */
	@Override
	public final void onCreate() {
		super.onCreate();

		if (mFendatraSpace == null) {
			mFendatraSpace = buildFendatraSpace();
		}

		buildImageLoader();

		onPostCreate();
	}

	/**
	 * Hook that runs last in onCreate, after the image loader is initialised; the default does
	 * nothing.
	 */
	public void onPostCreate() {
		return;
	}

	private FendatraSpace buildFendatraSpace() {
		Builder b = new Builder();

		// Logging is off unless the property says otherwise, and the tag falls back to the package
		// name.
		boolean logging = Utils
				.getMetaProperty_Boolean(this, PROPERTY_LOGGING, false);
		String loggingtag = Utils.getMetaProperty_String(this,
				PROPERTY_LOGGING_TAG, this.getPackageName());
		b.enableLogging(logging, loggingtag);

		b.setFontProvider(initFontProvider());

		return b.build();
	}

	/**
	 * Subclasses override this to supply another FontProvider; it is called once, while the space
	 * is built.
	 */
	protected FontProvider initFontProvider() {
		return ResourcesFontProvider.getInstance(this);
	}

	protected void buildImageLoader() {
		// The cache folder is separated per package name.
		File cacheDir = StorageUtils.getOwnCacheDirectory(this,
				"shushspace/imagecache/" + this.getPackageName());
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int max_width;

		// Before HONEYCOMB_MR2 the older getWidth and getHeight are used, and from that version on
		// getSize is used. The screen size becomes the largest bitmap size kept in the memory
		// cache.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			max_width = display.getWidth();
		} else {
			Point size = new Point();
			display.getSize(size);
			max_width = size.x;
		}
		int max_height;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			max_height = display.getHeight();
		} else {
			Point size = new Point();
			display.getSize(size);
			max_height = size.y;
		}

		// Connect and read timeouts are 10 * 1000 ms, or 10 seconds each, with an 8192-byte socket
		// buffer and redirects followed.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
		HttpConnectionParams.setSoTimeout(params, 10 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpClientParams.setRedirecting(params, true);
		HttpProtocolParams.setUserAgent(params, "ANDROID-FENDATRA-LOADER");

		// http is mapped to port 80 and https to port 443.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// A thread-safe manager lets the pool of DEFAULT_THREAD_POOL_SIZE download threads share
		// one client.
		ClientConnectionManager manager = new ThreadSafeClientConnManager(
				params, schemeRegistry);

		// LIFO loads the most recently requested images first. The disk cache limit is 60*60*48 =
		// 172800 seconds. RGB_565 stores 2 bytes per pixel.
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
				this)
				.memoryCacheExtraOptions(max_width, max_height)
				.threadPoolSize(DEFAULT_THREAD_POOL_SIZE)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new WeakMemoryCache())
				.discCache(
						new LimitedAgeDiscCache(
								cacheDir,
								60 * 60 * 48)) // max age: 48 hours, in seconds
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(
						new HttpClientImageDownloader(this,
								new DefaultHttpClient(manager, params)))
				.defaultDisplayImageOptions(
						new DisplayImageOptions.Builder().cacheOnDisc()
								.resetViewBeforeLoading()
								.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build());
		// The image loader logs only when the space's logging flag is on.
		if (doLog()) {
			builder.enableLogging();
		}
		ImageLoaderConfiguration config = builder.build();

		// This configures the process-wide ImageLoader singleton used by the rest of the app.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Returns null until FendatraApplication.onCreate has run.
	 */
	public static FendatraSpace getFendatraSpace() {
		return mFendatraSpace;
	}

	/**
	 * Short alias for getFendatraSpace, so it also returns null before onCreate.
	 */
	public static FendatraSpace get() {
		return getFendatraSpace();
	}

}
