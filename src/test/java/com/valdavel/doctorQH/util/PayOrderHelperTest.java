/*
 * Runs PayOrderHelper from a bare activity against the WithBackend stub server. start() begins a
 * payment, confirms the 温馨提示 notice if one shows, and waits for the finish callback, whose state
 * and extra land in finished. The backend's recorded requests show which server calls were made
 * and in what order. The last test gives WXPayEntryActivity a WeChat response while no payment is
 * running and checks which screens it starts.
 */
package com.valdavel.doctorQH.util;

import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelpay.PayResp;
import com.valdavel.doctor.wxapi.WXPayEntryActivity;
import com.valdavel.doctorQH.activity.HomePageActivity;
import com.valdavel.doctorQH.activity.PatientOrderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.WithBackend;
import cn.pedant.SweetAlert.SweetAlertDialog;

/** The branches the pay flow rests on: which orders are checked first, a refused check, a WeChat answer with no payment pending. */
@RunWith(RobolectricTestRunner.class)
public class PayOrderHelperTest extends WithBackend {

	/**
	 * Index 0 holds the finish state and index 1 its extra. A null state means the flow has not
	 * finished, so it must be cleared before the next run.
	 */
	private final Object[] finished = new Object[2];

	@Before
	public void setUp() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").commit();
	}

	private void start(PayOrderHelper helper) throws Exception {
		helper.startPay((state, extra, instance) -> {
			finished[0] = state;
			finished[1] = extra;
		});
		// && binds tighter than ||, so this waits either for an early finish or for a showing
		// dialog titled 温馨提示.
		idleUntil(() -> finished[0] != null || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& "温馨提示".equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
		// The notice is confirmed only if the flow has not already ended, since a refused check
		// finishes without showing it.
		if (finished[0] == null)
			ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		idleUntil(() -> finished[0] != null);
	}

	@Test
	public void aNewOrderGoesStraightToTheNoticeAndAnOldOneIsCheckedFirst() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		start(PayOrderHelper.buildIpiOrderPay(a, "1001", "5001", "P1002", "ST", 86.5));
		assertEquals(PayOrderHelper.ERROR_ALIPAY_FAILD, finished[0]);
		// S_06039 is the first request, so a new order reaches the notice with no order check
		// before it.
		assertEquals("S_06039", backend.requests.get(0)[0]);

		// an order paid meanwhile is refused by the check
		backend.where("orders", "order_number", "P1001").get(0).getAsJsonObject().addProperty("state", "已支付");
		// Both resets make the assertions below see only the second run.
		finished[0] = null;
		backend.requests.clear();
		start(PayOrderHelper.buildOldOrderPay(a, "1001", "5001", "P1001", "21", 25));
		assertEquals(PayOrderHelper.ERROR_CHECK_ORDER, finished[0]);
		assertEquals("订单已支付，不能支付", finished[1]);
		// Exactly one request means the refused check stopped the flow before any notice or
		// channel call.
		assertEquals(1, backend.requests.size());
	}

	@Test
	public void aWeChatAnswerWithNoPaymentPendingLeadsToTheUnpaidOrders() {
		PayResp resp = new PayResp();
		// -2 is the WeChat SDK's user-cancel code; toBundle writes the response into the extras
		// the entry screen reads, as WeChat's own answer would.
		resp.errCode = -2;
		Bundle b = new Bundle();
		resp.toBundle(b);
		WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent().putExtras(b)).setup().get();
		// the home screen, and over it the orders on the unpaid tab (the latest started comes first)
		Intent orders = shadowOf(entry).getNextStartedActivity();
		assertEquals(PatientOrderActivity.class.getName(), orders.getComponent().getClassName());
		// Tab position 2 is the unpaid-orders tab; the default of 0 makes a missing extra fail.
		assertEquals(2, orders.getIntExtra("tabposition", 0));
		assertEquals(HomePageActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
	}
}
