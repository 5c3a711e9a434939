/*
 * Report detail screen whose date text acts as a button: a tap shows a DatePickerFragment through
 * the activity's fragment manager under the tag "datePicker". Back finishes.
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import garratia.anl.Fragment.DatePickerFragment;

/**
 * Report details. Tapping the date opens DatePickerFragment, which writes the picked date into
 * calenderText.
 */
public class StudReportDesActivity extends Activity {

	/**
	 * Public because the picker writes to it from outside this class; it is assigned in onCreate,
	 * before any tap can open the picker.
	 */
	public TextView calenderText;
	private Button backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stud_report_des_layout);

		backBtn = (Button) findViewById(R.id.stud_report_des_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		calenderText = (TextView) findViewById(R.id.stud_report_date_tv);
		calenderText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerFragment().show(getFragmentManager(), "datePicker");
			}
		});
	}
}
