/*
 * Lazily creates one shared provider that loads a single typeface from an asset named in app
 * meta-data and hands it out for every view.
 */
package com.fendatra.util.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.fendatra.space.FendatraSpace;
import com.fendatra.space.Utils;

/**
 * Requires the following in a meta-data 
 * <meta-data android:name='com.fendatra.font' android:value='my.ttf' / >
 * Where my.ttf is in the assets folder
 */
public class ResourcesFontProvider implements FontProvider {
	private static ResourcesFontProvider instance = null;
	private Typeface tf;
	
	/**
	 * Only the first caller's context is used; once the instance exists, later contexts are
	 * ignored.
	 */
	public static ResourcesFontProvider getInstance(final Context context)
	{
		if (instance == null)
		{
			instance = new ResourcesFontProvider(context);
		}
		return instance;
	}
	
	private ResourcesFontProvider(Context context) {
    	// A missing property or a failed asset load leaves tf null, which FontUtils treats as
    	// keeping the current font.
    	try {
    		String typeface = Utils.getMetaProperty_String(context, FendatraSpace.PROPERTY_TYPEFACE, null);
    		if (typeface!=null) {
    			this.tf = Typeface.createFromAsset(context.getAssets(), typeface);
    		}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public Typeface getTypeface(View child) {
		return tf;
	}
}
