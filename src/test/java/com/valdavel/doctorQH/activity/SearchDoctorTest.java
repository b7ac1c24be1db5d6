/*
 * Follows the booking search path from the chooser's extra text into the search screen, whose
 * department, date and shift produce a doctor-list intent carrying department_code and treat_bc.
 * The test then checks the filtered doctor list and the treat_date and doctor_code values left in
 * shared preferences. It also checks the doctor's number grid, which opens without passing through
 * a date list, and finally the profile opened by a long press. Login and the navigation helpers
 * are shared with BookDoctorTest.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.BookDoctorTest.idleUntil;
import static com.valdavel.doctorQH.activity.BookDoctorTest.next;
import static com.valdavel.doctorQH.activity.BookDoctorTest.row;
import static com.valdavel.doctorQH.activity.BookDoctorTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.WithBackend;

/** Search from the booking screen: department, date and shift pick the doctors free then, and the date skips the date list. */
@RunWith(RobolectricTestRunner.class)
public class SearchDoctorTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		BookDoctorTest.login();
	}

	@Test
	public void aDateAndShiftListOnlyDoctorsFreeThenAndLeadStraightToTheirNumbers() throws Exception {
		ChooseActivity choose = Robolectric.buildActivity(ChooseActivity.class).setup().get();
		choose.findViewById(R.id.extra_text).performClick();
		SearchDoctorActivity search = Robolectric.buildActivity(SearchDoctorActivity.class, next(choose, SearchDoctorActivity.class)).setup().get();

		// S_01020 fills the department spinner (内科 first); the date picker writes yyyy-MM-dd; shift 上午班 is the first
		idleUntil(() -> ((TextView) search.findViewById(R.id.department)).getText().toString().startsWith("内科"));
		((TextView) search.findViewById(R.id.treat_date)).setText("2026-12-30");
		// The date is set as text in the yyyy-MM-dd form the picker writes, and the shift is left
		// at its first entry, so the intent should carry department D01 and treat_bc "1".
		search.findViewById(R.id.btn_search).performClick();
		Intent found = next(search, SubscribeDoctorActivity.class);
		assertEquals("D01", found.getStringExtra("department_code"));
		assertEquals("1", found.getStringExtra("treat_bc"));
		SubscribeDoctorActivity doctors = Robolectric.buildActivity(SubscribeDoctorActivity.class, found).setup().get();

		// S_01030: only 张医生 has a morning number that day
		ListView list = (ListView) doctors.findViewById(R.id.subscribe_doctor_doctors);
		// The row is tapped first, then the count check shows that this doctor was the only one
		// listed.
		tapRow(list, "张医生");
		assertEquals(1, list.getAdapter().getCount());
		// Choosing the doctor leaves the date and the doctor code in the app's shared preferences;
		// these asserts read them back from there.
		SharedPreferences prefs = doctors.getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
		assertEquals("2026-12-30", prefs.getString("treat_date", null));
		assertEquals("doc1", prefs.getString("doctor_code", null));
		DoctorWorkActivity work = Robolectric.buildActivity(DoctorWorkActivity.class, next(doctors, DoctorWorkActivity.class)).setup().get();
		final AbsListView grid = (AbsListView) work.findViewById(R.id.grid);
		// Waits for the "1 号" cell, then asserts it is the only number on the grid for that
		// morning.
		idleUntil(() -> row(grid, "1 号") >= 0);
		assertEquals(1, grid.getAdapter().getCount());

		// a long press shows the doctor's profile (S_01032)
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// The long press on row 0 started the profile screen; its whole content is searched as
		// text until the expected specialty appears.
		DoctorInfoActivity info = Robolectric.buildActivity(DoctorInfoActivity.class, next(doctors, DoctorInfoActivity.class)).setup().get();
		idleUntil(() -> BookDoctorTest.text(info.findViewById(android.R.id.content)).contains("擅长高血压"));
	}
}
