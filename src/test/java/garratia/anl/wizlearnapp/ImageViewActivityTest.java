/*
 * Checks the annotation screen: it opens a picture from the app folder, accepts pen strokes, a
 * colour choice and text, and on Save returns the saved file's path together with the caller's
 * position. whitePng writes the test pictures, stroke sends a horizontal touch gesture, save
 * clicks Save and decodes the returned file, and hasInk looks for any non-white pixel in a
 * rectangle. The second test checks that a tall picture is scaled to the screen width and that a
 * file which is not a picture leaves the drawing view with no background. whitePng is static and
 * is also used by MPMediaUploadActivityTest.
 */
package garratia.anl.wizlearnapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import garratia.anl.Utility.Utils;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewActivityTest extends AppTestBase {

	/** Writes a white PNG of the given size into the app folder. */
	static File whitePng(String name, int size) throws Exception {
		// External storage is marked as mounted before the app folder path is used, because the
		// file is written there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		File file = new File(Utils.getAPPFileDirPath(), name);
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless and ignores the quality hint, so every pixel read back is still exactly
		// white.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private void stroke(View v, float y) {
		// All three events share the down time t, and the gesture runs from x 20 to 180 at a fixed
		// y, so its ink crosses x 100, where the test samples it.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 180, y, 0));
	}

	/** Save, then the picture whose path came back to the caller. */
	private Bitmap save(ImageViewActivity activity) {
		activity.findViewById(R.id.draw_save_btn).performClick();
		// The position 2 that the test passed in must come back unchanged in the result, next to
		// the saved file's path.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(2, result.getIntExtra("position", 0));
		return BitmapFactory.decodeFile(result.getStringExtra("image_url"));
	}

	private boolean hasInk(Bitmap b, int x0, int y0, int x1, int y1) {
		// Returns at the first non-white pixel, and an empty range returns false.
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (b.getPixel(x, y) != Color.WHITE)
					return true;
		return false;
	}

	@Test
	public void annotatesPictureAndReturnsSavedFile() throws Exception {
		File photo = whitePng("photo.png", 200);
		ImageViewActivity activity = start(ImageViewActivity.class, new Intent(context(), ImageViewActivity.class)
				.putExtra("image_uri", photo.getAbsolutePath()).putExtra("position", 2));
		View root = activity.getWindow().getDecorView();
		// The window is laid out at 320 by 470 pixels so the drawing view gets a size, and with a
		// 200-pixel picture the view keeps the picture's 200-pixel width.
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 470);
		View drawing = activity.getDrawingView();
		assertEquals(200, drawing.getWidth());

		// Pen mode is set before the first stroke, so the stroke at y 40 uses the starting colour,
		// which the saved picture shows as black at (100, 40).
		activity.findViewById(R.id.ann_pen_btn).performClick();
		stroke(drawing, 40);
		activity.findViewById(R.id.ann_color_btn).performClick();
		waitFor(new Check() {
			public boolean done() {
				return true;
			}
		});
		// The colour picker is a DialogFragment tagged dialog, and the blue button sets the colour
		// for the stroke drawn after it, which must leave 0xFF33B5E5 at (100, 160).
		DialogFragment colors = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
		colors.getDialog().findViewById(R.id.blue_btn).performClick();
		stroke(drawing, 160);
		// Text mode shows the text window, and Done hides it and places Hi on the picture, where
		// it later shows as ink inside x 70 to 130, y 75 to 100.
		activity.findViewById(R.id.ann_text_btn).performClick();
		View window = activity.findViewById(R.id.ann_text_container);
		assertEquals(View.VISIBLE, window.getVisibility());
		((EditText) window.findViewById(R.id.text_window_edit)).setText("Hi");
		window.findViewById(R.id.text_window_done_btn).performClick();
		assertEquals(View.GONE, window.getVisibility());

		Bitmap all = save(activity);
		assertEquals(Color.BLACK, all.getPixel(100, 40));
		assertEquals(0xFF33B5E5, all.getPixel(100, 160));
		assertTrue(hasInk(all, 70, 75, 130, 100));
		// The point at y 130 lies between the text and the second stroke, so it must stay white,
		// which shows that no mark spreads past its place.
		assertEquals(Color.WHITE, all.getPixel(100, 130));

		// Undo removes only the last action, the text, and keeps both strokes, and Redo restores
		// it so the third save is pixel-equal to the first.
		activity.findViewById(R.id.ann_undo_btn).performClick();
		Bitmap undone = save(activity);
		assertFalse(hasInk(undone, 70, 75, 130, 100));
		assertEquals(0xFF33B5E5, undone.getPixel(100, 160));
		activity.findViewById(R.id.ann_redo_btn).performClick();
		assertTrue(save(activity).sameAs(all));
	}

	@Test
	@Config(qualifiers = "w320dp-h640dp")
	public void fitsATallPictureAndLeavesANonPictureEmpty() throws Exception {
		// whitePng is used only to get a path in the app folder, and the file is then overwritten
		// with a 400 by 420 picture.
		File tall = whitePng("tall.png", 1);
		FileOutputStream out = new FileOutputStream(tall);
		Bitmap.createBitmap(400, 420, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		View drawing = open(tall).getDrawingView();
		// Under the w320dp-h640dp qualifier the view is made 320 wide, and its height is scaled by
		// the same factor: 420 × 320 / 400 = 336.
		assertEquals(320, drawing.getLayoutParams().width);
		assertEquals(336, drawing.getLayoutParams().height);

		File notes = whitePng("notes.png", 1);
		out = new FileOutputStream(notes);
		// Text bytes under a .png name cannot be decoded, yet the activity must still start and
		// leave the drawing view without a background.
		out.write("not a picture".getBytes());
		out.close();
		assertNull(open(notes).getDrawingView().getBackground());
	}

	/**
	 * Starts without a position extra, unlike the first test, because these checks never save.
	 */
	private ImageViewActivity open(File file) {
		return start(ImageViewActivity.class,
				new Intent(context(), ImageViewActivity.class).putExtra("image_uri", file.getAbsolutePath()));
	}
}
