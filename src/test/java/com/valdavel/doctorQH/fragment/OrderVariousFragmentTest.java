package com.valdavel.doctorQH.fragment;

import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.unionpay.UPPayPluginActivity;
import com.valdavel.doctor.R;
import com.valdavel.doctor.wxapi.WXPayEntryActivity;
import com.valdavel.doctorQH.activity.PatientOrderActivity;
import com.valdavel.doctorQH.view.HtmlSweetAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Paying an unpaid order from the orders screen: check, notice, the channel's pay data, the channel.
 * The pay stand-ins never pay; only PaidAlipay, a shadow kept here among the tests, plays a paying Alipay.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderVariousFragmentTest {

	private static Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = new Backend();
		backend.start(0);
		backend.proxyHere();
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_name", "张三")
				.putString("hospital_code", "1001").putString("hospital_name", "市第一人民医院").commit();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Alipay whose user pays: the channel records the order's trade as paid, then answers 9000. */
	@Implements(PayTask.class)
	public static class PaidAlipay {
		@Implementation
		protected String pay(String orderInfo, boolean showLoading) {
			String number = orderInfo.replaceAll(".*out_trade_no=\"([^\"]+)\".*", "$1");
			backend.where("trades", "order_number", number).get(0).getAsJsonObject().addProperty("paid", "1");
			return "resultStatus={9000};memo={};result={}";
		}
	}

	private static String state(String order) {
		return Backend.str(backend.where("orders", "order_number", order).get(0).getAsJsonObject(), "state");
	}

	static SweetAlertDialog sweetDialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof SweetAlertDialog && d.isShowing()
					&& (text.equals(((SweetAlertDialog) d).getContentText()) || text.equals(((SweetAlertDialog) d).getTitleText())))
				return (SweetAlertDialog) d;
		return null;
	}

	/** The orders screen on its unpaid tab, as the unpaid outcome opens it. */
	private PatientOrderActivity unpaidOrders() {
		return Robolectric.buildActivity(PatientOrderActivity.class, new Intent().putExtra("tabposition", 2)).setup().get();
	}

	/** Taps pay on the order's row, once the tab lists it, and confirms the notice. */
	private void pay(PatientOrderActivity a, final String order) throws Exception {
		final ListView[] list = new ListView[1];
		idleUntil(() -> {
			for (Fragment f : a.getSupportFragmentManager().getFragments())
				if (f != null && f.getArguments().getInt("arg_fragment") == 1 && f.getView() != null)
					list[0] = (ListView) f.getView().findViewById(R.id.lv_order_various);
			return list[0] != null && row(list[0], order) >= 0;
		});
		View row = list[0].getAdapter().getView(row(list[0], order), null, list[0]);
		row.findViewById(R.id.user_order_schedule).performClick();
		// S_02011, then S_06039's notice
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof HtmlSweetAlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("温馨提示", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
	}

	/** The UnionPay plugin's screen, started for result 10 (earlier starts are passed over). */
	private static Intent uppayPlugin(PatientOrderActivity a) throws Exception {
		final ShadowActivity.IntentForResult[] plugin = new ShadowActivity.IntentForResult[1];
		idleUntil(() -> {
			ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
			if (next != null && UPPayPluginActivity.class.getName().equals(next.intent.getComponent().getClassName())) plugin[0] = next;
			return plugin[0] != null;
		});
		assertEquals(10, plugin[0].requestCode);
		return plugin[0].intent;
	}

	private static int row(ListView list, String order) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (order.equals(((OrderVariousFragment.OrderState) list.getAdapter().getItem(i)).order_number)) return i;
		return -1;
	}

	@Test
	public void everyChannelEndsUnpaidWithItsReasonAndTheOrderStaysUnpaid() throws Exception {
		PatientOrderActivity a = unpaidOrders();
		String[][] orders = {{"P1001", "用户取消"}, {"P1002", "支付失败"}, {"P1003", "用户取消支付"}};
		for (final String[] o : orders) {
			pay(a, o[0]);
			if (o[0].equals("P1001")) {
				// T_02030 for WeChat: WeChat answers through the app's entry screen
				idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
				Intent answer = shadowOf(a).getNextStartedActivity();
				assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
				Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
			} else if (o[0].equals("P1003")) {
				// T_02030 for UnionPay: the plugin's screen answers the orders screen's onActivityResult
				Intent plugin = uppayPlugin(a);
				Activity p = Robolectric.buildActivity(UPPayPluginActivity.class, plugin).setup().get();
				shadowOf(a).receiveResult(plugin, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
			}
			idleUntil(() -> sweetDialog(o[1]) != null);
			assertNotNull(o[1], sweetDialog(o[1]));
			sweetDialog(o[1]).dismiss();
			assertEquals("未支付", state(o[0]));
		}
		for (String[] r : backend.requests) assertFalse(r[0].equals("T_02031"));
	}

	@Test
	@Config(shadows = PaidAlipay.class)
	public void anOrderPaidThroughTheChannelIsSubmittedAndTurnsPaid() throws Exception {
		PatientOrderActivity a = unpaidOrders();
		pay(a, "P1002");
		// T_02031: the server finds the channel's trade paid
		idleUntil(() -> sweetDialog("支付成功") != null);
		assertNotNull(sweetDialog("支付成功"));
		assertEquals("已支付", state("P1002"));
		sweetDialog("支付成功").dismiss();

		// UnionPay whose user pays (played here): the channel records the trade paid and the plugin answers success
		pay(a, "P1003");
		Intent plugin = uppayPlugin(a);
		backend.where("trades", "order_number", "P1003").get(0).getAsJsonObject().addProperty("paid", "1");
		shadowOf(a).receiveResult(plugin, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		idleUntil(() -> sweetDialog("支付成功") != null);
		assertEquals("T_02031", backend.requests.get(backend.requests.size() - 1)[0]);
		assertEquals("已支付", state("P1003"));
	}
}
