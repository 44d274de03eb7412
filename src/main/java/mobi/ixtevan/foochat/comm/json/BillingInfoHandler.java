/*
 * On success, reads two strings from the "billinginfo" object into public fields, copies them onto
 * the session's operator and saves the session, so later session reads see the new billing models.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;
import android.util.Log;

import mobi.ixtevan.foochat.Session;

import org.json.JSONObject;

public class BillingInfoHandler extends BaseHandler {
	private static final String TAG_BILLING_INFO = "billinginfo";
	private static final String TAG_RENEW_MODEL="renewmodel";
	private static final String TAG_ROOM_BILLING_MODEL="roombillingmodel";
	public String renewmodel="";
	public String roombillingmodel="";

	public BillingInfoHandler(Context mContext) {
		super(mContext);
	}

	@Override
	public final void handleSuccess(JSONObject object) throws Exception {
        Log.v("handler","inside country code handle success");
        JSONObject o = object.getJSONObject(TAG_BILLING_INFO);
        // optString with no fallback yields an empty string for an absent key, so both fields can
        // be empty but never null.
        renewmodel=o.optString(TAG_RENEW_MODEL);
        roombillingmodel=o.optString(TAG_ROOM_BILLING_MODEL);
          Session.get().getOperator().setRenewmodel(renewmodel);
    	  Session.get().getOperator().setRoombillingmodel(roombillingmodel);
    	  Session.get().save();
        
	}
}
