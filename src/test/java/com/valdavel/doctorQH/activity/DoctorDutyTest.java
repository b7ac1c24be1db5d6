/*
 * Tests the duty roster opened from the home page tile. A department is picked in
 * ChooseDepartmentActivity, its result is handed back to the roster by hand, and the shift
 * containers of both weeks are checked by weekday and shift. The second test builds the roster
 * with a hospital in its intent and checks that the department chooser lists that hospital's
 * departments rather than those of the saved preferences. The shared steps are imported from
 * BookDoctorTest.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.BookDoctorTest.idleUntil;
import static com.valdavel.doctorQH.activity.BookDoctorTest.next;
import static com.valdavel.doctorQH.activity.BookDoctorTest.row;
import static com.valdavel.doctorQH.activity.BookDoctorTest.tapRow;
import static com.valdavel.doctorQH.activity.BookDoctorTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import backend.WithBackend;

/** The duty roster from the home tile: pick a department, see who works each shift this week and next. */
@RunWith(RobolectricTestRunner.class)
public class DoctorDutyTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		// Both tests start from the session BookDoctorTest sets up.
		BookDoctorTest.login();
	}

	private static LinearLayout shift(Activity a, int week, int shift) {
		// The week container is found first and the shift inside it second. Each shift id exists
		// in both weeks, so looking it up on the activity alone would reach only one of them.
		return (LinearLayout) a.findViewById(week).findViewById(shift);
	}

	@Test
	public void aDepartmentsRosterFillsBothWeeksByWeekdayAndShift() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.homepage_doctor_duty).performClick();
		final DoctorDutyActivity duty = Robolectric.buildActivity(DoctorDutyActivity.class, next(home, DoctorDutyActivity.class)).setup().get();

		TextView department = (TextView) duty.findViewById(R.id.extra_text);
		department.performClick();
		// The chooser is started for a result. The IntentForResult is kept so its request intent
		// can be passed back with the result.
		ShadowActivity.IntentForResult pick = shadowOf(duty).getNextStartedActivityForResult();
		ChooseDepartmentActivity choose = Robolectric.buildActivity(ChooseDepartmentActivity.class, pick.intent).setup().get();
		tapRow((ListView) choose.findViewById(R.id.choose_list_left), "内科");
		// Robolectric does not carry results between separately built activities, so the chooser's
		// result intent is delivered by hand. Only after this does the roster show the department
		// and load its shifts.
		shadowOf(duty).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		assertEquals("内科", department.getText().toString());

		// S_00105: Monday AM 张医生, PM 王医生; Wednesday AM 王医生 stopped; 眼科's 李医生 nowhere
		idleUntil(() -> shift(duty, R.id.next_week, R.id.doctor_am_01).getChildCount() > 0);
		// Per the comment above, suffix _01 is Monday and _03 is Wednesday. The _02 morning must
		// stay without children when nobody is on duty.
		for (int week : new int[]{R.id.current_week, R.id.next_week}) {
			assertEquals("张医生", text(shift(duty, week, R.id.doctor_am_01)).trim());
			assertEquals("王医生", text(shift(duty, week, R.id.doctor_pm_01)).trim());
			TextView stopped = (TextView) shift(duty, week, R.id.doctor_am_03).getChildAt(0);
			assertEquals("王医生", stopped.getText().toString());
			// A stopped shift keeps the doctor's name but draws it in the stop colour, compared
			// here as an int colour.
			assertEquals(duty.getResources().getColor(R.color.doctor_duty_stop), stopped.getCurrentTextColor());
			assertEquals(0, shift(duty, week, R.id.doctor_am_02).getChildCount());
		}
		// The text of the whole root view is searched, so another department's doctor may appear
		// nowhere on the screen, not just in no shift.
		assertTrue(text(duty.findViewById(R.id.root_view)).indexOf("李医生") < 0);
	}

	@Test
	public void theDepartmentsComeFromTheHospitalOfTheRosterNotTheSavedOne() throws Exception {
		// This hospital differs from the one stored by login, which is what lets the test tell the
		// two sources apart.
		android.content.Intent intent = new android.content.Intent().putExtra("hospital_code", "1002").putExtra("hospital_name", "市中医医院");
		DoctorDutyActivity duty = Robolectric.buildActivity(DoctorDutyActivity.class, intent).setup().get();
		duty.findViewById(R.id.extra_text).performClick();
		ChooseDepartmentActivity choose = Robolectric.buildActivity(ChooseDepartmentActivity.class,
				shadowOf(duty).getNextStartedActivityForResult().intent).setup().get();
		ListView list = (ListView) choose.findViewById(R.id.choose_list_left);
		idleUntil(() -> list.getAdapter().getCount() > 0);
		assertTrue(row(list, "针灸科") >= 0);
		// row gives -1 when no row has that text, so this hospital's list lacks the department
		// that the first hospital offers.
		assertEquals(-1, row(list, "内科"));
	}
}
