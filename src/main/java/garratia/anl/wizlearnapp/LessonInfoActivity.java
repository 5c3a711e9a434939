/*
 * Shows one lesson, passed in the intent as a parcelable under "lesson", as labelled title and
 * duration text plus a synopsis rendered from HTML. When the extra is missing, it only shows a
 * toast and leaves every view unbound, including the back button.
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import garratia.anl.Objects.Lesson;
import garratia.anl.Utility.Utils;

/**
 * Detailed information of lesson: title, synopsis and duration
 */
public class LessonInfoActivity extends Activity implements View.OnClickListener {
    private TextView titleTV, durationTV, synTV;
    private WebView synWV;
    private Lesson lesson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lesson_info_layout);
        lesson = getIntent().getParcelableExtra("lesson");

        if (lesson == null)
            Toast.makeText(this, "No lesson data !", Toast.LENGTH_SHORT).show();
        else {
            findViewById(R.id.lesinfo_back_btn).setOnClickListener(this);
            titleTV = (TextView) findViewById(R.id.lesinfo_title_tv);
            titleTV.setText("Title: " + lesson.getTitle());

            durationTV = (TextView) findViewById(R.id.lesinfo_dura_tv);
            durationTV.setText("Duration: " + lesson.getDuration());

            synTV = (TextView) findViewById(R.id.lesinfo_syn_tv);
            synTV.setText("Synopsis: ");

            synWV = (WebView) findViewById(R.id.lesinfo_syn_wv);
            // The synopsis is HTML, so it goes to a WebView with JavaScript turned off and no base
            // URL. A blank description leaves the web view empty.
            if (!Utils.isBlank(lesson.getDescription())) {
                synWV.getSettings().setJavaScriptEnabled(false);
                synWV.loadDataWithBaseURL(null, lesson.getDescription(), "text/html", "UTF-8", null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled, and it closes the screen.
        switch (v.getId()) {
        case R.id.lesinfo_back_btn:
            finish();
            break;

        default:
            break;
        }
    }
}
