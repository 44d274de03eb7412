package mobi.ixtevan.androidpush;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Hands GCM intents to the app's push service, named by the application meta-data
 * GCMIntentService.PROPERTY_PUSHCLASS; without it, to the package's GCMIntentService.
 */
public class GCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.getString(GCMIntentService.PROPERTY_PUSHCLASS) != null) {
				return ai.metaData.getString(GCMIntentService.PROPERTY_PUSHCLASS);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return super.getGCMIntentServiceClassName(context);
	}
}
