/*
 * Each test logs in through BookDoctorTest.login, opens UserAllOrderActivity and waits for order
 * O1002 to appear in its list, then acts on that row. The backend field inherited from WithBackend
 * serves the app's requests and holds the stored orders. One test cancels the order through two
 * SweetAlert dialogs, then checks the stored order state and the reloaded list. The other starts
 * WeChat payment, feeds WeChat's answer back through WXPayEntryActivity, and waits for the
 * confirming T_02031 request to reach the backend.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.BookDoctorTest.confirm;
import static com.valdavel.doctorQH.activity.BookDoctorTest.idleUntil;
import static com.valdavel.doctorQH.activity.BookDoctorTest.row;
import static com.valdavel.doctorQH.activity.BookDoctorTest.sweet;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.valdavel.doctor.R;
import com.valdavel.doctor.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.WithBackend;

/** The older order list: it opens on the unpaid orders (S_02010 state 2); cancelling one (T_02021) drops it from there. */
@RunWith(RobolectricTestRunner.class)
public class UserAllOrderTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		BookDoctorTest.login();
	}

	@Test
	public void cancellingAnUnpaidOrderTakesItOffTheUnpaidList() throws Exception {
		UserAllOrderActivity a = Robolectric.buildActivity(UserAllOrderActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.prepay_detail_list);
		// The list fills asynchronously. row returns -1 for an order that is not shown, which the
		// paid-order assert below relies on.
		idleUntil(() -> row(list, "O1002") >= 0);
		assertEquals(-1, row(list, "O1001")); // paid

		// getView builds a fresh, unattached row for that position, and its cancel button still
		// acts on O1002.
		list.getAdapter().getView(row(list, "O1002"), null, list).findViewById(R.id.user_order_cancel).performClick();
		confirm(sweet("确定取消此订单？"));
		idleUntil(() -> sweet("订单已取消") != null);
		// The stored state is read while the success dialog is still open, so the change is
		// already on the server before the list reloads.
		assertEquals("已取消", Backend.str(backend.where("orders", "order_number", "O1002").get(0).getAsJsonObject(), "state"));
		confirm(sweet("订单已取消"));
		// The count guard stops the wait from passing on an adapter that is empty mid-reload. The
		// wait ends only when other orders are back and O1002 is gone.
		idleUntil(() -> row(list, "O1002") == -1 && list.getAdapter().getCount() > 0);
	}

	@Test
	public void anOrderPaidInWeChatIsConfirmedWithTheServer() throws Exception {
		UserAllOrderActivity a = Robolectric.buildActivity(UserAllOrderActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.prepay_detail_list);
		idleUntil(() -> row(list, "O1002") >= 0);
		list.getAdapter().getView(row(list, "O1002"), null, list).findViewById(R.id.user_order_schedule).performClick();
		// S_02011, T_02030, then WeChat answers through the app's entry screen: here its user paid
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		// The next started activity is WeChat's answer, addressed to the app's entry screen.
		Intent answer = shadowOf(a).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
		// An errcode extra of 0 makes this answer a successful payment. Building the entry
		// activity with it runs the app's result handling.
		Robolectric.buildActivity(WXPayEntryActivity.class, answer.putExtra("_wxapi_baseresp_errcode", 0)).setup();
		// Each request is logged as a pair of code and body. The wait ends once a T_02031 body
		// mentioning O1002 has been sent.
		idleUntil(() -> backend.requests.stream().anyMatch(r -> r[0].equals("T_02031") && r[1].contains("O1002")));
	}
}
