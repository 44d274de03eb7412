package com.fendatra.util.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * An AlertDialog in a DialogFragment, built from its arguments: title, message, then what the
 * subclass adds in customize and getCustomView. The caller, the activity or the parent fragment as
 * EXTRA_CALLER_IS_ACTIVITY says, implements the subclass's Callback.
 */
public class FragmentDialog extends DialogFragment {
	/**
	 * What every caller of a dialog implements; each dialog extends it with its own reports.
	 */
	public interface Callback {
	}

	public static final String EXTRA_CALLER_IS_ACTIVITY = FragmentDialog.class.getName() + "caller";
	public static final String EXTRA_ID = FragmentDialog.class.getName() + "id";
	protected static final String EXTRA_TITLE = FragmentDialog.class.getName() + "title";
	protected static final String EXTRA_MESSAGE = FragmentDialog.class.getName() + "message";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		String title = getString(EXTRA_TITLE);
		if (title != null)
			b.setTitle(title);
		String message = getString(EXTRA_MESSAGE);
		if (message != null)
			b.setMessage(message);
		customize(b);
		View v = getCustomView();
		if (v != null)
			b.setView(v);
		return b.create();
	}

	/**
	 * Lets a subclass add to the dialog, e.g. its buttons.
	 */
	protected void customize(AlertDialog.Builder b) {
	}

	/**
	 * The view shown in the dialog's body; null for none.
	 */
	protected View getCustomView() {
		return null;
	}

	protected boolean isCallerActivity() {
		return getArguments().getBoolean(EXTRA_CALLER_IS_ACTIVITY);
	}

	/**
	 * The text stored under key: a string as it is, or a string resource id (-1 for none).
	 */
	protected String getString(String key) {
		Object o = getArguments().get(key);
		if (o instanceof Integer) {
			int id = (Integer) o;
			return id == -1 ? null : getActivity().getString(id);
		}
		return (String) o;
	}

	/**
	 * Builds a dialog whose texts are string resource ids.
	 */
	public static class Builder {
		boolean isCallerActivity;
		int id;
		int title = -1;
		int message = -1;

		public Builder(boolean isCallerActivity, int id) {
			this.isCallerActivity = isCallerActivity;
			this.id = id;
		}

		public Builder setTitle(int title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = message;
			return this;
		}

		protected DialogFragment newInstance() {
			return new FragmentDialog();
		}

		/**
		 * Writes the values into args and returns it.
		 */
		protected Bundle prepareBundle(Bundle args) {
			args.putBoolean(EXTRA_CALLER_IS_ACTIVITY, isCallerActivity);
			args.putInt(EXTRA_ID, id);
			args.putInt(EXTRA_TITLE, title);
			args.putInt(EXTRA_MESSAGE, message);
			return args;
		}

		/**
		 * Shows the dialog through fm (the activity's manager, or the child manager of the calling
		 * fragment).
		 */
		public DialogFragment show(FragmentManager fm, String tag) {
			DialogFragment f = newInstance();
			f.setArguments(prepareBundle(new Bundle()));
			f.show(fm, tag);
			return f;
		}
	}

	/**
	 * Builds a dialog whose texts are strings; a text never set is left out.
	 */
	public static class BuilderString {
		boolean isCallerActivity;
		int id;
		String title;
		String message;

		public BuilderString(boolean isCallerActivity, int id) {
			this.isCallerActivity = isCallerActivity;
			this.id = id;
		}

		public BuilderString setTitle(String title) {
			this.title = title;
			return this;
		}

		public BuilderString setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * The positive button's label, for dialogs that have one.
		 */
		public BuilderString setYes(String label) {
			return this;
		}

		/**
		 * The negative button's label, for dialogs that have one.
		 */
		public BuilderString setNo(String label) {
			return this;
		}

		protected DialogFragment newInstance() {
			return new FragmentDialog();
		}

		protected Bundle prepareBundle(Bundle args) {
			args.putBoolean(EXTRA_CALLER_IS_ACTIVITY, isCallerActivity);
			args.putInt(EXTRA_ID, id);
			args.putString(EXTRA_TITLE, title);
			args.putString(EXTRA_MESSAGE, message);
			return args;
		}

		public DialogFragment show(FragmentManager fm, String tag) {
			DialogFragment f = newInstance();
			f.setArguments(prepareBundle(new Bundle()));
			f.show(fm, tag);
			return f;
		}
	}
}
