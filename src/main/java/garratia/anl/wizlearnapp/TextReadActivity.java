/*
 * Reads a whole file into memory, decodes it as UTF-8 and shows it in one TextView. A missing
 * extra or any failure to open or read ends in a short toast instead of text, and Back still
 * works.
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the text file at the "path" extra (UTF-8).
 */
public class TextReadActivity extends Activity {

	private Button backBtn;
	private TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_read_layout);

		backBtn = (Button) findViewById(R.id.textread_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		textView = (TextView) findViewById(R.id.textread_tv);
		String text = readFile(getIntent().getStringExtra("path"));
		if (text != null)
			textView.setText(text);
		else
			Toast.makeText(this, "Cannot read the file !", Toast.LENGTH_SHORT).show();
	}

	// the file's text, null when it cannot be read
	private String readFile(String path) {
		if (path == null)
			return null;
		InputStream in = null;
		// Bytes are collected first and decoded once at the end, so a multi-byte UTF-8 character
		// split across two 4096-byte reads still decodes correctly.
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
			return new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closing happens in finally, so the stream is released whether reading succeeded or
			// threw; a failure in close is only logged and does not change the returned text.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
