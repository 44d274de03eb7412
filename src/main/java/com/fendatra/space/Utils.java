package com.fendatra.space;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's meta-data from the manifest. It runs while FendatraApplication builds the
 * shared space, so it must not log through L.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * Null when the application has no meta-data or the package is not found.
	 */
	private static Bundle getMetaData(Context ctx) {
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
			return ai.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean getMetaProperty_Boolean(Context ctx, String key, boolean def) {
		Bundle b = getMetaData(ctx);
		if (b == null || !b.containsKey(key)) {
			return def;
		}
		// android:value="true" arrives as a Boolean, a string value as a String.
		Object o = b.get(key);
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		return Boolean.parseBoolean(String.valueOf(o));
	}

	public static String getMetaProperty_String(Context ctx, String key, String def) {
		Bundle b = getMetaData(ctx);
		if (b == null || b.get(key) == null) {
			return def;
		}
		return String.valueOf(b.get(key));
	}
}
