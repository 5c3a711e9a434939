/*
 * Drives AttachmentActivity with a list of MSGAttachmentMobile entries built by open, each
 * pointing at files/<name> on the LMS, and checks both downloading and the viewer chosen for each
 * file type. Each test calls open first, which signs in, starts the activity and keeps it and its
 * ListView in fields that the row helpers item, icon, bar and opened all read. Downloads finish
 * off the main thread, so results are awaited through waitFor or waitForToast before files or row
 * state are checked.
 */
package garratia.anl.wizlearnapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import garratia.anl.Objects.MSGAttachmentMobile;
import garratia.anl.Utility.Utils;

/**
 * Downloading an announcement's attachments from the stand-in LMS and opening each by type.
 */
public class AttachmentActivityTest extends AppTestBase {

	/**
	 * Set by open; every helper below reads these fields, so open must run before any of them.
	 */
	private AttachmentActivity activity;
	private ListView list;

	@Test
	public void downloadsOneAndAll() throws Exception {
		// Four rows: project.pdf and readme.txt download, missing.pdf ends in a File not found
		// toast, and PLAN.TXT tests an upper-case extension.
		open("project.pdf", "readme.txt", "missing.pdf", "PLAN.TXT");
		// An empty PLAN.TXT is put in the app directory before any tap, so row 3 can later be
		// opened as a local file.
		new File(Utils.getAPPFileDirPath() + "PLAN.TXT").createNewFile();
		// A row not yet downloaded shows the to-download icon; icon reads the resource id the
		// drawable was created from through its shadow.
		assertEquals(R.drawable.mp_to_download, icon(0));
		// Tapping a row that is not downloaded starts its download, and the toast marks the end.
		clickRow(list, 0);
		waitForToast("Download completed!");
		assertTrue(new File(Utils.getAPPFileDirPath() + "project.pdf").length() > 0);
		assertEquals(R.drawable.mp_pdf, icon(0));
		// A finished download leaves the row's bar at 100 and hidden, and the icon switches to the
		// pdf one.
		assertEquals(100, bar(0).getProgress());
		assertEquals(View.GONE, bar(0).getVisibility());

		// Download all fetches the remaining rows. missing.pdf fails with the toast, but that
		// toast does not show that readme.txt is done, so the item's isDownLoaded flag is awaited
		// as well.
		activity.findViewById(R.id.attch_download_all).performClick();
		waitForToast("File not found !");
		waitFor(new Check() {
			public boolean done() {
				return item(1).isDownLoaded();
			}
		});
		assertTrue(Utils.isFileExist("readme.txt"));
		assertEquals(100, bar(1).getProgress());
		assertFalse(Utils.isFileExist("missing.pdf"));

		// a failed download is tried again on a tap
		ShadowToast.reset();
		// Toasts were cleared just before, so Processing now... can only come from this tap; it
		// shows at once, before the retry fails again.
		clickRow(list, 2);
		assertTrue(ShadowToast.showedToast("Processing now..."));
		waitForToast("File not found !");
		// a name in capitals opens as its type does
		assertEquals(Utils.getAPPFileDirPath() + "PLAN.TXT", opened(3, TextReadActivity.class).getStringExtra("path"));
	}

	@Test
	public void opensEachType() throws Exception {
		// Nine rows, one for each route the activity takes: video, image, audio, three office
		// formats, pdf, text and an unknown extension.
		open("experiment.mp4", "diagram.png", "song.mp3", "worksheet.doc", "slides.ppt", "marks.xls", "project.pdf",
				"readme.txt", "model.xyz");
		// Every item must report downloaded before the taps below, so that each tap opens the file
		// instead of downloading it.
		activity.findViewById(R.id.attch_download_all).performClick();
		waitFor(new Check() {
			public boolean done() {
				for (int i = 0; i < list.getCount(); i++) {
					if (!item(i).isDownLoaded())
						return false;
				}
				return true;
			}
		});
		String dir = Utils.getAPPFileDirPath();

		Intent video = opened(0, VideoViewActivity.class);
		assertEquals(dir + "experiment.mp4", video.getStringExtra("url"));
		// The video viewer gets the local path and the urltype extra "19"; starting it checks that
		// it accepts this intent.
		assertEquals("19", video.getStringExtra("urltype"));
		start(VideoViewActivity.class, video);
		start(ZoomImageActivity.class, opened(1, ZoomImageActivity.class));
		// No "No image !" toast means ZoomImageActivity loaded the downloaded png.
		assertFalse(ShadowToast.showedToast("No image !"));
		String[] types = { "application/msword", "application/vnd.ms-powerpoint", "application/vnd.ms-excel" };
		for (int i = 0; i < 3; i++) {
			clickRow(list, 3 + i);
			Intent office = nextStarted(activity);
			assertEquals(Intent.ACTION_VIEW, office.getAction());
			assertEquals(types[i], office.getType());
			assertEquals("file://" + dir + item(3 + i).getFileName(), office.getData().toString());
		}
		Intent pdf = opened(6, MuPDFActivity.class);
		assertEquals(dir + "project.pdf", pdf.getData().getPath());
		// The default of true makes this check fail if the encrypted extra is missing, not only if
		// it is true.
		assertFalse(pdf.getBooleanExtra("encrypted", true));
		start(MuPDFActivity.class, pdf);
		TextReadActivity text = start(TextReadActivity.class, opened(7, TextReadActivity.class));
		assertEquals("Read the project brief before the first lesson.",
				((TextView) text.findViewById(R.id.textread_tv)).getText().toString());
		// An unknown extension only toasts and starts nothing, so nextStarted returns null.
		clickRow(list, 8);
		assertTrue(ShadowToast.showedToast("Not supported !"));
		assertNull(nextStarted(activity));

		// the audio dialog plays the file, stops, and resets when playback ends
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "song.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The MediaInfo registered above gives the shadow player a 3000 ms duration and no
		// preparation delay for song.mp3, so the dialog can play it.
		clickRow(list, 2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("song.mp3", ((TextView) dialog.findViewById(R.id.audio_filename_textview)).getText().toString());
		final View play = dialog.findViewById(R.id.mp_audio_play_btn);
		View stop = dialog.findViewById(R.id.mp_audio_stop_btn);
		assertFalse(stop.isEnabled());
		// Play disables itself and enables stop; stop starts disabled.
		tapUp(play);
		assertFalse(play.isEnabled());
		assertTrue(stop.isEnabled());
		final TextView time = (TextView) dialog.findViewById(R.id.audio_timer_textview);
		// Waits until the timer text moves off 00:00, which shows that playback advanced.
		waitFor(new Check() {
			public boolean done() {
				return !time.getText().toString().equals("Playing: 00:00");
			}
		});
		tapUp(stop);
		assertTrue(play.isEnabled());
		assertFalse(stop.isEnabled());
		tapUp(play);
		// Idling the main looper for 4 s, past the 3 s duration, ends playback, and the buttons
		// reset just as they do after stop.
		shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
		assertTrue(play.isEnabled());
		assertFalse(stop.isEnabled());
	}

	/**
	 * Every attachment is of type Document with url files/<name>; the user is u1001 with role 2.
	 */
	private void open(String... names) {
		signIn("u1001", "2");
		ArrayList<MSGAttachmentMobile> attachments = new ArrayList<MSGAttachmentMobile>();
		for (String name : names) {
			MSGAttachmentMobile attachment = new MSGAttachmentMobile();
			attachment.setFileName(name);
			attachment.setUrl("files/" + name);
			attachment.setAttachType("Document");
			attachments.add(attachment);
		}
		Intent intent = new Intent(context(), AttachmentActivity.class);
		intent.putParcelableArrayListExtra("attachments", attachments);
		activity = start(AttachmentActivity.class, intent);
		list = (ListView) activity.findViewById(R.id.attch_listview);
		// The list is laid out once here so its rows exist for icon and bar.
		layout(list);
	}

	// taps the row and returns the intent it started for the viewer
	private Intent opened(int row, Class<?> viewer) {
		// Fails unless the tap started the expected viewer class.
		clickRow(list, row);
		Intent intent = nextStarted(activity);
		assertEquals(viewer.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private MSGAttachmentMobile item(int row) {
		return (MSGAttachmentMobile) list.getAdapter().getItem(row);
	}

	/**
	 * Rows come from getChildAt, so only laid-out, visible rows can be read here.
	 */
	private int icon(int row) {
		return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.mobsub_imageview)).getDrawable())
				.getCreatedFromResId();
	}

	private ProgressBar bar(int row) {
		return (ProgressBar) list.getChildAt(row).findViewById(R.id.mobsub_imageview_bar);
	}
}
