/*
 * Reaches the treatment price screen through the home page's search tab and waits for the
 * unfiltered list of five items. It then submits a name query and expects a single row showing the
 * item's full name and its price. The login and hospital come from preferences written in setUp.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.WithBackend;

/** Treatment prices from the Search tab: searching an item by name. */
@RunWith(RobolectricTestRunner.class)
public class TreatPriceActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_name", "张三")
				.putString("hospital_code", "1001").putString("hospital_name", "市第一人民医院").commit();
	}

	@Test
	public void findsATreatmentsPriceByName() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.home_tab_search).performClick();
		// Lets the tab switch run on the main looper before the price entry of the search tab is
		// clicked.
		ShadowLooper.idleMainLooper();
		home.findViewById(R.id.search_treat_price).performClick();
		final TreatPriceActivity a = Robolectric.buildActivity(TreatPriceActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.choose_list_left);
		// Waiting for the five unfiltered rows first means the later count of 1 comes from the
		// search, not from the first load.
		idleUntil(() -> list.getAdapter().getCount() == 5);

		// S_07014 with search_name: this hospital's item of that name
		((SearchView) a.findViewById(R.id.search_view)).setQuery("血常规", true);
		idleUntil(() -> list.getAdapter().getCount() == 1);
		// The row is rendered through the adapter; its name shows the full item name and its price
		// is prefixed with ¥.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("血常规(五分类)", ((TextView) row.findViewById(R.id.treat_price_name)).getText().toString());
		assertEquals("¥20.1", ((TextView) row.findViewById(R.id.treat_price_number)).getText().toString());
	}
}
