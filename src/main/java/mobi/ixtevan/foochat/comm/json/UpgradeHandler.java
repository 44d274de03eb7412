/*
 * On success, reads the required "update" object into public fields: two flags that count as set
 * only when they equal 1, plus a message, a title and a link string.
 */
package mobi.ixtevan.foochat.comm.json;

import android.content.Context;

import org.json.JSONObject;

public class UpgradeHandler extends BaseHandler {

    private static final String TAG_UPGRADE = "update";
    private static final String TAG_UPGRADE_AVAILABLE = "upgradeavailable";
    private static final String TAG_FORCE_UPGRADE = "forceupgrade";
    private static final String TAG_VERSION_MESSAGE = "versionmessage";
    private static final String TAG_VERSION_TITLE = "versiontitle";
    private static final String TAG_VERSION_LINK = "versionlink";

    public boolean upgradeavailable;
    public boolean forceupgrade;
    public String versionmessage;
    public String versiontitle;
    public String versionlink;
	
    /**
     * Both flags start false, so callers see no upgrade when parse fails or the status is not
     * success.
     */
    public UpgradeHandler(Context m) {
        super(m);
		upgradeavailable = false;
		forceupgrade = false;
    }

	@Override
    public void handleSuccess(JSONObject o) throws Exception {
        JSONObject upgrade = o.getJSONObject(TAG_UPGRADE);
        // optInt returns 0 for an absent or non-numeric value, so only exactly 1 sets a flag; a
        // value of 2, for example, leaves it false.
        upgradeavailable = upgrade.optInt(TAG_UPGRADE_AVAILABLE) == 1;
        forceupgrade = upgrade.optInt(TAG_FORCE_UPGRADE) == 1;
        // optString with no fallback gives an empty string for an absent key, so the three strings
        // are never null after a successful parse.
        versionmessage = upgrade.optString(TAG_VERSION_MESSAGE);
        versiontitle = upgrade.optString(TAG_VERSION_TITLE);
        versionlink = upgrade.optString(TAG_VERSION_LINK);
    }

}
