/*
 * Tests the drug price screen reached from the Search tab. It checks the first S_07010 page, a
 * second page fetched by an upward push at the list's end, the no-more-data toast after that, a
 * search by name, and a kind filter from the popup menu that S_07011 fills. The kind filter keeps
 * the searched name in its request. button and pushUpAtEnd are package-level helpers that other
 * tests can reuse.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import backend.WithBackend;

/** Drug prices from the Search tab: the hospital's list page by page, a search by name, a kind from the menu. */
@RunWith(RobolectricTestRunner.class)
public class DrugPriceActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		// commit() is synchronous, so the session is stored before HomePageActivity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_name", "张三")
				.putString("hospital_code", "1001").putString("hospital_name", "市第一人民医院").commit();
	}

	/** The button of the screen that says text. */
	static View button(View root, String text) {
		// The search is depth-first in child order and returns the first Button whose text matches
		// exactly, or null when none does. Plain TextViews with the same text are skipped.
		if (root instanceof Button && text.equals(((Button) root).getText().toString())) return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = button(((ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		return null;
	}

	/** Scrolls the list to its end and pushes up there, as a user who wants more. */
	static void pushUpAtEnd(ListView list, BGARefreshLayout layout) {
		// Selecting the last row brings the list's end into view. The looper is idled so the
		// scroll is applied before the touch.
		list.setSelection(list.getCount() - 1);
		ShadowLooper.idleMainLooper();
		long t = SystemClock.uptimeMillis();
		// A down at y 400 and an up at y 100 a moment later form a 300-pixel upward drag on the
		// refresh layout. Both events share downTime t.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	@Test
	public void listsTheHospitalsDrugsPageByPageAndFindsThemByNameAndKind() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.home_tab_search).performClick();
		ShadowLooper.idleMainLooper();
		home.findViewById(R.id.search_drug_price).performClick();
		final DrugPriceActivity a = Robolectric.buildActivity(DrugPriceActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.choose_list_left);

		// S_07010 page 1, then page 2 when the user pushes past the end, then no more
		idleUntil(() -> list.getAdapter().getCount() > 0);
		assertEquals(5, list.getAdapter().getCount());
		BGARefreshLayout refresh = (BGARefreshLayout) a.findViewById(R.id.swipe_container);
		((SearchView) a.findViewById(R.id.search_view)).setQuery("布洛芬", false); // typed, not searched yet
		// The query was typed but not submitted, and it must stay out of the page-two request.
		pushUpAtEnd(list, refresh);
		// Five plus two: the second page's rows are appended, not swapped in.
		idleUntil(() -> list.getAdapter().getCount() == 7);
		assertTrue(!backend.requests.get(backend.requests.size() - 1)[1].contains("search_name"));
		assertEquals("加载完成", ShadowToast.getTextOfLatestToast());
		pushUpAtEnd(list, refresh);
		// This is checked without idling, so the no-more-data toast must come straight from the
		// push.
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());

		// by name: only this hospital's drug of that name
		((SearchView) a.findViewById(R.id.search_view)).setQuery("阿莫西林", true);
		idleUntil(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		// The row joins price and unit into one formatted string.
		assertEquals("12.5 元 / 盒", ((TextView) row.findViewById(R.id.drug_price_price)).getText().toString());
		assertEquals("华北制药", ((TextView) row.findViewById(R.id.drug_price_mft)).getText().toString());

		// S_07011: the kinds menu; 中药 lists that kind only, the name still searched
		a.findViewById(R.id.title_confirm).performClick(); // the title bar's menu
		// The popup is not part of the view tree, so its private field is read by reflection.
		// Renaming that field breaks the test.
		Field f = DrugPriceActivity.class.getDeclaredField("popup");
		f.setAccessible(true);
		final PopupMenu popup = (PopupMenu) f.get(a);
		// Four items means S_07011 has answered: the all-kinds item at index 0 plus three kinds.
		idleUntil(() -> popup.getMenu().size() == 4);
		assertEquals("全部分类", popup.getMenu().getItem(0).getTitle().toString());
		// This runs the item whose id is 2, which the request below shows to be kind ZY. The test
		// depends on the ids the screen assigns.
		popup.getMenu().performIdentifierAction(2, 0);
		// No drug matches both the kind and the name, so the empty view shows and the list has no
		// rows.
		idleUntil(() -> a.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());
		// The kind filter and the earlier name search go out together in one request.
		assertTrue(backend.requests.get(backend.requests.size() - 1)[1].contains("\"type_code\":\"ZY\""));
		assertTrue(backend.requests.get(backend.requests.size() - 1)[1].contains("\"search_name\":\"阿莫西林\""));
	}
}
