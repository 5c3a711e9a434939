/*
 * A LinearLayout that inflates its own content and stays gone until showWindow is called. It calls
 * back into its host for both the edit result and the slide animations. It does this by casting
 * getContext() to ImageViewActivity, so the panel works only with that activity as its context.
 * Done sends the typed text and the seek bar value and then hides the panel; Cancel only hides it.
 */
package garratia.anl.wizlearnapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Sliding panel of ImageViewActivity for typing a text and its size. Done hands both to the
 * activity, which draws the text on the picture. Starts hidden.
 */
public class TextViewWindow extends LinearLayout {

	private EditText editText;
	private SeekBar sizeSeekBar;

	public TextViewWindow(Context context) {
		super(context);
		// Both constructors run init, so the panel is built the same way whether created in code
		// or inflated from XML.
		init(context);
	}

	public TextViewWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.text_window_layout, this, true);
		setVisibility(View.GONE);

		editText = (EditText) findViewById(R.id.text_window_edit);
		sizeSeekBar = (SeekBar) findViewById(R.id.text_window_size_seekbar);

		Button doneBtn = (Button) findViewById(R.id.text_window_done_btn);
		// The size sent is the raw SeekBar progress, from 0 up to the bar's max; how it becomes a
		// text size is left to editTextDone.
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ImageViewActivity) getContext()).editTextDone(editText.getText().toString(), sizeSeekBar.getProgress());
				// Hiding comes after editTextDone, so the activity receives the text while the
				// panel is still on screen.
				hideWindow();
			}
		});
		Button cancelBtn = (Button) findViewById(R.id.text_window_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideWindow();
			}
		});
	}

	public void showWindow() {
		setVisibility(View.VISIBLE);
		// The view is made visible before the slide-up starts so the animation can be seen.
		// hideWindow does the reverse order: the slide-down starts and the view is set gone right
		// after.
		startAnimation(((ImageViewActivity) getContext()).getUpAnim());
	}

	private void hideWindow() {
		startAnimation(((ImageViewActivity) getContext()).getDownAnim());
		setVisibility(View.GONE);
	}
}
