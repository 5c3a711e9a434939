/*
 * Posts a blog entry of each kind through BlogPostActivity and checks what StandInLms received.
 * open reaches the activity as a user would, through the post-type menu of blog 2, and choose taps
 * Add and an item of its alert, returning the activity-for-result it launched, which the test
 * answers with receiveResult. send fills the title and entry, presses send, waits for the success
 * toast and checks that exactly one post arrived with the common fields. assertFile then compares
 * the uploaded file name, type and bytes, and the final notification text.
 */
package garratia.anl.wizlearnapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import garratia.anl.Utility.AudioRecorderHelper;
import garratia.anl.Utility.UploadMediaHelper;
import gallery.PhotoPickerActivity;
import lms.StandInLms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Posting a blog entry of each kind to the stand-in LMS.
 */
public class BlogPostActivityTest extends AppTestBase {

	@Test
	public void postsText() throws Exception {
		// A text post carries no pfiletype and no file.
		StandInLms.Record post = send(open("Post text"));
		assertNull(post.fields.get("pfiletype"));
		assertNull(post.fileName);
	}

	@Test
	public void postsPickedPhoto() throws Exception {
		BlogPostActivity a = open("Post photo");
		// A real 40x30 png on external storage, so that the picker can list it and its bytes can
		// be compared after the upload.
		File png = png(new File(Environment.getExternalStorageDirectory(), "pic.png"));
		ShadowActivity.IntentForResult pick = choose(a, 0);
		PhotoPickerActivity picker = start(PhotoPickerActivity.class, pick.intent);
		// The picker's views are found by position: under the content root, child 0 is the list of
		// paths and child 1 is the button that confirms the choice.
		ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) root.getChildAt(0);
		// The row is looked up by the file's absolute path in the adapter, so other files on
		// storage cannot shift it.
		clickRow(list, ((ArrayAdapter<String>) list.getAdapter()).getPosition(png.getAbsolutePath()));
		root.getChildAt(1).performClick();
		// Robolectric does not deliver the picker's result by itself, so it is fed back to the
		// activity by hand.
		shadowOf(a).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertFile(send(a), "Image", png);
	}

	@Test
	public void postsCapturedPhotoAnnotated() throws Exception {
		BlogPostActivity a = capturedPhoto();
		// The draw button opens ImageViewActivity for a result; saving returns image_url of a new
		// annotated_ file, and that file, not the capture, must be the one uploaded.
		a.findViewById(R.id.image_draw_btn).performClick();
		Intent draw = shadowOf(a).getNextStartedActivityForResult().intent;
		ImageViewActivity drawing = start(ImageViewActivity.class, draw);
		drawing.findViewById(R.id.draw_save_btn).performClick();
		Intent drawn = shadowOf(drawing).getResultIntent();
		shadowOf(a).receiveResult(draw, shadowOf(drawing).getResultCode(), drawn);
		File annotated = new File(drawn.getStringExtra("image_url"));
		assertTrue(annotated.getName().startsWith("annotated_"));
		assertFile(send(a), "Image", annotated);
	}

	@Test
	public void clearedPhotoIsNotSent() throws Exception {
		BlogPostActivity a = capturedPhoto();
		// Clearing the preview leaves a post with no pfiletype and no file.
		a.findViewById(R.id.image_clear_btn).performClick();
		StandInLms.Record post = send(a);
		assertNull(post.fields.get("pfiletype"));
		assertNull(post.fileName);
	}

	@Test
	public void postsGalleryVideo() throws Exception {
		BlogPostActivity a = open("Post video");
		// Item 0 of the video alert is the gallery.
		File video = answerWithStoredVideo(a, choose(a, 0));
		assertFile(send(a), "Video", video);
	}

	@Test
	public void postsCapturedVideo() throws Exception {
		BlogPostActivity a = open("Post video");
		// Item 1 is the camera; its intent carries no EXTRA_OUTPUT, so the uri in the result is
		// what locates the video.
		ShadowActivity.IntentForResult camera = choose(a, 1);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
		assertFalse(camera.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
		File video = answerWithStoredVideo(a, camera);
		// The preview container becomes visible once the captured video arrives.
		assertEquals(View.VISIBLE, a.findViewById(R.id.blog_post_pre_view_container).getVisibility());
		assertFile(send(a), "Video", video);
	}

	// the gallery or the camera answers with the MediaStore uri of a video on the device
	private File answerWithStoredVideo(BlogPostActivity a, ShadowActivity.IntentForResult request) throws Exception {
		// Inserts a video row in MediaStore, writes a few bytes through the resolver and answers
		// the request with its uri; the DATA column then gives the path of the file the upload is
		// compared with.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
		Uri uri = a.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		OutputStream out = a.getContentResolver().openOutputStream(uri);
		out.write("\0\0\0\u0018ftypisom".getBytes("ISO-8859-1"));
		out.close();
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
		Cursor c = a.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		c.moveToFirst();
		File video = new File(c.getString(0));
		c.close();
		return video;
	}

	@Test
	public void postsRecordedAudio() throws Exception {
		BlogPostActivity a = open("Post audio");
		// Record, then stop, both through tapUp, because these buttons act on a lifted finger.
		tapUp(a.findViewById(R.id.audio_record_btn));
		tapUp(a.findViewById(R.id.audio_stop_btn));
		// the shadow recorder writes nothing: stand in for the microphone
		File audio = AudioRecorderHelper.getInstance(a).getAudioFile();
		// Four known bytes let assertFile compare content; the path comes from the
		// AudioRecorderHelper instance the activity recorded with.
		write(audio, new byte[] { 1, 2, 3, 4 });
		assertFile(send(a), "Audio", audio);
	}

	@Test
	public void noSdCardStopsAddAndRecord() throws Exception {
		BlogPostActivity photo = open("Post photo");
		// Storage is removed after the screen has started, so the check must happen on Add itself:
		// no alert appears, only the toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		photo.findViewById(R.id.add_btn).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowToast.showedToast("Sorry, no SD card found"));
		ShadowToast.reset();
		BlogPostActivity audio = open("Post audio");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tapUp(audio.findViewById(R.id.audio_record_btn));
		assertTrue(ShadowToast.showedToast("Sorry, no SD card found"));
		// Record stays enabled after the refusal, so it can be tried again.
		assertTrue(audio.findViewById(R.id.audio_record_btn).isEnabled());
	}

	// BlogPostActivity as the post-type menu of blog 2 opens it for the item labelled label
	private BlogPostActivity open(String label) {
		// Storage is mounted on every open, since noSdCardStopsAddAndRecord removes it and then
		// opens a second screen.
		signIn("u1001", "2");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BlogPostListActivity menu = start(BlogPostListActivity.class,
				new Intent(context(), BlogPostListActivity.class).putExtra("bid", 2));
		ViewGroup items = (ViewGroup) menu.findViewById(R.id.post_list_item_container);
		// Clicks the menu child whose text equals label; with no match nothing is started and the
		// start below gets a null intent.
		for (int i = 0; i < items.getChildCount(); i++) {
			if (((TextView) items.getChildAt(i).findViewById(R.id.menu_text)).getText().toString().equals(label))
				items.getChildAt(i).performClick();
		}
		return start(BlogPostActivity.class, nextStarted(menu));
	}

	// a photo taken with the camera, once its preview is ready
	private BlogPostActivity capturedPhoto() throws Exception {
		final BlogPostActivity a = open("Post photo");
		ShadowActivity.IntentForResult camera = choose(a, 1);
		// A png is written at UploadMediaHelper's captureResPath before the camera result arrives
		// with no data intent, as the activity reads the capture from that path.
		png(new File(UploadMediaHelper.getInstance(a).captureResPath.getPath()));
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// capturing_bar turns GONE when the preview is ready, so callers act on a finished
		// capture.
		waitFor(new Check() {
			public boolean done() {
				return a.findViewById(R.id.capturing_bar).getVisibility() == View.GONE;
			}
		});
		return a;
	}

	// "Add", then item which of the media alert
	private ShadowActivity.IntentForResult choose(Activity a, int which) {
		a.findViewById(R.id.add_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// Returns null if the item started nothing, and callers would then fail on .intent.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	// sends the entry and returns what the LMS got
	private StandInLms.Record send(Activity a) throws Exception {
		((EditText) a.findViewById(R.id.blog_title)).setText("Day 7");
		((EditText) a.findViewById(R.id.blog_description)).setText("Leaves & stem");
		a.findViewById(R.id.blog_post_send_btn).performClick();
		// The upload runs in the background, and its toast marks the end.
		waitForToast("Successfully uploaded...");
		List<StandInLms.Record> posts = StandInLms.getBlogPosts();
		// Exactly one post is expected, since each test sends only once.
		assertEquals(1, posts.size());
		StandInLms.Record post = posts.get(0);
		assertEquals("u1001", post.fields.get("puid"));
		assertEquals("2", post.fields.get("bid"));
		assertEquals("Day 7", post.fields.get("btitle"));
		// The & in the entry checks that the text arrives intact as bentry.
		assertEquals("Leaves & stem", post.fields.get("bentry"));
		return post;
	}

	// the file reached the LMS and the notification shows the upload finished
	private void assertFile(StandInLms.Record post, String type, File file) throws Exception {
		assertEquals(type, post.fields.get("pfiletype"));
		assertEquals(file.getName(), post.fileName);
		assertArrayEquals(Files.readAllBytes(file.toPath()), post.file);
		// There must be a single notification; its RemoteViews are inflated with apply so that the
		// status text can be read, and after the upload it must show 100%.
		List<Notification> all = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, all.size());
		View v = all.get(0).contentView.apply(context(), null);
		assertEquals("Uploading....   100%",
				((TextView) v.findViewById(R.id.notification_status_text)).getText().toString());
	}

	private File png(File file) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Bitmap.compress writes a decodable PNG, so image handling in the activity works on it.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private void write(File file, byte[] bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}
}
