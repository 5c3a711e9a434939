/*
 * Checks BlogActivity's blog list loaded from the LMS, the dialog each row opens, the post-type
 * menu of BlogPostListActivity, and that each of the three blog screens toasts when there is no
 * network. Viewing a blog always ends in WebViewActivity loading PAGE with the blog id and the
 * signed-in puid appended, which assertViews checks.
 */
package garratia.anl.wizlearnapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The blog list, viewing a blog and the post-type menu.
 */
public class BlogActivityTest extends AppTestBase {

	/**
	 * Prefix of a blog page URL; assertViews appends the bid and &puid=u1001, e.g. blog 2 gives
	 * ...blog.aspx?bid=2&puid=u1001.
	 */
	private static final String PAGE = "https://learning.example/garratia/blogs/blog.aspx?bid=";

	@Test
	public void listsBlogsAndOpensViewOrAdd() throws Exception {
		signIn("u1001", "2");
		BlogActivity a = start(BlogActivity.class);
		final ListView list = (ListView) a.findViewById(R.id.blog_listview);
		// The adapter is only set once the LMS reply has arrived, so its presence marks the end of
		// the load.
		waitFor(new Check() {
			public boolean done() {
				return list.getAdapter() != null;
			}
		});
		layout(list);
		// the type 1 blog first, then the LMS order; Alice's own with their own background
		String[] titles = { "Garratia School Blog", "Alice's Science Journal", "Bob's Sports Diary", "2A Class Blog",
				"Reading Club" };
		// True marks the rows that must show my_blog_item_bg; the others must show
		// other_blog_item_bg.
		boolean[] mine = { false, true, false, true, false };
		assertEquals(titles.length, list.getCount());
		for (int i = 0; i < titles.length; i++) {
			View row = list.getChildAt(i);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.blog_title_text)).getText().toString());
			ImageView bg = (ImageView) row.findViewById(R.id.blog_type_image);
			assertEquals(mine[i] ? R.drawable.my_blog_item_bg : R.drawable.other_blog_item_bg,
					shadowOf(bg.getDrawable()).getCreatedFromResId());
		}

		clickRow(list, 0);
		// Item 0 of a row's dialog views the blog, and row 0 is blog 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertViews(nextStarted(a), 1);

		clickRow(list, 1);
		// Item 1 of row 1's dialog opens the post menu for blog 2; its fifth item, View blog, must
		// then open blog 2's page.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent add = nextStarted(a);
		assertEquals(BlogPostListActivity.class.getName(), add.getComponent().getClassName());
		BlogPostListActivity menu = start(BlogPostListActivity.class, add);
		ViewGroup items = (ViewGroup) menu.findViewById(R.id.post_list_item_container);
		String[] labels = { "Post text", "Post photo", "Post audio", "Post video", "View blog" };
		assertEquals(labels.length, items.getChildCount());
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], ((TextView) items.getChildAt(i).findViewById(R.id.menu_text)).getText().toString());
		}
		items.getChildAt(4).performClick();
		assertViews(nextStarted(menu), 2);
	}

	// WebViewActivity opened on the page of blog bid
	private void assertViews(Intent intent, int bid) {
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		WebViewActivity web = start(WebViewActivity.class, intent);
		assertEquals(PAGE + bid + "&puid=u1001", shadowOf((WebView) web.findViewById(R.id.webview_wv)).getLastLoadedUrl());
	}

	@Test
	public void noNetworkShowsToast() {
		signIn("u1001", "2");
		// Without an active network each screen toasts as it starts; the toasts are reset per
		// screen so that one screen's toast cannot pass for the next.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Class<?>[] screens = { BlogActivity.class, BlogPostListActivity.class, BlogPostActivity.class };
		for (Class<?> c : screens) {
			ShadowToast.reset();
			start(c.asSubclass(Activity.class));
			assertTrue(c.getSimpleName(), ShadowToast.showedToast("Sorry, no network connection !"));
		}
	}
}
