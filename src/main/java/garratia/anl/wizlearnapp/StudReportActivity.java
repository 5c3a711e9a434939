/*
 * First step of the report flow. It reads the child's id and class name from the intent and shows
 * the class name. Next forwards both values unchanged to StudReportDesActivity, and Back finishes.
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Report entry of the class chosen in DisciplineActivity ("child_puid" and "class" extras).
 */
public class StudReportActivity extends Activity {

	private Button backBtn;
	private Button nextBtn;
	private TextView classTextView;
	private String childPUID;
	private String className;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stud_report_layout);

		// Both values are read before the listeners are set, so the Next handler sees them later;
		// a missing extra gives null, which is forwarded as is.
		childPUID = getIntent().getStringExtra("child_puid");
		className = getIntent().getStringExtra("class");

		backBtn = (Button) findViewById(R.id.stud_report_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		classTextView = (TextView) findViewById(R.id.stud_report_class_tv);
		classTextView.setText(className);

		nextBtn = (Button) findViewById(R.id.stud_report_next_btn);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new intent is built on each click, so every tap starts another detail screen.
				Intent intent = new Intent(StudReportActivity.this, StudReportDesActivity.class);
				intent.putExtra("child_puid", childPUID);
				intent.putExtra("class", className);
				startActivity(intent);
			}
		});
	}
}
