/*
 * Drives the bed-availability screen opened from the home search tab, first for the hospital the
 * app starts with and then for one returned by the hospital chooser. The list fills asynchronously
 * from the test backend, so each check polls with idleUntil and finds rows by department name, not
 * by position.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.BookDoctorTest.idleUntil;
import static com.valdavel.doctorQH.activity.BookDoctorTest.next;
import static com.valdavel.doctorQH.activity.BookDoctorTest.row;
import static com.valdavel.doctorQH.activity.BookDoctorTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import backend.WithBackend;

/** Free beds from the search tab: per department of the saved hospital, then of another one picked. */
@RunWith(RobolectricTestRunner.class)
public class HospitalBedDetailTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		// Logs in before each test through BookDoctorTest's shared step, so the bed screen opens
		// as a logged-in user.
		BookDoctorTest.login();
	}

	@Test
	public void listsFreeBedsPerDepartmentOfTheChosenHospital() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.home_tab_search).performClick();
		// Runs the work posted by the tab switch, so the search tab's buttons exist before one is
		// clicked.
		ShadowLooper.idleMainLooper();
		home.findViewById(R.id.search_bed_price).performClick();
		// next() hands over the intent the home screen started, so the bed screen is built exactly
		// as it was launched.
		HospitalBedDetailActivity beds = Robolectric.buildActivity(HospitalBedDetailActivity.class, next(home, HospitalBedDetailActivity.class)).setup().get();

		// S_07061
		final ListView list = (ListView) beds.findViewById(R.id.grid);
		// Waiting for a row that only the first hospital's answer contains makes sure the list is
		// filled before it is read.
		idleUntil(() -> row(list, "眼科") >= 0);
		// row() gives a position or -1; this department's rendered row must mention its free-bed
		// figure, 5.
		assertTrue(text(list.getAdapter().getView(row(list, "内科"), null, list)).contains("5"));
		// A department that belongs only to the other hospital must not appear yet.
		assertEquals(-1, row(list, "针灸科"));

		beds.findViewById(R.id.hospital_bed_switch).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(beds).getNextStartedActivityForResult();
		assertEquals(ChooseHospitalActivity.class.getName(), pick.intent.getComponent().getClassName());
		// Feeding the chooser's result back by hand, with a new code and name, must make the
		// screen reload for that hospital.
		shadowOf(beds).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("hospital_code", "1002").putExtra("hospital_name", "市中医医院"));
		idleUntil(() -> row(list, "针灸科") >= 0);
		// The first hospital's rows are replaced, not appended to.
		assertEquals(-1, row(list, "内科"));
	}
}
