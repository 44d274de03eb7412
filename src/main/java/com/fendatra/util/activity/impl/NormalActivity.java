/*
 * Lifecycle callbacks update FendatraApplication's counters: create/destroy change the running
 * count and resume/pause change the showing count. Start and stop are reported to EasyTracker.
 * Toasts and dialogs go through a Handler created in onCreate, so those helpers need onCreate to
 * have run first. One loading dialog at a time is kept in a field and dismissed at the latest in
 * onDestroy. Both setContentView overloads apply the shared fonts and remember the view for
 * getView. The v/e/d/i overloads forward to the matching logger from L.
 */
package com.fendatra.util.activity.impl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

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
 * Base activity that reports its lifecycle to FendatraApplication, applies the shared fonts to its
 * layouts, posts toasts and dialogs through a Handler, and adds tracking and logging helpers. The
 * application must be a FendatraApplication, or the casts throw ClassCastException.
 */
public abstract class NormalActivity extends FragmentActivity {

    /**
     * Created in onCreate on the thread running it, so each posted toast or dialog runs on that
     * thread, even when the helper is called from another thread.
     */
    private Handler dialogHandler;
    /**
     * The one loading dialog: showLoadingDialog replaces it, and dismissLoadingDialog and
     * onDestroy dismiss it.
     */
    private Dialog dialog;
    /**
     * Set to this activity in onCreate and used as the dialog context.
     */
    protected Context mContext;
    /**
     * The content view from the last setContentView call; getView returns it.
     */
    View mView;

    /**
     * Counts as running before the Handler exists, so a failure later in onCreate still leaves the
     * count raised.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((FendatraApplication) getApplication()).notifyCreate();
        mContext = this;
        dialogHandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((FendatraApplication) getApplication()).notifyResume();
    }

    /**
     * The showing count drops before the framework pause runs, mirroring onResume, where the count
     * rises after super.
     */
    @Override
    protected void onPause() {
        ((FendatraApplication) getApplication()).notifyPause();

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so analytics sees when the activity is visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EasyTracker.getInstance(this).activityStop(this);

    }

    /**
     * Locks the screen orientation
     */
    protected void lockOrientation() {
        // Only landscape and portrait are pinned; any other reported orientation leaves the
        // requested orientation unchanged.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Unlocks the screen orientation
     */
    protected void unlockOrientation() {
        // An undefined orientation leaves the request as it is; otherwise any lock is cleared.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation != Configuration.ORIENTATION_UNDEFINED) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public void hideSoftKeyboard() {
        // Does nothing when no view has focus, because there is no window token to hide the
        // keyboard from.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * view must not be null; it is focused first so the keyboard attaches to it.
     */
    public void showSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * Inflates with no parent, then applies the shared fonts. Any exception from font fixing is
     * swallowed, including a null space before FendatraApplication.onCreate, so the view is
     * returned unstyled instead.
     */
    public final View inflate(int resId) {
        View v = getLayoutInflater().inflate(resId, null);
        try {
            FontUtils.fix(v, getFendatraFontProvider());
        } catch (Exception e) {
        }
        return v;
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        return super.getLayoutInflater();
    }

    /**
     * Shows a toast message for a short period of time
     * 
     * @param message
     *            the text to show
     */
    public void showMessageShort(final String message) {
        showMessage(message, Toast.LENGTH_SHORT);
    }

    /**
     * Shows a toast message for a long period of time
     * 
     * @param message
     *            the text to show
     */
    public void showMessageLong(final String message) {
        showMessage(message, Toast.LENGTH_LONG);
    }

    /**
     * Posting delays the toast until the Handler's thread is free, which allows calls from
     * background threads.
     */
    private void showMessage(final String message, final int length) {
        dialogHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NormalActivity.this, message, length).show();
            }
        });
    }

    /**
     * Shows a message in the form of a dialog that dismisses when the user
     * clicks ok
     * 
     * @param title
     *            the title of the dialog
     * @param message
     *            the content of the dialog
     * @param listener
     *            a listener to catch the dialog being dismissed (OPTIONAL)
     */
    public void showMessageDialog(final String title, final String message, final DialogInterface.OnDismissListener listener) {
        // The OK button dismisses the dialog, and that dismissal also triggers the optional
        // listener.
        dialogHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                if (listener != null) {
                    alertDialog.setOnDismissListener(listener);
                }
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });
    }

    /**
     * Shows a loading dialog
     * 
     * @param title
     *            the title of the dialog
     * @param message
     *            the message in the dialog
     */
    public void showLoadingDialog(final String title, final String message) {
        dialogHandler.post(new Runnable() {
            @Override
            public void run() {
                // A previous loading dialog is closed before a new one replaces the field, unless
                // the activity is finishing.
                if (dialog != null && !isFinishing()) {
                    dialog.dismiss();
                }
                dialog = ProgressDialog.show(NormalActivity.this, title, message, true);
                dialog.show();
            }
        });
    }

    /**
     * Dismisses the loading dialog, if one was shown before
     */
    public void dismissLoadingDialog() {
        // Posted on the same Handler, so it runs after any showLoadingDialog call posted earlier
        // and closes that dialog instead of missing it.
        dialogHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && !isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * The running count drops first. A dialog still showing is closed so it does not outlive the
     * window.
     */
    @Override
    protected void onDestroy() {
        ((FendatraApplication) getApplication()).notifyDestroy();
        // a dismissal skipped while finishing
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        super.onDestroy();
    }

    public FontProvider getFendatraFontProvider() {
        // Needs FendatraApplication.onCreate to have built the shared space first.
        return FendatraApplication.get().getFontProvider();
    }

    /**
     * Routes through inflate so resource layouts get the fonts, and keeps the view for getView.
     */
    @Override
    public void setContentView(int layoutResID) {
        mView = inflate(layoutResID);
        super.setContentView(mView);
    }

    /**
     * Given views get the same font pass; font errors are ignored and the view is still set.
     */
    @Override
    public void setContentView(View layout) {
        try {
            FontUtils.fix(layout, getFendatraFontProvider());
        } catch (Exception e) {
        }
        mView = layout;
        super.setContentView(mView);
    }

    protected final View getView() {
        return mView;
    }

    /**
     * Sends the event with value 0.
     */
    protected boolean trackClick(String action, String label, String category) {
        return trackClick(action, label, category, 0);
    }

    /**
     * The arguments are reordered to createEvent's category, action, label, value order. Returns
     * false and prints the stack trace when the send throws.
     */
    protected boolean trackClick(String action, String label, String category, long value) {
        boolean result;
        try {

            EasyTracker easyTracker = EasyTracker.getInstance(this);

            easyTracker.send(MapBuilder.createEvent(category, action, label, value).build());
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

            // The screen name is set on the tracker before the app-view hit is sent, so the hit
            // carries this page.
            Tracker easyTracker = EasyTracker.getInstance(this);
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
     * The verbose overloads each pass their own argument type straight to Logger.log.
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
     * Error-level overloads, same forwarding as the verbose ones.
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
