package mobi.jalviza.imageuploader;

/**
 * Interface definition for a callback to be invoked when image loading is started and done.
 *
 */
public interface LoadingListener {

	/**
	 * Is called when loading is started
	 */
	void onLoadingStarted();

	/**
	 * Is called when loading is done.
	 */
	void onLoadingDone();
}
