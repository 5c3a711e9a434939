package garratia.anl.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

import gallery.PhotoPickerActivity;

/**
 * Lets the user pick or capture a photo or video for upload. Results come back to the activity
 * of the last getInstance call: 1000 photo capture, 1001 gallery photos ("all_path"), 1002 video
 * capture, 1003 gallery video. A photo capture is written to captureResPath; a video capture is
 * kept by the camera in the media store, which answers with its content uri.
 */
public class UploadMediaHelper {

	private static UploadMediaHelper instance;

	private Activity activity;
	public Uri captureResPath;

	private UploadMediaHelper() {
	}

	public static synchronized UploadMediaHelper getInstance(Activity activity) {
		if (instance == null) {
			instance = new UploadMediaHelper();
		}
		instance.activity = activity;
		return instance;
	}

	/**
	 * The first item opens the gallery, the second the camera. A label containing "video" means
	 * video, otherwise photo. count is how many photos may be picked.
	 */
	public void showAlert(String title, final int count, final String galleryLabel, final String captureLabel) {
		final Activity act = activity;
		new AlertDialog.Builder(act).setTitle(title)
				.setItems(new String[] { galleryLabel, captureLabel }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String label = which == 0 ? galleryLabel : captureLabel;
						boolean isVideo = label.toLowerCase(Locale.US).contains("video");
						if (which == 0) {
							if (isVideo) {
								pickVideo(act);
							} else {
								pickPhotos(act, count);
							}
						} else {
							if (isVideo) {
								act.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), 1002);
							} else {
								capture(act, MediaStore.ACTION_IMAGE_CAPTURE, "IMG_" + System.currentTimeMillis() + ".jpg", 1000);
							}
						}
					}
				}).show();
	}

	private void pickPhotos(Activity act, int count) {
		Intent intent = new Intent(act, PhotoPickerActivity.class);
		intent.putExtra("count", count);
		act.startActivityForResult(intent, 1001);
	}

	//The camera writes to a new file in the app folder, captureResPath
	private void capture(Activity act, String action, String filename, int requestCode) {
		captureResPath = Uri.fromFile(new File(Utils.getAPPFileDirPath(), filename));
		Intent intent = new Intent(action);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, captureResPath);
		act.startActivityForResult(intent, requestCode);
	}

	private void pickVideo(Activity act) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		act.startActivityForResult(intent, 1003);
	}
}
