/*
 * Covers the contact screens: ContactActivity's department list, which comes from the LMS and is
 * saved in the contact table of DataBaseHelper, its refresh, ContactUserActivity's staff search,
 * and StaffDetailActivity. The first visit fills the table; the test then deletes a row directly,
 * so the second visit shows whether the list was built from the table, and refresh brings back the
 * LMS counts. Row text is compared as strings built by rows and texts.
 */
package garratia.anl.wizlearnapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import garratia.anl.Utility.DataBaseHelper;

public class ContactActivityTest extends AppTestBase {

	@Test
	public void departmentsStaffSearchAndDetail() throws Exception {
		signIn("u1001", "2");
		ContactActivity contact = start(ContactActivity.class);
		final ListView list = (ListView) contact.findViewById(R.id.contact_department_listview);
		waitFor(new Check() {
			public boolean done() {
				// Waits for all four departments, not just for an adapter.
				return list.getAdapter() != null && list.getCount() == 4;
			}
		});
		assertEquals(View.GONE, contact.findViewById(R.id.loading_contact_department_bar).getVisibility());
		// Each row reads as title and staff count, e.g. Administration 2.
		String all = "Administration 2|English 2|Mathematics 3|Science 3|";
		assertEquals(all, rows(list, R.id.department_title_text, R.id.department_user_count));
		SQLiteDatabase db = new DataBaseHelper(context()).getWritableDatabase();
		// Ten saved contacts, matching the counts 2 + 2 + 3 + 3.
		assertEquals(10, DatabaseUtils.queryNumEntries(db, "contact"));
		// Removing one Administration contact makes the next list read Administration 1 if it is
		// built from the table.
		db.delete("contact", "username=?", new String[] { "Mr Kumar Pillai" });
		db.close();

		// opened again: the list comes from the table at once
		ContactActivity again = start(ContactActivity.class);
		final ListView list2 = (ListView) again.findViewById(R.id.contact_department_listview);
		assertEquals("Administration 1|English 2|Mathematics 3|Science 3|",
				rows(list2, R.id.department_title_text, R.id.department_user_count));
		// Waiting for the list to be visible with four rows marks the end of the reload, whose
		// counts again match the LMS.
		again.findViewById(R.id.contact_refresh_btn).performClick();
		waitFor(new Check() {
			public boolean done() {
				return list2.getVisibility() == View.VISIBLE && list2.getCount() == 4;
			}
		});
		assertEquals(all, rows(list2, R.id.department_title_text, R.id.department_user_count));
		assertEquals(View.GONE, again.findViewById(R.id.loading_contact_department_bar).getVisibility());

		// Row 2 is Mathematics, which must arrive as the department extra.
		clickRow(list2, 2);
		Intent intent = nextStarted(again);
		assertEquals("Mathematics", intent.getStringExtra("department"));
		ContactUserActivity users = start(ContactUserActivity.class, intent);
		ListView staff = (ListView) users.findViewById(R.id.contactuser_listview);
		EditText search = (EditText) users.findViewById(R.id.contactuser_search_edittext);
		String math = "Mdm Siti Rahman|Mr Goh Chee Keong|Ms Priya Nair|";
		assertEquals(math, rows(staff, R.id.contactuser_name_text));
		// Search matches positions as well as names, ignoring case: teacher and Teacher both find
		// the two Teachers.
		search.setText("teacher");
		assertEquals("Mr Goh Chee Keong|Ms Priya Nair|", rows(staff, R.id.contactuser_name_text));
		search.setText("Teacher");
		assertEquals("Mr Goh Chee Keong|Ms Priya Nair|", rows(staff, R.id.contactuser_name_text));
		search.setText("Ms Priya Nair");
		assertEquals("Ms Priya Nair|", rows(staff, R.id.contactuser_name_text));
		users.findViewById(R.id.contactuser_clear_btn).performClick();
		assertEquals(math, rows(staff, R.id.contactuser_name_text));
		// ms leaves only Ms Priya Nair, not Mdm Siti Rahman or Mr Goh Chee Keong.
		search.setText("ms");
		assertEquals("Ms Priya Nair|", rows(staff, R.id.contactuser_name_text));
		// a position longer than the person's name
		search.setText("head of department");
		assertEquals("Mdm Siti Rahman|", rows(staff, R.id.contactuser_name_text));
		// Leaves Ms Priya Nair as the only row, so row 0 below is her.
		search.setText("ms");

		clickRow(staff, 0);
		StaffDetailActivity detail = start(StaffDetailActivity.class, nextStarted(users));
		// Detail fields in order: name, position, department, email, telephone, mobile and office.
		assertEquals("Ms Priya Nair|Teacher|Mathematics|priya.nair@garratia.example|6123 4006|9123 4006|Block B 2-03|",
				texts(detail.findViewById(android.R.id.content), R.id.staff_name_tv, R.id.staff_position_tv,
						R.id.staff_department_tv, R.id.staff_email_tv, R.id.staff_telephone_tv, R.id.staff_mobile_tv,
						R.id.staff_office_tv));
	}

	@Test
	public void offlineWithoutCacheOnlyToasts() throws Exception {
		signIn("u1001", "2");
		// With no network and nothing saved, only the toast appears and the list never gets an
		// adapter.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ContactActivity contact = start(ContactActivity.class);
		waitForToast("Sorry, no network connection !");
		assertNull(((ListView) contact.findViewById(R.id.contact_department_listview)).getAdapter());
		// a department with nothing saved: searching finds nobody
		ContactUserActivity users = start(ContactUserActivity.class,
				new Intent(context(), ContactUserActivity.class).putExtra("department", "Science"));
		((EditText) users.findViewById(R.id.contactuser_search_edittext)).setText("m");
		// Science has no saved contacts, so typing a search still leaves the staff list without an
		// adapter.
		assertNull(((ListView) users.findViewById(R.id.contactuser_listview)).getAdapter());
	}

	// each row's texts of the given ids, space separated, rows ending with "|"
	private String rows(ListView list, int... ids) {
		// texts joins each id's text with |, and rows turns those bars into spaces and trims, e.g.
		// Mathematics and 3 give Mathematics|3|, then Mathematics 3|.
		layout(list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			sb.append(texts(list.getChildAt(i), ids).replace('|', ' ').trim()).append('|');
		}
		return sb.toString();
	}

	private String texts(View v, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			sb.append(((TextView) v.findViewById(id)).getText()).append('|');
		}
		return sb.toString();
	}
}
