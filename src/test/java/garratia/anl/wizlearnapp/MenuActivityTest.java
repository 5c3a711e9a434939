/*
 * Robolectric tests of MenuActivity against the StandInLms server. They cover which items a user
 * and role see, the unread count, name and photo, the offline read-back of saved items, the
 * new-version alert, the gateway URLs the web items open, and what logout clears. Most tests go
 * through menu(), which calls signIn and starts the activity, then waits for the loading bar to
 * go; settled() also waits for the unread count, the saved display name and a full menu table.
 * items() and click() find rows by their MenuRow names, so expected lists compare by name and
 * order.
 */
package garratia.anl.wizlearnapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import garratia.anl.Objects.MenuRow;
import garratia.anl.Utility.DataBaseHelper;
import garratia.anl.Utility.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lms.StandInLms;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuActivityTest extends AppTestBase {

	/**
	 * Full item list in display order, as u1001 with role 2 sees it; settled() also waits until
	 * the menu table holds this many rows, ten.
	 */
	private static final List<String> ALL = Arrays.asList("Announcement", "Blog", "Content", "Lesson",
			"Mobile project", "Quiz", "RMS", "Staff directory", "Survey", "Open in Browser");
	/**
	 * Base of every gateway URL; the tests append the page name and the puid, school and app
	 * query.
	 */
	private static final String GATEWAY = "https://lms.example/mobile/";

	/** Items, unread count, name and photo come from the LMS; the items are saved and read back offline. */
	@Test
	public void menuLoadsFromLmsAndIsReadBackOffline() throws Exception {
		MenuActivity menu = settled();
		assertEquals(ALL, items(menu));
		ListView list = (ListView) menu.findViewById(R.id.menu_listview);
		// Row 1, Blog, keeps its count hidden while row 0 shows 2, the state settled() waited for.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.count_textview).getVisibility());
		assertEquals("Alice Tan", ((TextView) menu.findViewById(R.id.username_text_show)).getText().toString());
		final ImageView photo = (ImageView) menu.findViewById(R.id.user_profile_image);
		// The layout's portrait drawable is decoded so the wait can tell it from the downloaded
		// photo: it ends once the view holds a different bitmap.
		final Bitmap portrait = BitmapFactory.decodeResource(menu.getResources(), R.drawable.portrait);
		waitFor(new Check() {
			public boolean done() {
				Drawable d = photo.getDrawable();
				return d instanceof BitmapDrawable && !((BitmapDrawable) d).getBitmap().sameAs(portrait);
			}
		});
		assertEquals("Alice Tan", prefs().getString("displayname", null));
		assertEquals("http://lms.example/photos/u1001.png", prefs().getString("userphoto", null));

		// With no active network the second start must still list all ten items, read back from
		// the menu table the first start filled, and show the no-network toast.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(ALL, items(start(MenuActivity.class)));
		assertTrue(ShadowToast.showedToast("Sorry, no network connection !"));
	}

	/** A disabled key removes its item; only roles 2, 9 and 15 get RMS and Staff directory. */
	@Test
	public void permissionsAndRolesDecideItems() throws Exception {
		// u1002 with role 5 loses RMS and Staff directory; roles 9 and 15 below keep all ten.
		assertEquals(Arrays.asList("Announcement", "Blog", "Content", "Lesson", "Mobile project", "Quiz",
				"Open in Browser"), items(menu("u1002", "5")));
		assertEquals(ALL, items(menu("u1003", "9")));
		assertEquals(ALL, items(menu("u1001", "15")));
	}

	/** Only a server version above the app's versionCode brings the alert. */
	@Test
	public void newVersionAlertOnlyForHigherVersion() throws Exception {
		settled();
		// the version was asked for before the items whose count is in: give its reply a moment more
		Thread.sleep(300);
		// Running the main looper's queued tasks delivers that reply, so the null check sees the
		// answered version rather than a pending one.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Raising the served version to 2 makes the next started menu show the alert checked
		// below.
		StandInLms.setVersion("2");
		start(MenuActivity.class);
		waitFor(new Check() {
			public boolean done() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New Version", shadowOf(alert).getTitle());
		assertEquals("New Version found, please tap to upgrade.", shadowOf(alert).getMessage());
	}

	/** Quiz, Survey and RMS open the served gateway page; Open in Browser hands it to a browser. */
	@Test
	public void webAppsOpenGateway() throws Exception {
		MenuActivity menu = menu("u1001", "2");
		String[][] apps = { { "Quiz", "LogonGateway" }, { "Survey", "LogonGateway" }, { "RMS", "RMSGateway" } };
		for (String[] app : apps) {
			String url = GATEWAY + app[1] + ".aspx?puid=u1001&school=garratia&app=" + app[0];
			Intent intent = click(menu, app[0]);
			assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
			WebView web = (WebView) start(WebViewActivity.class, intent).findViewById(R.id.webview_wv);
			assertEquals(url, shadowOf(web).getLastLoadedUrl());
			// The page must also answer 200 when fetched directly, not only be loaded by the
			// WebView.
			assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		}
		Intent browser = click(menu, "Open in Browser");
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Open in Browser sends a VIEW intent instead of WebViewActivity, with app=ANLLMS.
		assertEquals(GATEWAY + "LogonGateway.aspx?puid=u1001&school=garratia&app=ANLLMS", browser.getDataString());
	}

	/** Logout empties the tables, the app folder and the preferences, then opens the sign-in. */
	@Test
	public void logoutClearsEverything() throws Exception {
		MenuActivity menu = settled();
		// A contact row and a file in the app folder are added first so logout has more to clear
		// than settled() left.
		ContentValues values = new ContentValues();
		values.put("username", "Mr Lee Kah Wai");
		SQLiteDatabase db = new DataBaseHelper(context()).getWritableDatabase();
		db.insert("contact", null, values);
		db.close();
		assertTrue(new File(Utils.getAPPFileDirPath() + "notes.pdf").createNewFile());

		menu.findViewById(R.id.logout_btn).performClick();
		assertEquals(0, rows("menu") + rows("contact"));
		assertEquals(0, new File(Utils.getAPPFileDirPath()).list().length);
		assertTrue(prefs().getAll().isEmpty());
		assertEquals(LoginActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
	}

	/**
	 * Returns once the loading bar is GONE; the count, name and photo may still be arriving.
	 */
	private MenuActivity menu(String puid, String role) throws InterruptedException {
		signIn(puid, role);
		final MenuActivity menu = start(MenuActivity.class);
		waitFor(new Check() {
			public boolean done() {
				return menu.findViewById(R.id.loading_menu_bar).getVisibility() == View.GONE;
			}
		});
		return menu;
	}

	//Alice's menu once the unread count, user name and saved items are all in
	private MenuActivity settled() throws InterruptedException {
		final MenuActivity menu = menu("u1001", "2");
		final ListView list = (ListView) menu.findViewById(R.id.menu_listview);
		waitFor(new Check() {
			public boolean done() {
				// Laying the list out on each poll gives it child views; an unlaid ListView has
				// none for getChildAt(0).
				layout(list);
				TextView count = (TextView) list.getChildAt(0).findViewById(R.id.count_textview);
				return count.getVisibility() == View.VISIBLE && count.getText().toString().equals("2")
						&& prefs().getString("displayname", null) != null && rows("menu") == ALL.size();
			}
		});
		return menu;
	}

	/**
	 * Reads the adapter's MenuRow names in position order, including rows not laid out.
	 */
	private List<String> items(MenuActivity menu) {
		ListView list = (ListView) menu.findViewById(R.id.menu_listview);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(((MenuRow) list.getItemAtPosition(i)).getItemName());
		return names;
	}

	/**
	 * Taps the row found by name and returns the next intent the menu started.
	 */
	private Intent click(MenuActivity menu, String item) {
		clickRow((ListView) menu.findViewById(R.id.menu_listview), items(menu).indexOf(item));
		return nextStarted(menu);
	}

	/**
	 * Counts rows over a fresh helper connection, closed in finally even when the query throws.
	 */
	private int rows(String table) {
		SQLiteDatabase db = new DataBaseHelper(context()).getReadableDatabase();
		try {
			return (int) DatabaseUtils.queryNumEntries(db, table);
		} finally {
			db.close();
		}
	}

	/**
	 * The preference file holding displayname and userphoto, which logout must leave empty.
	 */
	private SharedPreferences prefs() {
		return context().getSharedPreferences("wizlearn_preference", Context.MODE_PRIVATE);
	}
}
