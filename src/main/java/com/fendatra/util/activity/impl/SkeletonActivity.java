package com.fendatra.util.activity.impl;

import android.os.Bundle;

public abstract class SkeletonActivity extends NormalActivity implements SkeletonActivityBase {

	@Override
    protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preGUI(savedInstanceState);

		int view = getContentView(savedInstanceState);
		if (view != 0) {
			setContentView(view);
		}

		GUI(savedInstanceState);

		postGUI(savedInstanceState);
	}

}
