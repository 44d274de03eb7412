/*
 * On success, reads a required "userfound" flag and, only when it is set, builds a User from the
 * "userinfo" object.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;
import android.util.Log;

import mobi.ixtevan.foochat.comm.json.objects.User;

import org.json.JSONObject;

public class NumberInfoHandler extends BaseHandler {
	private static final String TAG_USER_FOUND = "userfound";
	private static final String TAG_USER = "userinfo";
	public boolean found;
	public User user;
	public NumberInfoHandler(Context mContext) {
		super(mContext);
	}

	@Override
	public final void handleSuccess(JSONObject object) throws Exception {
        Log.v("handler","inside country code handle success");
        // Only the exact string "1" means found, so a value such as "true" or "0" leaves found
        // false and user null.
        found = object.getString(TAG_USER_FOUND).equals("1");
        if (found) {
            user = new User(object.getJSONObject(TAG_USER));
        }
	}
}
