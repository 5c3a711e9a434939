/*
 * Fills a staff detail screen from a PPUserProfile taken from the intent. The back button is wired
 * first. The photo view gets a fixed host followed by the profile's photo path, with the portrait
 * drawable passed alongside. Seven text views are then filled from the profile's getters through
 * setText.
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import garratia.anl.Objects.PPUserProfile;
import garratia.anl.ThirdParty.SmartImageView;

/**
 * Details of the staff member passed as the "staff" extra.
 */
public class StaffDetailActivity extends Activity {

	/**
	 * Kept as fields only for onCreate; nothing else in the class reads them.
	 */
	private Button backBtn;
	private SmartImageView photoImageView;
	private PPUserProfile staff;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.staff_detail_layout);

		backBtn = (Button) findViewById(R.id.staff_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// When the extra is missing the method returns here, after the back button is already
		// wired, so the user can still leave while every view keeps its layout default.
		staff = getIntent().getParcelableExtra("staff");
		if (staff == null)
			return;
		// same host prefix as the contact list
		photoImageView = (SmartImageView) findViewById(R.id.staff_photo_iv);
		photoImageView.setImageUrl("http://lms.example/" + staff.getPhotoUrl(), R.drawable.portrait);

		setText(R.id.staff_name_tv, staff.getUserName());
		setText(R.id.staff_position_tv, staff.getPosition());
		setText(R.id.staff_department_tv, staff.getGroupName());
		setText(R.id.staff_email_tv, staff.getEmail());
		setText(R.id.staff_telephone_tv, staff.getTelephone());
		setText(R.id.staff_mobile_tv, staff.getMobile());
		setText(R.id.staff_office_tv, staff.getOffice());
	}

	// a null value shows as empty text
	private void setText(int id, String value) {
		((TextView) findViewById(id)).setText(value != null ? value : "");
	}
}
