/*
 * On success, builds an OperatorInfo from the required "operatorinfo" object into a public field,
 * without touching the session.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;

import mobi.ixtevan.foochat.comm.json.objects.OperatorInfo;

import org.json.JSONObject;

public class OperatorInfoHandler extends BaseHandler {
    private static final String TAG_OPERATOR_INFO = "operatorinfo";

    public OperatorInfo operator;
    
    public OperatorInfoHandler(Context m) {
        super(m);
    }

	@Override
    public void handleSuccess(JSONObject o) throws Exception {
        operator = new OperatorInfo(o.getJSONObject(TAG_OPERATOR_INFO));
    }
}
