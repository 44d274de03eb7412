/*
 * Builds the fragment's UI in onCreateView through the same preGUI, getContentView, GUI, postGUI
 * hooks as SkeletonActivity, with the shared fonts applied to the inflated layout. mContext is set
 * on attach, cleared on destroy and filled from the inflater when missing. Tracking goes through
 * that context. The keyboard helpers go through getActivity and do nothing while detached. The
 * logging overloads forward to the loggers from L, as in NormalActivity.
 */
package com.fendatra.util.activity.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.fendatra.space.FendatraApplication;
import com.fendatra.util.fonts.FontProvider;
import com.fendatra.util.fonts.FontUtils;
import com.fendatra.util.logging.L;
import com.fendatra.util.logging.Logger;

import java.util.List;

import mobi.ixtevan.crashguard.apps.CrashGuardSpace;

import org.apache.http.NameValuePair;

/**
 * Fragment counterpart of SkeletonActivity: onCreateView runs preGUI, inflation, GUI and postGUI.
 * Unlike NormalActivity, it does not report its lifecycle to FendatraApplication's counters.
 */
public abstract class SkeletonFragment extends Fragment implements
		SkeletonActivityBase {

	/**
	 * Stays null when getContentView returns 0; onCreateView then returns null and findViewById
	 * cannot be used.
	 */
	protected View mView;
	/**
	 * The hosting activity, or the inflater's context as a fallback; it is null after onDestroy.
	 */
	protected Context mContext;

	public SkeletonFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mContext = activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// After this, tracking calls get a null context.
		mContext = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Covers the case where onAttach has not set the context yet.
		if (mContext == null) {
			mContext = inflater.getContext();
		}

		preGUI(savedInstanceState);

		int layoutId = getContentView(savedInstanceState);
		if (layoutId != 0) {
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			mView = inflater.inflate(layoutId, container, false);
			// Font errors are swallowed, as in NormalActivity, so the layout is kept unstyled.
			try {
				FontUtils.fix(mView, getFendatraFontProvider());
			} catch (Exception e) {
			}
		}

		// GUI and postGUI run even when no layout was inflated, so they must handle a null mView.
		GUI(savedInstanceState);

		postGUI(savedInstanceState);

		return mView;
	}

	/**
	 * Searches only the inflated layout, so it needs onCreateView to have produced a view.
	 */
	protected final View findViewById(int viewId) {
		return mView.findViewById(viewId);
	}

	/**
	 * Reads the static space, which FendatraApplication.onCreate must have built.
	 */
	protected FontProvider getFendatraFontProvider() {
		return FendatraApplication.get().getFontProvider();
	}

	/**
	 * Sends the event with value 0.
	 */
	protected boolean trackClick(String action, String label, String category) {
		return trackClick(action, label, category, 0);
	}

	/**
	 * Same reordering as NormalActivity, but with mContext instead of the activity.
	 */
	protected boolean trackClick(String action, String label, String category,
			long value) {
		boolean result;
		try {

			EasyTracker easyTracker = EasyTracker.getInstance(mContext);

			easyTracker.send(MapBuilder.createEvent(category, action, label,
					value).build());
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}
		return result;
	}

	protected boolean trackPage(String page) {
		boolean result;
		try {

			// The screen name is set on the tracker before the app-view hit, and it is also
			// reported to CrashGuard analytics when that is available.
			Tracker easyTracker = EasyTracker.getInstance(mContext);
			easyTracker.set("&cd", page);
			easyTracker.send(MapBuilder.createAppView().build());
			// the active screen goes into crash reports
			if (CrashGuardSpace.getAnalytics() != null)
				CrashGuardSpace.getAnalytics().setActiveScreen(page);
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Hides the keyboard in android
	 */
	public void hideSoftKeyboard() {
		// Both checks keep it a no-op while detached or when nothing has focus.
		if (getActivity() != null && getActivity().getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getActivity()
					.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Focuses the given view and shows the keyboard for it
	 */
	public void showSoftKeyboard(View view) {
		// Skipped when detached, since there is no activity to get the input service from.
		if (getActivity() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			view.requestFocus();
			inputMethodManager.showSoftInput(view, 0);
		}
	}

	/**
	 * Each call fetches a logger from L instead of caching one.
	 */
	private Logger getVerboseLogger() {
		return L.v();
	}

	private Logger getErrorLogger() {
		return L.e();
	}

	private Logger getDebugLogger() {
		return L.d();
	}

	private Logger getInfoLogger() {
		return L.i();
	}

	/**
	 * The verbose overloads pass their argument type straight to Logger.log.
	 */
	public void v(String msg) {
		getVerboseLogger().log(msg);
	}

	public void v(boolean msg) {
		getVerboseLogger().log(msg);
	}

	public void v(char msg) {
		getVerboseLogger().log(msg);
	}

	public void v(char[] msg) {
		getVerboseLogger().log(msg);
	}

	public void v(double msg) {
		getVerboseLogger().log(msg);
	}

	public void v(float msg) {
		getVerboseLogger().log(msg);
	}

	public void v(int msg) {
		getVerboseLogger().log(msg);
	}

	public void v(long msg) {
		getVerboseLogger().log(msg);
	}

	public void v(Object msg) {
		getVerboseLogger().log(msg);
	}

	public void v(char[] msg, int offset, int count) {
		getVerboseLogger().log(msg, offset, count);
	}

	public void v(String url, List<NameValuePair> nameValuePairs) {
		getVerboseLogger().log(url, nameValuePairs);
	}

	/**
	 * Error-level overloads, same forwarding.
	 */
	public void e(String msg) {
		getErrorLogger().log(msg);
	}

	public void e(boolean msg) {
		getErrorLogger().log(msg);
	}

	public void e(char msg) {
		getErrorLogger().log(msg);
	}

	public void e(char[] msg) {
		getErrorLogger().log(msg);
	}

	public void e(double msg) {
		getErrorLogger().log(msg);
	}

	public void e(float msg) {
		getErrorLogger().log(msg);
	}

	public void e(int msg) {
		getErrorLogger().log(msg);
	}

	public void e(long msg) {
		getErrorLogger().log(msg);
	}

	public void e(Object msg) {
		getErrorLogger().log(msg);
	}

	public void e(char[] msg, int offset, int count) {
		getErrorLogger().log(msg, offset, count);
	}

	public void e(String url, List<NameValuePair> nameValuePairs) {
		getErrorLogger().log(url, nameValuePairs);
	}

	/**
	 * Debug-level overloads, same forwarding.
	 */
	public void d(String msg) {
		getDebugLogger().log(msg);
	}

	public void d(boolean msg) {
		getDebugLogger().log(msg);
	}

	public void d(char msg) {
		getDebugLogger().log(msg);
	}

	public void d(char[] msg) {
		getDebugLogger().log(msg);
	}

	public void d(double msg) {
		getDebugLogger().log(msg);
	}

	public void d(float msg) {
		getDebugLogger().log(msg);
	}

	public void d(int msg) {
		getDebugLogger().log(msg);
	}

	public void d(long msg) {
		getDebugLogger().log(msg);
	}

	public void d(Object msg) {
		getDebugLogger().log(msg);
	}

	public void d(char[] msg, int offset, int count) {
		getDebugLogger().log(msg, offset, count);
	}

	public void d(String url, List<NameValuePair> nameValuePairs) {
		getDebugLogger().log(url, nameValuePairs);
	}

	/**
	 * Info-level overloads, same forwarding.
	 */
	public void i(String msg) {
		getInfoLogger().log(msg);
	}

	public void i(boolean msg) {
		getInfoLogger().log(msg);
	}

	public void i(char msg) {
		getInfoLogger().log(msg);
	}

	public void i(char[] msg) {
		getInfoLogger().log(msg);
	}

	public void i(double msg) {
		getInfoLogger().log(msg);
	}

	public void i(float msg) {
		getInfoLogger().log(msg);
	}

	public void i(int msg) {
		getInfoLogger().log(msg);
	}

	public void i(long msg) {
		getInfoLogger().log(msg);
	}

	public void i(Object msg) {
		getInfoLogger().log(msg);
	}

	public void i(char[] msg, int offset, int count) {
		getInfoLogger().log(msg, offset, count);
	}

	public void i(String url, List<NameValuePair> nameValuePairs) {
		getInfoLogger().log(url, nameValuePairs);
	}
}
