/*
 * Runs the prepayment screen against the backend, with a logged-in session written to preferences
 * before each test. It checks the field errors for empty, too small and bare-point amounts. It
 * then pays 100 and reads the new order from the backend tables.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.BookDoctorTest.dialogList;
import static com.valdavel.doctorQH.activity.BookDoctorTest.idleUntil;
import static com.valdavel.doctorQH.activity.BookDoctorTest.sweet;
import static com.valdavel.doctorQH.activity.BookDoctorTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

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

/** In-hospital prepayment: the amount must be at least 1 yuan; then a prepayment order (pay_type 30) starts unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BeHospitalizedTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		BookDoctorTest.login();
	}

	@Test
	public void aPrepaymentOfAtLeastOneYuanBecomesAnUnpaidOrder() throws Exception {
		Intent intent = new Intent().putExtra("hospital_code", "1001").putExtra("identyId", "5001").putExtra("arrears_fee", "-20.5")
				.putExtra("patient_name", "张三").putExtra("treat_no", "ZY001");
		BeHospitalizedActivity a = Robolectric.buildActivity(BeHospitalizedActivity.class, intent).setup().get();
		EditText price = (EditText) a.findViewById(R.id.be_hospitalized_price);
		// The request count taken before tapping lets the test prove that refused amounts never
		// reach the backend.
		int before = backend.requests.size();

		DrugPriceActivityTest.button(a.getWindow().getDecorView(), "缴费").performClick();
		// An empty field is refused on the field itself; 0.5 then fails the at-least-1 rule.
		assertEquals("请输入预交金额!", price.getError().toString());
		price.setText("0.5");
		DrugPriceActivityTest.button(a.getWindow().getDecorView(), "缴费").performClick();
		assertEquals("缴费金额必须大于1元!", price.getError().toString());
		assertEquals(before, backend.requests.size());

		price.setText("100");
		DrugPriceActivityTest.button(a.getWindow().getDecorView(), "缴费").performClick();
		// A valid amount clears the error and goes on to the pay method list.
		assertNull(price.getError());
		idleUntil(() -> dialogList() != null);
		tapRow(dialogList(), "微信支付");
		idleUntil(() -> sweet("温馨提示") != null);
		// The newest matching order is the last element; the backend starts fresh for each test.
		JsonArray orders = backend.where("orders", "name", "住院预交金", "agent_identy_id", "5001");
		JsonObject order = orders.get(orders.size() - 1).getAsJsonObject();
		assertEquals("30", Backend.str(order, "order_type"));
		// The order stores the fee with two decimals, while the notice shows 100.0.
		assertEquals("100.00", Backend.str(order, "pay_fee"));
		assertEquals("未支付", Backend.str(order, "state"));
		assertTrue(sweet("温馨提示").getContentText().endsWith("缴费金额：100.0"));
	}

	@Test
	public void anAmountOfJustAPointIsRefusedOnTheField() throws Exception {
		Intent intent = new Intent().putExtra("hospital_code", "1001").putExtra("identyId", "5001").putExtra("arrears_fee", "-20.5");
		BeHospitalizedActivity a = Robolectric.buildActivity(BeHospitalizedActivity.class, intent).setup().get();
		EditText price = (EditText) a.findViewById(R.id.be_hospitalized_price);
		price.setText(".");
		DrugPriceActivityTest.button(a.getWindow().getDecorView(), "缴费").performClick();
		assertEquals("请输入正确的金额!", price.getError().toString());
	}
}
