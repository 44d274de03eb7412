/*
 * On success, parses the required "groups" array into groups; if the array is absent, parse throws
 * and the field remains null.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;
import android.util.Log;

import mobi.ixtevan.foochat.comm.json.objects.Group;

import org.json.JSONObject;

public class GroupsHandler extends BaseHandler {
	private static final String TAG_GROUPS = "groups";
	public Group[] groups;

	public GroupsHandler(Context mContext) {
		super(mContext);
	}

	@Override
	public final void handleSuccess(JSONObject object) throws Exception {
        Log.v("handler","inside group handle success");
        groups = Group.parseItems(object.getJSONArray(TAG_GROUPS));
	}
}
