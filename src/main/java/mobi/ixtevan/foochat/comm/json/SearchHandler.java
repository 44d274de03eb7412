/*
 * On success, parses the required "results" array into users. Unlike the blocked-users reply, no
 * count guards this read, so the array must be present even when empty.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import mobi.ixtevan.foochat.comm.json.objects.User;

import org.json.JSONObject;

public class SearchHandler extends BaseHandler {
    private static final String TAG_RESULTS = "results";
	public ArrayList<User> users;

	public SearchHandler(Context mContext) {
		super(mContext);
	}

	@Override
	public final void handleSuccess(JSONObject object) throws Exception {
        Log.v("handler","inside country code handle success");
        users = User.parseItems(object.getJSONArray(TAG_RESULTS));
	}
}
