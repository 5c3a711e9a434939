/*
 * Starts playback as soon as the screen is created, with standard media controls attached. The
 * "urltype" extra decides how the same "url" extra is handed to the VideoView, and Back finishes.
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of the "url" extra. "urltype" "19" means a local file path, anything else a
 * streamed url.
 */
public class VideoViewActivity extends Activity {

	private Button backBtn;
	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view_layout);

		backBtn = (Button) findViewById(R.id.video_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String url = getIntent().getStringExtra("url");
		String urlType = getIntent().getStringExtra("urltype");
		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(this));
		// The constant is compared first, so a missing "urltype" extra does not throw here and
		// falls through to setVideoURI.
		if ("19".equals(urlType))
			videoView.setVideoPath(url);
		else
			videoView.setVideoURI(Uri.parse(url));
		videoView.start();
	}
}
