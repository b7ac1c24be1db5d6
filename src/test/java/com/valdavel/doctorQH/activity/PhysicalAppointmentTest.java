/*
 * Drives exam packages from the home tile. PhysicalAppointmentListActivity lists the patient's
 * packages, books one for a date or cancels it, and its buy action leads through
 * PhysicalAppointmentActivity and PhysicalProgramActivity to an order. With pay code "08" it goes
 * further, to the UnionPay plugin. open writes a logged-in patient and hospital into the
 * preferences and waits for two packages. buyAPackage builds on open, walks every buy screen up to
 * the order dialog, and returns the program activity for the payment test. Outcomes are checked in
 * the backend's orders and trades tables.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.ClinicGuideActivityTest.idleUntil;
import static com.valdavel.doctorQH.activity.ExamActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.view.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.Backend;
import backend.WithBackend;
import cn.pedant.SweetAlert.SweetAlertDialog;

/** My exam packages from the home tile: book a date, cancel, and buy a package up to its (unpaid) order. */
@RunWith(RobolectricTestRunner.class)
public class PhysicalAppointmentTest extends WithBackend {

	/**
	 * The preferences must be written before HomePageActivity is built, so the tile opens the list
	 * for patient 5001 at hospital 1001.
	 */
	private PhysicalAppointmentListActivity open() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_name", "张三")
				.putString("hospital_code", "1001").putString("hospital_name", "市第一人民医院").commit();
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.homepage_examination_booking).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(PhysicalAppointmentListActivity.class.getName(), next.getComponent().getClassName());
		final PhysicalAppointmentListActivity a = Robolectric.buildActivity(PhysicalAppointmentListActivity.class, next).setup().get();
		idleUntil(() -> packages(a).getCount() == 2); // S_08021
		return a;
	}

	private static ListView packages(PhysicalAppointmentListActivity a) {
		return (ListView) a.findViewById(R.id.lv_remote_record);
	}

	/**
	 * Finds the package with the given order number and inflates its row through getView, so no
	 * layout is needed. It returns null when no package matches, and a caller using the row then
	 * throws.
	 */
	private static View row(PhysicalAppointmentListActivity a, String orderNumber) {
		ListView list = packages(a);
		for (int i = 0; i < list.getCount(); i++)
			if (orderNumber.equals(((PhysicalAppointmentListActivity.Physical) list.getAdapter().getItem(i)).order_number))
				return list.getAdapter().getView(i, null, list);
		return null;
	}

	private JsonObject order(String number) {
		return backend.where("orders", "order_number", number).get(0).getAsJsonObject();
	}

	/**
	 * Confirms the date picker with its preset date, which the tests expect to be today, then
	 * idles so the choice is handled.
	 */
	private static void pickToday() {
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Today in the yyyy-MM-dd pattern, with a two-digit month and day, in the default time zone.
	 */
	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	@Test
	public void aPaidPackageIsBookedForADateAndListedWithIt() throws Exception {
		final PhysicalAppointmentListActivity a = open();
		row(a, "E1001").findViewById(R.id.tv_bespeak).performClick();
		pickToday(); // T_08020, then the list again
		// The row is rebuilt on every poll, so the date shown after the list reloads is the one
		// seen.
		idleUntil(() -> texts(row(a, "E1001"), new ArrayList<>()).contains("体检日期：" + today()));
		assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
		assertEquals(today(), Backend.str(order("E1001"), "examDate"));
	}

	@Test
	public void cancellingThePackagesTakesThemOffTheList() throws Exception {
		final PhysicalAppointmentListActivity a = open();
		// Cancels E1002 and then E1001. Each pass expects one row fewer, and once both are gone
		// the empty text shows.
		for (String number : new String[]{"E1002", "E1001"}) {
			// left is computed before the click, so it is the count to wait for once this cancel
			// is done.
			final int left = packages(a).getCount() - 1;
			row(a, number).findViewById(R.id.tv_left).performClick();
			SweetAlertDialog ask = (SweetAlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("确认取消这个预约体检？", ((TextView) ask.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
			ask.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick(); // T_08023
			idleUntil(() -> packages(a).getCount() == left);
			assertEquals("已取消", Backend.str(order(number), "state"));
		}
		assertEquals("没有预约记录", ((TextView) a.findViewById(R.id.empty_text)).getText().toString());
	}

	/** Buys a package for 张三 at the second branch today, paid by the given mode: the order it makes is the last one. */
	private PhysicalProgramActivity buyAPackage(String payCode) throws Exception {
		PhysicalAppointmentListActivity a = open();
		// The buy button sits in the action bar's custom view, not in the activity's layout.
		a.getSupportActionBar().getCustomView().findViewById(R.id.extra_text).performClick(); // 购买
		ShadowActivity.IntentForResult buy = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(110, buy.requestCode);
		PhysicalAppointmentActivity p = Robolectric.buildActivity(PhysicalAppointmentActivity.class, buy.intent).setup().get();
		p.findViewById(R.id.doctor_confirm_submit).performClick();
		// Submitting before a marriage option is chosen is refused with a toast.
		assertEquals("请选择是否已婚", ShadowToast.getTextOfLatestToast());
		((EditText) p.findViewById(R.id.tv_select_address)).setText("人民路100号");
		p.findViewById(R.id.physical_married).performClick();
		p.findViewById(R.id.doctor_confirm_submit).performClick();

		// S_00102: this hospital's branches that do exams
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		ListView branches = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(2, branches.getAdapter().getCount());
		// Picks the branch at position 1, which the program intent carries as area_code "04".
		branches.performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult program = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(PhysicalProgramActivity.class.getName(), program.intent.getComponent().getClassName());
		assertEquals("张三", program.intent.getStringExtra("userName"));
		assertEquals("04", program.intent.getStringExtra("area_code"));
		assertEquals("1", program.intent.getStringExtra("isMarriage"));

		// S_08018 packages, S_08022 the chosen one's items, a date
		final PhysicalProgramActivity g = Robolectric.buildActivity(PhysicalProgramActivity.class, program.intent).setup().get();
		final RadioGroup packets = (RadioGroup) g.findViewById(R.id.rg_item_info);
		idleUntil(() -> packets.getChildCount() == 2);
		g.findViewById(R.id.btn_physical_submit).performClick();
		// Submitting with no date is refused, even before any package is chosen.
		assertEquals("请选择体检日期", ShadowToast.getTextOfLatestToast());
		// Choosing the first package loads its three items.
		packets.getChildAt(0).performClick();
		final RadioGroup items = (RadioGroup) g.findViewById(R.id.rg_item_item);
		idleUntil(() -> items.getChildCount() == 3);
		g.findViewById(R.id.tv_select_physical).performClick();
		pickToday();
		g.findViewById(R.id.btn_physical_submit).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof CustomDialog);
		List<String> shown = texts(confirm.getWindow().getDecorView(), new ArrayList<>());
		assertTrue(shown.toString(), shown.contains("体检人：张三") && shown.contains("金额：¥ 200") && shown.contains("体检医院：市第一人民医院"));
		// The confirmation is a CustomDialog, and its pay button is found by its text through
		// button.
		button(confirm.getWindow().getDecorView(), "立即支付").performClick();

		// S_00013 pay modes, then T_02042: the order
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int mode = 0;
		while (!payCode.equals(((PhysicalProgramActivity.PayBean) modes.getAdapter().getItem(mode)).pay_code)) mode++;
		modes.performItemClick(null, mode, mode);
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
				&& "温馨提示".equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
		return g;
	}

	/**
	 * The order a purchase made is taken as the last element of the orders array.
	 */
	private JsonObject lastOrder() {
		JsonArray orders = backend.db.getAsJsonArray("orders");
		return orders.get(orders.size() - 1).getAsJsonObject();
	}

	@Test
	public void aPackageChosenForAPatientBranchAndDateBecomesAnUnpaidOrder() throws Exception {
		// Counting beforehand shows that exactly one order was added.
		int before = backend.db.getAsJsonArray("orders").size();
		buyAPackage("21");
		assertTrue(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText().startsWith("订单生成成功,请在30分钟内支付"));
		// unpaid, with the branch and date
		assertEquals(before + 1, backend.db.getAsJsonArray("orders").size());
		JsonObject o = lastOrder();
		assertEquals("入职体检套餐", Backend.str(o, "name"));
		assertEquals("未支付", Backend.str(o, "state"));
		assertEquals("04", Backend.str(o, "area_code"));
		assertEquals("200.00", Backend.str(o, "total_fee"));
		// examDate is parsed with yyyy-M-d, which also accepts single-digit fields, and is
		// reformatted before comparing. A month of 3 and a day of 5 come out as 03 and 05.
		assertEquals(today(), new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("yyyy-M-d").parse(Backend.str(o, "examDate"))));
	}

	@Test
	public void aPackagePaidThroughUnionPayIsConfirmedAsPaid() throws Exception {
		PhysicalProgramActivity g = buyAPackage("08");
		final Dialog made = ShadowDialog.getLatestDialog();
		// Confirming the order dialog leads to the hospital's pay notice.
		made.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		// S_06039: the hospital's pay notice, then T_02030 and the plugin
		idleUntil(() -> ShadowDialog.getLatestDialog() != made && ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
				&& "温馨提示".equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		// A one-element array lets the lambda keep the intent it takes off the queue. Each poll
		// first checks the kept intent and otherwise takes the next for-result start, so intents
		// that are not the plugin are passed over.
		final ShadowActivity.IntentForResult[] plugin = new ShadowActivity.IntentForResult[1];
		idleUntil(() -> plugin[0] != null && plugin[0].intent.getComponent().getClassName().equals("com.unionpay.UPPayPluginActivity")
				|| (plugin[0] = shadowOf(g).getNextStartedActivityForResult()) != null
				&& plugin[0].intent.getComponent().getClassName().equals("com.unionpay.UPPayPluginActivity"));

		// the user pays in the plugin: the channel records the trade paid and the plugin answers success
		JsonObject o = lastOrder();
		// Marks the trade as paid in the backend before the plugin answers, so the check after the
		// success result finds it paid.
		backend.where("trades", "order_number", Backend.str(o, "order_number")).get(0).getAsJsonObject().addProperty("paid", "1");
		shadowOf(g).receiveResult(plugin[0].intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		idleUntil(() -> "已支付".equals(Backend.str(o, "state")));
	}

	/**
	 * Depth-first search of a view tree for the first Button whose text matches; it returns null
	 * when none does.
	 */
	private static Button button(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null) return b;
			}
		return null;
	}
}
