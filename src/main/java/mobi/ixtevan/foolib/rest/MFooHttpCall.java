package mobi.ixtevan.foolib.rest;

import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * A plain HTTP call made on the calling thread; the result goes to an HttpRequestCompleted.
 */
public class MFooHttpCall {
	private static final String TAG = "MFooHttpCall";
	private boolean printURL = true;

	public MFooHttpCall() {
	}

	/**
	 * Keeps the request URL out of the log, for URLs that carry a whole report.
	 */
	public void suppressURLPrint() {
		printURL = false;
	}

	/**
	 * GET with params url-encoded (UTF-8) into the query string. A 2xx status is a success, any
	 * other status or an exception a failure.
	 */
	public void HttpGet(String url, List<NameValuePair> headers, List<NameValuePair> params,
			HttpRequestCompleted callback) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			if (params != null && params.size() > 0) {
				url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
			}
			if (printURL) {
				Log.d(TAG, url);
			}
			HttpGet get = new HttpGet(url);
			if (headers != null) {
				for (NameValuePair h : headers) {
					get.addHeader(h.getName(), h.getValue());
				}
			}
			HttpResponse response = client.execute(get);
			int code = response.getStatusLine().getStatusCode();
			String reason = String.valueOf(response.getStatusLine().getReasonPhrase());
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (code >= 200 && code < 300) {
				callback.onSuccess(body, code, reason);
			} else {
				callback.onFailure(code, reason);
			}
		} catch (Exception e) {
			callback.onFailure(0, String.valueOf(e));
		} finally {
			client.getConnectionManager().shutdown();
			callback.alwaysDo();
		}
	}
}
