/*
 * Tests the report query screen through ReportSteps helpers: logIn, tile to get the tile's intent,
 * open to build the activity, idleUntil and dialog. The first test picks the family member from
 * the private popup menu, chooses the second radio option, and is refused until the member's
 * exam_open flag is set on the live backend row; after that, TestReportActivity opens with her id
 * and name. The second test opens the same screen from the pay tile. The query starts
 * BeHospitalizedActivity with the amount owed, bed, name and days in hospital, and once the stay
 * is marked discharged it shows a no-fees dialog instead.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.ReportSteps.dialog;
import static com.valdavel.doctorQH.activity.ReportSteps.idleUntil;
import static com.valdavel.doctorQH.activity.ReportSteps.logIn;
import static com.valdavel.doctorQH.activity.ReportSteps.open;
import static com.valdavel.doctorQH.activity.ReportSteps.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import backend.WithBackend;

/** The report query screen: whose reports may be seen, and the inpatient fees of the pay tile. */
@RunWith(RobolectricTestRunner.class)
public class QueryReportActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		logIn();
	}

	/**
	 * Returns the first matching row as the live object the backend serves, so addProperty on it
	 * changes later answers; get(0) throws when nothing matches.
	 */
	private JsonObject row(String table, String field, String value) {
		return backend.where(table, field, value).get(0).getAsJsonObject();
	}

	@Test
	public void aFamilyMembersReportsOpenOnlyIfSheAllowsIt() throws Exception {
		final QueryReportActivity q = open(tile(R.id.homepage_checkandtest));
		q.findViewById(R.id.query_report_user).performClick();
		// ReflectionHelpers reads the private popup field, which exists only after the click
		// above.
		final PopupMenu members = ReflectionHelpers.getField(q, "popup");
		idleUntil(() -> members.getMenu().size() == 2);
		// Position 1 is the family member; position 0 is the logged-in user.
		assertEquals("王芳", members.getMenu().getItem(1).getTitle().toString());
		members.getMenu().performIdentifierAction(1, 0);
		assertEquals("王芳", ((TextView) q.findViewById(R.id.query_report_user)).getText().toString());
		// The second radio option is the one that leads to TestReportActivity below.
		q.findViewById(R.id.query_report_radiobutton2).performClick();

		// she has not opened her reports to others (S_00044)
		q.findViewById(R.id.btn_bill_query).performClick();
		// Waits for this exact text rather than for any toast, because an earlier toast could
		// already be the latest.
		idleUntil(() -> "抱歉,你没有权限查看!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("抱歉,你没有权限查看!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(q).getNextStartedActivity());

		// once she has, her lab reports open
		row("users", "identy_id", "511502196507084329").addProperty("exam_open", "1");
		q.findViewById(R.id.btn_bill_query).performClick();
		idleUntil(() -> shadowOf(q).peekNextStartedActivity() != null);
		Intent reports = shadowOf(q).getNextStartedActivity();
		assertEquals(TestReportActivity.class.getName(), reports.getComponent().getClassName());
		assertEquals("511502196507084329", reports.getStringExtra("identyId"));
		assertEquals("王芳", reports.getStringExtra("user_name"));
	}

	@Test
	public void theInpatientFeesShowWhatIsOwedUntilDischarge() throws Exception {
		// The pay tile opens the same activity class; its second radio option leads to the
		// inpatient fees.
		final QueryReportActivity q = open(tile(R.id.homepage_pay));
		q.findViewById(R.id.query_report_radiobutton2).performClick();
		q.findViewById(R.id.btn_bill_query).performClick();
		idleUntil(() -> shadowOf(q).peekNextStartedActivity() != null);
		Intent fees = shadowOf(q).getNextStartedActivity();
		assertEquals(BeHospitalizedActivity.class.getName(), fees.getComponent().getClassName());
		assertEquals("650.50", fees.getStringExtra("arrears_fee"));
		assertEquals("12", fees.getStringExtra("bed_no"));
		assertEquals("张三", fees.getStringExtra("patient_name"));
		// The expected day count is computed from today's clock at run time, as whole days since
		// admission, so the assertion keeps holding on any day it runs.
		assertEquals(String.valueOf(ChronoUnit.DAYS.between(LocalDate.parse("2026-12-10"), LocalDate.now())), fees.getStringExtra("days"));

		// Marks the inpatient row as discharged; the same button must now report nothing owed.
		row("inpatients", "treat_no", "Z20261210").addProperty("discharged", "1");
		q.findViewById(R.id.btn_bill_query).performClick();
		idleUntil(() -> dialog("无待缴费用") != null);
		assertNotNull(dialog("无待缴费用"));
		assertNull(shadowOf(q).getNextStartedActivity());
	}
}
