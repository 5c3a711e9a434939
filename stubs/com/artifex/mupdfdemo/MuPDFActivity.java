/*
 * Stand-in for the MuPDF viewer activity: the renderer cannot be had. It only names the file it
 * was asked to show.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		TextView textView = new TextView(this);
		textView.setText("PDF: " + (uri != null ? uri.getPath() : ""));
		setContentView(textView);
	}
}
