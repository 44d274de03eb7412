/*
 * On success, builds a User from the required "user" object and, if a "session" object is present,
 * copies its secret, id and user id into the shared Session and saves it.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;
import android.util.Log;

import mobi.ixtevan.foochat.Session;
import mobi.ixtevan.foochat.comm.json.objects.User;

import org.json.JSONObject;

public class VerifyUserHandler extends BaseHandler {
	private static final String TAG_USER = "user";
	private static final String TAG_SESSION = "session";
    private static final String PARAM_SESSION_ID = "id";
    private static final String PARAM_USER_ID = "userid";
    private static final String PARAM_SECRET = "secret";

	public User user;

	public VerifyUserHandler(Context mContext) {
		super(mContext);
	}

	@Override
	public final void handleSuccess(JSONObject object) throws Exception {
        Log.v("handler","inside country code handle success");
        // The user is parsed first, so a missing "user" key throws before the session is touched.
        user = new User(object.getJSONObject(TAG_USER));
        if (object.has(TAG_SESSION))
        	initializeSession(object.getJSONObject(TAG_SESSION));
	}
	
	
	/**
	 * Each setter runs before the next key is read, so a missing "userid" leaves the secret and
	 * session id set on the session but not saved.
	 */
	private void initializeSession(JSONObject object) throws Exception {
		Session session = Session.get();
		session.setSecret(object.getString(PARAM_SECRET));
		session.setSessionid(object.getString(PARAM_SESSION_ID));
		session.setUserId(object.getString(PARAM_USER_ID));
		session.save();
	}
}
