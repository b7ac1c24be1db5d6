/*
 * Runs the hospital-stay daily list against the test backend. setUp stores a logged-in session and
 * moves the seeded stay's charge and admission dates so that the stay ends today. The test then
 * opens the list through QueryCostActivity, checks today's figures, and picks yesterday on the
 * week picker. The date shift must happen before any activity is built, because the screen's
 * S_06044 request uses dates taken from LocalDate.now().
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.view.OneWeekDatePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

import backend.Backend;
import backend.WithBackend;

/** The daily list of a stay in hospital: today's charges on opening, another day's when it is picked. */
@RunWith(RobolectricTestRunner.class)
public class DailyListActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		// commit() writes synchronously, so these values are in place before any activity below is
		// built.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_name", "张三")
				.putString("hospital_code", "1001").putString("hospital_name", "市第一人民医院").commit();
		// the seeded stay (2026-12-10 .. 12) moved to the last three days
		for (JsonElement e : backend.where("cost_items", "treat_no", "ZY2001"))
			e.getAsJsonObject().addProperty("charge_date", day(Backend.str(e.getAsJsonObject(), "charge_date")));
		// The admission date is moved by the same rule as the charges. A seeded day 10 lands two
		// days ago, which makes today the stay's third day.
		backend.where("cost_visits", "treat_no", "ZY2001").get(0).getAsJsonObject().addProperty("inhosptial_date", day("2026-12-10"));
	}

	private static String day(String seeded) {
		// Only the two-digit day of month at index 8 is read, and it is mapped to today minus (12
		// - day). Day 12 becomes today, 11 yesterday, 10 two days back. A seeded day above 12
		// would land in the future.
		return LocalDate.now().minusDays(12 - Integer.parseInt(seeded.substring(8))).toString();
	}

	private static String text(DailyListActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void opensOnTodaysChargesAndShowsTheDayPicked() throws Exception {
		// The extra names the daily-list tile, so the query button below starts the activity whose
		// intent is replayed into DailyListActivity.
		QueryCostActivity q = Robolectric.buildActivity(QueryCostActivity.class,
				new Intent().putExtra("id", R.id.homepage_daily_list)).setup().get();
		q.findViewById(R.id.btn_bill_query).performClick();
		// Replaying the started intent gives DailyListActivity the same extras QueryCostActivity
		// put in it.
		final DailyListActivity a = Robolectric.buildActivity(DailyListActivity.class, shadowOf(q).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.list_view);

		// S_06044 for today: the stay's third day
		idleUntil(() -> "张三".equals(text(a, R.id.name)));
		assertEquals("3", text(a, R.id.in_days));
		assertEquals("40.0", text(a, R.id.day_fee));
		// 416.6 is the total up to today, and today's own share is 40.0.
		assertEquals("416.6", text(a, R.id.total_fee));
		assertEquals(1, list.getAdapter().getCount());

		// yesterday: two charges, the total up to that day
		OneWeekDatePicker picker = (OneWeekDatePicker) a.findViewById(R.id.one_week_date_picker);
		// The picker's children are tapped directly, and index 6 is the one this test takes as
		// yesterday. Reordering the picker's children breaks this step.
		picker.getChildAt(6).performClick();
		// Two rows is the sign that the second request has been answered and drawn.
		idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("2", text(a, R.id.in_days));
		assertEquals("300.0", text(a, R.id.day_fee));
		// 416.6 less today's 40.0 gives 376.6, so the total runs up to the picked day, not over
		// the whole stay.
		assertEquals("376.6", text(a, R.id.total_fee));
		// getView with a null convertView inflates a fresh row, so its name can be read without
		// laying out the list.
		assertEquals("胸部CT", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.item_name)).getText().toString());
		// Each recorded request holds the service code first and the request body second. The last
		// one is the request made by the pick.
		String[] last = backend.requests.get(backend.requests.size() - 1);
		assertEquals("S_06044", last[0]);
		// The start date must be yesterday in ISO form, on the same clock the setUp shift used.
		assertEquals(true, last[1].contains("\"start_date\":\"" + LocalDate.now().minusDays(1) + "\""));
	}
}
