/*
 * Fixes the creation order: NormalActivity setup, then preGUI, the layout from getContentView
 * (skipped when it is 0), GUI and postGUI.
 */
package com.fendatra.util.activity.impl;

import android.os.Bundle;

public abstract class SkeletonActivity extends NormalActivity implements SkeletonActivityBase {

	/**
	 * Final, so subclasses work only through the hooks and cannot reorder them.
	 */
	@Override
    protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preGUI(savedInstanceState);

		int layoutId = getContentView(savedInstanceState);
		if (layoutId != 0) {
			setContentView(layoutId);
		}

		GUI(savedInstanceState);

		postGUI(savedInstanceState);
	}

}
