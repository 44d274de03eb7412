package com.fendatra.space;

import com.fendatra.util.fonts.FontProvider;

/**
 * Holds the values collected by FendatraSpace.Builder. Every field is set once, in the constructor.
 */
class DefaultFendatraSpaceImplementation implements FendatraSpace {
	FontProvider mFontProvider;
	boolean mLogging;
	String mTag;

	public DefaultFendatraSpaceImplementation(FontProvider fontprovider, boolean logging,
			String loggingtag) {
		super();
		mFontProvider = fontprovider;
		mLogging = logging;
		mTag = loggingtag;
	}

	@Override
	public FontProvider getFontProvider() {
		return mFontProvider;
	}

	@Override
	public boolean doLog() {
		return mLogging;
	}

	@Override
	public String getTag() {
		return mTag;
	}

}
