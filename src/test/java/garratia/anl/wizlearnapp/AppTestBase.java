package garratia.anl.wizlearnapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import lms.StandInLms;

/**
 * Runs each test against the stand-in LMS, which listens on this machine for the app's host names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	interface Check {
		boolean done();
	}

	@BeforeClass
	public static void startLms() throws Exception {
		StandInLms.start();
	}

	@Before
	public void resetLms() throws Exception {
		StandInLms.reset();
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Saves what a sign-in leaves in the preferences. */
	protected void signIn(String puid, String role) {
		context().getSharedPreferences("wizlearn_preference", Context.MODE_PRIVATE).edit()
				.putString("puid", puid).putString("role", role).putString("school_id", "garratia")
				.putString("name", puid).commit();
	}

	/** Lets background threads and the main looper run until the check holds (at most 10 s). */
	protected void waitFor(Check check) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!check.done()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected void waitForToast(final String text) throws InterruptedException {
		waitFor(new Check() {
			public boolean done() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	protected <T extends Activity> T start(Class<T> clazz, Intent intent) {
		return Robolectric.buildActivity(clazz, intent).setup().get();
	}

	protected <T extends Activity> T start(Class<T> clazz) {
		return start(clazz, new Intent(context(), clazz));
	}

	protected Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Lays out the list so that its rows exist as children. */
	protected void layout(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
	}

	protected void clickRow(ListView list, int position) {
		layout(list);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
	}

	/** A finger lifted on the view, as the code's touch listeners expect. */
	protected void tapUp(View v) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
