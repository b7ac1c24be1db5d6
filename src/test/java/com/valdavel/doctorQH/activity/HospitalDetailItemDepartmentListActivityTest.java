/*
 * Checks the hospital-detail menu and what its three items open: the text content screen, the
 * department list paged through the refresh layout, and the web screen. A department's detail
 * screen shows either the department's own HTML or, when it has none, loads its intro address.
 * setUp seeds the preferred hospital. The first test starts from the home tile, which carries that
 * hospital on as an extra, while the second test starts the menu with explicit extras. Rows are
 * rendered fresh through each adapter, and clicks are read back as the intents they started.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.refresh.BGARefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import backend.WithBackend;

/** The hospital-detail tile: the hospital's info menu, its departments page by page, and a department's detail. */
@RunWith(RobolectricTestRunner.class)
public class HospitalDetailItemDepartmentListActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		// Seeds the preferred hospital, which the home tile's menu passes on as hospital_code.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putString("hospital_code", "1001").putString("hospital_name", "市第一人民医院").commit();
	}

	/** Clicks a home tile, laying out the whole tile grid first (the later tiles are below the screen). */
	static void clickTile(HomePageActivity home, int id) {
		View grid = home.findViewById(R.id.home_tab_gridView);
		// A 5000-pixel-tall exact spec lays out every row of the grid at once; a screen-sized
		// height would leave the lower tiles unplaced.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 5000);
		home.findViewById(id).performClick();
	}

	private static String row(ListView list, int i) {
		// Renders row i fresh through the adapter, with no recycled view, and reads its
		// item_checked label, so the text comes from the adapter's data rather than from what is
		// on screen.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_checked)).getText().toString();
	}

	private static Intent tap(ListView list, int i) {
		// Clicks position i with no view and id i, then pops the intent that the click started
		// from the list's own activity, or null if the click started nothing.
		list.performItemClick(null, i, i);
		return shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
	}

	@Test
	public void theDepartmentsItemListsTheDepartmentsAPageAtATimeAndOpensOnesDetail() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		clickTile(home, R.id.homepage_hospital_detail);
		HospitalDetailItemActivity menu = Robolectric.buildActivity(HospitalDetailItemActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView items = (ListView) menu.findViewById(R.id.prepay_detail_list);
		// The menu items come from the backend, so the test waits for all three before reading
		// any.
		idleUntil(() -> items.getAdapter().getCount() == 3);
		assertEquals("科室介绍", row(items, 1));

		Intent open = tap(items, 1);
		assertEquals(HospitalDetailItemDepartmentListActivity.class.getName(), open.getComponent().getClassName());
		// The department list receives the preferred hospital's code from the menu.
		assertEquals("1001", open.getStringExtra("hospital_code"));
		HospitalDetailItemDepartmentListActivity departments = Robolectric.buildActivity(HospitalDetailItemDepartmentListActivity.class, open).setup().get();
		ListView list = (ListView) departments.findViewById(R.id.choose_list_left);
		// The first page holds two departments.
		idleUntil(() -> list.getAdapter().getCount() == 2);
		// the next page comes when the list's end is reached; after the last one there is no more
		BGARefreshLayout refresh = (BGARefreshLayout) departments.findViewById(R.id.swipe_container);
		// Asking for more returns true while a page remains; that page's single department brings
		// the count to three.
		assertTrue(departments.onBGARefreshLayoutBeginLoadingMore(refresh));
		idleUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals("儿科", row(list, 2));
		// Once no page is left, the call returns false and shows the no-more-data toast instead of
		// fetching.
		assertFalse(departments.onBGARefreshLayoutBeginLoadingMore(refresh));
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());

		// S_00109: the department's detail; a department without one shows its intro (here a page's address)
		Intent one = tap(list, 0);
		assertEquals("内科", one.getStringExtra("department_name"));
		HospitalDetailItemDepartmentActivity detail = Robolectric.buildActivity(HospitalDetailItemDepartmentActivity.class, one).setup().get();
		ShadowWebView web = shadowOf((WebView) detail.findViewById(R.id.department_intro));
		idleUntil(() -> web.getLastLoadDataWithBaseURL() != null);
		// The department's HTML is compared exactly, so any wrapping the screen added around it
		// would fail this.
		assertEquals("<p>内科设有心内、消化、呼吸等专业。</p>", web.getLastLoadDataWithBaseURL().data);

		HospitalDetailItemDepartmentActivity none = Robolectric.buildActivity(HospitalDetailItemDepartmentActivity.class, tap(list, 1)).setup().get();
		ShadowWebView page = shadowOf((WebView) none.findViewById(R.id.department_intro));
		idleUntil(() -> page.getLastLoadedUrl() != null);
		// With no detail of its own, the second department's screen loads its intro URL instead of
		// data.
		assertEquals("http://app.example/dept/d02.html", page.getLastLoadedUrl());
	}

	@Test
	public void theOtherItemsOpenTheirContent() throws Exception {
		// Starts the menu directly, with the extras the home tile would pass.
		Intent start = new Intent().putExtra("hospital_code", "1001").putExtra("hospital_name", "市第一人民医院");
		HospitalDetailItemActivity menu = Robolectric.buildActivity(HospitalDetailItemActivity.class, start).setup().get();
		ListView items = (ListView) menu.findViewById(R.id.prepay_detail_list);
		idleUntil(() -> items.getAdapter().getCount() == 3);

		// 2010: the content screen, titled with the hospital's name (S_00016)
		Intent about = tap(items, 0);
		// The first item opens the plain-text content screen.
		assertEquals(HospitalDetailItemContentActivity.class.getName(), about.getComponent().getClassName());
		HospitalDetailItemContentActivity content = Robolectric.buildActivity(HospitalDetailItemContentActivity.class, about).setup().get();
		TextView text = (TextView) content.findViewById(R.id.hospital_item_content);
		idleUntil(() -> text.getText().length() > 0);
		// trim() tolerates whitespace around the fetched text.
		assertEquals("医院简介：市第一人民医院位于人民路1号。", text.getText().toString().trim());

		// any other item without a URL: the web screen with S_00016's HTML
		Intent guide = tap(items, 2);
		assertEquals(HospitalDetailItemWebActivity.class.getName(), guide.getComponent().getClassName());
		// The web screen receives the item's title code, 2003.
		assertEquals("2003", guide.getStringExtra("title_code"));
	}
}
