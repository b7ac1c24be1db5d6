/*
 * Tests the online-consultation screens reached from the home screen's remote-clinic tile. They
 * run against the backend's wz_ tables, orders and trades, and the chat tests also use
 * MessageServer and CdxtMessageService. Each test starts with openMain, follows started intents
 * with next, and polls with idleUntil while the main looper runs. Rows are built directly through
 * getView, or by binding RecyclerView holders, so clicks reach the adapters' listeners without a
 * laid-out screen. Stored rows are read back through following, question and backend.where. The
 * chat tests reset CdxtMessageService's static isConnect and isReady in finally, so a later test
 * does not start with a ready service.
 */
package com.valdavel.doctorQH.activity.wz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.HomePageActivity;
import com.valdavel.doctorQH.activity.PatientOrderActivity;
import com.valdavel.doctorQH.model.RomateClinicDoctor2;
import com.valdavel.doctorQH.model.RomateClinicDoctorDuty;
import com.valdavel.doctorQH.model.wz.ChatRecord;
import com.valdavel.doctorQH.activity.AccountSteps;
import com.valdavel.doctorQH.model.wz.NormalMessage;
import com.valdavel.message.CdxtMessageHelper;
import com.valdavel.message.CdxtMessageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.Backend;
import backend.WithBackend;
import cn.pedant.SweetAlert.SweetAlertDialog;
import meeting.MessageServer;

/** Online consultation from the home tile: doctors by department, following, a paid text question, questions, appointments, rating, search. */
@RunWith(RobolectricTestRunner.class)
public class WZMainActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		// identyId 5001 is the account id. user_id u5001 is the id that follows are stored under
		// and chat connections use.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_id", "u5001")
				.putString("user_name", "张三").commit();
	}

	/** The home tile, then the WZ home screen with its recommended doctors loaded. */
	private static WZMainActivity openMain() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		// The tile starts WZMainActivity, and next builds it from that intent.
		home.findViewById(R.id.homepage_romate_clinic).performClick();
		final WZMainActivity main = next(home, WZMainActivity.class);
		idleUntil(() -> list(main).getAdapter().getCount() == 3); // header + 2 recommended doctors
		return main;
	}

	/** Builds the screen the activity started last, checking its class. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Consumes the started intent, so a second call returns the one after it. If nothing was
		// started, the intent is null and this throws NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Idles the main looper until the stand-in's answer has done its work; fails after 10 s. */
	private static void idleUntil(Callable<Boolean> done) throws Exception {
		// The deadline is checked only after a false result, so a condition that is already true
		// returns at once without idling.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round runs the tasks queued on the main looper, then sleeps 20 ms so work on
			// other threads can post its results.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list_view);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, int position) {
		// With a null convertView, getView builds a new row each call. Text read from it reflects
		// the adapter's current data, and its clicks act on a detached view.
		return list.getAdapter().getView(position, null, list);
	}

	private static SweetAlertDialog sweet() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the most recent dialog is checked, and only while it shows. An older open
		// SweetAlertDialog behind it returns null here.
		return d instanceof SweetAlertDialog && d.isShowing() ? (SweetAlertDialog) d : null;
	}

	private boolean following(String doctor) {
		// True when any wz_concerns row links u5001 to that doctor id.
		return backend.where("wz_concerns", "user_id", "u5001", "doc_id", doctor).size() > 0;
	}

	private JsonObject question(String id) {
		// Returns the first stored question with that id. The object is the one held in the
		// backend's table.
		return backend.where("wz_questions", "q_id", id).get(0).getAsJsonObject();
	}

	@Test
	public void aDepartmentsDoctorIsFollowedAndListedAmongTheFollowedThenUnfollowed() throws Exception {
		WZMainActivity main = openMain();
		main.findViewById(R.id.btn_dzzx).performClick();
		WZDzzxActivity dzzx = next(main, WZDzzxActivity.class);

		// the grid's second department, 内科 (id 3)
		RecyclerView.Adapter grid = ((RecyclerView) dzzx.findViewById(R.id.recycler_view)).getAdapter();
		// View type 1 is a department cell and position 0 is the header, so binding position 2
		// gives the second department.
		RecyclerView.ViewHolder cell = grid.createViewHolder((RecyclerView) dzzx.findViewById(R.id.recycler_view), 1);
		grid.bindViewHolder(cell, 2);
		cell.itemView.performClick();
		final WZDzzxDeptActivity dept = next(dzzx, WZDzzxDeptActivity.class);
		// The department's doctors load asynchronously, and exactly two are listed, in order.
		idleUntil(() -> list(dept).getAdapter().getCount() == 2);
		assertEquals("赵医生", text(row(list(dept), 0), R.id.doctor));
		assertEquals("钱医生", text(row(list(dept), 1), R.id.doctor));

		// follow 赵医生
		assertEquals("+关注", text(row(list(dept), 0), R.id.good));
		// The follow button on a freshly built row writes to the backend. A row built afterwards
		// shows the new label.
		row(list(dept), 0).findViewById(R.id.good).performClick();
		// The toast is the signal that the follow request has finished.
		idleUntil(() -> "添加关注成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(following("d3001"));
		assertEquals("已关注", text(row(list(dept), 0), R.id.good));

		// a row opens the doctor's profile
		list(dept).performItemClick(null, 0, 0);
		Intent profile = shadowOf(dept).getNextStartedActivity();
		assertEquals(WZYsjjActivity.class.getName(), profile.getComponent().getClassName());
		// The profile intent carries the doctor as a Parcelable under the key doctor.
		assertEquals("d3001", ((RomateClinicDoctor2) profile.getParcelableExtra("doctor")).user_id);

		// 我的关注: 赵医生 and the one followed before
		RecyclerView.ViewHolder header = grid.createViewHolder((RecyclerView) dzzx.findViewById(R.id.recycler_view), 0);
		// A new header holder of view type 0, never bound, still has a working button that opens
		// the followed-doctors screen.
		header.itemView.findViewById(R.id.btn_wdgz).performClick();
		final WZDzzxWdgzActivity wdgz = next(dzzx, WZDzzxWdgzActivity.class);
		idleUntil(() -> list(wdgz).getAdapter().getCount() == 2);
		assertEquals("赵医生", text(row(list(wdgz), 0), R.id.doctor));
		// The second followed doctor, d3003, was stored as followed before this test.
		assertEquals("孙医生", text(row(list(wdgz), 1), R.id.doctor));

		// unfollowing there takes the doctor off the list
		row(list(wdgz), 1).findViewById(R.id.good).performClick();
		// Unfollowing reloads the list, so the drop in count signals that the server call
		// finished.
		idleUntil(() -> list(wdgz).getAdapter().getCount() == 1);
		assertEquals("赵医生", text(row(list(wdgz), 0), R.id.doctor));
		assertFalse(following("d3003"));
	}

	@Test
	public void aTextQuestionToARecommendedDoctorIsOrderedAndLeftUnpaid() throws Exception {
		WZMainActivity main = openMain();
		list(main).performItemClick(null, 1, 1); // 赵医生, text consultation only
		final WZYsjjActivity profile = next(main, WZYsjjActivity.class);
		assertEquals("赵医生", ((TextView) profile.findViewById(R.id.doctor)).getText().toString());
		final ListView duties = (ListView) profile.findViewById(R.id.lv_text);
		// The duty adapter is set only after the duties load, so the wait checks it for null
		// first.
		idleUntil(() -> duties.getAdapter() != null && duties.getAdapter().getCount() == 2);

		// a full duty is refused, a bookable one opens the question
		duties.performItemClick(null, 1, 1);
		// Position 1 is a full duty. It toasts and starts nothing, so the next started intent
		// belongs to position 0.
		assertEquals("预约已满", ShadowToast.getTextOfLatestToast());
		duties.performItemClick(null, 0, 0);
		Intent ask = shadowOf(profile).getNextStartedActivity();
		assertEquals(WZDzzxTwzxMainActivity.class.getName(), ask.getComponent().getClassName());
		// The question screen receives the first duty, wd1, as a Parcelable.
		assertEquals("wd1", ((RomateClinicDoctorDuty) ask.getParcelableExtra("doctorDuty")).dutyId);
		final WZDzzxTwzxMainActivity twzx = Robolectric.buildActivity(WZDzzxTwzxMainActivity.class, ask).setup().get();

		// no question, no topic
		twzx.findViewById(R.id.extra_text).performClick();
		idleUntil(() -> "问题内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		// The table still holds its two stored questions, so the empty text was never saved.
		assertEquals(2, backend.db.getAsJsonArray("wz_questions").size());

		((EditText) twzx.findViewById(R.id.edit_text)).setText("胸口闷，偶尔心慌");
		twzx.findViewById(R.id.extra_text).performClick();
		// The pay-mode chooser is a support AlertDialog. It appears once the question has been
		// saved.
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// The new question is q3, following the two stored ones.
		JsonObject q = question("q3");
		assertEquals("胸口闷，偶尔心慌", Backend.str(q, "describe"));
		assertEquals("待支付", Backend.str(q, "pay_status"));

		// pay with Alipay: the order is made at the duty's text fee; the notice is confirmed; Alipay answers unpaid
		ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Finds the Alipay entry by its label rather than by position.
		int alipay = 0;
		while (!"支付宝支付".equals(modes.getAdapter().getItem(alipay).toString())) alipay++;
		modes.performItemClick(null, alipay, alipay);
		idleUntil(() -> sweet() != null && "温馨提示".equals(sweet().getTitleText()));
		// The question's order_no links it to the order that the payment step created.
		JsonObject order = backend.where("orders", "order_number", Backend.str(question("q3"), "order_no")).get(0).getAsJsonObject();
		// The order's fee is the duty's text-consultation fee.
		assertEquals("20.00", Backend.str(order, "pay_fee"));
		sweet().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		// Alipay answers as not paid here: the app toasts, then starts the orders screen and the
		// home screen, in that order.
		idleUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		Intent orders = shadowOf(twzx).getNextStartedActivity();
		assertEquals(PatientOrderActivity.class.getName(), orders.getComponent().getClassName());
		// tabposition defaults to 0 in this read, so a missing extra would fail the assert.
		assertEquals(2, orders.getIntExtra("tabposition", 0));
		assertEquals(HomePageActivity.class.getName(), shadowOf(twzx).getNextStartedActivity().getComponent().getClassName());
		// order was read before paying and not read again, so the backend updated this same object
		// to unpaid.
		assertEquals("未支付", Backend.str(order, "state"));
		assertTrue(twzx.isFinishing());
	}

	@Test
	public void aTextQuestionPaidWithUnionPayIsConfirmed() throws Exception {
		WZMainActivity main = openMain();
		list(main).performItemClick(null, 1, 1);
		final WZYsjjActivity profile = next(main, WZYsjjActivity.class);
		final ListView duties = (ListView) profile.findViewById(R.id.lv_text);
		idleUntil(() -> duties.getAdapter() != null && duties.getAdapter().getCount() == 2);
		duties.performItemClick(null, 0, 0);
		final WZDzzxTwzxMainActivity twzx = next(profile, WZDzzxTwzxMainActivity.class);
		((EditText) twzx.findViewById(R.id.edit_text)).setText("胸口闷，偶尔心慌");
		twzx.findViewById(R.id.extra_text).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int uppay = 0;
		while (!"银联支付".equals(modes.getAdapter().getItem(uppay).toString())) uppay++;
		modes.performItemClick(null, uppay, uppay);
		idleUntil(() -> sweet() != null && "温馨提示".equals(sweet().getTitleText()));
		sweet().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		// The one-slot array lets the lambda keep the intent it found.
		final ShadowActivity.IntentForResult[] plugin = new ShadowActivity.IntentForResult[1];
		// Each poll consumes one started-for-result intent. The wait ends on the one addressed to
		// the UnionPay plugin.
		idleUntil(() -> (plugin[0] = shadowOf(twzx).getNextStartedActivityForResult()) != null
				&& plugin[0].intent.getComponent().getClassName().equals("com.unionpay.UPPayPluginActivity"));

		// the user pays in the plugin: the channel records the trade paid and the plugin answers success
		String number = Backend.str(question("q3"), "order_no");
		// The trade is marked paid before the plugin answers, so the app's check with the backend
		// finds it paid.
		backend.where("trades", "order_number", number).get(0).getAsJsonObject().addProperty("paid", "1");
		// Delivers the plugin's success answer to the question screen, as the plugin would on
		// returning.
		shadowOf(twzx).receiveResult(plugin[0].intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		JsonObject order = backend.where("orders", "order_number", number).get(0).getAsJsonObject();
		// The wait ends when the stored order's state becomes 已支付.
		idleUntil(() -> "已支付".equals(Backend.str(order, "state")));
	}

	@Test
	public void myQuestionsAndAppointmentsAreListedAndAFinishedOneIsRatedOnce() throws Exception {
		WZMainActivity main = openMain();
		main.findViewById(R.id.btn_wdzxys).performClick();
		final WZWdzxysActivity appointments = next(main, WZWdzxysActivity.class);
		// The appointments screen opens on its first tab with one entry.
		idleUntil(() -> list(appointments).getAdapter().getCount() == 1);
		assertEquals("医生您好，我最近总是头痛", text(row(list(appointments), 0), R.id.describe));
		((ViewGroup) appointments.findViewById(R.id.tab_host)).getChildAt(1).performClick(); // 已结束
		// Both tabs hold one entry, so the wait also checks the text to tell when the second tab
		// has loaded.
		idleUntil(() -> list(appointments).getAdapter().getCount() == 1 && "谢谢医生".equals(text(row(list(appointments), 0), R.id.describe)));
		assertEquals("谢谢医生", text(row(list(appointments), 0), R.id.describe));

		main.findViewById(R.id.btn_wdtw).performClick();
		final WZHistoryVisitActivity history = next(main, WZHistoryVisitActivity.class);
		idleUntil(() -> list(history).getAdapter().getCount() == 2);
		// Row 0 is the ongoing question and row 1 the finished one.
		View ongoing = row(list(history), 0), finished = row(list(history), 1);
		// The ongoing question shows its remaining time, and the finished one shows 已结束.
		assertEquals("1小时30分钟后结束", text(ongoing, R.id.over_min));
		assertEquals("已结束", text(finished, R.id.over_min));

		// rate the finished one
		finished.findViewById(R.id.btn_pj).performClick();
		// The rating screen is started for a result, so the history screen can reload when it
		// returns.
		ShadowActivity.IntentForResult rate = shadowOf(history).getNextStartedActivityForResult();
		final WZKstwPjActivity pj = Robolectric.buildActivity(WZKstwPjActivity.class, rate.intent).setup().get();
		RadioGroup grades = (RadioGroup) pj.findViewById(R.id.sfmy);
		// The grade group's child 1 is 满意, and the stored review records it as satisfied 2.
		assertEquals("满意", ((RadioButton) grades.getChildAt(1)).getText().toString());
		((RadioButton) grades.getChildAt(1)).setChecked(true);
		((EditText) pj.findViewById(R.id.pi_content)).setText("回复及时");
		pj.findViewById(R.id.extra_text).performClick();
		// The screen finishes once the backend has accepted the rating.
		idleUntil(pj::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(pj).getResultCode());
		// is_discuss 1 marks q2 as rated on the server.
		assertEquals("1", Backend.str(question("q2"), "is_discuss"));
		assertEquals("2", Backend.str(backend.where("wz_reviews", "questionHId", "q2").get(0).getAsJsonObject(), "satisfied"));

		// the list reloads and shows it rated
		shadowOf(history).receiveResult(rate.intent, shadowOf(pj).getResultCode(), shadowOf(pj).getResultIntent());
		idleUntil(() -> "已评价".equals(text(row(list(history), 1), R.id.btn_pj)));
		// The disabled button keeps a rated question from being rated again.
		assertFalse(row(list(history), 1).findViewById(R.id.btn_pj).isEnabled());
	}

	@Test
	public void aConsultationsChatOpensOnceTheLoginsMessageServiceIsReadyShowsWhatTheUserSendsAndAFinishedOneIsReadOnly() throws Exception {
		MessageServer.get().reset();
		// The login starts CdxtMessageService, but Robolectric only records the start and does not
		// run the service.
		AccountSteps.logIn(AccountSteps.ZHANG_SAN, AccountSteps.SEED_PWD);
		WZMainActivity main = openMain();
		main.findViewById(R.id.btn_wdtw).performClick();
		final WZHistoryVisitActivity history = next(main, WZHistoryVisitActivity.class);
		idleUntil(() -> list(history).getAdapter().getCount() == 2);
		list(history).performItemClick(null, 0, 0);
		// Before the service is ready, a tap only toasts and starts no chat.
		assertEquals("消息服务准备中，请稍后再试！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(history).getNextStartedActivity());

		// the message service that the login started connects as the chat's user and synchronizes
		Intent started;
		// Skips recorded service starts until the Cdxt one, which is then built from the login's
		// own intent.
		do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!started.getComponent().getClassName().equals(CdxtMessageService.class.getName()));
		ServiceController<CdxtMessageService> service = Robolectric.buildService(CdxtMessageService.class, started).create().startCommand(0, 1);
		try {
			// Waits until CdxtMessageHelper reports that the server is ready.
			idleUntil(CdxtMessageHelper::isServerReady);
			list(history).performItemClick(null, 0, 0);
			final WZChatActivity chat = next(history, WZChatActivity.class);
			((EditText) chat.findViewById(R.id.input_text)).setText("已经不头痛了");
			chat.findViewById(R.id.send_msg).performClick();
			final ListView shown = (ListView) chat.findViewById(R.id.content);
			// The user's own message appears as the chat's only item.
			idleUntil(() -> shown.getAdapter().getCount() == 1);
			assertEquals("已经不头痛了", ((NormalMessage) shown.getAdapter().getItem(0)).content);
			// The doctor's inbox on MessageServer received the same text.
			assertTrue(MessageServer.get().inbox("d3001").get(0).contains("已经不头痛了"));

			list(history).performItemClick(null, 1, 1);
			WZChatActivity over = next(history, WZChatActivity.class);
			// The finished consultation's chat opens with its ChatRecord addressed to d3001.
			assertEquals("d3001", ((ChatRecord) over.getIntent().getParcelableExtra("chatRecord")).receiver);
			// The input and send controls are hidden, so the finished chat is read-only.
			assertEquals(View.GONE, over.findViewById(R.id.input_text).getVisibility());
			assertEquals(View.GONE, over.findViewById(R.id.send_msg).getVisibility());
		} finally {
			service.destroy();
			// These static flags outlive the service, so they are reset by hand for the next test.
			CdxtMessageService.isConnect = CdxtMessageService.isReady = false;
		}
	}

	@Test
	public void theMessageServiceStartedByASecondLoginSendsEachMessageOnceAndConnectsAnotherUserAsThatUser() throws Exception {
		MessageServer.get().reset();
		WZMainActivity main = openMain();
		main.findViewById(R.id.btn_wdtw).performClick();
		final WZHistoryVisitActivity history = next(main, WZHistoryVisitActivity.class);
		idleUntil(() -> list(history).getAdapter().getCount() == 2);
		// The sender extra names the user that the service connects as.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CdxtMessageService.class).putExtra("sender", "u5001");
		ServiceController<CdxtMessageService> service = Robolectric.buildService(CdxtMessageService.class, start).create()
				.startCommand(0, 1).startCommand(0, 2); // the same user logs in again
		try {
			idleUntil(CdxtMessageHelper::isServerReady);
			list(history).performItemClick(null, 0, 0);
			final WZChatActivity chat = next(history, WZChatActivity.class);
			((EditText) chat.findViewById(R.id.input_text)).setText("已经不头痛了");
			chat.findViewById(R.id.send_msg).performClick();
			final ListView shown = (ListView) chat.findViewById(R.id.content);
			idleUntil(() -> shown.getAdapter().getCount() > 0);
			// One more idle after the first row appears gives a duplicate time to arrive. The list
			// and the inbox must still hold exactly one message.
			ShadowLooper.idleMainLooper();
			assertEquals(1, shown.getAdapter().getCount());
			assertEquals(1, MessageServer.get().inbox("d3001").size());

			// withIntent replaces the intent for the next start, so start 3 carries u5002.
			service.withIntent(new Intent(start).putExtra("sender", "u5002")).startCommand(0, 3); // another user logs in
			// The repeated start for u5001 made no second connection, and u5002 got its own.
			assertEquals("[u5001, u5002]", MessageServer.get().connects.toString());
		} finally {
			service.destroy();
			CdxtMessageService.isConnect = CdxtMessageService.isReady = false;
		}
	}

	@Test
	public void searchingADoctorByNameListsOnlyThatDoctor() throws Exception {
		WZMainActivity main = openMain();
		((SearchView) main.findViewById(R.id.search_view)).setQuery(" 钱 ", true);
		// setQuery with submit set to true runs the search. The surrounding spaces are trimmed
		// before the key is passed on, as the next assert shows.
		final WZChooseDoctorActivity choose = next(main, WZChooseDoctorActivity.class);
		assertEquals("钱", choose.getIntent().getStringExtra("search_key"));
		// Only one doctor matches the key.
		idleUntil(() -> list(choose).getAdapter().getCount() == 1);
		assertEquals("钱医生", text(row(list(choose), 0), R.id.doctor));
	}
}
