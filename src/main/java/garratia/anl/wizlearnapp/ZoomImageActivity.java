/*
 * Decodes an image file at full size into an ImageView. A short toast appears when the extra is
 * missing or the file does not decode. Back finishes.
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Shows the image file at the "image_uri" extra (a path).
 */
public class ZoomImageActivity extends Activity {

	private Button backBtn;
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zoom_image_layout);

		backBtn = (Button) findViewById(R.id.zoom_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		imageView = (ImageView) findViewById(R.id.zoom_image_iv);
		String path = getIntent().getStringExtra("image_uri");
		// decodeFile gives null for a missing or unreadable file
		Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else
			Toast.makeText(this, "No image !", Toast.LENGTH_SHORT).show();
	}
}
