/*
 * On success, takes the required "deviceid" string from the "device" object; if either key is
 * missing, parse throws and deviceid stays null.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;

import org.json.JSONObject;

public class DeviceIdHandler extends BaseHandler {

    private static final String TAG_DEVICE = "device";
    private static final String TAG_DEVICEID = "deviceid";

    public String deviceid;
    
    public DeviceIdHandler(Context m) {
        super(m);
    }

	@Override
    public void handleSuccess(JSONObject o) throws Exception {
        JSONObject device = o.getJSONObject(TAG_DEVICE);
        deviceid = device.getString(TAG_DEVICEID);
    }
}
