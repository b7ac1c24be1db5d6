/*
 * Covers choosing my hospital from the personal tab, and the booking use of the same hospital list
 * in ChooseHospitalActivity. Activities are built through ActivityController so the tests can
 * pause and resume them around results. Those results are passed in by hand with receiveResult,
 * because Robolectric only records for-result starts. clickRow and position lay a list out before
 * scanning it, since child views exist only after layout. The city, hospital and booking choices
 * travel between screens through shared preferences, held in prefs from setUp, and the tests
 * assert on them directly.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.view.ExpandableTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import backend.WithBackend;

/** My hospital (personal tab): pick a city, then a hospital, and see it as my hospital; the booking path of the same list. */
@RunWith(RobolectricTestRunner.class)
public class MyHospitalActivityTest extends WithBackend {

	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
	}

	/** Clicks the list row showing the given text, once the stand-in's answer has filled the list. */
	static void clickRow(final ListView list, final String text) throws Exception {
		// Waits until the text appears among the laid-out rows, then looks it up again so it can
		// click that row.
		idleUntil(() -> position(list, text) >= 0);
		int p = position(list, text);
		// Fails with the searched text as the message if the row never appeared.
		assertTrue(text, p >= 0);
		// performItemClick needs the child view, whose index is the adapter position minus the
		// first visible position. For example, p = 3 with the first visible row at 0 clicks child
		// 3.
		list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, p);
	}

	private static int position(ListView list, String text) {
		// A zero measure followed by a fixed 480×2000 layout makes the ListView create its child
		// views. Without it getChildCount is 0 and no row is ever found.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			// a hospital row's name, or a city row's label
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.item_name);
			// City rows have no item_name view, so their label is read from item_checked instead.
			if (t == null) t = (TextView) list.getChildAt(i).findViewById(R.id.item_checked);
			if (t != null && text.equals(t.getText().toString())) return list.getFirstVisiblePosition() + i;
		}
		// -1 means no laid-out row shows the text, which keeps the idleUntil in clickRow waiting.
		return -1;
	}

	@Test
	public void choosingACityAndAHospitalMakesItMyHospital() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.home_tab_personal).performClick();
		home.findViewById(R.id.my_hospital).performClick();
		ActivityController<MyHospitalActivity> mine = Robolectric.buildActivity(MyHospitalActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		TextView shown = (TextView) mine.get().findViewById(R.id.my_hospital);
		assertEquals("尚未选择任何医院！", shown.getText().toString());

		mine.get().findViewById(R.id.change_hospital).performClick();
		ShadowActivity.IntentForResult choose = shadowOf(mine.get()).getNextStartedActivityForResult();
		// mine is paused before the chooser runs and resumed after receiveResult, matching
		// Android's order of a paused activity getting onActivityResult and then onResume.
		mine.pause();
		// no city known yet: the list asks for one first (S_00003)
		ActivityController<ChooseHospitalActivity> hospitals = Robolectric.buildActivity(ChooseHospitalActivity.class, choose.intent).setup();
		ShadowActivity.IntentForResult city = shadowOf(hospitals.get()).getNextStartedActivityForResult();
		assertEquals(ChooseCityActivity02.class.getName(), city.intent.getComponent().getClassName());
		ChooseCityActivity02 cities = Robolectric.buildActivity(ChooseCityActivity02.class, city.intent).setup().get();
		clickRow((ListView) cities.findViewById(R.id.choose_list_right), "宜宾市");
		// The hospital list is paused, given the city screen's result and then resumed, in the
		// same order Android uses.
		hospitals.pause();
		shadowOf(hospitals.get()).receiveResult(city.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		hospitals.resume();

		// S_00100: the city's hospitals; the other city's are not listed
		ListView list = (ListView) hospitals.get().findViewById(R.id.choose_list_left);
		clickRow(list, "市第一人民医院");
		// Only one hospital belongs to 宜宾市, so the list holds a single row.
		assertEquals(1, list.getAdapter().getCount());
		Intent result = shadowOf(hospitals.get()).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(hospitals.get()).getResultCode());
		assertEquals("1001", result.getStringExtra("hospital_code"));
		assertEquals("宜宾市", prefs.getString("city_name", null));

		shadowOf(mine.get()).receiveResult(choose.intent, Activity.RESULT_OK, result);
		mine.resume();
		// After the result and resume, the label joins the city name and the hospital name with a
		// space.
		assertEquals("宜宾市 市第一人民医院", shown.getText().toString());
	}

	@Test
	public void theBookingPathClearsTheOldChoicesAndARowsLinkShowsTheHospitalsIntroduction() throws Exception {
		// Seeds the user's city together with earlier department and doctor choices, which this
		// path is expected to clear.
		prefs.edit().putString("user_city", "成都市").putString("user_city_code", "510100")
				.putString("department_code", "d09").putString("doctor_code", "x1").commit();
		ChooseHospitalActivity hospitals = Robolectric.buildActivity(ChooseHospitalActivity.class).setup().get();
		ListView list = (ListView) hospitals.findViewById(R.id.choose_list_left);
		idleUntil(() -> list.getAdapter().getCount() > 0);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);

		// the row's detail link: S_00101's introduction
		list.getChildAt(0).findViewById(R.id.item_checked).performClick();
		Intent detail = shadowOf(hospitals).getNextStartedActivity();
		assertEquals(HospitalDetailActivity.class.getName(), detail.getComponent().getClassName());
		HospitalDetailActivity about = Robolectric.buildActivity(HospitalDetailActivity.class, detail).setup().get();
		ExpandableTextView text = (ExpandableTextView) about.findViewById(R.id.doctor_info_synopsis);
		idleUntil(() -> text.getText().toString().contains("中医医院"));
		assertEquals("市中医医院是一所三级乙等中医医院。", text.getText().toString().trim());

		// On this path, choosing a row starts ChooseActivity carrying the level and keeps the list
		// open, whereas the first test got a result back. It also stores the hospital code and the
		// city code taken from user_city_code.
		clickRow(list, "市中医医院");
		Intent booking = shadowOf(hospitals).getNextStartedActivity();
		assertEquals(ChooseActivity.class.getName(), booking.getComponent().getClassName());
		assertEquals("三级乙等", booking.getStringExtra("hos_level"));
		assertFalse(hospitals.isFinishing());
		assertEquals("1002", prefs.getString("hospital_code", null));
		assertEquals("510100", prefs.getString("city_code", null));
		assertNull(prefs.getString("department_code", null));
		assertNull(prefs.getString("doctor_code", null));
	}
}
