/*
 * Checks the social insurance screen for the user's city, which setUp stores in preferences. The
 * personal data block must first fill with four child views, one row per field. Then tabs 1 to 3
 * are selected in turn, and each must show its own table in the shared detail list. The loop pairs
 * each tab with an expected row count, a cell id from that tab's row layout and the first row's
 * expected text.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.WithBackend;

/** Social insurance in the user's city: personal data, then the payments, outpatient and inpatient tabs. */
@RunWith(RobolectricTestRunner.class)
public class SocialActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001")
				.putString("user_city", "宜宾市").putString("user_city_code", "511500").commit();
	}

	@Test
	public void eachTabShowsTheUsersInsuranceRecordsOfThatKind() throws Exception {
		final SocialActivity a = Robolectric.buildActivity(SocialActivity.class).setup().get();
		// S_10011: one row a field
		idleUntil(() -> a.findViewById(R.id.social_user_layout) != null && ((ViewGroup) a.findViewById(R.id.social_user_layout)).getChildCount() == 4);
		// Child 1 holds the label and value of the personal number field, read from its left and
		// right text views.
		ViewGroup user = (ViewGroup) a.findViewById(R.id.social_user_layout);
		assertEquals("个人编号", ((TextView) user.getChildAt(1).findViewById(R.id.social_user_item_left)).getText().toString());
		assertEquals("SB5001", ((TextView) user.getChildAt(1).findViewById(R.id.social_user_item_right)).getText().toString());

		// S_10015, S_10016, S_10017: one table a tab
		int[] rows = {2, 1, 1};
		int[] cells = {R.id.social_payment_jfqh, R.id.social_history_xfdd, R.id.social_hospital_yljgmc};
		String[] first = {"202611", "市第一人民医院", "市第一人民医院"};
		// Tab 0 is the personal data, so the loop covers tabs 1 to 3; for example tab 1 expects 2
		// rows whose first row shows "202611" in its social_payment_jfqh cell.
		for (int tab = 1; tab <= 3; tab++) {
			final int n = rows[tab - 1], cell = cells[tab - 1];
			a.getSupportActionBar().getTabAt(tab).select();
			// All tabs use the same list id, so a non-null row(a, cell) is what shows the list now
			// renders this tab's row layout; the count alone could match a previous tab.
			idleUntil(() -> row(a, cell) != null && ((ListView) a.findViewById(R.id.test_report_detail_list)).getAdapter().getCount() == n);
			assertEquals(n, ((ListView) a.findViewById(R.id.test_report_detail_list)).getAdapter().getCount());
			assertEquals(first[tab - 1], ((TextView) row(a, cell)).getText().toString());
		}
	}

	/** A cell of the first row of the tab's table, once that tab's table is shown. */
	private static android.view.View row(SocialActivity a, int cell) {
		ListView list = (ListView) a.findViewById(R.id.test_report_detail_list);
		// Row 0 is rendered fresh through the adapter, which needs no layout pass; null while the
		// list is missing or empty, which the wait loop treats as not ready.
		return list == null || list.getAdapter().getCount() == 0 ? null : list.getAdapter().getView(0, null, list).findViewById(cell);
	}
}
