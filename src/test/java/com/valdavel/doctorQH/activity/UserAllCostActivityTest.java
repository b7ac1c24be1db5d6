/*
 * Follows the cost path from the home tile through the query screen to the visit list, then into
 * one inpatient visit. The visit's detail screen has four sections switched by buttons: the
 * summary, the items between two dates, the sums by kind, and the prepayments. Each section's data
 * comes from the backend call named in its comment. Before each section is asserted, the test
 * waits until its views exist and are filled. The totals tie together: the summary's 416.6 equals
 * the sum by kinds, while the items of the two chosen days add up to 376.6.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.WithBackend;

/** Costs from the home tile: the patient's visits, then one inpatient visit's four tabs. */
@RunWith(RobolectricTestRunner.class)
public class UserAllCostActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_name", "张三")
				.putString("hospital_code", "1001").putString("hospital_name", "市第一人民医院").commit();
	}

	/**
	 * Reads a TextView under root by id; used on row views and on the detail window's decor view.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void theVisitListOpensAVisitWhoseTabsShowItsSummaryItemsSumsAndPrepayments() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.homepage_cost).performClick();
		QueryCostActivity query = Robolectric.buildActivity(QueryCostActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		query.findViewById(R.id.btn_bill_query).performClick();
		Intent visits = shadowOf(query).getNextStartedActivity();
		assertEquals(UserAllCostActivity.class.getName(), visits.getComponent().getClassName());

		// S_06010: the user's visits at the chosen hospital
		UserAllCostActivity list = Robolectric.buildActivity(UserAllCostActivity.class, visits).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.choose_list_left);
		// Waits for any rows, then asserts exactly two visits; row 1 is the inpatient one.
		idleUntil(() -> lv.getAdapter().getCount() > 0);
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("住院", text(row, R.id.all_cost_item_treat_no));
		assertEquals("肺炎", text(row, R.id.all_cost_item_disease));
		// Calls the click listener directly for position 1; the intent it starts carries treat_no
		// ZY2001 and treat_type "2".
		lv.getOnItemClickListener().onItemClick(lv, row, 1, 1);
		Intent visit = shadowOf(list).getNextStartedActivity();
		assertEquals("ZY2001", visit.getStringExtra("treat_no"));
		assertEquals("2", visit.getStringExtra("treat_type"));

		// S_06024: the summary, its total the sum of the stay's items, its prepayments summed
		final UserAllCostDetailActivity d = Robolectric.buildActivity(UserAllCostDetailActivity.class, visit).setup().get();
		// The summary's views appear only once its data is shown, so the wait is on the total fee
		// view existing.
		idleUntil(() -> d.findViewById(R.id.treat_info_total_fee) != null);
		assertEquals("¥416.6", text(d.getWindow().getDecorView(), R.id.treat_info_total_fee));
		assertEquals("¥1500", text(d.getWindow().getDecorView(), R.id.treat_info_prepay_fee));
		assertEquals("12床", text(d.getWindow().getDecorView(), R.id.treat_info_bed_no));

		// S_06025: the items charged between the two dates
		d.findViewById(R.id.cost_detail).performClick();
		// first today's items (none), loaded while the dialog shows
		idleUntil(() -> backend.requests.get(backend.requests.size() - 1)[0].equals("S_06025") && !ShadowDialog.getLatestDialog().isShowing());
		((TextView) d.findViewById(R.id.start_date)).setText("2026-12-10");
		((TextView) d.findViewById(R.id.end_date)).setText("2026-12-11");
		// The wait above holds until the latest request is S_06025 and the loading dialog is gone.
		// Only then are the dates set and the search run, so the list is filled by this second
		// S_06025 call and not by the first one.
		d.findViewById(R.id.search).performClick();
		final ListView items = (ListView) d.findViewById(R.id.cost_detail_list);
		idleUntil(() -> items.getAdapter().getCount() > 0);
		// Four items on the two chosen days, totalling 376.6, less than the stay's 416.6.
		assertEquals(4, items.getAdapter().getCount());
		assertEquals("¥ 376.6", text(d.getWindow().getDecorView(), R.id.total_fee));
		View item = items.getAdapter().getView(1, null, items);
		assertEquals("头孢曲松钠（1g）", text(item, R.id.itme_name));
		// Quantity and unit are shown together in one text, count before unit.
		assertEquals("数量：2 × 支", text(item, R.id.unit));

		// S_06026: one cell a kind, their sum the stay's total
		d.findViewById(R.id.summary).performClick();
		// Waits until the grid of kinds exists and has cells; there are three kinds.
		idleUntil(() -> d.findViewById(R.id.cost_sort_view) != null && ((AdapterView<?>) d.findViewById(R.id.cost_sort_view)).getAdapter().getCount() > 0);
		assertEquals(3, ((AdapterView<?>) d.findViewById(R.id.cost_sort_view)).getAdapter().getCount());
		// The same total_fee view now shows the sum by kinds, equal to the summary's total.
		assertEquals("分类合计：¥ 416.6", text(d.getWindow().getDecorView(), R.id.total_fee));

		// S_06029: the prepayments in the order they were paid
		d.findViewById(R.id.prepay_detail).performClick();
		idleUntil(() -> d.findViewById(R.id.prepay_detail_list) != null && ((ListView) d.findViewById(R.id.prepay_detail_list)).getAdapter().getCount() > 0);
		ListView prepays = (ListView) d.findViewById(R.id.prepay_detail_list);
		assertEquals(2, prepays.getAdapter().getCount());
		// Item 0 is the earliest prepayment; its invoice_no is read straight from the adapter's
		// item.
		assertEquals("YJ0001", ((com.valdavel.doctorQH.fragment.CostDetailPrepayDetailFragment.PrepayDetailItem) prepays.getAdapter().getItem(0)).invoice_no);
	}
}
