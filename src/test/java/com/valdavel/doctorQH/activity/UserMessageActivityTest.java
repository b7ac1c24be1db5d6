/*
 * Exercises UserMessageActivity, reached from the home screen's personal tab, with three stored
 * messages for user 5001. The open helper follows the home screen's started intent into the
 * message screen and waits for the three rows. Tests then use edit mode, per-row buttons or the
 * accept button, and check the backend's messages and family tables. They also check the request
 * log, which sent filters by code. sweet and confirm find and press SweetAlert dialogs by their
 * text, and are package-visible static helpers.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.WithBackend;
import cn.pedant.SweetAlert.SweetAlertDialog;

/** The message centre (personal tab): mark messages read, delete them, accept a family request. */
@RunWith(RobolectricTestRunner.class)
public class UserMessageActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").commit();
	}

	private String read(String msgId) {
		// Reads the read_f flag from the stored message, so the asserts see the server's state
		// rather than the list's.
		return Backend.str(backend.where("messages", "msg_id", msgId).get(0).getAsJsonObject(), "read_f");
	}

	private List<String> sent(String code) {
		List<String> out = new ArrayList<>();
		// Each logged request is a pair of code and body. Bodies are returned in the order they
		// were sent.
		for (String[] r : backend.requests) if (code.equals(r[0])) out.add(r[1]);
		return out;
	}

	static SweetAlertDialog sweet(String text) {
		// Scans every dialog shown so far and skips closed ones. It returns the first open
		// SweetAlertDialog whose content or title equals text, and null while none does, which
		// idleUntil callers poll on.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof SweetAlertDialog && d.isShowing()
					&& (text.equals(((SweetAlertDialog) d).getContentText()) || text.equals(((SweetAlertDialog) d).getTitleText())))
				return (SweetAlertDialog) d;
		return null;
	}

	static void confirm(SweetAlertDialog d) {
		// A null dialog makes this throw NullPointerException, so callers pass a dialog that is
		// already showing.
		d.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
	}

	/**
	 * The one-slot array is an out-parameter, handing the caller both the activity and its list.
	 */
	private UserMessageActivity open(ListView[] list) throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.home_tab_personal).performClick();
		home.findViewById(R.id.personal_message).performClick();
		// The message screen is built from the intent the home screen started, so it gets the same
		// extras a real tap would give.
		UserMessageActivity a = Robolectric.buildActivity(UserMessageActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		list[0] = (ListView) a.findViewById(R.id.choose_list_left);
		idleUntil(() -> list[0].getAdapter().getCount() == 3);
		assertEquals(3, list[0].getAdapter().getCount());
		return a;
	}

	@Test
	public void allSelectedAndMarkedReadSendsTheUnreadOnesAndTheServerKeepsThemRead() throws Exception {
		ListView[] list = new ListView[1];
		UserMessageActivity a = open(list);
		// The action bar's extra_text switches to edit mode, which shows handler_layout with
		// select-all, mark-read and delete.
		a.getSupportActionBar().getCustomView().findViewById(R.id.extra_text).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.handler_layout).getVisibility());
		a.findViewById(R.id.select_all).performClick();
		a.findViewById(R.id.handler_layout).findViewById(R.id.change_read).performClick();

		// The backend flags change asynchronously. Both must read 1 before the request log is
		// inspected.
		idleUntil(() -> "1".equals(read("m1")) && "1".equals(read("m3")));
		assertEquals("1", read("m1"));
		assertEquals("1", read("m3"));
		// only the unread ones are sent (m2 was read already)
		assertEquals(2, sent("T_04011").size());
		for (String r : sent("T_04011")) assertTrue(r, !r.contains("\"m2\""));
	}

	@Test
	public void selectedMessagesAreDeletedOnTheServerAfterConfirming() throws Exception {
		ListView[] list = new ListView[1];
		UserMessageActivity a = open(list);
		a.getSupportActionBar().getCustomView().findViewById(R.id.extra_text).performClick();
		// In edit mode an item click toggles selection. Every row except m3 gets selected.
		for (int i = 0; i < 3; i++)
			if (!"m3".equals(((UserMessageActivity.UserMessage) list[0].getAdapter().getItem(i)).messageId)) list[0].performItemClick(null, i, i);
		a.findViewById(R.id.handler_layout).findViewById(R.id.delete).performClick();
		confirm(sweet("是否删除所以选中的消息?"));

		idleUntil(() -> sweet("删除成功") != null);
		assertNotNull(sweet("删除成功"));
		// Only m3 is left for user 5001, so exactly the selected rows were deleted.
		assertEquals(1, backend.where("messages", "identy_id", "5001").size());
		assertEquals("m3", Backend.str(backend.where("messages", "identy_id", "5001").get(0).getAsJsonObject(), "msg_id"));
	}

	@Test
	public void aRowsDeleteButtonDeletesTheMessageTheRowShowsNowAlsoWhenTheRowWasMadeForAnother() throws Exception {
		ListView[] list = new ListView[1];
		open(list);
		ListView l = list[0];
		l.measure(0, 0);
		// A 3000 px tall layout makes all three rows real children, so their heights can be read.
		l.layout(0, 0, 480, 3000);
		// a list one row high, scrolled to the last message: its row is the one made for the first
		int row = Math.min(l.getChildAt(1).getHeight(), l.getChildAt(2).getHeight());
		l.setSelection(2);
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(row, View.MeasureSpec.EXACTLY));
		// Laying out again at one row's height after setSelection(2) leaves a single child showing
		// position 2.
		l.layout(0, 0, 480, row);
		assertEquals(2, l.getFirstVisiblePosition());
		String last = ((UserMessageActivity.UserMessage) l.getAdapter().getItem(2)).messageId;
		// Child 0 is the only row on screen. Its delete must remove the message it now shows,
		// last.
		l.getChildAt(0).findViewById(R.id.delete).performClick();
		confirm(sweet("是否删除此消息?"));

		idleUntil(() -> sweet("删除成功") != null);
		assertEquals(0, backend.where("messages", "msg_id", last).size());
		// The other two messages survive, so only the shown row's message was deleted.
		assertEquals(2, backend.where("messages", "identy_id", "5001").size());
	}

	@Test
	public void aRowDeletedInEditModeLeavesNoneOfTheOldSelection() throws Exception {
		ListView[] list = new ListView[1];
		UserMessageActivity a = open(list);
		a.getSupportActionBar().getCustomView().findViewById(R.id.extra_text).performClick();
		a.findViewById(R.id.select_all).performClick();
		ListView l = list[0];
		l.measure(0, 0);
		l.layout(0, 0, 480, 3000);
		// With every row selected, the third row's own delete button removes just that message.
		l.getChildAt(2).findViewById(R.id.delete).performClick();
		confirm(sweet("是否删除此消息?"));
		idleUntil(() -> sweet("删除成功") != null);
		confirm(sweet("删除成功"));
		// The reload after the success dialog is confirmed takes the count from 3 to 2.
		idleUntil(() -> l.getAdapter().getCount() == 2);

		// the reloaded list has nothing selected: 删除 asks for a choice
		a.findViewById(R.id.handler_layout).findViewById(R.id.delete).performClick();
		// With nothing selected, delete shows this toast instead of a confirmation.
		assertEquals("请选择需要删除的消息！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void acceptingAFamilyRequestReadsItAndMakesTheSenderFamily() throws Exception {
		ListView[] list = new ListView[1];
		open(list);
		list[0].measure(0, 0);
		list[0].layout(0, 0, 480, 3000);
		// the request is the unread message with toDeal; only it shows the accept button
		View accept = null;
		// Scans the laid-out rows. The assert fails if a second row shows its accept layout, so at
		// most one is found.
		for (int i = 0; i < list[0].getChildCount(); i++) {
			View row = list[0].getChildAt(i).findViewById(R.id.accept_layout);
			if (row.getVisibility() == View.VISIBLE) {
				assertEquals(null, accept);
				accept = row.findViewById(R.id.btn_accept);
			}
		}
		// accept is still null if no row shows the button, and this click then throws.
		accept.performClick();
		confirm(sweet("接收对方的请求?"));

		idleUntil(() -> sweet("已同意") != null);
		assertNotNull(sweet("已同意"));
		assertEquals("1", read("m3"));
		// The sender, 5002, gets a family row naming 5001 as member, in state 1.
		assertEquals(1, backend.where("family", "user_id", "5002", "member_id", "5001", "state", "1").size());
	}
}
