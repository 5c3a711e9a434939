/*
 * Tests the resource list that LessonSubActivity shows for a lesson: the icon for each type,
 * downloads, what each tap starts, tracking requests and viewed statuses. A lesson is opened the
 * way a user opens it, by starting LessonActivity, waiting for its rows and taking the intent its
 * row tap starts. That intent then builds LessonSubActivity through a Robolectric controller,
 * which is kept in a field so later steps can pause and resume the same activity. Before each test
 * the Lessons singleton is cleared, the user signs in and the app folder is emptied, so every
 * download starts from nothing.
 */
package garratia.anl.wizlearnapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import garratia.anl.Objects.Lesson;
import garratia.anl.Objects.Resource;
import garratia.anl.Utility.Utils;
import lms.StandInLms;

/**
 * A lesson's resources: icons, downloads, opening by type, web pages, homework, tracking and statuses.
 */
public class LessonSubActivityTest extends AppTestBase {

	/**
	 * The logon gateway prefix for this user and school, to which each gateway resource adds its
	 * app name and an encoded url parameter.
	 */
	private static final String GATEWAY = "https://lms.example/mobile/LogonGateway.aspx?puid=u1001&school=garratia&app=";
	private ActivityController<LessonSubActivity> controller;
	private LessonSubActivity sub;
	private ListView list;

	@Before
	public void freshLessons() throws Exception {
		LessonActivityTest.resetLessons();
		signIn("u1001", "2");
		for (File file : new File(Utils.getAPPFileDirPath()).listFiles())
			file.delete();
	}

	@Test
	public void filesDownloadAndOpenByType() throws Exception {
		String dir = Utils.getAPPFileDirPath();
		open(1); // Photosynthesis
		// The tags hold the icon for each resource's type, while icon() reads the drawable
		// actually shown, which for a file not yet downloaded is mp_to_download.
		assertEquals(Arrays.asList(R.drawable.mp_pdf, R.drawable.mp_vid, R.drawable.mp_image, R.drawable.mp_red_circle,
				R.drawable.mp_red_circle, R.drawable.mp_red_circle, R.drawable.mp_survey), tags());
		assertEquals(R.drawable.mp_to_download, icon(0));
		// The first tap on a file that is not yet downloaded starts no activity: it downloads the
		// file with a Processing toast, after which the row shows the PDF icon and a full progress
		// bar.
		assertNull(tap(0));
		assertTrue(ShadowToast.showedToast("Processing now..."));
		waitForToast("Download completed!");
		assertEquals(100, bar(0).getProgress());
		assertEquals(R.drawable.mp_pdf, icon(0));
		// After downloadAll, each file row opens its viewer with a local path under the app
		// folder.
		downloadAll();
		Intent pdf = opened(0, MuPDFActivity.class);
		assertEquals(dir + "photosynthesis.pdf", pdf.getData().getPath());
		// The PDF viewer also receives the resource's object reference id, and the video viewer
		// receives the resource id.
		assertEquals("LO-101", pdf.getStringExtra("object_ref_id"));
		Intent video = opened(1, VideoViewActivity.class);
		assertEquals(dir + "leaves.mp4", video.getStringExtra("url"));
		assertEquals("102", video.getStringExtra("res_id"));
		assertEquals(dir + "leaf.png", opened(2, ZoomImageActivity.class).getStringExtra("image_uri"));

		open(2); // Cells and Tissues
		assertEquals(Arrays.asList(R.drawable.mp_sound, R.drawable.mp_doc, R.drawable.mp_xls, R.drawable.mp_ppt,
				R.drawable.mp_doc, R.drawable.mp_zip, R.drawable.mp_zip, R.drawable.mp_forum, R.drawable.mp_homework), tags());
		downloadAll();
		// Audio plays in a dialog that shows the file name and starts no activity, hence the null
		// intent.
		assertNull(tap(0));
		assertEquals("heartbeat.mp3", ((TextView) ShadowDialog.getLatestDialog().findViewById(
				R.id.audio_filename_textview)).getText().toString());
		// Each office file goes to ACTION_VIEW with its own MIME type and a file URI built from
		// the app folder and the file name taken from the resource URL.
		String[] office = { "application/msword", "application/vnd.ms-excel", "application/vnd.ms-powerpoint" };
		for (int i = 0; i < 3; i++) {
			Intent intent = tap(1 + i);
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(office[i], intent.getType());
			assertEquals("file://" + dir + Utils.getFilename(item(1 + i).getUrl()), intent.getData().toString());
		}
		assertEquals(dir + "reading-list.txt", opened(4, TextReadActivity.class).getStringExtra("path"));
		// Row 5 opens as a web page at its remote URL, even though it shares the zip icon with row
		// 6.
		assertEquals("http://lms.example/files/cell-model.zip", page(5));
		assertEquals(dir + "cell-animation.mp4", opened(6, VideoViewActivity.class).getStringExtra("url"));
		// Forum and homework rows go through the gateway with the url parameter percent-encoded, ?
		// as %3F and = as %3D.
		assertEquals(GATEWAY + "Forum&url=forum.aspx%3Ffid%3D5", page(7));
		assertEquals(GATEWAY + "Homework&url=homework.aspx%3Fhid%3D9", page(8));
	}

	@Test
	public void pagesHomeworkTrackingAndStatus() throws Exception {
		open(3); // Fractions
		assertEquals(Arrays.asList(R.drawable.mp_scribd, R.drawable.mp_youtube, R.drawable.mp_internetsearch,
				R.drawable.mp_internetsearch, R.drawable.mp_wiki, R.drawable.mp_sildeshare, R.drawable.mp_docstoc,
				R.drawable.mp_issuu), tags());
		// These web resources open their URLs as given, while row 3 goes through the HTML gateway
		// under the app name Lesson_Viewer_WebPage.
		assertEquals("http://www.scribd.com/doc/1001/fractions", page(0));
		assertEquals("http://www.youtube.com/watch?v=fraction101", page(1));
		assertEquals("http://www.mathsisfun.com/fractions.html", page(2));
		assertEquals("https://lms.example/mobile/LogonGatewayHTML.aspx?puid=u1001&school=garratia"
				+ "&app=Lesson_Viewer_WebPage&url=search.aspx%3Fq%3Dfractions", page(3));

		open(1); // Photosynthesis
		// Row 3 of lesson 11 is homework, which opens the upload screen with the resource and its
		// type id, 57.
		Intent homework = opened(3, MPMediaUploadActivity.class);
		assertEquals("104", ((Resource) homework.getParcelableExtra("resource")).getId());
		assertEquals("57", homework.getStringExtra("type_id"));
		assertEquals(GATEWAY + "QuizTake&url=quiz.aspx%3Fqid%3D7", page(5));
		assertEquals(GATEWAY + "Survey&url=survey.aspx%3Fsid%3D3", page(6));
		// every tap is tracked (a late request of an earlier test may come too)
		final List<String> taps = Arrays.asList("u1001 13 121", "u1001 13 122", "u1001 13 123", "u1001 13 124",
				"u1001 11 104", "u1001 11 106", "u1001 11 107");
		waitFor(new Check() {
			public boolean done() {
				// Each record is reduced to its puid, lesson id and resource id, and containsAll
				// ignores the order and any extra records.
				List<String> tracked = new ArrayList<String>();
				for (StandInLms.Record record : StandInLms.getTrackings())
					tracked.add(record.fields.get("puid") + " " + record.fields.get("lid") + " " + record.fields.get("rid"));
				return tracked.containsAll(taps);
			}
		});

		// Row 3's status is hidden at first and shows only after the screen is paused and resumed,
		// so the statuses are refreshed on resume.
		assertEquals(View.GONE, status(3).getVisibility());
		controller.pause().resume();
		waitFor(new Check() {
			public boolean done() {
				return status(3).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("viewed", status(3).getText().toString());
		assertEquals("viewed", status(6).getText().toString());
		// Row 4 was not tapped in this test, so it shows no status.
		assertEquals(View.GONE, status(4).getVisibility());
	}

	@Test
	public void namesInCapitalsOrWithoutExtension() throws Exception {
		// The parcelled lesson is changed before the screen opens, which tests name handling
		// without changing the server's data.
		Intent intent = lessonIntent(2); // Cells and Tissues
		Lesson lesson = intent.getParcelableExtra("lesson");
		lesson.getResources().get(4).setUrl("http://lms.example/files/READING.TXT");
		lesson.getResources().get(5).setUrl("http://lms.example/files/cell-model");
		open(intent.putExtra("lesson", lesson));
		// The upper-case file is created directly, so the text row opens it as already downloaded,
		// and the path keeps its capitals.
		new File(Utils.getAPPFileDirPath() + "READING.TXT").createNewFile();
		assertEquals(Utils.getAPPFileDirPath() + "READING.TXT", opened(4, TextReadActivity.class).getStringExtra("path"));
		// A URL without an extension is opened unchanged as a web page.
		assertEquals("http://lms.example/files/cell-model", page(5));
	}

	// opens the lesson of the given row of "Lesson", as a user would
	private void open(int row) throws Exception {
		open(lessonIntent(row));
	}

	private void open(Intent lesson) {
		// setup runs create, start and resume, so the list is filled before the fields are read.
		controller = Robolectric.buildActivity(LessonSubActivity.class, lesson).setup();
		sub = controller.get();
		list = (ListView) sub.findViewById(R.id.mobpro_listview);
	}

	// what a tap on the given row of "Lesson" starts
	private Intent lessonIntent(int row) throws Exception {
		final LessonActivity lessons = start(LessonActivity.class, new Intent(context(), LessonActivity.class)
				.putExtra("is_mp", false).putExtra("header_title", "Lesson"));
		waitFor(new Check() {
			public boolean done() {
				// Waiting for the header plus three lessons lets rows 1 to 3 stand for
				// Photosynthesis, Cells and Tissues and Fractions.
				return lessons.listView.getCount() == 4;
			}
		});
		clickRow(lessons.listView, row);
		return nextStarted(lessons);
	}

	private void downloadAll() throws Exception {
		sub.findViewById(R.id.mobileprosub_download_all).performClick();
		waitFor(new Check() {
			public boolean done() {
				for (int i = 0; i < list.getCount(); i++) {
					// Only download rows are checked, and each must be completed with a URL that
					// isDownloadResource accepts, while all other rows are ignored.
					if (item(i).isDownload() && !(item(i).isCompleted() && Utils.isDownloadResource(item(i).getUrl())))
						return false;
				}
				return true;
			}
		});
	}

	private Intent tap(int row) {
		clickRow(list, row);
		return nextStarted(sub);
	}

	private Intent opened(int row, Class<?> viewer) {
		Intent intent = tap(row);
		assertEquals(viewer.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private String page(int row) {
		return opened(row, WebViewActivity.class).getStringExtra("url");
	}

	private Resource item(int row) {
		return (Resource) list.getAdapter().getItem(row);
	}

	private List<Integer> tags() {
		layout(list);
		List<Integer> tags = new ArrayList<Integer>();
		// Reads the tag on the icon of each laid-out row, in row order.
		for (int i = 0; i < list.getChildCount(); i++)
			tags.add((Integer) list.getChildAt(i).findViewById(R.id.mobsub_imageview).getTag());
		return tags;
	}

	private int icon(int row) {
		layout(list);
		// getCreatedFromResId returns the resource id that the shown drawable was loaded from.
		return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.mobsub_imageview)).getDrawable())
				.getCreatedFromResId();
	}

	private ProgressBar bar(int row) {
		return (ProgressBar) list.getChildAt(row).findViewById(R.id.mobsub_imageview_bar);
	}

	private TextView status(int row) {
		layout(list);
		return (TextView) list.getChildAt(row).findViewById(R.id.mobsub_resource_status);
	}
}
