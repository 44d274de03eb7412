package mobi.ixtevan.foochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import mobi.ixtevan.foochat.comm.json.objects.Region;
import mobi.ixtevan.foochat.comm.json.objects.User;
import mobi.ixtevan.foochat.utils.RangeSeekBar;
import mobi.ixtevan.foochat.utils.S;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search, profiles, blocked users, settings, about and the main screen's extras, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends StandInTest {

	/** Drags a thumb of the age bar from one age to another. */
	static void drag(RangeSeekBar<?> bar, int from, int to) {
		float[] x = new float[2];
		int[] ages = { from, to };
		for (int i = 0; i < 2; i++)
			x[i] = 12 * bar.getResources().getDisplayMetrics().density
					+ (ages[i] - 18) / 81f * (bar.getWidth() - 24 * bar.getResources().getDisplayMetrics().density);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x[action == MotionEvent.ACTION_DOWN ? 0 : 1], bar.getHeight() / 2f, 0));
	}

	static RangeSeekBar<?> ageBar(SearchActivity search) {
		ViewGroup ages = (ViewGroup) search.findViewById(R.id.ageslayout);
		return (RangeSeekBar<?>) ages.getChildAt(ages.getChildCount() - 1);
	}

	@Test
	public void searchFindsPeopleByGenderAgeAndRegionPageByPageAndOpensAChat() throws Exception {
		signIn(MT, "Karim", "Male", born(30), "11");
		String tag = number(MT).substring(8);
		for (int i = 0; i < 12; i++)
			user(number(MT), "Rana " + tag + (char) ('a' + i), "Female", born(95), "14");
		user(number(MT), "Rami " + tag, "Male", born(95), "14");
		user(number(MT), "Rula " + tag, "Female", born(95), "13");

		chatService();
		SearchActivity search = show(SearchActivity.class);
		await("the regions", () -> ((Spinner) search.findViewById(R.id.regionSpinner)).getCount() == 5);
		// The opposite of one's own gender is chosen; men too means all, and men off again means women.
		assertTrue(search.findViewById(R.id.women).isSelected());
		click(search, R.id.men);
		assertTrue(search.findViewById(R.id.men).isSelected() && search.findViewById(R.id.women).isSelected());
		click(search, R.id.men);
		assertFalse(search.findViewById(R.id.men).isSelected());
		assertTrue(search.findViewById(R.id.women).isSelected());
		RangeSeekBar<?> bar = ageBar(search);
		drag(bar, 18, 94);
		drag(bar, 99, 96);
		assertEquals("94", ((TextView) search.findViewById(R.id.minage)).getText().toString());
		assertEquals("96", ((TextView) search.findViewById(R.id.maxage)).getText().toString());
		assertEquals(1f, bar.getScaleX(), 0);
		Spinner regions = (Spinner) search.findViewById(R.id.regionSpinner);
		assertEquals(app.getString(R.string.all), ((Region) regions.getItemAtPosition(0)).getName());
		regions.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Mosul", ((Region) regions.getSelectedItem()).getName());
		click(search, R.id.goButton);

		await("the results", () -> search.findViewById(R.id.chatsList) != null
				&& ((ListView) search.findViewById(R.id.chatsList)).getCount() == 10);
		ListView list = (ListView) search.findViewById(R.id.chatsList);
		View progress = search.findViewById(R.id.progressbar);
		list.setSelection(9);
		await("the second page", () -> list.getCount() == 12 && progress.getVisibility() == View.GONE);
		// The end of the list asks once more, gets an empty page and asks no more.
		list.setSelection(11);
		list.requestLayout();
		await("the empty page", () -> progress.getVisibility() == View.GONE);
		for (int i = 0; i < 5; i++) {
			list.requestLayout();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.GONE, progress.getVisibility());
		}
		assertEquals(12, list.getCount());
		User first = (User) list.getItemAtPosition(0);
		assertEquals("Rana " + tag + "a", first.getNickname());
		assertEquals("95", first.getBirthdate());

		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(first.getUserid(), started(search, ChatActivity.class).getStringExtra("participant"));
	}

	@Test
	public void theAgeBarIsMirroredInArabic() throws Exception {
		signIn(MT, "Karim", "Female", born(30), "11");
		S.prefs.setLanguage(app, "Arabic");
		SearchActivity search = show(SearchActivity.class);
		assertEquals(-1f, ageBar(search).getScaleX(), 0);
		assertTrue(search.findViewById(R.id.men).isSelected());
	}
}
