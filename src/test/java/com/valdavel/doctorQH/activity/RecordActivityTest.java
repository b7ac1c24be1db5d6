/*
 * Follows visit records across three screens. The record tile opens QueryCostActivity, whose query
 * starts RecordActivity with the patient's visits. Tapping a visit yields an intent carrying its
 * treat_no, and that intent opens RecordDetailActivity, which puts the diagnosis in its title and
 * shows one list under tabs for drugs, disposals and checks. The ReportSteps helpers rows and tap
 * wait for a row count and return the intent a row tap starts. A second test logs in through
 * AccountSteps instead and checks the name and sex labels on HealthRecordActivity.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.ReportSteps.logIn;
import static com.valdavel.doctorQH.activity.ReportSteps.open;
import static com.valdavel.doctorQH.activity.ReportSteps.rows;
import static com.valdavel.doctorQH.activity.ReportSteps.tap;
import static com.valdavel.doctorQH.activity.ReportSteps.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.WithBackend;

/** Visit records: the visits of a patient, and one visit's drugs, disposals and checks. */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		logIn();
	}

	/**
	 * Inflates the row through the adapter with no recycled view, so each call reads a freshly
	 * bound row.
	 */
	private static String cell(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void aVisitFromTheHomeTileShowsItsDrugsDisposalsAndChecks() throws Exception {
		QueryCostActivity q = open(tile(R.id.homepage_record));
		q.findViewById(R.id.btn_bill_query).performClick();
		RecordActivity r = open(shadowOf(q).getNextStartedActivity());
		// Two visits; the first is an outpatient one.
		ListView visits = rows(r, R.id.record_list, 2);
		assertEquals("门诊", cell(visits, 0, R.id.treat_type));
		Intent visit = tap(r, visits, 0);
		assertEquals("V1001", visit.getStringExtra("treat_no"));

		RecordDetailActivity d = open(visit);
		assertTrue(((TextView) d.findViewById(R.id.title_text)).getText().toString().endsWith("诊断：原发性高血压"));
		// Android's TabHost opens the first tab as it is added; Robolectric's shadow of it only on setCurrentTab
		TabHost tabs = (TabHost) d.findViewById(R.id.tab_host);
		tabs.setCurrentTab(0);
		// One ListView serves all three tabs, so items stays valid after tab switches and always
		// reflects the current tab once rows has waited for that tab's count.
		ListView items = rows(d, R.id.record_detail_list, 2);
		// The second drug row shows its quantity joined with its unit.
		assertEquals("数量：2 × 盒", cell(items, 1, R.id.count));
		tabs.setCurrentTab(1);
		rows(d, R.id.record_detail_list, 1);
		assertEquals("静脉采血", cell(items, 0, R.id.item_name));
		tabs.setCurrentTab(2);
		rows(d, R.id.record_detail_list, 2);
		assertEquals("检验", cell(items, 0, R.id.item_type));
	}

	@Test
	public void theHealthRecordShowsTheUserAsLoggedIn() throws Exception {
		// AccountSteps.logIn replaces the ReportSteps login from setUp, so the health record shows
		// that account's user.
		AccountSteps.logIn();
		HealthRecordActivity h = Robolectric.buildActivity(HealthRecordActivity.class).setup().get();
		assertEquals("姓名：王强", ((TextView) h.findViewById(R.id.health_record_name)).getText().toString());
		assertEquals("性别：男", ((TextView) h.findViewById(R.id.health_record_sex)).getText().toString());
	}
}
