/*
 * Contract for app-wide settings: a font provider, a logging flag and a log tag. It also holds the
 * metadata keys used to configure them. Builder collects the values and hands them to
 * DefaultFendatraSpaceImplementation.
 */
package com.fendatra.space;

import com.fendatra.util.fonts.FontProvider;

public interface FendatraSpace {

	/**
	 * Property keys. FendatraApplication reads the logging flag and the logging tag.
	 */
	public static final String PROPERTY_LOGGING = "com.fendatra.logging";
	public static final String PROPERTY_LOGGING_TAG = "com.fendatra.logging.tag";
	public static final String PROPERTY_TYPEFACE = "com.fendatra.font";

	public FontProvider getFontProvider();

	public boolean doLog();

	public String getTag();

	/**
	 * Defaults are a null font provider, logging off and a null tag; each call to build returns a
	 * new instance.
	 */
	public static class Builder {

		private FontProvider mFontProvider = null;
		private boolean mLogging = false;
		private String mTag = null;

		public Builder setFontProvider(com.fendatra.util.fonts.FontProvider fp) {
			mFontProvider = fp;
			return this;
		}

		public Builder enableLogging(boolean logging, String tag) {
			mLogging = logging;
			mTag = tag;
			return this;
		}

		public FendatraSpace build() {
			return new DefaultFendatraSpaceImplementation(mFontProvider, mLogging,
					mTag);
		}
	}
}
