/*
 * On success, parses the required "regions" array into regions; if the array is missing, parse
 * throws and regions keeps its null value.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;
import android.util.Log;

import mobi.ixtevan.foochat.comm.json.objects.Region;

import org.json.JSONObject;

public class RegionHandler extends BaseHandler {
	private static final String TAG_REGIONS = "regions";
	public Region[] regions;

	public RegionHandler(Context mContext) {
		super(mContext);
	}

	@Override
	public final void handleSuccess(JSONObject object) throws Exception {
        Log.v("handler","inside country code handle success");
        regions = Region.parseItems(object.getJSONArray(TAG_REGIONS));
	}
}
