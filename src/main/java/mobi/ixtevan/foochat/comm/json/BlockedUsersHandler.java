/*
 * On success, reads the required result count and, only when it is positive, the "results" array
 * parsed into users.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import mobi.ixtevan.foochat.comm.json.objects.User;

import org.json.JSONObject;

public class BlockedUsersHandler extends BaseHandler {
    private static final String TAG_RESULTS_COUNT = "resultscount";
    private static final String TAG_RESULTS = "results";
	public ArrayList<User> users;
	public int count;

	public BlockedUsersHandler(Context mContext) {
		super(mContext);
	}

	@Override
	public final void handleSuccess(JSONObject object) throws Exception {
        Log.v("handler","inside country code handle success");

        count = object.getInt(TAG_RESULTS_COUNT);
        // With a count of zero or less the "results" array is not read and users stays null, so
        // callers should check count before using users.
        if (count >0 )
        	users = User.parseItems(object.getJSONArray(TAG_RESULTS));
        
	}
}
