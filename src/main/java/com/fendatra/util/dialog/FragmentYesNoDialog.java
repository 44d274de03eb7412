/*
 * Adds positive and negative buttons to the AlertDialog that FragmentDialog builds, and forwards
 * each click with the dialog id to a Callback on the opening activity or parent fragment. Builders
 * store the two labels in the argument Bundle under EXTRA_YES and EXTRA_NO. customize reads them
 * back through getString and adds a button only for a label that is present.
 */
package com.fendatra.util.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class FragmentYesNoDialog extends FragmentDialog {
	public interface Callback extends FragmentDialog.Callback {
		public void onYes(int id);
		public void onNo(int id);
	}

	protected static final String EXTRA_YES = FragmentYesNoDialog.class.getName()+"y";
	protected static final String EXTRA_NO = FragmentYesNoDialog.class.getName()+"n";

	@Override
	protected void customize(AlertDialog.Builder b) {
		// Lets FragmentDialog apply its own settings before the buttons are added.
		super.customize(b);
		String yes = this.getString(EXTRA_YES);
		String no = this.getString(EXTRA_NO);
		// A null label leaves this button out, so the dialog can end up with one button or none.
		if (yes!=null)
			b.setPositiveButton(yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					FragmentYesNoDialog.this.onYes();
				}
			});
		if (no!=null)
			b.setNegativeButton(no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					FragmentYesNoDialog.this.onNo();
				}
			});
	}

	/**
	 * Picks the receiver from the caller flag the builder stored; that receiver must implement
	 * this class's Callback, or the cast throws ClassCastException.
	 */
	protected void onNo() {
		if (getArguments().getBoolean(EXTRA_CALLER_IS_ACTIVITY)) {
			((Callback)getActivity()).onNo(getArguments().getInt(EXTRA_ID));
		} else {
			((Callback)getParentFragment()).onNo(getArguments().getInt(EXTRA_ID));
		}
	}

	protected void onYes() {
		if (getArguments().getBoolean(EXTRA_CALLER_IS_ACTIVITY)) {
			((Callback)getActivity()).onYes(getArguments().getInt(EXTRA_ID));
		} else {
			((Callback)getParentFragment()).onYes(getArguments().getInt(EXTRA_ID));
		}
	}

	/**
	 * Reads the same flag that onYes and onNo use to choose the receiver.
	 */
	@Override
	protected boolean isCallerActivity() {
		return getArguments().getBoolean(EXTRA_CALLER_IS_ACTIVITY);
	}
	
	@Deprecated
	public static class Builder extends FragmentDialog.Builder {
		int yes = -1;
		int no = -1;
		boolean isCallerActivity;
		
		public Builder(boolean isCallerActivity, int id) {
			super(isCallerActivity, id);
		}

		public Builder setYes(int yes) {
			this.yes = yes;
			return this;
		}
		
		public Builder setNo(int no) {
			this.no = no;
			return this;
		}

		@Override
		protected DialogFragment newInstance() {
			return new FragmentYesNoDialog();
		}
		
		@Override
		protected Bundle prepareBundle(Bundle args) {
			super.prepareBundle(args);
			args.putInt(EXTRA_YES, this.yes);
			args.putInt(EXTRA_NO, this.no);
			return args;
		}
	}
	
	/**
	 * Holds the labels as text; each one stays null unless its setter is called.
	 */
	public static class BuilderString extends FragmentDialog.BuilderString {
		String yes;
		String no;
		
		public BuilderString(boolean isCallerActivity, int id) {
			super(isCallerActivity, id);
		}

		@Override
		public BuilderString setYes(String yes) {
			this.yes = yes;
			return this;
		}
		
		@Override
		public BuilderString setNo(String no) {
			this.no = no;
			return this;
		}

		@Override
		protected DialogFragment newInstance() {
			return new FragmentYesNoDialog();
		}
		
		@Override
		protected Bundle prepareBundle(Bundle args) {
			super.prepareBundle(args);
			args.putString(EXTRA_YES, this.yes);
			args.putString(EXTRA_NO, this.no);
			return args;
		}
	}
}
