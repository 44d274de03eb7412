package com.fendatra;

import android.graphics.Typeface;
import android.view.View;

import com.fendatra.space.FendatraApplication;
import com.fendatra.util.fonts.FontProvider;

import java.lang.reflect.Field;

/** The libraries' application for tests: a FendatraApplication whose font is monospace. */
public class TestApp extends FendatraApplication {

	/**
	 * The shared space is static and outlives a test's application; each TestApp builds its own.
	 */
	public TestApp() {
		resetSpace();
	}

	public static void resetSpace() {
		try {
			Field space = FendatraApplication.class.getDeclaredField("mFendatraSpace");
			space.setAccessible(true);
			space.set(null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected FontProvider initFontProvider() {
		return new FontProvider() {
			@Override
			public Typeface getTypeface(View child) {
				return Typeface.MONOSPACE;
			}
		};
	}
}
