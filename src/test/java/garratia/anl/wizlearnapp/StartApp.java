package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README): launches the app from its launcher activity, as Android would,
 * with the stand-in LMS running, and prints each screen that opens.
 */
public class StartApp extends AppTestBase {

	@Test
	public void run() throws Exception {
		Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		while (intent != null) {
			Activity screen = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			waitFor(new Check() {
				public boolean done() {
					return true;
				}
			});
			System.out.println("Screen opened: " + screen.getClass().getSimpleName());
			intent = nextStarted(screen);
		}
	}
}
