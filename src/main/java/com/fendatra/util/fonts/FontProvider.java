package com.fendatra.util.fonts;

import android.graphics.Typeface;
import android.view.View;

/**
 * Chooses the typeface for a TextView found by FontUtils. A null typeface leaves the view as it is.
 */
public interface FontProvider {
	public Typeface getTypeface(View child);
}
