/*
 * Robolectric test that drives AnnouncementActivity through the AppTestBase helpers. It signs in
 * as two users and waits for each list load. It then checks row titles, bold styling, attachment
 * icons, view recycling and the author photo. Finally it follows rows into WebViewActivity and on
 * to AttachmentActivity.
 */
package garratia.anl.wizlearnapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import garratia.anl.Objects.MSGAttachmentMobile;

/**
 * The announcement list against the stand-in LMS, and the announcement's page with its
 * attachments button.
 */
public class AnnouncementActivityTest extends AppTestBase {

	@Test
	public void listsAnnouncementsAndOpensOne() throws Exception {
		// The first user is expected to have no announcements. Once the empty-state text shows,
		// the loading bar must be gone.
		signIn("u1003", "9");
		final AnnouncementActivity none = start(AnnouncementActivity.class);
		waitFor(new Check() {
			public boolean done() {
				return none.findViewById(R.id.no_announcemment_textview).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, none.findViewById(R.id.loading_announcement_bar).getVisibility());

		signIn("u1001", "2");
		AnnouncementActivity activity = start(AnnouncementActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.announcement_listview);
		// The list fills after start returns, so the row count is checked only once an adapter is
		// set; the second user must get four rows and no empty-state text.
		waitFor(new Check() {
			public boolean done() {
				return list.getAdapter() != null;
			}
		});
		assertEquals(4, list.getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.no_announcemment_textview).getVisibility());
		// Lays the list out so getChildAt can return row views; the text and visibility checks
		// below read those views.
		layout(list);
		// announcement 1 is read and has no attachments, 2 is unread with attachments
		assertEquals("Welcome back to school", text(list, 0, R.id.announcement_title_text).toString());
		assertFalse(bold(text(list, 0, R.id.announcement_title_text)));
		assertFalse(bold(text(list, 0, R.id.announcemrnt_author_name)));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.attach_img).getVisibility());
		assertEquals("Science project brief", text(list, 1, R.id.announcement_title_text).toString());
		assertTrue(bold(text(list, 1, R.id.announcement_title_text)));
		assertTrue(bold(text(list, 1, R.id.announcemrnt_author_name)));
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.attach_img).getVisibility());
		// the read row, recycled for the unread one, loses the read colours
		View recycled = list.getAdapter().getView(1, list.getChildAt(0), list);
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) recycled.getBackground()).getColor());
		assertEquals(Color.BLACK, ((TextView) recycled.findViewById(R.id.announcement_title_text)).getCurrentTextColor());
		// the author photo loaded from the LMS replaces the portrait (also the fallback)
		final ImageView photo = (ImageView) list.getChildAt(1).findViewById(R.id.announcement_author_photo);
		// The photo loads asynchronously; the wait ends once the drawable no longer comes from the
		// portrait resource.
		waitFor(new Check() {
			public boolean done() {
				return shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.portrait;
			}
		});

		clickRow(list, 1);
		// The row click must start WebViewActivity with a "url" extra whose page, fetched
		// directly, contains the clicked title.
		Intent page = nextStarted(activity);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		String url = page.getStringExtra("url");
		assertTrue(read(url).contains("Science project brief"));
		// Starting WebViewActivity with that same intent checks that it loads exactly that url
		// into its WebView.
		WebViewActivity web = start(WebViewActivity.class, page);
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview_wv)).getLastLoadedUrl());
		web.findViewById(R.id.webview_attach_btn).performClick();
		Intent attach = nextStarted(web);
		assertEquals(AttachmentActivity.class.getName(), attach.getComponent().getClassName());
		ArrayList<MSGAttachmentMobile> files = attach.getParcelableArrayListExtra("attachments");
		// The button must pass all four attachments in order, the first being project.pdf.
		assertEquals(4, files.size());
		assertEquals("project.pdf", files.get(0).getFileName());

		// without attachments the page has no button
		clickRow(list, 0);
		web = start(WebViewActivity.class, nextStarted(activity));
		assertEquals(View.GONE, web.findViewById(R.id.webview_attach_btn).getVisibility());
	}

	/**
	 * row is an index among the laid-out child views, not an adapter position, so it works only
	 * for rows currently on screen.
	 */
	private CharSequence text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText();
	}

	/**
	 * Only a StyleSpan whose style is exactly BOLD counts, so a plain String, an italic span or a
	 * BOLD_ITALIC span all give false.
	 */
	private boolean bold(CharSequence text) {
		if (!(text instanceof Spanned))
			return false;
		for (StyleSpan span : ((Spanned) text).getSpans(0, text.length(), StyleSpan.class)) {
			if (span.getStyle() == Typeface.BOLD)
				return true;
		}
		return false;
	}

	/**
	 * The \A delimiter matches only at the start of input, so next() returns the whole body as one
	 * token; an empty body makes next() throw.
	 */
	private String read(String url) throws Exception {
		Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8");
		try {
			return scanner.useDelimiter("\\A").next();
		} finally {
			scanner.close();
		}
	}
}
