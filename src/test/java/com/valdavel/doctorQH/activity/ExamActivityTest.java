/*
 * Walks from the home page's checkup tile through QueryCostActivity to the user's exam list, then
 * into one exam's detail, against the test backend. texts flattens what each detail row shows. The
 * test then requires a list of labels to appear in order in the joined string, which fixes the
 * order of the sections without fixing their layout.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.ClinicGuideActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.model.Exam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.WithBackend;

/** The physical-exam reports of a patient, from the checkup tile through QueryCost, and one report's rows. */
@RunWith(RobolectricTestRunner.class)
public class ExamActivityTest extends WithBackend {

	/** The texts a view shows, in order. */
	static List<String> texts(View v, List<String> out) {
		// Only the view's own visibility is checked, so a visible TextView inside a hidden parent
		// is still collected. Buttons and EditTexts count too, being TextViews. The walk is
		// pre-order.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	@Test
	public void anExamOfTheListOpensWithItsCheckTestAndSummaryRows() throws Exception {
		// The session must be stored before the home page is built, since the whole flow runs as
		// that user.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_name", "张三")
				.putString("hospital_code", "1001").putString("hospital_name", "市第一人民医院").commit();
		// the checkup tile, then QueryCost's next step for the user's own reports
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.homepage_checkup).performClick();
		QueryCostActivity query = Robolectric.buildActivity(QueryCostActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		query.findViewById(R.id.btn_bill_query).performClick();
		Intent intent = shadowOf(query).getNextStartedActivity();
		// For the checkup tile, QueryCost's button leads to the exam list rather than to a cost
		// screen.
		assertEquals(ExamActivity.class.getName(), intent.getComponent().getClassName());
		ExamActivity exams = Robolectric.buildActivity(ExamActivity.class, intent).setup().get();
		final ListView list = (ListView) exams.findViewById(R.id.record_list);
		idleUntil(() -> list.getAdapter().getCount() == 2); // S_08010: this hospital's two, not the other's
		// A null view and id 0 still reach the list's item click listener for position 0.
		list.performItemClick(null, 0, 0);
		Intent detail = shadowOf(exams).getNextStartedActivity();
		assertEquals(ExamDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The exam travels as a Parcelable under exam_item, and the first row is EX1001.
		assertEquals("EX1001", ((Exam) detail.getParcelableExtra("exam_item")).exam_no);

		// S_08011: the header, then the rows each item type makes
		ExamDetailActivity d = Robolectric.buildActivity(ExamDetailActivity.class, detail).setup().get();
		final ListView rows = (ListView) d.findViewById(R.id.record_list);
		// More than one row means the rows after the header have arrived.
		idleUntil(() -> rows.getAdapter().getCount() > 1);
		List<String> shown = new ArrayList<>();
		// Each row is inflated fresh and its texts are appended in display order.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) texts(rows.getAdapter().getView(i, null, rows), shown);
		// The separator keeps neighbouring texts from running together into a false match.
		String all = String.join("|", shown);
		assertTrue(all, all.contains("EX1001"));
		String[] inOrder = {"【各分科检查结果】", "内科", "检查项目", "心率", "72次/分", "内科检查未见异常", "【检验结果】", "血常规",
				"测定值(RESULT)", "6.5", "4-10", "【总检室】", "尊敬的张三先生", "1. 各项指标正常", "孙主任"};
		// Each search starts where the previous match was found, so the labels must come in this
		// order. If 心率 is found at index 40, its value is looked for only from 40 on. Two equal
		// labels in a row could match the same spot.
		for (int i = 0, at = 0; i < inOrder.length; i++) {
			at = all.indexOf(inOrder[i], at);
			assertTrue(inOrder[i] + " in " + all, at >= 0);
		}
	}
}
