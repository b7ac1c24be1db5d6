/*
 * Opens my orders on tab 1 and finds order O1001 in whichever order page is visible. It opens that
 * order's detail for result and checks the state extra. The detail loads the order into a WebView
 * as HTML and shows a refund button but no cancel button. The refund dialog offers three reasons
 * in a spinner and refuses to send without a choice. With a choice it sends the refund, and the
 * backend then marks the order refunded.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.BookDoctorTest.idleUntil;
import static com.valdavel.doctorQH.activity.BookDoctorTest.row;
import static com.valdavel.doctorQH.activity.BookDoctorTest.sweet;
import static com.valdavel.doctorQH.activity.BookDoctorTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.webkit.WebView;

import com.valdavel.doctor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.WithBackend;
import com.valdavel.doctorQH.manager.HttpRequestQueueManager;

/** A paid order from my orders: its detail page, and a refund that needs a reason. */
@RunWith(RobolectricTestRunner.class)
public class UserAllOrderDetailTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		BookDoctorTest.login();
	}

	@After
	public void tearDown() throws Exception {
		// my orders' pages load one after another through a shared queue: let it run dry for the next test
		BookDoctorTest.idleUntil(() -> !HttpRequestQueueManager.getInstance().isBusy);
	}

	/**
	 * Several order pages can be held by the fragment manager; the one with a visible user hint
	 * and a created view is the tab on screen, and its order list is returned, or null until it
	 * exists.
	 */
	private static ListView shownList(PatientOrderActivity a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f != null && f.getUserVisibleHint() && f.getView() != null) return (ListView) f.getView().findViewById(R.id.lv_order_various);
		return null;
	}

	@Test
	public void aPaidOrderIsRefundedOnlyWithAReason() throws Exception {
		// The extra tabposition 1 selects the tab where the paid order is listed.
		PatientOrderActivity orders = Robolectric.buildActivity(PatientOrderActivity.class, new Intent().putExtra("tabposition", 1)).setup().visible().get();
		idleUntil(() -> shownList(orders) != null && row(shownList(orders), "O1001") >= 0);
		ListView paid = shownList(orders);
		int i = row(paid, "O1001");
		// The order list starts the detail for result, so the intent is read with
		// getNextStartedActivityForResult.
		paid.performItemClick(paid.getAdapter().getView(i, null, paid), i, i);
		Intent detailIntent = shadowOf(orders).getNextStartedActivityForResult().intent;
		assertEquals("已支付", detailIntent.getStringExtra("state"));
		UserAllOrderDetailActivity detail = Robolectric.buildActivity(UserAllOrderDetailActivity.class, detailIntent).setup().get();

		// S_02012: the order as HTML, and for a paid refundable order only a refund button
		final WebView page = (WebView) detail.findViewById(R.id.user_all_order_detail_webview);
		// Waits until the WebView has been given data through loadDataWithBaseURL, then checks the
		// order text inside it.
		idleUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("预约挂号 眼科 李医生"));
		View root = detail.findViewById(android.R.id.content);
		assertTrue(text(root).contains("申请退费"));
		assertTrue(!text(root).contains("取消订单"));

		// S_02016 reasons: without one nothing is sent; with one, T_02080 refunds it
		ShadowAlertDialog.reset();
		findText(root, "申请退费").performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is the spinner itself, holding three reasons.
		Spinner reasons = (Spinner) shadowOf(dialog).getView();
		assertEquals(3, reasons.getCount());
		// The request count is kept so the refused click can be shown to send nothing.
		int sent = backend.requests.size();
		// The negative button is the one that sends the refund here; pressed with the default
		// selection it only shows the please-choose toast.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("请选择退费原因", ShadowToast.getTextOfLatestToast());
		assertEquals(sent, backend.requests.size());
		// With index 1 selected the same button sends the refund, and the success dialog follows.
		reasons.setSelection(1);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> sweet("退费申请已提交") != null);
		// The backend's orders record for O1001 now holds the refunded state.
		assertEquals("已退费", Backend.str(backend.where("orders", "order_number", "O1001").get(0).getAsJsonObject(), "state"));
	}

	/**
	 * Depth-first search for a TextView whose whole text equals s; returns the first match in
	 * child order, or null.
	 */
	private static View findText(View v, String s) {
		if (v instanceof android.widget.TextView && s.equals(((android.widget.TextView) v).getText().toString())) return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View f = findText(((android.view.ViewGroup) v).getChildAt(i), s);
				if (f != null) return f;
			}
		return null;
	}
}
