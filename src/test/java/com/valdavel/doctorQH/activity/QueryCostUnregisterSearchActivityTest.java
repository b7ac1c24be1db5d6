/*
 * Walks the cost lookup for a patient with no account, starting from the home tile. The search
 * form is checked in order: the name first, then a card or inpatient number. These checks are
 * local, so their toasts are asserted without waiting. A successful search builds an intent
 * straight away and also stores the name in the search history preference. That intent opens the
 * result activity, where the first tab lists fees by kind and the items tab runs its own
 * date-window check before a filtered query narrows the list to one item.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.WithBackend;

/** Costs of a patient with no account: found by name, sex, birth month and card number; by kind, then item by item. */
@RunWith(RobolectricTestRunner.class)
public class QueryCostUnregisterSearchActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		// Only a hospital is saved, with no login flags, so the tile has to work without an
		// account.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putString("hospital_code", "1001").putString("hospital_name", "市第一人民医院").commit();
	}

	/**
	 * Works for edit fields too, since EditText is a TextView.
	 */
	private static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	@Test
	public void findsThePatientAndShowsTheCostsByKindAndTheItemsOfADateWindow() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.homepage_unreg).performClick();
		QueryCostUnregisterSearchActivity s = Robolectric.buildActivity(QueryCostUnregisterSearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The decor view is used as the root so findViewById reaches every field of the form.
		View form = s.getWindow().getDecorView();

		// the form asks for a name, then a card or inpatient number
		s.findViewById(R.id.btn_search).performClick();
		// Everything is empty at this point, but only the name message appears because the name is
		// checked first.
		assertEquals("请填写患者姓名", ShadowToast.getTextOfLatestToast());
		type(form, R.id.patient_name, "赵六");
		s.findViewById(R.id.btn_search).performClick();
		assertEquals("请填写患者住院号或者就诊卡号", ShadowToast.getTextOfLatestToast());
		type(form, R.id.treat_card_no, "C0001");
		((RadioGroup) s.findViewById(R.id.sex)).getChildAt(0).performClick();
		type(form, R.id.birthday, "1980-05");
		s.findViewById(R.id.btn_search).performClick();
		// The search starts the result screen directly, without waiting on the backend.
		Intent found = shadowOf(s).getNextStartedActivity();
		assertEquals("1", found.getStringExtra("user_sex"));
		// Only a card number was given, so no inpatient number extra is attached.
		assertNull(found.getStringExtra("ipi_reg_no"));
		// The history is one preference string, and the name must appear in it.
		assertTrue(s.getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).getString("unreg_search_history", "").contains("赵六"));

		// S_06027: the fees summed by kind
		final QueryCostUnregisterResultActivity r = Robolectric.buildActivity(QueryCostUnregisterResultActivity.class, found).setup().get();
		final ListView list = (ListView) r.findViewById(R.id.list_view);
		// Three fee kinds; the first row shows its amount with a yuan sign and no decimals.
		idleUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals("¥80", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.fee)).getText().toString());

		// S_06028: the items; a window that ends before it starts is refused, a name and window narrow them
		r.findViewById(R.id.tab_content_02).performClick();
		idleUntil(() -> list.getAdapter().getCount() == 3);
		// The date and name filter fields are typed only after tapping extra_text.
		r.findViewById(R.id.extra_text).performClick();
		type(r.getWindow().getDecorView(), R.id.start_date, "2026-12-05");
		type(r.getWindow().getDecorView(), R.id.end_date, "2026-12-01");
		// A start after the end is refused by a local toast, so no wait is needed.
		r.findViewById(R.id.btn_search).performClick();
		assertEquals("开始日期不能大于结束日期！", ShadowToast.getTextOfLatestToast());
		// An equal start and end makes a one-day window, which is accepted.
		type(r.getWindow().getDecorView(), R.id.end_date, "2026-12-05");
		type(r.getWindow().getDecorView(), R.id.item_name, "胸");
		r.findViewById(R.id.btn_search).performClick();
		// The name fragment together with the window leaves exactly one item.
		idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("胸部X线", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_name)).getText().toString());
	}
}
