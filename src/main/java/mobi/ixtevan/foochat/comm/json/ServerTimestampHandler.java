/*
 * On success, reads the required "timestamp" as a long; timestamp stays 0 if parse fails or the
 * status is not success.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;

import org.json.JSONObject;

public class ServerTimestampHandler extends BaseHandler {

    private static final String TAG_TIMESTAMP = "timestamp";

    public long timestamp;

    
    public ServerTimestampHandler(Context m) {
        super(m);
    }

	@Override
	public void handleSuccess(JSONObject o) throws Exception {
	    timestamp = o.getLong(TAG_TIMESTAMP);
	}
}
