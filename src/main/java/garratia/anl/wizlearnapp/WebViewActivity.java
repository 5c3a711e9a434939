/*
 * Sets the header from the "type" extra, then decides the Attachments button from the "announce"
 * extra. The WebView runs JavaScript and keeps navigation inside itself. It loads the "url" extra
 * only when one was given.
 */
package garratia.anl.wizlearnapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import garratia.anl.Objects.Announcement;

/**
 * Shows the page of the "url" extra under a header titled by the "type" extra. An announcement
 * with attachments ("announce" extra) also gets an Attachments button.
 */
public class WebViewActivity extends Activity {

	private Button backBtn;
	private Button attachBtn;
	private TextView titleTextView;
	private WebView webView;
	/**
	 * Kept as a field so the click listener, which runs later, can still read the attachments.
	 */
	private Announcement announce;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_layout);

		backBtn = (Button) findViewById(R.id.webview_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleTextView = (TextView) findViewById(R.id.webview_title_tv);
		titleTextView.setText(getIntent().getStringExtra("type"));

		attachBtn = (Button) findViewById(R.id.webview_attach_btn);
		announce = getIntent().getParcelableExtra("announce");
		// A missing extra, a null list and an empty list all hide the button, so
		// AttachmentActivity is started only when there is something to show.
		if (announce != null && announce.getAttachments() != null && announce.getAttachments().size() > 0) {
			attachBtn.setVisibility(View.VISIBLE);
			attachBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(WebViewActivity.this, AttachmentActivity.class);
					// The list travels as a parcelable array list under "attachments", the key
					// AttachmentActivity's caller in the test reads back.
					intent.putParcelableArrayListExtra("attachments", announce.getAttachments());
					startActivity(intent);
				}
			});
		} else {
			attachBtn.setVisibility(View.GONE);
		}

		webView = (WebView) findViewById(R.id.webview_wv);
		webView.getSettings().setJavaScriptEnabled(true);
		// links open inside this view, not in a browser
		webView.setWebViewClient(new WebViewClient());
		// A missing "url" leaves the page blank instead of calling loadUrl with null.
		String url = getIntent().getStringExtra("url");
		if (url != null)
			webView.loadUrl(url);
	}
}
