/*
 * Exercises the shared UI helpers under Robolectric: the skeleton activity's build steps and font
 * fixing, orientation locking, the yes/no and list dialog fragments reporting to whoever shows
 * them, and TabPageIndicator paging a ViewPager. Small stub classes record what they are called
 * with as strings, and the tests assert on those records. The dialog and pager tests idle the main
 * looper after a show or a click, because fragment transactions and the work posted by clicks run
 * on the looper and not at once.
 */
package com.fendatra.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendatra.TestApp;
import com.fendatra.util.activity.impl.SkeletonActivity;
import com.fendatra.util.dialog.FragmentListDialog;
import com.fendatra.util.dialog.FragmentYesNoDialog;
import com.fendatra.util.fonts.FontUtils;
import com.melritix.IconPagerAdapter;
import com.melritix.TabPageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class UiTest {

	/** A screen built by the skeleton's steps; its text views should get the application's font. */
	public static class Screen extends SkeletonActivity {
		/**
		 * Records the order in which the skeleton calls its four steps; the first test requires
		 * pre, content, gui, post.
		 */
		final List<String> steps = new ArrayList<String>();
		TextView label;
		Button button;

		public void preGUI(Bundle b) { steps.add("pre"); }
		/**
		 * Returns 0 instead of a layout; GUI below builds the view tree and sets it itself.
		 */
		public int getContentView(Bundle b) { steps.add("content"); return 0; }
		public void GUI(Bundle b) {
			steps.add("gui");
			LinearLayout root = new LinearLayout(this);
			label = new TextView(this);
			button = new Button(this);
			root.addView(label);
			root.addView(button);
			setContentView(root);
		}
		public void postGUI(Bundle b) { steps.add("post"); }
		public void lockOrientation() { super.lockOrientation(); }
		public void unlockOrientation() { super.unlockOrientation(); }
	}

	@Test
	public void fontsReachTheViewsOfASkeletonScreen() {
		Screen s = Robolectric.buildActivity(Screen.class).setup().get();
		assertEquals(Arrays.asList("pre", "content", "gui", "post"), s.steps);
		// MONOSPACE is the font the test application provides; Button is a TextView subclass, so
		// both views are expected to receive it.
		assertSame(Typeface.MONOSPACE, s.label.getTypeface());
		assertSame(Typeface.MONOSPACE, s.button.getTypeface());
	}

	@Test
	public void orientationLocksToTheCurrentOneAndUnlocks() {
		Screen s = Robolectric.buildActivity(Screen.class).setup().get();
		s.lockOrientation();
		// The test device is in portrait, so locking to the current orientation is expected to
		// request SCREEN_ORIENTATION_PORTRAIT, and unlocking to go back to UNSPECIFIED.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, s.getRequestedOrientation());
		s.unlockOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, s.getRequestedOrientation());
	}

	/**
	 * Each report names the callback and carries the id given to the dialog's builder, e.g. "no
	 * 7", so one list shows both which button fired and which dialog it came from.
	 */
	public static class Caller extends FragmentActivity implements FragmentYesNoDialog.Callback, FragmentListDialog.Callback {
		final List<String> reports = new ArrayList<String>();
		public void onYes(int id) { reports.add("yes " + id); }
		public void onNo(int id) { reports.add("no " + id); }
		public void onSelectedItem(int position, int id) { reports.add("item " + position + " " + id); }
	}

	/**
	 * A fragment caller, used to show that a dialog shown through its child fragment manager
	 * reports here and not to the activity.
	 */
	public static class CallerFragment extends Fragment implements FragmentYesNoDialog.Callback {
		final List<String> reports = new ArrayList<String>();
		public void onYes(int id) { reports.add("yes " + id); }
		public void onNo(int id) { reports.add("no " + id); }
	}

	/**
	 * Idling after the click runs the posted callback and dismissal before the caller asserts on
	 * the reports.
	 */
	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Without idling first, the show transaction is still pending and getDialog() would not yet
	 * return the created dialog.
	 */
	private static AlertDialog shown(DialogFragment f) {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) f.getDialog();
	}

	@Test
	public void dialogsReportToTheCallingActivity() {
		Caller c = Robolectric.buildActivity(Caller.class).setup().get();
		AlertDialog d = shown(new FragmentYesNoDialog.BuilderString(true, 7).setMessage("Block Rami?")
				.setYes("Block").setNo("Cancel").show(c.getSupportFragmentManager(), "yesno"));
		assertEquals("Block", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("no 7", c.reports.get(0));

		// Only the yes label is set; clicking it reports "yes 8" as the second entry.
		d = shown(new FragmentYesNoDialog.BuilderString(true, 8).setYes("OK").show(c.getSupportFragmentManager(), "yes"));
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("yes 8", c.reports.get(1));

		d = shown(new FragmentListDialog.BuilderString<String>(true, 5).setItems(new ArrayList<String>(Arrays.asList("Beirut", "Tripoli", "Saida")))
				.setSelection(0).show(c.getSupportFragmentManager(), "list"));
		ListView list = (ListView) d.findViewById(android.R.id.list);
		// The clicked position is 2; the report "item 2 5" pairs it with the builder's id 5, not
		// with the row id passed here.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertEquals("item 2 5", c.reports.get(2));
		// The dismissal after a selection is posted, so the dialog is only gone once the looper
		// has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
	}

	@Test
	public void dialogButtonsComeFromResourceIdsAndReachTheParentFragment() {
		Caller c = Robolectric.buildActivity(Caller.class).setup().get();
		CallerFragment parent = new CallerFragment();
		c.getSupportFragmentManager().beginTransaction().add(parent, "parent").commit();
		c.getSupportFragmentManager().executePendingTransactions();
		// Built with a resource id rather than a string, and shown through the parent fragment's
		// child manager.
		AlertDialog d = shown(new FragmentYesNoDialog.Builder(false, 3).setYes(android.R.string.ok)
				.show(parent.getChildFragmentManager(), "d"));
		assertEquals(c.getString(android.R.string.ok), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// No "no" label was given, so the negative button is expected to be hidden.
		assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("yes 3"), parent.reports);
		// The report goes only to the parent fragment; the activity's list stays empty.
		assertTrue(c.reports.isEmpty());
	}

	/**
	 * Three plain views titled "TAB0" to "TAB2"; each page's view is also its key object, which
	 * isViewFromObject compares by identity.
	 */
	static class Pages extends PagerAdapter {
		public int getCount() { return 3; }
		public boolean isViewFromObject(View v, Object o) { return v == o; }
		public Object instantiateItem(ViewGroup container, int position) {
			View v = new View(container.getContext());
			container.addView(v);
			return v;
		}
		public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }
		public CharSequence getPageTitle(int position) { return "TAB" + position; }
	}

	/**
	 * Records every index an icon is asked for and gives no titles, so the tabs have icons alone.
	 */
	static class IconPages extends Pages implements IconPagerAdapter {
		final List<Integer> asked = new ArrayList<Integer>();
		public int getIconResId(int index) { asked.add(index); return android.R.drawable.ic_delete; }
		public CharSequence getPageTitle(int position) { return null; }
	}

	/**
	 * The tab views sit in the indicator's first child.
	 */
	private static ViewGroup tabs(TabPageIndicator indicator) {
		return (ViewGroup) indicator.getChildAt(0);
	}

	@Test
	public void tabIndicatorPagesTheViewPagerAndCallsBack() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LinearLayout root = new LinearLayout(a);
		final ViewPager pager = new ViewPager(a);
		pager.setId(View.generateViewId());
		TabPageIndicator indicator = new TabPageIndicator(a);
		root.addView(indicator);
		root.addView(pager);
		a.setContentView(root);
		pager.setAdapter(new Pages());
		final int[] back = new int[1];
		indicator.setBackButtonInterface(new TabPageIndicator.BackButtonInterface() {
			public void onBackButtonPressed() { back[0]++; }
		});
		indicator.setViewPager(pager);
		// The font fix runs after the tabs exist, so tab 1's text view is expected to get
		// MONOSPACE.
		FontUtils.fix(indicator, ((TestApp) a.getApplication()).getFontProvider());

		ViewGroup tabs = tabs(indicator);
		// Four tabs: the three pages plus the back tab the back interface adds, at index 3.
		assertEquals(4, tabs.getChildCount());
		assertEquals("TAB1", ((TextView) tabs.getChildAt(1)).getText().toString());
		assertSame(Typeface.MONOSPACE, ((TextView) tabs.getChildAt(1)).getTypeface());
		tabs.getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(2).isSelected());
		// Clicking the back tab calls the interface once and does not move the pager, which stays
		// on page 2.
		tabs.getChildAt(3).performClick();
		assertEquals(1, back[0]);
		assertEquals(2, pager.getCurrentItem());
		// Moving the pager directly moves the tab selection with it.
		pager.setCurrentItem(0);
		assertTrue(tabs.getChildAt(0).isSelected());
		assertFalse(tabs.getChildAt(2).isSelected());
	}

	@Test
	public void iconTabsTakeTheIconsAndTheBackTabTheNextOne() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ViewPager pager = new ViewPager(a);
		IconPages pages = new IconPages();
		pager.setAdapter(pages);
		TabPageIndicator indicator = new TabPageIndicator(a);
		indicator.setViewPager(pager);
		// Without a back interface, the indicator shows one tab per page only.
		assertEquals(3, tabs(indicator).getChildCount());
		indicator.setBackButtonInterface(new TabPageIndicator.BackButtonInterface() {
			public void onBackButtonPressed() { }
		});
		assertEquals(4, tabs(indicator).getChildCount());
		// The newest icon request is for index 3, one past the last page: the back tab asks the
		// adapter for the next icon.
		assertEquals(Integer.valueOf(3), pages.asked.get(pages.asked.size() - 1));
		// Index 1 of getCompoundDrawables() is the top drawable, where the first tab's icon is
		// expected.
		assertNotNull(((TextView) tabs(indicator).getChildAt(0)).getCompoundDrawables()[1]);
		indicator.setCurrentItem(1);
		// Selecting a tab from the indicator moves the pager to that page.
		assertEquals(1, pager.getCurrentItem());
	}
}
