/*
 * Checks that QueryCostActivity, opened for the daily-list tile through the "id" extra, forwards
 * to DailyListActivity for a family member only when that member's backend row allows cost
 * viewing. The member is chosen from a popup menu, which is reached by reflection on the private
 * popup field. The first query press is refused with a toast and starts nothing. The test then
 * sets treat_open on the member's live row, and the second press must start DailyListActivity with
 * the member's id, which only passes if the activity asks the backend again on each press.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import backend.WithBackend;

/** A family member's costs: picked from the family list, opened only when the member lets the family see them. */
@RunWith(RobolectricTestRunner.class)
public class QueryCostActivityTest extends WithBackend {

	/**
	 * Identity number of the family member as stored in the users table, and the value expected in
	 * the identyId extra.
	 */
	private static final String MEMBER = "511502196507084329";
	@Before
	public void setUp() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_name", "张三")
				.putString("hospital_code", "1001").putString("hospital_name", "市第一人民医院").commit();
	}

	@Test
	public void aFamilyMemberOpensTheDailyListOnlyOnceTheyLetTheFamilySeeTheirCosts() throws Exception {
		// The "id" extra names the home tile, which selects the daily list as the destination.
		final QueryCostActivity q = Robolectric.buildActivity(QueryCostActivity.class,
				new Intent().putExtra("id", R.id.homepage_daily_list)).setup().get();
		// S_03010: the patient list is the user and their family
		q.findViewById(R.id.query_report_user).performClick();
		// The popup field is private and is read after the click, once the click has filled it in.
		Field f = QueryCostActivity.class.getDeclaredField("popup");
		f.setAccessible(true);
		final PopupMenu popup = (PopupMenu) f.get(q);
		// The menu fills asynchronously; two entries means the user plus one family member.
		idleUntil(() -> popup.getMenu().size() == 2);
		// Menu item id 1 selects the family member entry.
		popup.getMenu().performIdentifierAction(1, 0);
		assertEquals("王芳", ((TextView) q.findViewById(R.id.query_report_user)).getText().toString());

		// S_00044: she has not opened her costs
		q.findViewById(R.id.btn_bill_query).performClick();
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("抱歉,你没有权限查看!", ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity consumes the queue, so null here means the refusal started
		// nothing.
		assertNull(shadowOf(q).getNextStartedActivity());

		// once she has, her daily list is among the costs the family may see
		backend.where("users", "identy_id", MEMBER).get(0).getAsJsonObject().addProperty("treat_open", "1");
		q.findViewById(R.id.btn_bill_query).performClick();
		// peek leaves the intent queued, so the following get still returns it.
		idleUntil(() -> shadowOf(q).peekNextStartedActivity() != null);
		Intent next = shadowOf(q).getNextStartedActivity();
		assertEquals(DailyListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(MEMBER, next.getStringExtra("identyId"));
	}
}
