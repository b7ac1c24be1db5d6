/*
 * Follows check reports from the home tile through QueryReportActivity and the report list to a
 * report's detail. From there it goes either to the single image, shown in a WebView, or to a
 * picture list that opens one picture large. Each test logs in first and reaches the list through
 * reports(), which also checks the class and extras of every intent on the way. The backend's seed
 * supplies the reports, and one test edits a seeded row before the list loads to cover a missing
 * description.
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

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.easeui.ui.EaseShowBigImageNewActivity;
import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import backend.WithBackend;

/** Check reports: from the home tile through the list to a report, its image and its pictures. */
@RunWith(RobolectricTestRunner.class)
public class CheckReportActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		// Every test starts logged in as the seed user, so reports() can rely on that user's
		// identity.
		logIn();
	}

	/**
	 * Reads the current text of a TextView in the activity; an empty result means the server data
	 * has not arrived yet.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The check-report list of the logged-in user at his hospital (检查报告 is ticked at first). */
	private CheckReportActivity reports() throws Exception {
		// tile clicks the home-page tile and returns the intent it started; the tile must lead to
		// the query screen first, not straight to the list.
		Intent query = tile(R.id.homepage_checkandtest);
		assertEquals(QueryReportActivity.class.getName(), query.getComponent().getClassName());
		QueryReportActivity q = open(query);
		q.findViewById(R.id.btn_bill_query).performClick();
		Intent list = shadowOf(q).getNextStartedActivity();
		assertEquals(CheckReportActivity.class.getName(), list.getComponent().getClassName());
		// The list is opened for identity 5001, the logged-in seed user.
		assertEquals("5001", list.getStringExtra("identyId"));
		return open(list);
	}

	@Test
	public void aReportFromTheListShowsItsFindingsAndItsImage() throws Exception {
		CheckReportActivity list = reports();
		// 张三's two reports at 市第一人民医院, newest first (not the one at 市中医医院)
		ListView rows = rows(list, R.id.choose_list_left, 2);
		// Row 0 is the newest report, C1001; its exam number travels in the extra named user_name.
		Intent detailIntent = tap(list, rows, 0);
		assertEquals("C1001", detailIntent.getStringExtra("user_name"));
		final CheckReportDetailActivity detail = open(detailIntent);
		// The detail loads asynchronously; a non-empty diagnosis marks the moment the fields are
		// filled.
		idleUntil(() -> text(detail, R.id.check_report_detail_diagno_result).length() > 0);
		assertEquals("胸部CT未见明显异常", text(detail, R.id.check_report_detail_diagno_result));
		assertEquals("胸部CT平扫", text(detail, R.id.check_report_detail_exam_item));
		// The description is trimmed because only its words are checked, not the whitespace around
		// them.
		assertEquals("双肺纹理清晰，未见明显实质性病变。", text(detail, R.id.check_report_detail_exam_desp).trim());

		// the title button opens the image (S_05012 gives its address)
		detail.findViewById(R.id.title_confirm).performClick();
		Intent image = shadowOf(detail).getNextStartedActivity();
		assertEquals(CheckReportDetailWebActivity.class.getName(), image.getComponent().getClassName());
		assertEquals("P1", image.getStringExtra("picture_id"));
		CheckReportDetailWebActivity web = open(image);
		// The WebView is found by position, as the first child of the first child of the content
		// frame; a change to that layout breaks this lookup.
		final WebView view = (WebView) ((ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		idleUntil(() -> shadowOf(view).getLastLoadedUrl() != null);
		// The address is built from the exam number and the picture id, here C1001 and P1, giving
		// C1001-P1.png.
		assertEquals("http://app.report-service.example:8088/rmc/files/C1001-P1.png", shadowOf(view).getLastLoadedUrl());
		assertEquals(true, view.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void aReportWithPicturesListsThemAndOpensOneLarge() throws Exception {
		CheckReportActivity list = reports();
		// Row 1 is report C1002; for this report the title button leads to a picture list instead
		// of a single image.
		final CheckReportDetailActivity detail = open(tap(list, rows(list, R.id.choose_list_left, 2), 1));
		idleUntil(() -> text(detail, R.id.check_report_detail_exam_type).length() > 0);
		detail.findViewById(R.id.title_confirm).performClick();
		Intent pictures = shadowOf(detail).getNextStartedActivity();
		assertEquals(PictureListActivity.class.getName(), pictures.getComponent().getClassName());
		assertEquals("B超 图片列表", pictures.getStringExtra("title"));
		PictureListActivity p = open(pictures);
		ListView rows = rows(p, R.id.list_view, 2);
		// The picture addresses come in the pictures extra as a list, in the same order as the two
		// rows.
		assertEquals(Arrays.asList("http://app.report-service.example:8088/rmc/files/C1002-1.png",
				"http://app.report-service.example:8088/rmc/files/C1002-2.png"), pictures.getStringArrayListExtra("pictures"));
		// Tapping the second row opens the big-image viewer with exactly that picture's address.
		Intent big = tap(p, rows, 1);
		assertEquals(EaseShowBigImageNewActivity.class.getName(), big.getComponent().getClassName());
		assertEquals("http://app.report-service.example:8088/rmc/files/C1002-2.png", big.getStringExtra("url"));
	}

	@Test
	public void aReportWithoutADescriptionShowsTheRest() throws Exception {
		// The description is removed from the seeded C1002 row before the list opens; the detail
		// must still show the diagnosis and leave the description field empty.
		backend.where("check_reports", "exam_no", "C1002").get(0).getAsJsonObject().remove("exam_desp");
		CheckReportActivity list = reports();
		final CheckReportDetailActivity detail = open(tap(list, rows(list, R.id.choose_list_left, 2), 1));
		idleUntil(() -> text(detail, R.id.check_report_detail_diagno_result).length() > 0);
		assertEquals("腹部彩超未见异常", text(detail, R.id.check_report_detail_diagno_result));
		assertEquals("", text(detail, R.id.check_report_detail_exam_desp));
	}
}
