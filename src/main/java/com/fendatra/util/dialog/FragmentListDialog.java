/*
 * Shows a single-choice list inside the dialog that FragmentDialog builds, and reports the tapped
 * row to whoever opened it. A builder turns each item into its toString text, then stores that
 * list and the preselected index in the argument Bundle. getCustomView later reads both back to
 * fill a ListView through an ArrayAdapter. A tap sends the checked position and the builder's
 * dialog id to the Callback on the activity or parent fragment, chosen by
 * EXTRA_CALLER_IS_ACTIVITY, and then dismisses the dialog.
 */
package com.fendatra.util.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class FragmentListDialog<T> extends com.fendatra.util.dialog.FragmentDialog {
	/**
	 * The opening activity or parent fragment must implement this, or the cast in the click
	 * listener throws ClassCastException.
	 */
	public interface Callback extends FragmentDialog.Callback {
		public void onSelectedItem(int position, int id);
	}

	protected static final String EXTRA_ITEMS = FragmentDialog.class.getName()+"i";
	protected static final String EXTRA_SELECTED = FragmentDialog.class.getName()+"s";
	/**
	 * Built on the first getCustomView call and returned as-is afterwards, so the adapter and
	 * listeners are set up only once.
	 */
	ListView mListDialog;

	@Override
	protected View getCustomView() {
		if (mListDialog != null) {
			return mListDialog;
		} else {
			mListDialog = new ListView(LayoutInflater.from(getActivity()).getContext());
			mListDialog.setId(android.R.id.list);
			mListDialog.setItemsCanFocus(true);
			mListDialog.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListDialog.setCacheColorHint(Color.argb(0, 0, 0, 0));
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, (ArrayList<String>)getArguments().getSerializable(EXTRA_ITEMS));
			mListDialog.setAdapter(adapter);
			mListDialog.requestFocusFromTouch();
			// -1 is the builders' default and means nothing is preselected; for index 2, row 2 is
			// selected, checked and scrolled into view.
			if (getArguments().getInt(EXTRA_SELECTED)!=-1) {
				// Posted to run later on the view's message queue rather than while the list is
				// still being set up.
				mListDialog.post(new Runnable() {
			        public void run() {
			        	mListDialog.setSelection(getArguments().getInt(EXTRA_SELECTED));
			        	mListDialog.setItemChecked(getArguments().getInt(EXTRA_SELECTED), true);
			        	mListDialog.smoothScrollToPosition(getArguments().getInt(EXTRA_SELECTED));
			        }
			    });
			}
			
			mListDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// getCheckedItemPosition is read instead of the position argument; in
					// single-choice mode the tapped row is already checked when this listener
					// runs.
					if (getArguments().getBoolean(FragmentDialog.EXTRA_CALLER_IS_ACTIVITY)) {
						((Callback)getActivity()).onSelectedItem(mListDialog.getCheckedItemPosition(), getArguments().getInt(FragmentDialog.EXTRA_ID));
					} else {
						((Callback)getParentFragment()).onSelectedItem(mListDialog.getCheckedItemPosition(), getArguments().getInt(FragmentDialog.EXTRA_ID));
					}
					dismiss();
				}
			});
			return mListDialog;
		}
	}

	@Deprecated
	public static class Builder<T>  extends FragmentDialog.Builder {
		ArrayList<String> items;
		int selected = -1;
		
		public Builder(boolean isCallerActivity, int id) {
			super(isCallerActivity, id);
		}
		
		/**
		 * Copies each element's toString into a new list, so later changes to the passed list
		 * don't reach the dialog; a null element throws.
		 */
		public Builder<T> setItems(ArrayList<T> items) {
			this.items = new ArrayList<String>();
			for (int i=0; i<items.size(); i++) {
				this.items.add(items.get(i).toString());
			}
			return this;
		}
		
		public Builder<T> setSelection(int index) {
			this.selected = index;
			return this;
		}
		
		@Override
		protected DialogFragment newInstance() {
			return new FragmentListDialog<T>();
		}
		
		@Override
		protected Bundle prepareBundle(Bundle args) {
			// Adds the selection and items to the bundle the base builder prepared; if setItems
			// was never called, a null list is stored.
			Bundle b = super.prepareBundle(args);
			b.putInt(EXTRA_SELECTED, selected);
			b.putSerializable(EXTRA_ITEMS, this.items);
			return b;
		}
	}
	
	public static class BuilderString<T>  extends FragmentDialog.BuilderString {
		ArrayList<String> items;
		int selected = -1;
		
		public BuilderString(boolean isCallerActivity, int id) {
			super(isCallerActivity, id);
		}
		
		public BuilderString<T> setItems(ArrayList<T> items) {
			this.items = new ArrayList<String>();
			for (int i=0; i<items.size(); i++) {
				this.items.add(items.get(i).toString());
			}
			return this;
		}
		
		public BuilderString<T> setSelection(int index) {
			this.selected = index;
			return this;
		}
		
		@Override
		protected DialogFragment newInstance() {
			return new FragmentListDialog<T>();
		}
		
		@Override
		protected Bundle prepareBundle(Bundle args) {
			Bundle b = super.prepareBundle(args);
			b.putInt(EXTRA_SELECTED, selected);
			b.putSerializable(EXTRA_ITEMS, this.items);
			return b;
		}
	}
}
