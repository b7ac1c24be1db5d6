/*
 * Covers family members from the personal tab: listing them, adding one through AddFamilyActivity
 * and removing one. It does not use the shared base; each test starts its own Backend on a free
 * port and writes preferences that mark user 5001, 张三, as logged in. Helpers find a showing
 * SweetAlertDialog by its text and read list rows straight from the adapter. post sends a request
 * to the backend directly, acting as the other family member. One test follows the detour to
 * registration when the name and ID number match no user.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import backend.Backend;
import cn.pedant.SweetAlert.SweetAlertDialog;

/** Family members (Personal tab → 家庭成员): the list, adding one through AddFamilyActivity, removing one. */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

	/**
	 * An ID number that passes the app's check; the same number ending in 5122 fails it.
	 */
	private static final String LISI = "511502199203045121";
	private Backend backend;
	private int port;

	@Before
	public void startBackend() throws Exception {
		backend = new Backend();
		// start(0) lets the backend pick a free port and returns it; post needs it to reach the
		// backend directly.
		port = backend.start(0);
		backend.proxyHere();
		// These preferences put the app in a logged-in state for user 5001 without going through
		// the login screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_name", "张三").commit();
	}

	@After
	public void stopBackend() {
		// Each test stops its backend, so the next test starts with fresh data on a new port.
		backend.stop();
	}

	/**
	 * Scans every dialog shown so far and returns the first SweetAlertDialog still showing whose
	 * content or title equals the text. It returns null otherwise, so a null result can also show
	 * that a dialog has closed.
	 */
	static SweetAlertDialog sweet(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof SweetAlertDialog && d.isShowing()
					&& (text.equals(((SweetAlertDialog) d).getContentText()) || text.equals(((SweetAlertDialog) d).getTitleText())))
				return (SweetAlertDialog) d;
		return null;
	}

	/**
	 * Clicks the first view in the window whose text equals the given text, and fails with that
	 * text if there is none.
	 */
	static void clickText(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		v.performClick();
	}

	/**
	 * Depth-first, children in order, so the first match in layout order wins; contentEquals
	 * compares the characters, so styled text matches too.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	/**
	 * Goes through the home page's family entry and waits until the list has at least one row, so
	 * it cannot be used on an empty list.
	 */
	private ContactActivity openContacts() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.home_tab_personal).performClick();
		home.findViewById(R.id.personal_family).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ContactActivity.class.getName(), next.getComponent().getClassName());
		final ContactActivity c = Robolectric.buildActivity(ContactActivity.class, next).setup().get();
		idleUntil(() -> list(c).getAdapter().getCount() > 0);
		return c;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.choose_list_left);
	}

	/**
	 * Joins each row as name, space, card text and a semicolon, for example 王芳 身份证:
	 * 511502********4329; the card text comes already labelled and masked.
	 */
	private static String names(ListView l) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View row = l.getAdapter().getView(i, null, l);
			s.append(((TextView) row.findViewById(R.id.mycontact_name)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.mycontact_CardNum)).getText()).append(';');
		}
		return s.toString();
	}

	@Test
	public void addingAMemberSendsARequestAndOnceAcceptedTheMemberIsInTheList() throws Exception {
		ContactActivity contacts = openContacts();
		assertEquals("王芳 身份证: 511502********4329;", names(list(contacts)));

		contacts.findViewById(R.id.title_confirm).performClick(); // the title bar's "+"
		Intent next = shadowOf(contacts).getNextStartedActivity();
		assertEquals(AddFamilyActivity.class.getName(), next.getComponent().getClassName());
		final AddFamilyActivity add = Robolectric.buildActivity(AddFamilyActivity.class, next).setup().get();
		((TextView) add.findViewById(R.id.add_family_name)).setText("李四");
		((TextView) add.findViewById(R.id.add_family_pid)).setText(LISI);
		add.findViewById(R.id.add_family_btn).performClick();

		// S_03011 found her: the confirm page shows her with masked numbers
		idleUntil(() -> add.findViewById(R.id.add_family_verification_pid) != null);
		assertEquals("511502********5121", ((TextView) add.findViewById(R.id.add_family_verification_pid)).getText().toString());
		assertEquals("139****0002", ((TextView) add.findViewById(R.id.add_family_verification_phone)).getText().toString());
		add.findViewById(R.id.add_family_verification_submit).performClick();
		idleUntil(() -> sweet("请求添加家庭成员发送成功,请等待回复") != null);
		// The request is stored as a family row with state 0 until the member answers.
		assertEquals("0", Backend.str(backend.where("family", "user_id", "5001", "member_id", LISI).get(0).getAsJsonObject(), "state"));
		sweet("请求添加家庭成员发送成功,请等待回复").findViewById(R.id.confirm_button).performClick();
		assertTrue(add.isFinishing());

		// she accepts the request from her messages (S_03020); the list then has her
		post("S_03020", "{\"user_id\":\"5001\",\"member_id\":\"" + LISI + "\",\"deal_type\":\"1\"}");
		assertEquals("王芳 身份证: 511502********4329;李四 身份证: 511502********5121;", names(list(openContacts())));
	}

	@Test
	public void deletingAMemberAsksFirstThenRemovesItHereAndOnTheServer() throws Exception {
		final ContactActivity contacts = openContacts();
		ListView l = list(contacts);
		// The delete button sits in row 0's view, built from the adapter; its click only asks for
		// confirmation.
		l.getAdapter().getView(0, null, l).findViewById(R.id.mycontact_delete).performClick();
		assertNotNull(sweet("是否删除该家庭成员?"));
		sweet("是否删除该家庭成员?").findViewById(R.id.confirm_button).performClick();
		// After confirming, the app removes the member on the server and refreshes the list; the
		// test waits for it to empty, then checks that the backend holds no family rows for 5001.
		idleUntil(() -> list(contacts).getAdapter().getCount() == 0);
		assertEquals(0, l.getAdapter().getCount());
		assertEquals(0, backend.where("family", "user_id", "5001").size());
	}

	@Test
	public void addingChecksTheIdNumberAndSendsUnknownPeopleToRegister() throws Exception {
		final AddFamilyActivity add = Robolectric.buildActivity(AddFamilyActivity.class).setup().get();
		TextView name = (TextView) add.findViewById(R.id.add_family_name), pid = (TextView) add.findViewById(R.id.add_family_pid);
		name.setText("李四");
		pid.setText("511502199203045122"); // wrong check digit
		add.findViewById(R.id.add_family_btn).performClick();
		assertEquals("请输入正确的身份证号码", String.valueOf(pid.getError()));
		// No S_03011 lookup was sent, so the ID number is checked locally before any server call;
		// each recorded request starts with its code.
		for (String[] r : backend.requests) assertTrue(!"S_03011".equals(r[0]));

		// a valid number that is not a registered user with that name: registration opens with both filled in
		name.setText("赵六");
		pid.setText(LISI);
		// A valid number under a name the server does not know opens registration with openFlag 2
		// and both values filled in, and the confirm page stays hidden.
		add.findViewById(R.id.add_family_btn).performClick();
		idleUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
		Intent reg = shadowOf(add).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), reg.getComponent().getClassName());
		assertEquals(2, reg.getIntExtra("openFlag", 0));
		assertEquals("赵六", reg.getStringExtra("userName"));
		assertEquals(LISI, reg.getStringExtra("identyId"));
		assertNull(add.findViewById(R.id.add_family_verification_pid));

		// registered as 李四: 添加 closes the question and looks her up, the confirm page shows
		shadowOf(add).receiveResult(reg, Activity.RESULT_OK, new Intent().putExtra("userName", "李四"));
		sweet("是否立即添加家庭成员？").findViewById(R.id.confirm_button).performClick();
		assertNull(sweet("是否立即添加家庭成员？"));
		idleUntil(() -> add.findViewById(R.id.add_family_verification_pid) != null);
	}

	/**
	 * Sends a form-encoded POST of bs_code and URL-encoded reqData to the backend's
	 * /rmc/mobile/web path. It asserts status 200 and that the body contains "result":1; the \A
	 * delimiter makes the Scanner read the whole body as one token.
	 */
	private void post(String code, String reqData) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rmc/mobile/web").openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(("bs_code=" + code + "&reqData=" + URLEncoder.encode(reqData, "UTF-8")).getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
		assertTrue(new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"result\":1"));
	}
}
