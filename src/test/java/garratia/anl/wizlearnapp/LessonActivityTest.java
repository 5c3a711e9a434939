/*
 * Tests the lesson list and the mobile project tabs of LessonActivity, fed by StandInLms and by
 * the local lesson table. Before each test the Lessons singleton is cleared by reflection and the
 * user signs in, and each screen is opened with the is_mp and header_title extras. The helpers
 * pull a list down with touch events, return a project tab's MPFragment and read the row titles
 * below the pull header. The waits check row counts together with Lessons.isRefreshing, because a
 * list can first fill from the table and then again from the server. Rows deleted from the lesson
 * table show which of the two sources a list came from.
 */
package garratia.anl.wizlearnapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import garratia.anl.Objects.Lesson;
import garratia.anl.Objects.Lessons;
import garratia.anl.Utility.DataBaseHelper;
import lms.StandInLms;

/**
 * Lessons and mobile projects from the stand-in LMS.
 */
public class LessonActivityTest extends AppTestBase {

	@Before
	public void freshLessons() throws Exception {
		// The singleton is cleared before sign-in, so no list, flag or context left by an earlier
		// test is reused.
		resetLessons();
		signIn("u1001", "2");
	}

	/** Lessons outlives a test (its flag, list and context): each test starts with a new one. */
	static void resetLessons() throws Exception {
		// Clears the private static field instance by reflection, and getDeclaredField throws
		// NoSuchFieldException if Lessons no longer has a field with that name.
		Field instance = Lessons.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void lessonsFromServerThenTablesAndPullToRefresh() throws Exception {
		final LessonActivity first;
		// The checks inside run while this thread holds the lock on StandInLms.class, so code
		// synchronized on that class cannot run until the loading state has been checked.
		synchronized (StandInLms.class) {
			first = open(false);
			// empty tables: the list waits for the server
			assertEquals(View.VISIBLE, first.findViewById(R.id.loading_mobilepro_bar).getVisibility());
			// The single row is the pull header, which titles() skips by starting at child 1.
			assertEquals(1, first.listView.getCount());
		}
		waitFor(new Check() {
			public boolean done() {
				// Four rows are the header plus three lessons, and isRefreshing must also be false
				// so that the assertions do not race a refresh still under way.
				return first.listView.getCount() == 4 && !Lessons.getInstance(first).isRefreshing;
			}
		});
		assertEquals(View.GONE, first.findViewById(R.id.loading_mobilepro_bar).getVisibility());
		assertEquals("[Photosynthesis, Cells and Tissues, Fractions]", titles(first.listView));

		// the saved tables, one lesson short, are read at once; a pull reads the server again
		SQLiteDatabase db = new DataBaseHelper(context()).getWritableDatabase();
		// Lesson 13, Fractions, is removed only from the local table, so the next screen lists two
		// titles at once, and the pull brings the third back from the server.
		db.delete("lesson", "lesson_id = ?", new String[] { "13" });
		db.close();
		final LessonActivity second = open(false);
		assertEquals("[Photosynthesis, Cells and Tissues]", titles(second.listView));
		pull(second.listView);
		waitFor(new Check() {
			public boolean done() {
				return second.listView.getCount() == 4 && !Lessons.getInstance(second).isRefreshing;
			}
		});
		assertEquals("[Photosynthesis, Cells and Tissues, Fractions]", titles(second.listView));

		// Row 2 is Cells and Tissues, the second lesson below the header, and its parcelled lesson
		// carries nine resources.
		clickRow(second.listView, 2);
		Intent intent = nextStarted(second);
		assertEquals(LessonSubActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Lesson", intent.getStringExtra("header_title"));
		Lesson lesson = intent.getParcelableExtra("lesson");
		assertEquals(9, lesson.getResources().size());

		// LessonInfoActivity receives the same parcelled lesson and loads the synopsis into the
		// WebView as data, so the shadow's last loadDataWithBaseURL holds the raw HTML.
		LessonInfoActivity info = start(LessonInfoActivity.class,
				new Intent(context(), LessonInfoActivity.class).putExtra("lesson", lesson));
		assertEquals("Title: Cells and Tissues", text(info.findViewById(R.id.lesinfo_title_tv)));
		assertEquals("Duration: 60 min", text(info.findViewById(R.id.lesinfo_dura_tv)));
		assertEquals("<p>The building blocks of life: a cell is 70% water.</p>",
				shadowOf((WebView) info.findViewById(R.id.lesinfo_syn_wv)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void mobileProjectsInTwoTabs() throws Exception {
		// empty tables: the reply may land before or after the tabs have their views
		final LessonActivity activity = open(true);
		// Tab 1's listView stays null until its fragment has created its views, so the null check
		// guards getCount, and five rows are the header plus four projects.
		waitFor(new Check() {
			public boolean done() {
				return !Lessons.getInstance(activity).isRefreshing && tab(activity, 1).listView != null
						&& tab(activity, 1).listView.getCount() == 5;
			}
		});
		ViewPager pager = (ViewPager) activity.findViewById(R.id.mp_viewpager);
		assertEquals("Others' projects", pager.getAdapter().getPageTitle(0));
		assertEquals("My projects", pager.getAdapter().getPageTitle(1));
		assertEquals("[Field Trip Journal, Sound and Music]", titles(tab(activity, 0).listView));
		assertEquals("[Water Quality Study, School Garden, Heritage Trail, Recycling Drive]",
				titles(tab(activity, 1).listView));
		// Rows of tab 0 are not in preview mode, while the project tapped in tab 1 below is.
		assertFalse(((Lesson) tab(activity, 0).adapter.getItem(0)).isPreview());
		assertEquals(View.GONE, activity.findViewById(R.id.loading_mobilepro_bar).getVisibility());

		// Row 2 of tab 1 is its second project, School Garden, because row 0 is the header.
		clickRow(tab(activity, 1).listView, 2);
		Intent intent = nextStarted(activity);
		assertEquals("Mobile Project", intent.getStringExtra("header_title"));
		Lesson lesson = intent.getParcelableExtra("lesson");
		assertEquals("School Garden", lesson.getTitle());
		assertTrue(lesson.isPreview());
	}

	@Test
	public void mobileProjectsFromTablesPulledInATab() throws Exception {
		// A lesson screen is opened first and left to finish loading, which fills the local table
		// that the project tabs then read.
		final LessonActivity lessons = open(false);
		waitFor(new Check() {
			public boolean done() {
				return lessons.listView.getCount() == 4 && !Lessons.getInstance(lessons).isRefreshing;
			}
		});
		SQLiteDatabase db = new DataBaseHelper(context()).getWritableDatabase();
		// Deleting lesson 26 removes Sound and Music from tab 0 at once, which shows that the tabs
		// read the table, while tab 1 keeps its five rows.
		db.delete("lesson", "lesson_id = ?", new String[] { "26" });
		db.close();
		final LessonActivity activity = open(true);
		assertEquals("[Field Trip Journal]", titles(tab(activity, 0).listView));
		assertEquals(5, tab(activity, 1).listView.getCount());
		// A pull in one tab fetches from the server again, and the wait ends when tab 0 is back to
		// three rows, after which tab 1 must still list all four of its projects.
		pull(tab(activity, 0).listView);
		waitFor(new Check() {
			public boolean done() {
				return !Lessons.getInstance(activity).isRefreshing && tab(activity, 0).listView.getCount() == 3;
			}
		});
		assertEquals("[Field Trip Journal, Sound and Music]", titles(tab(activity, 0).listView));
		assertEquals("[Water Quality Study, School Garden, Heritage Trail, Recycling Drive]",
				titles(tab(activity, 1).listView));
		assertEquals(View.GONE, activity.findViewById(R.id.loading_mobilepro_bar).getVisibility());
	}

	@Test
	public void lessonsOpenAgainAfterAFailedFetch() throws Exception {
		// With the server down, the screen shows the failure toast and finishes, and the next open
		// in the same test must fetch again instead of keeping the failed state.
		StandInLms.setDown(true);
		LessonActivity failed = open(false);
		waitForToast("Failed to get lesson data from server.");
		assertTrue(failed.isFinishing());

		StandInLms.setDown(false);
		final LessonActivity activity = open(false);
		waitFor(new Check() {
			public boolean done() {
				return activity.listView.getCount() == 4 && !Lessons.getInstance(activity).isRefreshing;
			}
		});
		assertEquals("[Photosynthesis, Cells and Tissues, Fractions]", titles(activity.listView));
	}

	// a finger dragged far down from the top of the list
	private void pull(ListView list) {
		// The list is laid out first so the touch events reach real rows, and the finger then
		// moves 590 pixels down from near the top.
		layout(list);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	// as MenuActivity starts it
	private LessonActivity open(boolean mp) {
		// Passes the same extras the menu does: is_mp chooses lessons or projects, and
		// header_title comes back on the detail intent as Lesson or Mobile Project.
		return start(LessonActivity.class, new Intent(context(), LessonActivity.class).putExtra("is_mp", mp)
				.putExtra("header_title", mp ? "Mobile Project" : "Lesson"));
	}

	private MPFragment tab(LessonActivity activity, int i) {
		return (MPFragment) activity.fragments.get(i);
	}

	// titles of the rows below the pull header
	private String titles(ListView list) {
		layout(list);
		List<String> titles = new ArrayList<String>();
		// Starts at child 1 to skip the pull header, and only reads rows that exist as laid-out
		// children.
		for (int i = 1; i < list.getChildCount(); i++)
			titles.add(text(list.getChildAt(i).findViewById(R.id.mobile_pro_title)));
		return titles.toString();
	}

	private String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
