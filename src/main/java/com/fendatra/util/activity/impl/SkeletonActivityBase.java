package com.fendatra.util.activity.impl;

import android.os.Bundle;

/**
 * The steps of a screen's creation, in this order: preGUI, inflation of getContentView (0 inflates
 * nothing), GUI, postGUI.
 */
public interface SkeletonActivityBase {
	public void preGUI(Bundle savedInstanceState);

	public int getContentView(Bundle savedInstanceState);

	public void GUI(Bundle savedInstanceState);

	public void postGUI(Bundle savedInstanceState);
}
