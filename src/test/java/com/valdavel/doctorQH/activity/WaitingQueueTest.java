/*
 * Follows the waiting-queue flow from the home tile through a department picker, the queue screen
 * and a doctor picker, all against the inherited backend. BookDoctorTest supplies login, next,
 * row, tapRow and idleUntil. The pickers are started for a result, and their results are handed
 * back by hand with receiveResult, because Robolectric records such starts without running them.
 * The test checks which patients the queue list shows for the whole department and again after one
 * doctor is chosen.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.BookDoctorTest.idleUntil;
import static com.valdavel.doctorQH.activity.BookDoctorTest.next;
import static com.valdavel.doctorQH.activity.BookDoctorTest.row;
import static com.valdavel.doctorQH.activity.BookDoctorTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import backend.WithBackend;

/** The waiting queue from the home tile: department → queue of all its doctors → one doctor's queue. */
@RunWith(RobolectricTestRunner.class)
public class WaitingQueueTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		// The home screen and the queue requests run as a logged-in user.
		BookDoctorTest.login();
	}

	@Test
	public void aDepartmentsQueueNarrowsToTheChosenDoctor() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.homepage_wait_doctor).performClick();
		// next yields the intent the home screen started for the query screen.
		QueryWaitDoctorActivity query = Robolectric.buildActivity(QueryWaitDoctorActivity.class, next(home, QueryWaitDoctorActivity.class)).setup().get();

		// the department, from the hospital's list (S_01020)
		query.findViewById(R.id.query_report_user).performClick();
		// The picker's intent serves twice: it builds the picker and routes the picker's result
		// back to the query screen.
		ShadowActivity.IntentForResult pick = shadowOf(query).getNextStartedActivityForResult();
		assertEquals(SubscribeDepartmentActivity.class.getName(), pick.intent.getComponent().getClassName());
		SubscribeDepartmentActivity departments = Robolectric.buildActivity(SubscribeDepartmentActivity.class, pick.intent).setup().get();
		tapRow((ListView) departments.findViewById(R.id.choose_list_left), "内科");
		assertEquals(Activity.RESULT_OK, shadowOf(departments).getResultCode());
		// Hands the picker's result intent to the query screen, which then shows the chosen
		// department's name.
		shadowOf(query).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(departments).getResultIntent());
		assertEquals("内科", ((TextView) query.findViewById(R.id.query_report_user)).getText().toString());

		// S_07051: everyone waiting in 内科
		query.findViewById(R.id.btn_bill_query).performClick();
		Intent queueIntent = next(query, WaitingSearchActivity.class);
		// The chosen department reaches the queue screen as code D01.
		assertEquals("D01", queueIntent.getStringExtra("department_code"));
		ActivityController<WaitingSearchActivity> c = Robolectric.buildActivity(WaitingSearchActivity.class, queueIntent).setup();
		WaitingSearchActivity queue = c.get();
		final ListView list = (ListView) queue.findViewById(R.id.grid);
		// The department queue lists patients across its doctors. One patient from another queue
		// must not appear.
		idleUntil(() -> row(list, "赵五") >= 0);
		assertTrue(row(list, "李四") >= 0);
		assertEquals(-1, row(list, "钱六"));

		// S_07050: the department's doctors, "所有医生" first; choosing 张医生 shows only his queue
		queue.findViewById(R.id.title_text).performClick();
		ShadowActivity.IntentForResult pickDoctor = shadowOf(queue).getNextStartedActivityForResult();
		ChooseWaitDoctorActivity doctors = Robolectric.buildActivity(ChooseWaitDoctorActivity.class, pickDoctor.intent).setup().get();
		ListView doctorList = (ListView) doctors.findViewById(R.id.choose_list_left);
		tapRow(doctorList, "张医生");
		// The all-doctors entry is row 0, and the list has three rows in all.
		assertEquals(0, row(doctorList, "所有医生"));
		assertEquals(3, doctorList.getAdapter().getCount());
		// After the doctor result comes back, the queue reloads.
		shadowOf(queue).receiveResult(pickDoctor.intent, Activity.RESULT_OK, shadowOf(doctors).getResultIntent());
		// One patient drops out, another appears, and a third stays.
		idleUntil(() -> row(list, "赵五") == -1 && row(list, "张三") >= 0);
		assertTrue(row(list, "李四") >= 0);
		// Runs the queue screen's pause, stop and destroy before the test ends.
		c.pause().stop().destroy();
	}
}
