/*
 * On success, handles one of two outcomes. When the reply says "redirect" is "true", it stores the
 * "operatorinfo" object as the session's operator and saves the session. Otherwise it builds a
 * Registration from the required "registration" object.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;
import android.util.Log;

import mobi.ixtevan.foochat.Session;
import mobi.ixtevan.foochat.comm.json.objects.OperatorInfo;
import mobi.ixtevan.foochat.comm.json.objects.Registration;

import org.json.JSONObject;

public class UserRegisterHandler extends BaseHandler {
	private static final String TAG_REGISTRATION = "registration";
	private static final String TAG_REDIRECT = "redirect";
	private static final String TAG_OPERATOR_INFO = "operatorinfo";
	public boolean redirect = false;
	public Registration registration;

	public UserRegisterHandler(Context mContext) {
		super(mContext);
	}

	@Override
	public final void handleSuccess(JSONObject object) throws Exception {
        Log.v("handler","inside country code handle success");
        // Only the exact string "true" takes the redirect branch, and in that branch registration
        // stays null. The non-redirect branch leaves the session untouched.
        if (object.has(TAG_REDIRECT)&&
        		object.getString(TAG_REDIRECT)!=null &&
        		        object.getString(TAG_REDIRECT).equals(TRUE)){
        	redirect=true;
        	OperatorInfo operator = new OperatorInfo(object.getJSONObject(TAG_OPERATOR_INFO));
        	Session.get().setOperator(operator);
        	Session.get().save();
        }else{
        	registration = new Registration(object.getJSONObject(TAG_REGISTRATION));
        }
	}
}
