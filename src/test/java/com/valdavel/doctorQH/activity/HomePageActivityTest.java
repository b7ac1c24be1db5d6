/*
 * Checks the app's launcher entry and home screen. launch confirms through the package manager
 * that HomePageActivity is the launcher activity and starts it with the launcher intent. The tests
 * then check which of the four tab fragments shows after each tab click, and that a home tile
 * opens the login first and its own screen once the user is logged in.
 */
package com.valdavel.doctorQH.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.fragment.HomePageFragment;
import com.valdavel.doctorQH.fragment.MoreFragment;
import com.valdavel.doctorQH.fragment.PersonalFragment;
import com.valdavel.doctorQH.fragment.SearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.WithBackend;

@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest extends WithBackend {

	private HomePageActivity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.valdavel.doctor");
		// Takes the first activity matching ACTION_MAIN and CATEGORY_LAUNCHER within the app
		// package.
		String name = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
		assertEquals(HomePageActivity.class.getName(), name);
		return Robolectric.buildActivity(HomePageActivity.class, main).setup().get();
	}

	/**
	 * Returns the first attached fragment of the given type and fails with an AssertionError when
	 * there is none.
	 */
	private Fragment fragment(HomePageActivity a, Class<?> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (type.isInstance(f)) return f;
		throw new AssertionError(type);
	}

	@Test
	public void opensOnTheHomeTabWithItsTilesAndEachTabSwitches() {
		HomePageActivity a = launch();
		assertTrue(fragment(a, HomePageFragment.class).isVisible());
		assertFalse(fragment(a, PersonalFragment.class).isVisible());
		RecyclerView grid = (RecyclerView) a.findViewById(R.id.home_tab_gridView);
		// The home grid must hold more than ten tiles.
		assertTrue(grid.getAdapter().getItemCount() > 10);

		int[] tabs = {R.id.home_tab_search, R.id.home_tab_personal, R.id.home_tab_more, R.id.home_tab_homepage};
		Class<?>[] shown = {SearchFragment.class, PersonalFragment.class, MoreFragment.class, HomePageFragment.class};
		// After each tab click the main looper is idled so the fragment change runs, and then only
		// the matching fragment must be visible. The last click returns to the home tab.
		for (int i = 0; i < tabs.length; i++) {
			a.findViewById(tabs[i]).performClick();
			ShadowLooper.idleMainLooper();
			for (Class<?> c : shown) assertEquals(c == shown[i], fragment(a, c).isVisible());
		}
	}

	@Test
	public void aTileOpensItsScreenOrTheLoginFirst() {
		HomePageActivity a = launch();
		View tile = a.findViewById(R.id.homepage_registere);
		tile.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// A logged-out tap asks for the login with is_for_result set to true.
		assertTrue(next.getBooleanExtra("is_for_result", false));

		// Once the login flag is set, the same tile opens PatientOrderActivity instead.
		a.getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").commit();
		tile.performClick();
		assertEquals(PatientOrderActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
