/*
 * Drives the booking screens one after another against the backend. Each step taps a row or
 * button, takes the next started intent with next, and builds that screen from it. A session is
 * written to preferences before each test, and after each test the shared request queue is left to
 * drain. Static helpers for waiting, finding dialogs and rows, and reading view text are also used
 * by other tests. The three tests cover the full booking and cancel path, refusal of numbers
 * already held, and a card chosen for one patient being dropped when the patient changes.
 */
package com.valdavel.doctorQH.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdavel.doctor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import backend.WithBackend;
import com.valdavel.doctorQH.manager.HttpRequestQueueManager;
import com.valdavel.doctor.wxapi.WXPayEntryActivity;
import cn.pedant.SweetAlert.SweetAlertDialog;

/** Booking from the home tile: branch → department → doctor → date → number → confirm; the order waits unpaid in my orders, where it is cancelled. */
@RunWith(RobolectricTestRunner.class)
public class BookDoctorTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		login();
	}

	@After
	public void tearDown() throws Exception {
		// my orders' pages load one after another through a shared queue: let it run dry for the next test
		BookDoctorTest.idleUntil(() -> !HttpRequestQueueManager.getInstance().isBusy);
	}

	// shared by the registration tests

	static void login() {
		// Clears the preferences first, so values stored by an earlier test such as a chosen
		// doctor do not leak in. It then writes the keys the screens read for a logged-in user at
		// hospital 1001.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit().clear()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_name", "张三").putString("user_phone", "13800000001")
				.putString("token", "t5001").putString("hospital_code", "1001").putString("hospital_name", "市第一人民医院").commit();
	}

	/**
	 * Waits up to 20 seconds. Each round runs main-looper work due in the next 20 ms, then sleeps
	 * 20 ms so background requests can answer. On timeout it fails the test instead of returning
	 * quietly.
	 */
	static void idleUntil(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !done.call() && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertTrue("timed out", done.call());
	}

	/** The showing SweetAlertDialog whose title or content is the text. */
	static SweetAlertDialog sweet(String text) {
		// Returns the first showing match in the order dialogs were shown, or null when none
		// matches.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof SweetAlertDialog && d.isShowing()) {
				SweetAlertDialog s = (SweetAlertDialog) d;
				if (text.equals(s.getContentText()) || text.equals(s.getTitleText())) return s;
			}
		return null;
	}

	static void confirm(SweetAlertDialog d) {
		d.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
	}

	/** Waits for the list to fill, then taps the row whose text contains the label. */
	static void tapRow(final AbsListView list, final String label) throws Exception {
		idleUntil(() -> row(list, label) >= 0);
		int i = row(list, label);
		// Builds a fresh row view for the click and uses the position as the id too.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/**
	 * Builds every row through getView with no recycled view, so rows off screen are searched too;
	 * returns -1 when no row matches.
	 */
	static int row(AbsListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text(list.getAdapter().getView(i, null, list)).contains(label)) return i;
		return -1;
	}

	/**
	 * Joins the text of all TextViews under a view, depth first, each followed by a space; other
	 * leaf views add nothing.
	 */
	static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder s = new StringBuilder();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				s.append(text(((android.view.ViewGroup) v).getChildAt(i))).append(' ');
		return s.toString();
	}

	static Intent next(Activity a, Class<?> expected) {
		// getNextStartedActivity removes the intent from the queue, so successive calls check the
		// started screens in order.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started, expected " + expected.getSimpleName(), i);
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	static JsonObject row(Backend b, String table, String... fields) {
		// Takes the first match; when nothing matches, the get(0) call throws.
		return b.where(table, fields).get(0).getAsJsonObject();
	}

	@Test
	public void bookingADoctorEndsAsAnUnpaidOrderThatCanBeCancelled() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.homepage_bill).performClick();
		idleUntil(() -> dialogList() != null);
		// Two rows in the list prove the hospital's branches were loaded before one is tapped.
		assertEquals(2, dialogList().getAdapter().getCount()); // S_00102: this hospital's branches that book
		tapRow(dialogList(), "本部");
		ChooseActivity choose = Robolectric.buildActivity(ChooseActivity.class, next(home, ChooseActivity.class)).setup().get();

		// S_01020: the branch's departments; 儿科 is at the other branch
		ListView departments = (ListView) choose.findViewById(R.id.choose_list_left);
		tapRow(departments, "内科");
		// Checked after the list has loaded, so -1 means the other branch's department is really
		// absent, not just late.
		assertEquals(-1, row(departments, "儿科"));
		SubscribeDoctorActivity subscribe = Robolectric.buildActivity(SubscribeDoctorActivity.class, next(choose, SubscribeDoctorActivity.class)).setup().get();

		// S_01030: the department's doctors; tapping one stores it for the next screens
		tapRow((ListView) subscribe.findViewById(R.id.subscribe_doctor_doctors), "张医生");
		Intent dateIntent = next(subscribe, ChooseDateActivity.class);
		assertEquals("内科一诊室", dateIntent.getStringExtra("room_name"));
		ChooseDateActivity date = Robolectric.buildActivity(ChooseDateActivity.class, dateIntent).setup().get();
		assertEquals("内科一诊室", ((TextView) date.findViewById(R.id.title_text)).getText().toString());

		// S_01031: the doctor's dates with free numbers
		ListView dates = (ListView) date.findViewById(R.id.choose_list_left);
		tapRow(dates, "2026-12-28");
		// Counted after the tap, since tapRow has already waited for the list to fill.
		assertEquals(2, dates.getAdapter().getCount());
		DoctorWorkActivity work = Robolectric.buildActivity(DoctorWorkActivity.class, next(date, DoctorWorkActivity.class)).setup().get();

		// S_01040: the numbers of that day; take number 2
		tapRow((AbsListView) work.findViewById(R.id.grid), "2 号");
		// peek leaves the intent queued, so the check below can look at it without taking it.
		idleUntil(() -> shadowOf(work).peekNextStartedActivity() != null);
		// When a notice screen comes first, it is taken and answered with RESULT_OK, so the number
		// screen goes on to the confirm screen.
		if (shadowOf(work).peekNextStartedActivity().getComponent().getClassName().equals(UserKnowledgeActivity.class.getName()))
			shadowOf(work).receiveResult(shadowOf(work).getNextStartedActivity(), Activity.RESULT_OK, null); // the hospital's notice, accepted
		SubscribeDoctorConfirmActivity confirm = Robolectric.buildActivity(SubscribeDoctorConfirmActivity.class,
				next(work, SubscribeDoctorConfirmActivity.class)).setup().get();
		assertEquals("张医生", ((TextView) confirm.findViewById(R.id.doctor_confirm_doctor)).getText().toString());
		assertEquals("2号", ((TextView) confirm.findViewById(R.id.doctor_confirm_num)).getText().toString());

		// S_02015: social security pays half of the 20 yuan fee and 2 yuan are waived
		final TextView shebao = (TextView) confirm.findViewById(R.id.doctor_shebao_fee);
		idleUntil(() -> shebao.getText().length() > 0);
		// The text comes from a request, hence the wait above; the 8 shown here is what the order
		// later stores as 8.00.
		assertEquals("-10元（实付 8元）", shebao.getText().toString());

		// the card picked on the card screen, the pay mode from S_00013
		confirm.findViewById(R.id.doctor_confirm_card).performClick();
		Intent cardIntent = next(confirm, MedicalCardActivity.class);
		// Plays the card screen returning the chosen card type and number.
		shadowOf(confirm).receiveResult(cardIntent, Activity.RESULT_OK,
				new Intent().putExtra("treat_card_type_code", "01").putExtra("treat_card", "C5001"));
		confirm.findViewById(R.id.doctor_confirm_paytype).performClick();
		idleUntil(() -> dialogList() != null);
		tapRow(dialogList(), "微信支付");

		// T_01011 stores the order unpaid, then payment starts in WeChat, where the user cancels
		confirm.findViewById(R.id.doctor_confirm_submit).performClick();
		// Exactly one order for the doctor proves that one submit stored one order.
		idleUntil(() -> backend.where("orders", "doctor_code", "doc1").size() == 1);
		JsonObject order = row(backend, "orders", "doctor_code", "doc1");
		assertEquals("未支付", Backend.str(order, "state"));
		assertEquals("2026-12-28", Backend.str(order, "treat_date"));
		assertEquals("2", Backend.str(order, "treat_num"));
		assertEquals("C5001", Backend.str(order, "card_no"));
		assertEquals("8.00", Backend.str(order, "pay_fee"));
		// A notice may show before payment starts; the loop confirms it whenever it appears and
		// stops once a screen has been started.
		idleUntil(() -> {
			SweetAlertDialog notice = sweet("温馨提示");
			if (notice != null) confirm(notice);
			return shadowOf(confirm).peekNextStartedActivity() != null;
		});
		// The screen only needs to be built and set up; the wait below then looks for what the
		// confirm screen starts next.
		Robolectric.buildActivity(WXPayEntryActivity.class, next(confirm, WXPayEntryActivity.class)).setup();
		idleUntil(() -> shadowOf(confirm).peekNextStartedActivity() != null);
		assertEquals("未支付", Backend.str(order, "state"));
		// Two screens start in this order, the orders screen and then the home screen; both are
		// taken so the queue stays in step.
		Intent orders = next(confirm, PatientOrderActivity.class); // above the home screen
		next(confirm, HomePageActivity.class);
		// The orders screen is asked to open on tab index 2.
		assertEquals(2, orders.getIntExtra("tabposition", 0));

		// S_02010: the unpaid tab lists it; cancelling it (T_02021) leaves it cancelled
		PatientOrderActivity mine = Robolectric.buildActivity(PatientOrderActivity.class, orders).setup().visible().get();
		final String number = Backend.str(order, "order_number");
		idleUntil(() -> orderRow(mine, number) != null);
		View row = orderRow(mine, number);
		// Passing the row's text as the message shows what the row held when the check fails.
		assertTrue(text(row), text(row).contains("预约挂号 内科 张医生(未支付)"));
		row.findViewById(R.id.user_order_cancel).performClick();
		confirm(sweet("确定取消此订单？"));
		idleUntil(() -> sweet("订单已取消") != null);
		// Re-reads the order from the backend by its number to see its state after cancelling.
		assertEquals("已取消", Backend.str(row(backend, "orders", "order_number", number), "state"));
	}

	/** The list of the showing (support) AlertDialog. */
	static ListView dialogList() {
		// Returns the list of the first showing support AlertDialog, or null, so callers can wait
		// for a choice list to appear.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof android.support.v7.app.AlertDialog) return ((android.support.v7.app.AlertDialog) d).getListView();
		return null;
	}

	@Test
	public void numbersAlreadyTakenAreNotOfferedAndCannotBeBookedTwice() throws Exception {
		// live orders hold doc1's only number on 12-30 and number 2 on 12-28
		for (String[] taken : new String[][]{{"2026-12-30", "1"}, {"2026-12-28", "2"}}) {
			JsonObject o = new JsonObject();
			o.addProperty("order_number", "T" + taken[1]);
			o.addProperty("hos_code", "1001");
			o.addProperty("doctor_code", "doc1");
			o.addProperty("treat_date", taken[0]);
			o.addProperty("treat_num", taken[1]);
			o.addProperty("state", "未支付");
			backend.db.getAsJsonArray("orders").add(o);
		}
		// Stores the chosen doctor as the doctor screen would, so the date screen can be opened
		// without an intent.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putString("doctor_code", "doc1").putString("doctor_name", "张医生").putString("department_code", "D01").commit();
		ChooseDateActivity date = Robolectric.buildActivity(ChooseDateActivity.class).setup().get();
		ListView dates = (ListView) date.findViewById(R.id.choose_list_left);
		tapRow(dates, "2026-12-28");
		// The day whose only number is held drops out, leaving one date.
		assertEquals(1, dates.getAdapter().getCount());
		DoctorWorkActivity work = Robolectric.buildActivity(DoctorWorkActivity.class, next(date, DoctorWorkActivity.class)).setup().get();
		AbsListView numbers = (AbsListView) work.findViewById(R.id.grid);
		idleUntil(() -> row(numbers, "3 号") >= 0);
		// Number 3 showing proves the grid has loaded, so the missing number 2 is a real omission.
		assertEquals(-1, row(numbers, "2 号"));

		// a confirm screen still holding number 2 is refused by T_01011
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putInt("treat_num", 2).putString("treat_bc", "1").putString("treat_time", "08:30").putFloat("treat_free", 20f).commit();
		// The preferences written just above make this screen hold number 2, which the backend
		// already lists as taken.
		SubscribeDoctorConfirmActivity confirm = Robolectric.buildActivity(SubscribeDoctorConfirmActivity.class).setup().get();
		confirm.findViewById(R.id.doctor_confirm_card).performClick();
		shadowOf(confirm).receiveResult(next(confirm, MedicalCardActivity.class), Activity.RESULT_OK,
				new Intent().putExtra("treat_card_type_code", "01").putExtra("treat_card", "C5001"));
		confirm.findViewById(R.id.doctor_confirm_paytype).performClick();
		idleUntil(() -> dialogList() != null);
		tapRow(dialogList(), "微信支付");
		confirm.findViewById(R.id.doctor_confirm_submit).performClick();
		idleUntil(() -> sweet("该号源已被预约") != null);
		// The seeded orders carry no order_type, so filtering on type 10 counts only an order the
		// refused submit might have stored.
		assertEquals(0, backend.where("orders", "doctor_code", "doc1", "treat_num", "2", "hos_code", "1001", "order_type", "10").size());
	}

	@Test
	public void aCardChosenForOnePatientIsNotSentWithAnotherPatientsOrder() throws Exception {
		// The screen reads doctor, date, number, shift, time and fee from preferences, so no
		// earlier screens are needed.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putString("doctor_code", "doc1").putString("doctor_name", "张医生").putString("department_code", "D01").putString("treat_date", "2026-12-28")
				.putInt("treat_num", 3).putString("treat_bc", "2").putString("treat_time", "14:00").putFloat("treat_free", 20f).commit();
		SubscribeDoctorConfirmActivity confirm = Robolectric.buildActivity(SubscribeDoctorConfirmActivity.class).setup().get();
		confirm.findViewById(R.id.doctor_confirm_card).performClick();
		shadowOf(confirm).receiveResult(next(confirm, MedicalCardActivity.class), Activity.RESULT_OK,
				new Intent().putExtra("treat_card_type_code", "01").putExtra("treat_card", "100100001"));

		// S_03010: the patient becomes the family member 王芳, who has no bound card at this hospital
		confirm.findViewById(R.id.doctor_confirm_patient).performClick();
		// Reads the private popup field by reflection to reach its menu.
		final Menu menu = ((PopupMenu) ReflectionHelpers.getField(confirm, "popup")).getMenu();
		// The menu fills from a request; more than one item means the family member has been
		// added.
		idleUntil(() -> menu.size() > 1);
		// Runs the menu item with id 1 as if it were tapped.
		menu.performIdentifierAction(1, 0);
		confirm.findViewById(R.id.doctor_confirm_paytype).performClick();
		idleUntil(() -> dialogList() != null);
		tapRow(dialogList(), "微信支付");
		confirm.findViewById(R.id.doctor_confirm_submit).performClick();
		idleUntil(() -> backend.where("orders", "doctor_code", "doc1", "treat_num", "3").size() == 1);
		JsonObject order = row(backend, "orders", "doctor_code", "doc1", "treat_num", "3");
		assertEquals("王芳", Backend.str(order, "user_name"));
		// A missing card_no shows the card chosen before the switch was not sent.
		assertNull(Backend.str(order, "card_no"));
	}

	/** The order's row in the page shown by my orders. */
	private static View orderRow(PatientOrderActivity a, String number) {
		// Runs pending main-thread work first, so freshly loaded pages are in the adapters.
		ShadowLooper.idleMainLooper();
		for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
			// Only the page the user sees is searched; fragments may be null, hidden or still
			// without a view.
			if (f == null || !f.getUserVisibleHint() || f.getView() == null) continue;
			ListView list = (ListView) f.getView().findViewById(R.id.lv_order_various);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View v = list.getAdapter().getView(i, null, list);
				if (text(v).contains(number)) return v;
			}
		}
		return null;
	}
}
