/*
 * Walks the owed-fee screen for a patient and hospital given as intent extras. The one unpaid fee
 * is listed, and paying it by a chosen method creates an unpaid registration-fee order in the
 * backend. The confirmation alert then leads either to the orders screen or to a notice request.
 * The screen is built twice because the first run ends by starting other activities. Rows are
 * found by doctor name with BookDoctorTest's helpers, and backend state is read from its
 * collections and its request log.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.BookDoctorTest.dialogList;
import static com.valdavel.doctorQH.activity.BookDoctorTest.idleUntil;
import static com.valdavel.doctorQH.activity.BookDoctorTest.next;
import static com.valdavel.doctorQH.activity.BookDoctorTest.row;
import static com.valdavel.doctorQH.activity.BookDoctorTest.sweet;
import static com.valdavel.doctorQH.activity.BookDoctorTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.WithBackend;
import cn.pedant.SweetAlert.SweetAlertDialog;

/** Registration fees still owed (from the pay screen): pay one, choose to pay later, it waits unpaid in my orders. */
@RunWith(RobolectricTestRunner.class)
public class HospitalRegisterTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		// Logs in before the test through BookDoctorTest's shared step.
		BookDoctorTest.login();
	}

	@Test
	public void anOwedFeeBecomesAnUnpaidOrderOfThatAmount() throws Exception {
		Intent intent = new Intent().putExtra("hospital_code", "1001").putExtra("identyId", "5001");
		HospitalRegisterActivity a = Robolectric.buildActivity(HospitalRegisterActivity.class, intent).setup().get();

		// S_06037: the patient and the one fee not yet paid
		final ListView list = (ListView) a.findViewById(R.id.choose_list_left);
		// Only the fee not yet paid is listed, so the other doctor's row is absent.
		idleUntil(() -> row(list, "张医生") >= 0);
		assertEquals(-1, row(list, "王医生"));
		// The patient header shows labelled values, with the age suffixed by the unit.
		assertEquals("姓名:张三", ((TextView) a.findViewById(R.id.nameText)).getText().toString());
		assertEquals("年龄:30岁", ((TextView) a.findViewById(R.id.ageText)).getText().toString());

		// S_00013 without the window mode, then T_02042 for exactly that fee
		View fee = list.getAdapter().getView(row(list, "张医生"), null, list);
		// The pay button sits inside the row, so the row is rendered through the adapter and its
		// button is clicked directly.
		fee.findViewById(R.id.payButton).performClick();
		idleUntil(() -> dialogList() != null);
		// The payment-method dialog offers no on-site option here.
		assertEquals(-1, row(dialogList(), "现场支付"));
		tapRow(dialogList(), "微信支付");
		idleUntil(() -> sweet("温馨提示") != null);
		// The alert shows the amount as 12.5, while the stored order keeps it as the string 12.50
		// with two decimals.
		assertTrue(sweet("温馨提示").getContentText().endsWith("缴费金额：12.5"));
		JsonArray orders = backend.where("orders", "name", "挂号缴费");
		// The last order with this name is the one the payment just created.
		JsonObject order = orders.get(orders.size() - 1).getAsJsonObject();
		assertEquals("未支付", Backend.str(order, "state"));
		assertEquals("12.50", Backend.str(order, "total_fee"));

		// 稍后支付: my orders, unpaid tab
		sweet("温馨提示").findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
		// Pay later opens my orders on tab position 2, the unpaid tab, and the home screen follows
		// it in the started-activity queue.
		assertEquals(2, next(a, PatientOrderActivity.class).getIntExtra("tabposition", 0));
		next(a, HomePageActivity.class);

		// 立即支付: the fee is paid as a registration order, whose notice (S_06039) is asked for
		final ListView again = (ListView) Robolectric.buildActivity(HospitalRegisterActivity.class, intent).setup().get().findViewById(R.id.choose_list_left);
		idleUntil(() -> row(again, "张医生") >= 0);
		again.getAdapter().getView(row(again, "张医生"), null, again).findViewById(R.id.payButton).performClick();
		idleUntil(() -> dialogList() != null);
		tapRow(dialogList(), "微信支付");
		idleUntil(() -> sweet("温馨提示") != null);
		sweet("温馨提示").findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		// Each logged request is a code and a body; waiting until the newest code is this one
		// shows the notice was asked for after payment was confirmed.
		idleUntil(() -> "S_06039".equals(backend.requests.get(backend.requests.size() - 1)[0]));
		// The notice request's JSON body carries bs_type 10.
		assertTrue(backend.requests.get(backend.requests.size() - 1)[1].contains("\"bs_type\":\"10\""));
	}
}
