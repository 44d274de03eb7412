/*
 * Walks a view tree depth-first and gives every TextView the typeface the FontProvider returns for
 * it, leaving a view unchanged when that typeface is null.
 */
package com.fendatra.util.fonts;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils {
	public static void fix(View view, FontProvider fp) {
		applyFonts(view, fp);
	}

	  // Find all the textviews so we can replace the font
	private static void applyFonts(View child, FontProvider fp) {
		if (child == null) {
			// do nothing.
		}else if (child instanceof ViewGroup) {
			// The cast picks the ViewGroup overload; without it, this call would resolve to the
			// same method and recurse forever.
			applyFonts((ViewGroup) child, fp);
		} else if (child instanceof TextView) {
			Typeface tf = fp.getTypeface(child);
			if (tf != null) {
				TextView tv = (TextView) child;
				tv.setTypeface(tf);
			}
		}
	}
	
	
	private static void applyFonts(ViewGroup parent, FontProvider fp) {
		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			final View child = parent.getChildAt(i);
			if (child instanceof ViewGroup) {
				applyFonts((ViewGroup) child, fp);
			} else {
				applyFonts(child, fp);
			}
		}	
	}
}
