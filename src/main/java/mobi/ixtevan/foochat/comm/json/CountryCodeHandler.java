/*
 * On success, parses the required "countries" array into countryCodes; if the array is missing,
 * parse throws and countryCodes stays null.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;
import android.util.Log;

import mobi.ixtevan.foochat.comm.json.objects.CountryCode;

import org.json.JSONObject;

public class CountryCodeHandler extends BaseHandler {
	private static final String TAG_COUNTRIES = "countries";
	public CountryCode[] countryCodes;

	public CountryCodeHandler(Context mContext) {
		super(mContext);
	}

	@Override
	public final void handleSuccess(JSONObject object) throws Exception {
        Log.v("handler","inside country code handle success");
        countryCodes = CountryCode.parseItems(object.getJSONArray(TAG_COUNTRIES));
	}
}
