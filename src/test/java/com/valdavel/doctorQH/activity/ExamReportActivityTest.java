/*
 * Tests the exam comparison screen. compare opens the user's exam list through the checkup tile
 * and QueryCostActivity, switches on ticking, ticks the given rows and starts the comparison. The
 * tests then read the URL the report WebView last loaded and, from the items tab, the URL of one
 * item's page. With one tick, the second exam's fields go out empty. The steps come from
 * ReportSteps.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.ReportSteps.idleUntil;
import static com.valdavel.doctorQH.activity.ReportSteps.logIn;
import static com.valdavel.doctorQH.activity.ReportSteps.open;
import static com.valdavel.doctorQH.activity.ReportSteps.rows;
import static com.valdavel.doctorQH.activity.ReportSteps.tap;
import static com.valdavel.doctorQH.activity.ReportSteps.tile;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.webview.SimpleWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.WithBackend;

/** Physical exams compared from the user's exam list: the report page for the ticked exams, and each item's page. */
@RunWith(RobolectricTestRunner.class)
public class ExamReportActivityTest extends WithBackend {

	/**
	 * Base of every expected report URL; each assertion appends a page name and its query.
	 */
	private static final String JSP = "http://app.report-service.example:8088/rmc/";
	@Before
	public void setUp() throws Exception {
		// Both tests run as the user logged in here.
		logIn();
	}

	/** The user's exams from the checkup tile: 对比, the given rows ticked, 开始对比. */
	private static ExamReportActivity compare(int... ticked) throws Exception {
		QueryCostActivity query = open(tile(R.id.homepage_checkup));
		query.findViewById(R.id.btn_bill_query).performClick();
		ExamActivity exams = open(shadowOf(query).getNextStartedActivity());
		ListView list = rows(exams, R.id.record_list, 2);
		// The same title-bar view is tapped twice: first to show the checkboxes, then, after the
		// ticks, to start the comparison.
		exams.findViewById(R.id.extra_text).performClick();
		for (int row : ticked) ((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.exam_check)).setChecked(true);
		exams.findViewById(R.id.extra_text).performClick();
		return open(shadowOf(exams).getNextStartedActivity());
	}

	private static String loaded(WebView v) {
		// This is the URL the WebView was last asked to load.
		return shadowOf(v).getLastLoadedUrl();
	}

	@Test
	public void twoExamsComparedShowTheirReportAndEachItemsPage() throws Exception {
		ExamReportActivity a = compare(0, 1);
		// With two ticks, exam_no1 and date1 come from row 0 and exam_no2 and date2 from row 1.
		assertEquals(JSP + "exam_e_jl.jsp?identy_id=5001&hos_code=1001&exam_no1=EX1001&exam_no2=EX0901&date1=2026-06-01&date2=2025-06-03&token=null",
				loaded((WebView) a.findViewById(R.id.web_view)));

		// the items tab: every item of the two exams once (S_08012)
		((FragmentTabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		idleUntil(() -> a.findViewById(R.id.exam_compare_list) != null);
		ListView items = rows(a, R.id.exam_compare_list, 4);
		Intent page = tap(a, items, 3);
		assertEquals(SimpleWebViewActivity.class.getName(), page.getComponent().getClassName());
		// The item's name goes to the page as its title.
		assertEquals("血脂", page.getStringExtra("title"));
		SimpleWebViewActivity web = open(page);
		// Both exam numbers are joined by a comma, and the item name is percent-encoded as UTF-8.
		assertEquals(JSP + "exam_e_ay.jsp?identy_id=5001&hos_code=1001&exam_no=EX1001,EX0901&item_name=%E8%A1%80%E8%84%82&token=null", loaded((WebView) web.findViewById(R.id.web_view)));
	}

	@Test
	public void oneTickedExamOpensItsReportAlone() throws Exception {
		ExamReportActivity a = compare(0);
		// The second exam's number and date are still sent, as empty values.
		assertEquals(JSP + "exam_e_jl.jsp?identy_id=5001&hos_code=1001&exam_no1=EX1001&exam_no2=&date1=2026-06-01&date2=&token=null",
				loaded((WebView) a.findViewById(R.id.web_view)));
	}
}
