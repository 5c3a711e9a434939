/*
 * Checks sign-in on LoginActivity against StandInLms accounts: a good account saves the user to
 * the wizlearn_preference store and opens the menu, while empty fields, an unknown account and a
 * wrong password are refused. enter fills both fields and clicks the button, and assertButtonBack
 * checks that the button shows again with its progress bar hidden after a refusal.
 */
package garratia.anl.wizlearnapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

	/** A stand-in account signs in: the decrypted puid, role and school are saved and the menu opens. */
	@Test
	public void signInSavesUserAndOpensMenu() throws Exception {
		final LoginActivity login = start(LoginActivity.class);
		// Signing in as alice must save puid u1001, role 2 and school garratia, and the wait ends
		// when the activity finishes after starting the menu.
		enter(login, "alice", "secret1");
		waitFor(new Check() {
			public boolean done() {
				return login.isFinishing();
			}
		});
		assertEquals(MenuActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		SharedPreferences sp = prefs();
		assertEquals("u1001", sp.getString("puid", null));
		assertEquals("2", sp.getString("role", null));
		assertEquals("garratia", sp.getString("school_id", null));
		// The password must never be kept in the preferences.
		assertFalse(sp.contains("password"));
	}

	/** Empty fields, an unknown account and a wrong password are refused and the button comes back. */
	@Test
	public void refusesEmptyFieldsUnknownAccountAndWrongPassword() throws Exception {
		final LoginActivity login = start(LoginActivity.class);
		// An empty password is refused at once, so the toast is checked without waiting.
		enter(login, "alice", "");
		assertTrue(ShadowToast.showedToast("Your account and password cannot be empty"));

		enter(login, "nobody", "secret1");
		// An unknown account gets a server error toast, and the button comes back for another try.
		waitForToast("Server return error");
		assertButtonBack(login);

		enter(login, "alice", "wrong");
		// A wrong password shows an alert dialog rather than a toast, the activity stays open and
		// no puid is saved.
		waitFor(new Check() {
			public boolean done() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invalid credentials. Please enter a valid userid and password.", shadowOf(alert).getMessage());
		assertButtonBack(login);
		assertFalse(login.isFinishing());
		assertNull(prefs().getString("puid", null));
	}

	private void enter(LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.login_account_edit)).setText(account);
		((EditText) login.findViewById(R.id.login_password_edit)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	private void assertButtonBack(LoginActivity login) {
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.login_btn_progressbar).getVisibility());
	}

	private SharedPreferences prefs() {
		return context().getSharedPreferences("wizlearn_preference", Context.MODE_PRIVATE);
	}
}
