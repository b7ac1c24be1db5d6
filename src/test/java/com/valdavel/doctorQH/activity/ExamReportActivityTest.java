package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.ReportSteps.idleUntil;
import static com.valdavel.doctorQH.activity.ReportSteps.logIn;
import static com.valdavel.doctorQH.activity.ReportSteps.open;
import static com.valdavel.doctorQH.activity.ReportSteps.rows;
import static com.valdavel.doctorQH.activity.ReportSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.webkit.WebView;
import android.widget.ListView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.webview.SimpleWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.WithBackend;

/** Physical exams compared: the report page for the ticked exams, and each item's page. */
@RunWith(RobolectricTestRunner.class)
public class ExamReportActivityTest extends WithBackend {

	private static final String JSP = "http://app.report-service.example:8088/rmc/";
	@Before
	public void setUp() throws Exception {
		logIn();
	}

	/** What the exam list starts for the ticked exams (ExamActivity.startCompare). */
	private static ExamReportActivity compare(String examNos, String dates) throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), ExamReportActivity.class).putExtra("identyId", "5001")
				.putExtra("user_name", "张三").putExtra("hospital_code", "1001").putExtra("hospital_name", "市第一人民医院")
				.putExtra("exam_date", dates).putExtra("exam_no", examNos));
	}

	private static String loaded(WebView v) {
		return shadowOf(v).getLastLoadedUrl();
	}

	@Test
	public void twoExamsComparedShowTheirReportAndEachItemsPage() throws Exception {
		ExamReportActivity a = compare("E1,E2", "2025-12-10,2026-12-10");
		assertEquals(JSP + "exam_e_jl.jsp?identy_id=5001&hos_code=1001&exam_no1=E1&exam_no2=E2&date1=2025-12-10&date2=2026-12-10&token=null",
				loaded((WebView) a.findViewById(R.id.web_view)));

		// the items tab: every item of the two exams once (S_08012)
		((FragmentTabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		idleUntil(() -> a.findViewById(R.id.exam_compare_list) != null);
		ListView items = rows(a, R.id.exam_compare_list, 4);
		Intent page = tap(a, items, 3);
		assertEquals(SimpleWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("血脂", page.getStringExtra("title"));
		SimpleWebViewActivity web = open(page);
		assertEquals(JSP + "exam_e_ay.jsp?identy_id=5001&hos_code=1001&exam_no=E1,E2&item_name=血脂&token=null", loaded((WebView) web.findViewById(R.id.web_view)));
	}

	@Test
	public void oneTickedExamOpensItsReportAlone() throws Exception {
		ExamReportActivity a = compare("E1", "2025-12-10");
		assertEquals(JSP + "exam_e_jl.jsp?identy_id=5001&hos_code=1001&exam_no1=E1&exam_no2=&date1=2025-12-10&date2=&token=null",
				loaded((WebView) a.findViewById(R.id.web_view)));
	}
}
