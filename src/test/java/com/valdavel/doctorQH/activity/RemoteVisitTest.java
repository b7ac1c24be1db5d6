/*
 * Covers remote visit applications as a seeded account at hospital 1001. openRecords opens
 * RemoteRecordActivity from the home tile and waits for its list. In the first test a new
 * application is made: the patient comes from the form's private popup, the hospital chooser's
 * result is handed back directly, and then bed and department load. pickTime fills both times
 * through the picker dialog, and submit confirms the success dialog and passes the form's result
 * back so the records reload with the new row first. The second test opens a rejected application
 * with its patient fixed. Reversed times are refused before any resubmit request, then corrected
 * times resubmit it in place. codes() shows which requests were sent after a given point.
 */
package com.valdavel.doctorQH.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.support.v7.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.lib.MipcaActivityCaptureTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import backend.Backend;
import backend.WithBackend;
import cn.pedant.SweetAlert.SweetAlertDialog;

/** Remote visits from the home tile: apply for a visit, see it in my applications, resubmit a rejected one. */
@RunWith(RobolectricTestRunner.class)
public class RemoteVisitTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		// The hospital is written after logging in, so this value is the one the screens read.
		AccountSteps.logIn(AccountSteps.ROLE_01, AccountSteps.SEED_PWD);
		AccountSteps.prefs().edit().putString("hospital_code", "1001").commit();
	}

	/**
	 * Like a content-only lookup, but also matches the title text, since the confirmation messages
	 * below may sit in either field.
	 */
	private static SweetAlertDialog sweet(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof SweetAlertDialog && d.isShowing()
					&& (text.equals(((SweetAlertDialog) d).getTitleText()) || text.equals(((SweetAlertDialog) d).getContentText())))
				return (SweetAlertDialog) d;
		return null;
	}

	/** The codes of the requests served since the given count. */
	private List<String> codes(int from) {
		// Collects the request code (index 0) of every request recorded at or after position from,
		// in order.
		List<String> codes = new ArrayList<>();
		for (String[] r : backend.requests.subList(from, backend.requests.size())) codes.add(r[0]);
		return codes;
	}

	private static RemoteRecordActivity openRecords() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.homepage_remote_visit).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(RemoteRecordActivity.class.getName(), next.getComponent().getClassName());
		final RemoteRecordActivity records = Robolectric.buildActivity(RemoteRecordActivity.class, next).setup().get();
		// Waits for at least one row so callers can read the list straight away.
		MipcaActivityCaptureTest.idleUntil(() -> list(records).getAdapter().getCount() > 0);
		return records;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.lv_remote_record);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Picks a time in the form's picker dialog: the given day from today, at 10:00 plus the given hours. */
	private static void pickTime(Activity a, int id, int days, int hours) {
		a.findViewById(id).performClick();
		// The picker dialog is the latest alert dialog; its view holds a DatePicker as child 0 and
		// a TimePicker as child 1.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup pickers = (ViewGroup) shadowOf(d).getView();
		Calendar c = Calendar.getInstance();
		// Day offset from today; Calendar.MONTH is zero-based, as updateDate expects. For example,
		// days 2 and hours 4 pick the day after tomorrow at 14:00.
		c.add(Calendar.DAY_OF_MONTH, days);
		((DatePicker) pickers.getChildAt(0)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		((android.widget.TimePicker) pickers.getChildAt(1)).setCurrentHour(10 + hours);
		((android.widget.TimePicker) pickers.getChildAt(1)).setCurrentMinute(0);
		// The positive button writes the picked time into the form field.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog posted before the caller reads the field.
		ShadowLooper.idleMainLooper();
	}

	/** Submits the form, confirms the success dialog and hands the result back to my applications. */
	private static void submit(RemoteRecordActivity records, Intent create, final RemoteCreateActivity form, String answer) throws Exception {
		form.findViewById(R.id.remote_submit).performClick();
		MipcaActivityCaptureTest.idleUntil(() -> sweet(answer) != null);
		// Confirming the dialog is what finishes the form with RESULT_OK.
		sweet(answer).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The original create intent is passed so that the records screen matches its request and
		// reloads.
		shadowOf(records).receiveResult(create, Activity.RESULT_OK, shadowOf(form).getResultIntent());
	}

	@Test
	public void applyingForAVisitShowsItFirstInMyApplicationsAwaitingReview() throws Exception {
		final RemoteRecordActivity records = openRecords();
		// One earlier application exists before applying.
		assertEquals(1, list(records).getAdapter().getCount());

		records.findViewById(R.id.title_confirm).performClick();
		Intent create = shadowOf(records).getNextStartedActivity();
		assertEquals(RemoteCreateActivity.class.getName(), create.getComponent().getClassName());
		final RemoteCreateActivity form = Robolectric.buildActivity(RemoteCreateActivity.class, create).setup().get();

		// the patient from the user's family (S_03010), the hospital from the chooser, then the inpatient record (RVS_00004)
		form.findViewById(R.id.tv_select_patient).performClick();
		Field popup = RemoteCreateActivity.class.getDeclaredField("popup");
		popup.setAccessible(true);
		final PopupMenu people = (PopupMenu) popup.get(form);
		MipcaActivityCaptureTest.idleUntil(() -> people.getMenu().size() > 0);
		assertEquals("王芳", people.getMenu().getItem(0).getTitle().toString());
		// Uses the item's own id rather than assuming a numbering.
		people.getMenu().performIdentifierAction(people.getMenu().getItem(0).getItemId(), 0);
		form.findViewById(R.id.tv_select_hospital).performClick();
		Intent choose = shadowOf(form).getNextStartedActivity();
		assertEquals(ChooseHospitalActivity.class.getName(), choose.getComponent().getClassName());
		// Stands in for ChooseHospitalActivity's reply; the chooser itself is never built.
		shadowOf(form).receiveResult(choose, Activity.RESULT_OK,
				new Intent().putExtra("hospital_code", "1001").putExtra("hospital_name", "市第一人民医院"));
		// Bed and department load only after both the patient and the hospital are known.
		MipcaActivityCaptureTest.idleUntil(() -> text(form.getWindow().getDecorView(), R.id.tv_patient_bed_code).length() > 0);
		assertEquals("12床", text(form.getWindow().getDecorView(), R.id.tv_patient_bed_code));
		assertEquals("心内科", text(form.getWindow().getDecorView(), R.id.doctor_confirm_department));

		// Tomorrow from 10:00 to 11:00.
		pickTime(form, R.id.remote_start_time, 1, 0);
		pickTime(form, R.id.remote_end_time, 1, 1);
		submit(records, create, form, "申请已提交，请等待审核");

		// The reload after the result shows two rows, with the new application first.
		MipcaActivityCaptureTest.idleUntil(() -> list(records).getAdapter().getCount() == 2);
		View row = list(records).getAdapter().getView(0, null, list(records));
		assertEquals("待审核", text(row, R.id.tv_record_state));
		assertEquals("王芳", text(row, R.id.tv_patient_name));
		assertEquals("12床", text(row, R.id.tv_hospital_bed));
		assertTrue(text(row, R.id.tv_request_start).endsWith(" 10:00:00"));
		// The stored row is found by applicant id and pending status; its department and phone
		// come from fetched data, not from typing.
		JsonObject stored = backend.where("remote_visits", "APPLICANTIDENTITYID", "5004", "STATUS", "1").get(0).getAsJsonObject();
		assertEquals("0301", Backend.str(stored, "DEPART"));
		assertEquals("13800000004", Backend.str(stored, "APPLICANTPHONE"));
	}

	@Test
	public void aRejectedApplicationIsResubmittedWithNewTimes() throws Exception {
		final RemoteRecordActivity records = openRecords();
		// The seeded rejected application is the first row, with its return reason shown.
		View rejected = list(records).getAdapter().getView(0, null, list(records));
		assertEquals("未通过", text(rejected, R.id.tv_record_state));
		assertEquals("退回原因：探视时间不在开放时段", text(rejected, R.id.tv_reason));

		rejected.performClick();
		Intent create = shadowOf(records).getNextStartedActivity();
		final RemoteCreateActivity form = Robolectric.buildActivity(RemoteCreateActivity.class, create).setup().get();
		assertEquals("探视对象:王芳", text(form.getWindow().getDecorView(), R.id.tv_patient_name));
		// A resubmission keeps its patient, so the patient picker is hidden.
		assertEquals(View.GONE, form.findViewById(R.id.tv_select_patient).getVisibility());
		MipcaActivityCaptureTest.idleUntil(() -> text(form.getWindow().getDecorView(), R.id.tv_patient_bed_code).length() > 0);

		// an end before the start is refused on the form, with no request
		int sent = backend.requests.size();
		pickTime(form, R.id.remote_start_time, 2, 3);
		// The end is an hour before the start, two days from now.
		pickTime(form, R.id.remote_end_time, 2, 2);
		form.findViewById(R.id.remote_submit).performClick();
		MipcaActivityCaptureTest.idleUntil(() -> sweet("开始时间必须早于结束时间") != null);
		assertNotNull(sweet("开始时间必须早于结束时间"));
		assertFalse(codes(sent).contains("RVS_00009"));
		// Cancelling dismisses the error so it does not linger for later lookups.
		sweet("开始时间必须早于结束时间").cancel();

		// The end moves to 14:00, after the 13:00 start.
		pickTime(form, R.id.remote_end_time, 2, 4);
		submit(records, create, form, "重新申请已提交");
		assertTrue(codes(sent).contains("RVS_00009"));
		JsonObject visit = backend.where("remote_visits", "ID", "rv1").get(0).getAsJsonObject();
		assertEquals("1", Backend.str(visit, "STATUS"));
		assertTrue(Backend.str(visit, "APPLYVISITENDTIME").endsWith(" 14:00:00"));

		// Resubmitting updates the existing application, so the list still has one row, now
		// pending.
		MipcaActivityCaptureTest.idleUntil(() -> list(records).getAdapter().getCount() == 1);
		assertEquals("待审核", text(list(records).getAdapter().getView(0, null, list(records)), R.id.tv_record_state));
	}
}
