/*
 * Shows a spinner-style date picker preset to today and writes the picked date, as year-month-day
 * with zero padding, into the hosting StudReportDesActivity's calenderText.
 */
package garratia.anl.Fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import garratia.anl.wizlearnapp.StudReportDesActivity;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(),
				android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		DatePickerDialog dpd = new DatePickerDialog(ctw, this, year, month, day);
		// Hiding the calendar view leaves only the spinners; the back key and outside touches both
		// dismiss the dialog.
		dpd.getDatePicker().setCalendarViewShown(false);// 去掉日历
		dpd.setCancelable(true);// back 键隐藏dialog
		dpd.setCanceledOnTouchOutside(true);// 点击其他地方隐藏dialog
		return dpd;
	}

	/**
	 * The month arrives zero-based, so 1 is added before padding: month 2 and day 5 become
	 * "-03-05". The text is set only if calenderText is non-null.
	 */
	public void onDateSet(DatePicker view, int year, int month, int day) {
		String dateStr = new StringBuilder().append(year).append("-")
									        .append((month+1) < 10 ? "0" + (month+1) : (month+1)).append("-")
			                                .append((day < 10) ? "0" + day : day).toString();
		if(((StudReportDesActivity) getActivity()).calenderText!= null)
			((StudReportDesActivity) getActivity()).calenderText.setText(dateStr);
	}
}
