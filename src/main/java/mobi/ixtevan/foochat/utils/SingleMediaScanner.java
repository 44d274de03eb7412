package mobi.ixtevan.foochat.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Scans one new file into the media store, so it shows in the gallery. The listener, if any, is
 * told when the scan is done.
 */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private final MediaScannerConnection connection;
	private final File file;
	private final MediaScannerConnection.OnScanCompletedListener listener;

	public SingleMediaScanner(Context c, File file,
			MediaScannerConnection.OnScanCompletedListener listener) {
		this.file = file;
		this.listener = listener;
		connection = new MediaScannerConnection(c.getApplicationContext(), this);
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		connection.scanFile(file.getAbsolutePath(), null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
		if (listener != null)
			listener.onScanCompleted(path, uri);
	}
}
