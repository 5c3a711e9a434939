/*
 * Follows the content screens from ContentActivity's list through ContentSubMenuActivity to a
 * video, and checks the error toast when the LMS sends an empty reply. The lists fill in the
 * background, so each is awaited through its adapter before rows are read.
 */
package garratia.anl.wizlearnapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;

public class ContentActivityTest extends AppTestBase {

	@Test
	public void contentsSubItemsAndVideo() throws Exception {
		signIn("u1001", "2");
		ContentActivity content = start(ContentActivity.class);
		final ListView list = (ListView) content.findViewById(R.id.content_listview);
		waitFor(new Check() {
			public boolean done() {
				return list.getAdapter() != null;
			}
		});
		// Three contents, in the order the LMS sends them.
		assertEquals("Science videos|Mathematics lessons|Assembly talks|", rows(list, R.id.content_text));

		clickRow(list, 1);
		Intent intent = nextStarted(content);
		ContentSubMenuActivity sub = start(ContentSubMenuActivity.class, intent);
		// The header shows the title cut to ten characters plus "...", e.g. Mathematics lessons
		// gives Mathematic...; Talks in the next test is short and is shown whole.
		assertEquals("Mathematic...", ((TextView) sub.findViewById(R.id.content_submenu_header_logo)).getText().toString());
		final ListView items = (ListView) sub.findViewById(R.id.content_submenu_listview);
		waitFor(new Check() {
			public boolean done() {
				return items.getAdapter() != null;
			}
		});
		assertEquals("Adding fractions|", rows(items, R.id.content_submenu_title_text));

		clickRow(items, 0);
		VideoViewActivity video = start(VideoViewActivity.class, nextStarted(sub));
		// The video viewer plays the LMS file URL of the chosen item.
		assertEquals("http://lms.example/files/fractions.mp4",
				shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoURIString());
	}

	@Test
	public void emptyReplyGivesLoadingError() throws Exception {
		signIn("u1001", "2");
		// Content id 3 gets an empty reply from the LMS, which the screen reports as Loading
		// Error... while keeping the given title.
		Intent intent = new Intent(context(), ContentSubMenuActivity.class).putExtra("id", "3").putExtra("title", "Talks");
		ContentSubMenuActivity sub = start(ContentSubMenuActivity.class, intent);
		waitForToast("Loading Error...");
		assertEquals("Talks", ((TextView) sub.findViewById(R.id.content_submenu_header_logo)).getText().toString());
	}

	private String rows(ListView list, int id) {
		// Lays the list out first so that its rows exist as children; each row's text ends with |.
		layout(list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			sb.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append('|');
		}
		return sb.toString();
	}
}
