/*
 * On success, the required "unavailable" flag decides the name check: available is true only when
 * that flag is the string "0", so "1" or any other value gives false.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;

import org.json.JSONObject;

public class UniqueNameHandler extends BaseHandler {
    private static final String TAG_UNAVAILABLE = "unavailable";
	public boolean available;

	public UniqueNameHandler(Context mContext) {
		super(mContext);
	}

	@Override
	public final void handleSuccess(JSONObject object) throws Exception {
        available = object.getString(TAG_UNAVAILABLE).equals("0");
	}
    
}
