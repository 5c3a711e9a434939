package garratia.anl.wizlearnapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class LoadingActivityTest extends AppTestBase {

	/** The splash fades in, then opens the sign-in, or the menu once a puid is saved. */
	@Test
	public void opensLoginOnFreshInstallAndMenuWhenSignedIn() throws Exception {
		assertEquals(LoginActivity.class.getName(), afterSplash().getComponent().getClassName());
		signIn("u1001", "2");
		assertEquals(MenuActivity.class.getName(), afterSplash().getComponent().getClassName());
	}

	private Intent afterSplash() throws InterruptedException {
		final LoadingActivity splash = start(LoadingActivity.class);
		waitFor(new Check() {
			public boolean done() {
				return splash.isFinishing();
			}
		});
		return nextStarted(splash);
	}
}
