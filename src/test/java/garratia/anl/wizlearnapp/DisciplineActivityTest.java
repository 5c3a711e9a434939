/*
 * Drives the discipline screen through its level and class spinners, then follows the chosen class
 * into the student report screens. The test signs in and checks that Next refuses to move on while
 * no class is chosen. It then waits for the level spinner to fill, picks a level, waits for that
 * level's classes, picks one and reads the extras of the intent that Next starts. That first
 * intent then starts StudReportActivity, whose Next leads to StudReportDesActivity and its date
 * picker. The two private helpers are shared steps: one changes the level and waits for its
 * classes, the other asserts that Next asks for a class.
 */
package garratia.anl.wizlearnapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import garratia.anl.Fragment.DatePickerFragment;

public class DisciplineActivityTest extends AppTestBase {

	@Test
	public void levelClassReportAndDate() throws Exception {
		signIn("u1001", "2");
		DisciplineActivity discipline = start(DisciplineActivity.class);
		discipline.findViewById(R.id.discipline_next_btn).performClick();
		// With nothing chosen, Next only shows a toast, and the null from nextStarted confirms
		// that no activity was started.
		assertEquals("You have to choose a class.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(discipline));

		final Spinner level = (Spinner) discipline.findViewById(R.id.discipline_level_spinner);
		final Spinner clazz = (Spinner) discipline.findViewById(R.id.discipline_class_spinner);
		// The level spinner fills later, so selecting position 2 has to wait until its adapter
		// holds five rows, or the selection could land on an empty adapter.
		waitFor(new Check() {
			public boolean done() {
				return level.getAdapter().getCount() == 5;
			}
		});
		// Level position 2 reloads the class spinner with three rows, and class position 2 of
		// those is what the extras below report as class 2B with child puid c2b.
		level.setSelection(2);
		waitFor(new Check() {
			public boolean done() {
				return clazz.getAdapter().getCount() == 3;
			}
		});
		clazz.setSelection(2);
		waitFor(new Check() {
			public boolean done() {
				return true;
			}
		});
		discipline.findViewById(R.id.discipline_next_btn).performClick();
		Intent intent = nextStarted(discipline);
		assertEquals("c2b", intent.getStringExtra("child_puid"));
		assertEquals("2B", intent.getStringExtra("class"));

		// another level: its classes start at the prompt, and Next asks for a class again
		chooseLevel(discipline, 1, 4);
		assertEquals(0, clazz.getSelectedItemPosition());
		assertClassAsked(discipline);
		// Level position 4 loads a single row, which is the prompt at position 0, so Next still
		// asks for a class.
		chooseLevel(discipline, 4, 1);
		assertClassAsked(discipline);
		// Going back to level position 1 and picking class position 2 gives 1B, so the class extra
		// follows the latest level rather than the first choice.
		chooseLevel(discipline, 1, 4);
		clazz.setSelection(2);
		waitFor(new Check() {
			public boolean done() {
				return true;
			}
		});
		discipline.findViewById(R.id.discipline_next_btn).performClick();
		assertEquals("1B", nextStarted(discipline).getStringExtra("class"));

		// The report is started with the intent from the first Next, so its class label must show
		// 2B from that intent's class extra.
		StudReportActivity report = start(StudReportActivity.class, intent);
		assertEquals("2B", ((TextView) report.findViewById(R.id.stud_report_class_tv)).getText().toString());
		report.findViewById(R.id.stud_report_next_btn).performClick();
		StudReportDesActivity des = start(StudReportDesActivity.class, nextStarted(report));
		// The date text opens a picker fragment tagged datePicker, and executePendingTransactions
		// commits it so that findFragmentByTag can return it.
		des.calenderText.performClick();
		des.getFragmentManager().executePendingTransactions();
		((DatePickerFragment) des.getFragmentManager().findFragmentByTag("datePicker")).onDateSet(null, 2026, 8, 7);
		// onDateSet takes a zero-based month, so the 8 passed above is written as 09 in the
		// year-month-day text.
		assertEquals("2026-09-07", des.calenderText.getText().toString());
	}

	/**
	 * Selects a level and waits until the class spinner is visible and holds classCount rows,
	 * prompt included, so callers act on the new level's classes.
	 */
	private void chooseLevel(DisciplineActivity discipline, int position, final int classCount) throws Exception {
		final Spinner clazz = (Spinner) discipline.findViewById(R.id.discipline_class_spinner);
		((Spinner) discipline.findViewById(R.id.discipline_level_spinner)).setSelection(position);
		waitFor(new Check() {
			public boolean done() {
				return clazz.getVisibility() == View.VISIBLE && clazz.getAdapter().getCount() == classCount;
			}
		});
	}

	private void assertClassAsked(DisciplineActivity discipline) {
		// The reset makes the toast read below the one from this click, not an earlier toast with
		// the same text.
		ShadowToast.reset();
		discipline.findViewById(R.id.discipline_next_btn).performClick();
		assertEquals("You have to choose a class.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(discipline));
	}
}
