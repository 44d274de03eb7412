/*
 * On success, copies an optional "session" object's secret, id and user id into the shared Session
 * and saves it. A reply without that object leaves the session unchanged.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;

import mobi.ixtevan.foochat.Session;

import org.json.JSONObject;

public class SessionHandler extends BaseHandler {
    private static final String TAG_SESSION = "session";
    private static final String PARAM_SESSION_ID = "id";
    private static final String PARAM_USER_ID = "userid";
    private static final String PARAM_SECRET = "secret";

	public SessionHandler(Context mContext) {
		super(mContext);
	}

	@Override
	public final void handleSuccess(JSONObject object) throws Exception {
        if (object.has(TAG_SESSION))
        	initializeSession(object.getJSONObject(TAG_SESSION));
	}
	
	/**
	 * All three keys are required, and each setter runs before the next key is read. If "id" is
	 * missing, for example, the secret is already set on the session but save is never reached.
	 */
	private void initializeSession(JSONObject object) throws Exception {
		Session session = Session.get();
		session.setSecret(object.getString(PARAM_SECRET));
		session.setSessionid(object.getString(PARAM_SESSION_ID));
		session.setUserId(object.getString(PARAM_USER_ID));
		session.save();
	}
}
