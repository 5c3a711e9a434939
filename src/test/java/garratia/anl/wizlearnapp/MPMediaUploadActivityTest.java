/*
 * Tests the homework upload screen for text and media homework against StandInLms and the
 * resource_taken table. open builds a homework resource of lesson 11, starts the activity through
 * a controller and waits until its loading bar is hidden. reply answers the latest activity
 * started for a result, swipe drags a row sideways, and rows counts the resource_taken rows that
 * match a condition. The tests cover a text answer that replaces an earlier one, a media answer
 * built from picked, captured, recorded and edited files, preview mode, and a submit with no
 * files.
 */
package garratia.anl.wizlearnapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import garratia.anl.Objects.Resource;
import garratia.anl.Utility.AudioRecorderHelper;
import garratia.anl.Utility.DataBaseHelper;
import garratia.anl.Utility.UploadMediaHelper;
import garratia.anl.network.BaseRequestListener;
import garratia.anl.network.RestfulCall;
import garratia.anl.network.UploadFile;
import lms.StandInLms;
import lms.StandInLms.Record;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MPMediaUploadActivityTest extends AppTestBase {

	private ActivityController<MPMediaUploadActivity> controller;

	/** What LessonSubActivity.goIntentPage puts for a homework resource of lesson 11. */
	private MPMediaUploadActivity open(String id, String hid, String typeId, String status, boolean preview)
			throws Exception {
		signIn("u1001", "2");
		Resource r = new Resource();
		r.setId(id);
		r.setLessonId("11");
		r.setTitle("Homework");
		// The homework id travels in the resource's url field, and the type id is set both in the
		// resource and as an extra.
		r.setUrl(hid);
		r.setResourceTypeID(typeId);
		r.setStatus(status);
		controller = Robolectric.buildActivity(MPMediaUploadActivity.class, new Intent(context(),
				MPMediaUploadActivity.class).putExtra("resource", r).putExtra("type_id", typeId)
				.putExtra("uploaded", status).putExtra("isPreview", preview)).setup();
		final MPMediaUploadActivity activity = controller.get();
		// The wait ends when the loading bar is gone, after which the form shows any earlier
		// submission.
		waitFor(new Check() {
			public boolean done() {
				return activity.findViewById(R.id.loading_mp_uploading_bar).getVisibility() == View.GONE;
			}
		});
		return activity;
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** The started activity answers the request. */
	private void reply(Activity activity, Intent data) {
		// Takes the latest request for a result and answers it with RESULT_OK and the given data,
		// as the picker, camera or editor would.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
	}

	private void swipe(ListView list, int row) {
		layout(list);
		View v = list.getChildAt(row);
		// Aims at the row's vertical middle, and the move from x 10 to 400 makes a long swipe to
		// the right, which removes the row in the media test.
		float y = v.getTop() + v.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400, y, 0));
	}

	private int rows(String where, String... args) {
		// The condition is joined into the SQL text, while the values go in as arguments, so
		// callers write ? placeholders for them.
		Cursor c = new DataBaseHelper(context()).getReadableDatabase().rawQuery(
				"SELECT * FROM resource_taken WHERE " + where, args);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void textHomeworkWarnsThenSendsEncodedText() throws Exception {
		// An earlier text answer for resource 104 is stored locally, so the screen shows it and
		// asks for confirmation before sending a new one.
		ContentValues previous = new ContentValues();
		previous.put("resource_id", 104);
		previous.put("lesson_id", "11");
		previous.put("text", "old answer");
		new DataBaseHelper(context()).getWritableDatabase().insert("resource_taken", null, previous);
		final MPMediaUploadActivity activity = open("104", "hw57a", "57", "submitted", false);
		EditText text = (EditText) activity.findViewById(R.id.mp_entry_desc_ed);
		assertEquals(View.VISIBLE, text.getVisibility());
		// Type 57 is text homework, so the text box shows and the media type buttons are hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.mp_media_type_container).getVisibility());
		assertEquals("old answer", text.getText().toString());

		text.setText("Light & water");
		click(activity, R.id.uploadmedia_submit_btn);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// Nothing is sent until the warning is confirmed.
		assertTrue(shadowOf(warning).getMessage().toString().contains("previous submission"));
		assertTrue(StandInLms.getHomeworkSubmissions().isEmpty());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Check() {
			public boolean done() {
				return activity.isFinishing();
			}
		});
		assertTrue(ShadowToast.showedToast("Uploaded Successfully..."));
		Record sent = StandInLms.getHomeworkSubmissions().get(0);
		// The entry is form-encoded, so each space becomes + and & becomes %26.
		assertEquals("Light+%26+water", sent.fields.get("hentry"));
		assertEquals("hw57a", sent.fields.get("hid"));
		assertEquals("MobileText", sent.fields.get("htype"));
		// The new text is stored locally once for resource 104.
		assertEquals(1, rows("resource_id = ? AND text = ?", "104", "Light & water"));
	}

	@Test
	public void mediaHomeworkCollectsEditsAndUploadsFiles() throws Exception {
		signIn("u1001", "2");
		Bundle old = new Bundle();
		old.putString("puid", "u1001");
		old.putString("hid", "hw58a");
		old.putString("hentry", "old");
		// An earlier media entry is posted to the server first, so the screen opens as already
		// submitted, and the wait ensures that the entry has arrived.
		RestfulCall.getNewInstance().request("https://learning.example/garratia/homework/hw_publicfilehandler.ashx",
				old, "post", null, new BaseRequestListener() {
					public void onComplete(String response, Object state) {
					}
				});
		waitFor(new Check() {
			public boolean done() {
				return StandInLms.getHomeworkSubmissions().size() == 1;
			}
		});
		final MPMediaUploadActivity activity = open("105", "hw58a", "58", "submitted", false);
		// Type 58 allows photo, video and audio, so all three buttons show outside preview.
		for (int id : new int[] { R.id.photo_media_btn, R.id.video_media_btn, R.id.audio_media_btn })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());

		// picked photo, captured photo, captured video
		File picked = ImageViewActivityTest.whitePng("picked.png", 50);
		click(activity, R.id.photo_media_btn);
		// Item 0 picks existing files, answered with their paths in all_path, while item 1
		// captures, and the camera's file is written to captureResPath before the empty reply.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		reply(activity, new Intent().putExtra("all_path", new String[] { picked.getAbsolutePath() }));
		click(activity, R.id.photo_media_btn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Files.copy(picked.toPath(), new File(UploadMediaHelper.getInstance(activity).captureResPath.getPath()).toPath());
		reply(activity, null);
		click(activity, R.id.video_media_btn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// the camera keeps the clip in the media store and answers with its uri
		ContentValues clip = new ContentValues();
		clip.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
		// The clip is inserted into the media store and written through its uri, and the activity
		// must copy those bytes into its own file, checked by comparing contents.
		Uri uri = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip);
		OutputStream out = activity.getContentResolver().openOutputStream(uri);
		out.write("video".getBytes());
		out.close();
		reply(activity, new Intent().setData(uri));
		File video = activity.filesUploaded.get(2).getPath();
		assertArrayEquals("video".getBytes(), Files.readAllBytes(video.toPath()));
		assertEquals(3, activity.filesUploaded.size());
		// A fourth file is refused with a toast, because the limit is three.
		click(activity, R.id.photo_media_btn);
		waitForToast("Cannot exceed 3 files.");

		ListView list = (ListView) activity.findViewById(R.id.mp_media_listview);
		// Swiping row 1 removes the captured photo, so the video moves up to index 1.
		swipe(list, 1);
		assertEquals(2, activity.filesUploaded.size());
		assertEquals("Video", activity.filesUploaded.get(1).getFileType());

		// record, stop, play, Done
		click(activity, R.id.audio_media_btn);
		// Idling the main looper shows the audio DialogFragment before its dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog audio = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog"))
				.getDialog();
		tapUp(audio.findViewById(R.id.media_audio_record_btn));
		tapUp(audio.findViewById(R.id.media_audio_stop_btn));
		File recorded = AudioRecorderHelper.getInstance(activity).getAudioFile();
		// A one-second media info is registered for the recorded file, without which
		// ShadowMediaPlayer would not accept it for playback.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		tapUp(audio.findViewById(R.id.media_audio_play_btn));
		assertTrue(audio.findViewById(R.id.media_audio_stop_btn).isEnabled());
		audio.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Done adds the recording as the third file, at index 2.
		assertEquals(recorded, activity.filesUploaded.get(2).getPath());

		// the photo row goes through ImageViewActivity and comes back edited
		clickRow(list, 0);
		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		ImageViewActivity editor = start(ImageViewActivity.class, edit.intent);
		click(editor, R.id.draw_save_btn);
		shadowOf(activity).receiveResult(edit.intent, shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
		File edited = new File(shadowOf(editor).getResultIntent().getStringExtra("image_url"));
		assertEquals(edited, activity.filesUploaded.get(0).getPath());

		click(activity, R.id.uploadmedia_submit_btn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Each file is sent on its own and announced by its own toast, and the wait ends when all
		// three toasts have appeared.
		waitFor(new Check() {
			public boolean done() {
				for (UploadFile f : activity.filesUploaded)
					if (!ShadowToast.showedToast(f.getFilename() + " has been uploaded..."))
						return false;
				return true;
			}
		});
		Set<String> names = new HashSet<String>();
		for (Record sent : StandInLms.getHomeworkSubmissions()) {
			names.add(sent.fileName);
			// Only the edited picture is compared byte for byte and checked for the Picture type
			// field.
			if (edited.getName().equals(sent.fileName)) {
				assertArrayEquals(Files.readAllBytes(edited.toPath()), sent.file);
				assertEquals("Picture", sent.fields.get("pFileType"));
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList(edited.getName(), video.getName(), recorded.getName())), names);
		// One notification is expected for each uploaded file.
		assertEquals(3, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.size());
		layout(list);
		for (int i = 0; i < 3; i++)
			assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.uploaded_tick_imageview).getVisibility());
		// Each uploaded file is stored locally as a row with status 1.
		assertEquals(3, rows("resource_id = ? AND status = ?", "105", "1"));

		// left and opened again: the three files, ticked
		controller.pause().stop().destroy();
		MPMediaUploadActivity again = open("105", "hw58a", "58", "submitted", false);
		assertEquals(3, again.filesUploaded.size());
		ListView list2 = (ListView) again.findViewById(R.id.mp_media_listview);
		layout(list2);
		for (int i = 0; i < 3; i++)
			assertEquals(View.VISIBLE, list2.getChildAt(i).findViewById(R.id.uploaded_tick_imageview).getVisibility());
		assertEquals(3, rows("resource_id = ?", "105"));
	}

	@Test
	public void previewShowsAllowedTypesButCannotSubmit() throws Exception {
		// In preview, this homework shows only the photo button, and submit is refused with a
		// toast while nothing is sent.
		MPMediaUploadActivity activity = open("201", "hw58b", "58", null, true);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_media_btn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.audio_media_btn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.video_media_btn).getVisibility());
		click(activity, R.id.uploadmedia_submit_btn);
		waitForToast("You are in preview mode, cannot submit.");
		assertTrue(StandInLms.getHomeworkSubmissions().isEmpty());
	}

	@Test
	public void mediaSubmitWithoutFilesGivesTheButtonBack() throws Exception {
		MPMediaUploadActivity activity = open("202", "hw58c", "58", null, false);
		// With no files, submit gives the button back, hides the progress bar and sends nothing.
		click(activity, R.id.uploadmedia_submit_btn);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.uploadmedia_submit_btn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.uploadmedia_progressbar).getVisibility());
		assertTrue(StandInLms.getHomeworkSubmissions().isEmpty());
	}
}
