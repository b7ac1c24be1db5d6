/*
 * Opens the hospital-location screen, either from the home tile or directly, and taps branches by
 * area name to see the intent each one produces. The preferences seeded in setUp supply the
 * hospital and the user's city. The second test changes only the city, so the geocoder finds
 * nothing for the branch that has no position. Installing a package under the map app's name makes
 * the intent target that package.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.HospitalDetailItemDepartmentListActivityTest.clickTile;
import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.model.Branch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.WithBackend;

/** The hospital-location tile: a branch's place on the map, from its known position or geocoded from its name. */
@RunWith(RobolectricTestRunner.class)
public class HospitalInfoActivityTest extends WithBackend {

	/**
	 * Kept as a field so a test can change the city after setUp has seeded it.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
		prefs.edit().putString("hospital_code", "1002").putString("hospital_name", "市中医医院").putString("city_name", "成都市").commit();
	}

	private static Intent tap(HospitalInfoActivity a, ListView list, String area) throws Exception {
		// Branches are matched on Branch.area rather than position, since the list's order comes
		// from the backend.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (area.equals(((Branch) list.getAdapter().getItem(i)).area)) list.performItemClick(null, i, i);
		// Waits until either an activity start or a toast is recorded, because a geocoded branch
		// resolves only later and a failed lookup produces just a toast.
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
		// Returns null when only a toast appeared, which the failing-geocoder test relies on.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void aBranchOpensItsPlaceInTheBrowserOrTheMapApp() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		clickTile(home, R.id.homepage_hospital_location);
		HospitalInfoActivity a = Robolectric.buildActivity(HospitalInfoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = (ListView) a.findViewById(R.id.prepay_detail_list);
		idleUntil(() -> list.getAdapter().getCount() >= 2);

		// a known position ("lng,lat") is shown as lat,lng
		Intent known = tap(a, list, "本部");
		assertEquals(Intent.ACTION_VIEW, known.getAction());
		// The stored pair 104.0,30.6 is swapped so the URL reads location=30.6,104.0.
		assertTrue(known.getDataString(), known.getDataString().startsWith("http://api.map.baidu.com/marker?location=30.6,104.0&"));
		// no position: the geocoder finds the hospital in the user's city
		Intent found = tap(a, list, "东区门诊");
		// These coordinates come from the geocoder searching the hospital's name in the preferred
		// city.
		assertTrue(found.getDataString(), found.getDataString().contains("location=30.6652,104.0432&"));

		PackageInfo baidu = new PackageInfo();
		baidu.packageName = "com.baidu.BaiduMap";
		// Once a package with the map app's name is installed, the same branch's intent is
		// addressed to that package.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(baidu);
		assertEquals("com.baidu.BaiduMap", tap(a, list, "本部").getPackage());
	}

	@Test
	public void aBranchTheGeocoderCannotFindIsToldSo() throws Exception {
		// Only the city changes, to one where the geocoder has no match for this hospital.
		prefs.edit().putString("city_name", "宜宾市").commit();
		Intent start = new Intent().putExtra("hospital_code", "1002").putExtra("hospital_name", "市中医医院");
		HospitalInfoActivity a = Robolectric.buildActivity(HospitalInfoActivity.class, start).setup().get();
		ListView list = (ListView) a.findViewById(R.id.prepay_detail_list);
		idleUntil(() -> list.getAdapter().getCount() >= 2);
		assertEquals(null, tap(a, list, "东区门诊"));
		assertEquals("抱歉，未能找到结果,无法导航", ShadowToast.getTextOfLatestToast());
	}
}
