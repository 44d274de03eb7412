/*
 * Builds one TextView tab per adapter page inside a horizontal LinearLayout, plus an optional back
 * tab, and keeps the highlighted tab in step with the ViewPager. setViewPager binds the pager,
 * takes its page-change listener slot and rebuilds the tabs through notifyDataSetChanged. A tab
 * click and a page selection both end in setCurrentItem, which moves the pager, recolours the tabs
 * and scrolls the selected one to the centre. Page events are passed on to the listener given to
 * setOnPageChangeListener. setCurrentItem throws IllegalStateException until a pager is bound.
 */
package com.melritix;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a ViewPager, one per page, built in code. A tab shows the page title, or the
 * icon when the adapter is an IconPagerAdapter; a click pages the ViewPager. With a
 * BackButtonInterface set, a trailing back tab calls it instead of paging; its icon is the
 * IconPagerAdapter's icon at index getCount().
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	public interface BackButtonInterface {
		public void onBackButtonPressed();
	}

	/**
	 * Translucent grey drawn behind the selected tab; every other page tab gets a transparent
	 * background.
	 */
	private static final int COLOR_SELECTED = Color.argb(0x40, 0x80, 0x80, 0x80);
	/** Shown on the back tab when the adapter has no icons: the erase-to-the-left sign. */
	private static final String BACK_TEXT = "\u232B";

	/**
	 * Holds the tabs in page order, so child i carries tag i; when present, the back tab is last,
	 * with tag getCount().
	 */
	private final LinearLayout mTabLayout;
	private ViewPager mViewPager;
	/**
	 * Receives the forwarded page events, because setViewPager registers this view as the pager's
	 * own listener.
	 */
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * When non-null, notifyDataSetChanged appends the back tab.
	 */
	private BackButtonInterface mBackButtonInterface;
	/**
	 * The tab last selected; notifyDataSetChanged lowers it to count - 1 when the number of pages
	 * shrinks.
	 */
	private int mSelectedTabIndex;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Stretches the tab row to the scroll view's width, so the weighted tabs share that width
		// when they fit.
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * When a pager is already bound, the tabs are rebuilt so the back tab appears or goes at once;
	 * otherwise setViewPager builds them later.
	 */
	public void setBackButtonInterface(BackButtonInterface backButtonInterface) {
		mBackButtonInterface = backButtonInterface;
		if (mViewPager != null) {
			notifyDataSetChanged();
		}
	}

	private final OnClickListener mTabClickListener = new OnClickListener() {
		public void onClick(View view) {
			// The tag set in addTab is the page index; an index equal to the page count can only
			// be the back tab.
			int index = (Integer) view.getTag();
			if (index < mViewPager.getAdapter().getCount()) {
				mViewPager.setCurrentItem(index);
			} else if (mBackButtonInterface != null) {
				mBackButtonInterface.onBackButtonPressed();
			}
		}
	};

	private void addTab(int index, CharSequence text, int iconResId) {
		TextView tab = new TextView(getContext());
		tab.setTag(index);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine(true);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// 8dp converted to pixels for the screen's density, e.g. 16 px at density 2.0.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		tab.setPadding(pad, pad, pad, pad);
		tab.setText(text);
		if (iconResId != 0) {
			tab.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
		}
		tab.setFocusable(true);
		tab.setOnClickListener(mTabClickListener);
		// Width 0 with weight 1 gives each tab an equal share of the row, e.g. four tabs in a 480
		// px row get 120 px each.
		mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	@Override
	public void notifyDataSetChanged() {
		// The tabs are rebuilt from scratch on every change rather than updated in place.
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		IconPagerAdapter iconAdapter = (adapter instanceof IconPagerAdapter) ? (IconPagerAdapter) adapter : null;
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			addTab(i, title == null ? "" : title, iconAdapter != null ? iconAdapter.getIconResId(i) : 0);
		}
		if (mBackButtonInterface != null) {
			// The back tab takes index count, which lets the click listener tell it apart; with an
			// IconPagerAdapter, the adapter is asked for an icon at one past its last page.
			addTab(count, iconAdapter != null ? "" : BACK_TEXT, iconAdapter != null ? iconAdapter.getIconResId(count) : 0);
		}
		// Example: with tab 5 selected and the pages cut to 3, the index becomes 2; with no pages
		// it becomes -1, and no tab is highlighted.
		if (mSelectedTabIndex >= count) {
			mSelectedTabIndex = count - 1;
		}
		setCurrentItem(mSelectedTabIndex);
		requestLayout();
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again returns early, so the tabs are not rebuilt.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			// Unhooks the old pager so its page changes no longer reach this indicator.
			mViewPager.setOnPageChangeListener(null);
		}
		// notifyDataSetChanged reads the adapter at once, so a pager without one is refused.
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		view.setOnPageChangeListener(this);
		// Taken from the pager so the highlight matches its page when the tabs are built.
		mSelectedTabIndex = view.getCurrentItem();
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		// Runs after binding, so initialPosition overrides the pager's current page.
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mSelectedTabIndex = item;
		mViewPager.setCurrentItem(item);
		final int count = mViewPager.getAdapter().getCount();
		// Bounded by both the page count and the children present, so the back tab is never
		// highlighted and a row with fewer children is not overrun.
		for (int i = 0; i < count && i < mTabLayout.getChildCount(); i++) {
			final View child = mTabLayout.getChildAt(i);
			final boolean selected = (i == item);
			child.setSelected(selected);
			child.setBackgroundColor(selected ? COLOR_SELECTED : Color.TRANSPARENT);
			if (selected) {
				// scroll the selected tab into view once it has been laid out
				post(new Runnable() {
					public void run() {
						// Centres the tab: with left 300, tab width 100 and view width 400, it
						// scrolls to 300 - 150 = 150.
						smoothScrollTo(child.getLeft() - (getWidth() - child.getWidth()) / 2, 0);
					}
				});
			}
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// A swipe first updates the highlight, then reaches the outside listener.
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}
