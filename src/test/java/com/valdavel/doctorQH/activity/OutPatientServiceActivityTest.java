/*
 * Covers outpatient payment. OutPatientServiceActivity lists the unpaid recipes under a select-all
 * header row and sums the ticked ones. On pay it asks for a pay mode and creates an order in the
 * backend. open stores a logged-in patient, builds the activity with hospital and patient extras,
 * and waits for the list to fill, so every test starts with all recipes ticked. The tests then
 * tick boxes in laid-out rows and check the total, the order written to the backend's orders
 * table, and the intents started.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.UserMessageActivityTest.sweet;
import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.model.OutPatientServiceDetail;
import com.valdavel.doctorQH.model.pay.PayModelBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import backend.Backend;
import backend.WithBackend;
import cn.pedant.SweetAlert.SweetAlertDialog;

/** Outpatient payment: the unpaid recipes, a recipe's items, and an order for the chosen ones (left unpaid). */
@RunWith(RobolectricTestRunner.class)
public class OutPatientServiceActivityTest extends WithBackend {

	private OutPatientServiceActivity a;
	private ListView list;

	@Before
	public void open() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").commit();
		// as QueryReportActivity starts it for the patient's hospital
		Intent start = new Intent().putExtra("hospital_code", "1001").putExtra("identyId", "5001");
		a = Robolectric.buildActivity(OutPatientServiceActivity.class, start).setup().get();
		list = (ListView) a.findViewById(R.id.choose_list_left);
		// the header row and the two unpaid recipes (the paid one is not listed)
		idleUntil(() -> list.getAdapter().getCount() == 3);
		// Position 0 is the header, so the recipes sit at positions 1 and 2.
		assertEquals(3, list.getAdapter().getCount());
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void aRecipeOpensItsItems() {
		assertEquals("姓名:张三", text(R.id.nameText));
		assertEquals("年龄:30岁", text(R.id.ageText));
		// With everything ticked the total is both recipes together. Unticking the second recipe
		// drops it to 36.50, so that recipe costs 20.00.
		assertEquals("合计:¥56.50", text(R.id.allPrice));
		// A null view is enough for performItemClick. Position 1 opens the first recipe, which
		// passes its items as a parcelable list.
		list.performItemClick(null, 1, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(OutPatientServiceDetailActivity.class.getName(), detail.getComponent().getClassName());
		ArrayList<OutPatientServiceDetail> items = detail.getParcelableArrayListExtra("item_list");
		assertEquals(2, items.size());
		assertEquals("阿莫西林胶囊", items.get(0).item_name);

		OutPatientServiceDetailActivity d = Robolectric.buildActivity(OutPatientServiceDetailActivity.class, detail).setup().get();
		ListView rows = (ListView) d.findViewById(R.id.choose_list_left);
		assertEquals(2, rows.getAdapter().getCount());
	}

	@Test
	public void untickingAllLeavesNothingToPay() {
		// Laying out creates the rows' child views, and the header's selectAll box is in child 0.
		list.measure(0, 0);
		list.layout(0, 0, 480, 3000);
		((CheckBox) list.getChildAt(0).findViewById(R.id.selectAll)).performClick();
		assertEquals("合计:¥0.00", text(R.id.allPrice));
		// With nothing ticked the pay button is disabled.
		assertTrue(!a.findViewById(R.id.payButton).isEnabled());
	}

	@Test
	public void paysTheCheckedRecipesOnlyAndLeavesTheOrderUnpaidForLater() throws Exception {
		// untick the second recipe: the total and the order follow the ticks
		list.measure(0, 0);
		list.layout(0, 0, 480, 3000);
		((CheckBox) list.getChildAt(2).findViewById(R.id.itemText)).performClick();
		assertEquals("合计:¥36.50", text(R.id.allPrice));

		a.findViewById(R.id.payButton).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// the hospital's pay modes but "01" (pay at the window)
		int n = modes.getAdapter().getCount();
		// The dialog lists every pay mode of hospital 1001 in the backend except one, so its count
		// is that total minus one. None of the listed items has code "01".
		assertEquals(backend.where("pay_modes", "hos_code", "1001").size() - 1, n);
		for (int i = 0; i < n; i++) assertTrue(!"01".equals(((PayModelBean) modes.getAdapter().getItem(i)).pay_code));
		modes.performItemClick(null, 0, 0);

		idleUntil(() -> sweet("温馨提示") != null);
		SweetAlertDialog order = sweet("温馨提示");
		assertNotNull(order);
		// The order is taken as the newest row of type 55 for patient 5001. Its fee and its
		// one-entry charge list cover only the ticked recipe.
		JsonArray made = backend.where("orders", "order_type", "55", "identy_id", "5001");
		JsonObject o = made.get(made.size() - 1).getAsJsonObject();
		assertEquals("36.50", Backend.str(o, "pay_fee"));
		assertEquals("未支付", Backend.str(o, "state"));
		assertEquals(1, o.getAsJsonArray("charge_list").size());
		// The dialog shows 36.5, while the backend stores "36.50".
		assertTrue(order.getContentText().contains("缴费金额：36.5"));

		// pay later: home, then my orders on the unpaid tab
		order.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
		// Cancelling starts two activities, read back in the order they were started, and finishes
		// the payment screen. Tab position 2 is the one the orders screen is opened on.
		Intent orders = shadowOf(a).getNextStartedActivity();
		assertEquals(PatientOrderActivity.class.getName(), orders.getComponent().getClassName());
		assertEquals(HomePageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, orders.getIntExtra("tabposition", 0));
		assertTrue(a.isFinishing());
	}
}
