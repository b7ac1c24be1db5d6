/*
 * Walks the lab report path from the home tile through the query screen, with its second radio
 * button chosen, into the report list. The list loads 3 rows first and 4 after a pull-up brings
 * the last page, and a toast reports each load. Tapping row 0 opens that report's detail, whose
 * list holds a header plus three results. The detail shows an abnormal value in red and a normal
 * one in light black. The ReportSteps helpers handle login, opening and waiting.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.WithBackend;

/** Lab reports: the paged list, then one report's results with the abnormal ones in red. */
@RunWith(RobolectricTestRunner.class)
public class TestReportActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		logIn();
	}

	/**
	 * Builds a fresh row view through the adapter rather than reading an on-screen child, so any
	 * row index works without layout.
	 */
	private static TextView cell(ListView list, int row, int id) {
		return (TextView) list.getAdapter().getView(row, null, list).findViewById(id);
	}

	@Test
	public void labReportsComeAPageAtATimeAndOneShowsItsResults() throws Exception {
		QueryReportActivity q = open(tile(R.id.homepage_checkandtest));
		q.findViewById(R.id.query_report_radiobutton2).performClick();
		q.findViewById(R.id.btn_bill_query).performClick();
		TestReportActivity t = open(shadowOf(q).getNextStartedActivity());
		ListView list = rows(t, R.id.choose_list_left, 3);
		assertEquals("加载完成,可下拉加载更多数据", ShadowToast.getTextOfLatestToast());

		// pushing up at the end of the list brings the last page
		View refresh = t.findViewById(R.id.swipe_container);
		// A down at y 300 and an up at y 100 ten milliseconds later make an upward swipe on the
		// refresh container, which loads the next page; rows then waits for the fourth row.
		refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 300, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 100, 0));
		rows(t, R.id.choose_list_left, 4);
		assertEquals("加载完成", ShadowToast.getTextOfLatestToast());
		assertEquals("尿常规", cell(list, 3, R.id.test_report_item_name).getText().toString());

		Intent detail = tap(t, list, 0);
		assertEquals("L1001", detail.getStringExtra("inspec_no"));
		final TestReportDetailActivity d = open(detail);
		// One header row plus three results, so results start at index 1; index 2 is the abnormal
		// value, index 1 a normal one.
		ListView results = rows(d, R.id.test_report_detail_list, 1 + 3);
		assertEquals("全血", ((TextView) d.findViewById(R.id.test_report_detail_sample_name)).getText().toString());
		TextView hgb = cell(results, 2, R.id.test_report_detail_item_exam_value);
		assertEquals("105 g/L", hgb.getText().toString());
		assertEquals(d.getResources().getColor(R.color.red), hgb.getCurrentTextColor());
		assertEquals(d.getResources().getColor(R.color.light_black), cell(results, 1, R.id.test_report_detail_item_exam_value).getCurrentTextColor());
	}
}
