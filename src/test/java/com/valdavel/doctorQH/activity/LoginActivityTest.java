/*
 * Exercises login against the test backend from several angles. These include the personal tab's
 * result round trip, wrong passwords and the lockout, an SMS code typed on the app's own keypad,
 * remembered accounts and the chat service's reuse of the stored password, the ID-number
 * validators, and the 72-hour session expiry. AccountSteps supplies the test account's ID, phone
 * and password, a helper that performs a login, and access to the app's preferences. Effects are
 * checked in preferences, in the local DatabaseHelper account table and in backend.requests, the
 * log of calls sent.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.AccountSteps.ID;
import static com.valdavel.doctorQH.activity.AccountSteps.PHONE;
import static com.valdavel.doctorQH.activity.AccountSteps.PWD;
import static com.valdavel.doctorQH.activity.AccountSteps.dialog;
import static com.valdavel.doctorQH.activity.AccountSteps.idleUntil;
import static com.valdavel.doctorQH.activity.AccountSteps.logIn;
import static com.valdavel.doctorQH.activity.AccountSteps.prefs;
import static com.valdavel.doctorQH.activity.AccountSteps.smsCode;
import static com.valdavel.doctorQH.activity.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.service.ChatMessageService;
import com.valdavel.doctorQH.util.DatabaseHelper;
import com.valdavel.doctorQH.util.DoctorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

import backend.Backend;
import backend.WithBackend;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends WithBackend {

	@Test
	public void loggingInFromThePersonalTabShowsTheName() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.home_tab_personal).performClick();
		TextView name = (TextView) home.findViewById(R.id.personal_name);
		assertEquals("未登录", name.getText().toString());
		name.performClick();
		// Tapping the not-logged-in name starts LoginActivity for a result.
		ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

		// logIn drives a LoginActivity built from the launching intent, using the test account's
		// credentials.
		LoginActivity a = logIn(login.intent, ID, PWD);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Robolectric does not pass results between separately built activities, so the login's
		// result code and intent are delivered to the home screen by hand.
		shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		// Runs the UI work the result triggers before the name label is read.
		ShadowLooper.idleMainLooper();
		assertEquals("王强", name.getText().toString());
		assertTrue(DoctorUtil.isLogin(home));
		assertEquals(ID, prefs().getString("identyId", null));
		assertEquals(PHONE, prefs().getString("user_phone", null));
		// the session token of the login answer is what the other screens send
		assertNotNull(prefs().getString("token", null));
		// The stored token must equal the one the backend holds for this user, showing it came
		// from the login answer.
		assertEquals(Backend.str(AccountSteps.user(backend, ID), "token"), prefs().getString("token", null));
		// A successful login also records the account in the local database that feeds the account
		// drop-down.
		assertTrue(new DatabaseHelper(home).hasUser(ID));
	}

	@Test
	public void aWrongPasswordShowsTheErrorAndThreeLockTheButton() throws Exception {
		LoginActivity a = logIn(new Intent(), ID, "wrong1");
		assertFalse(a.isFinishing());
		assertNotNull(dialog("密码错误"));
		assertFalse(DoctorUtil.isLogin(a));
		// Two more wrong attempts, three in all counting the first.
		a.findViewById(R.id.login_confirm_btn).performClick();
		a.findViewById(R.id.login_confirm_btn).performClick();
		// Waits for three requests to have reached the backend and for the button to show a
		// countdown ending in 秒后重试.
		idleUntil(() -> backend.requests.size() >= 3 && ((Button) a.findViewById(R.id.login_confirm_btn)).getText().toString().endsWith("秒后重试"));
		int sent = backend.requests.size();
		a.findViewById(R.id.login_confirm_btn).performClick();
		ShadowLooper.idleMainLooper();
		// While locked, a further click sends nothing.
		assertEquals("locked for 10 s", sent, backend.requests.size());

		// an ID number that fails its check digit is not sent at all
		type(a, R.id.login_account_input, "110101198505050017");
		// Advancing the main looper by 11 seconds outlasts the 10-second lock, so the next click
		// is judged on the ID alone.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
		a.findViewById(R.id.login_confirm_btn).performClick();
		// The error is set on the account field and the request count does not change, so the
		// number is rejected before any call is made.
		assertEquals("请输入正确的身份证号码", ((TextView) a.findViewById(R.id.login_account_input)).getError().toString());
		assertEquals(sent, backend.requests.size());
	}

	@Test
	public void anSmsCodeTypedOnTheRandomPadLogsIn() throws Exception {
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.login_account_input, ID);
		// The random-password button brings up the on-screen keypad, and the code it caused to be
		// issued is read from the backend's record for the phone.
		a.findViewById(R.id.random_password).performClick();
		idleUntil(() -> a.findViewById(R.id.keyboard_view) != null);
		String code = smsCode(backend, PHONE);
		assertNotNull(code);

		KeyboardView pad = (KeyboardView) a.findViewById(R.id.keyboard_view);
		// The listener getter is protected in KeyboardView, so reflection fetches the listener the
		// activity set.
		Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
		listener.setAccessible(true);
		KeyboardView.OnKeyboardActionListener keys = (KeyboardView.OnKeyboardActionListener) listener.invoke(pad);
		// Each digit is sent as its character code; KEYCODE_CANCEL then submits on this pad, and
		// the activity finishes and opens home.
		for (char c : code.toCharArray()) keys.onKey(c, null);
		keys.onKey(android.inputmethodservice.Keyboard.KEYCODE_CANCEL, null);
		idleUntil(a::isFinishing);
		assertEquals(HomePageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(DoctorUtil.isLogin(a));

		// the code is good once
		String[] login = backend.requests.get(backend.requests.size() - 1);
		// The last request sent is T_00020.
		assertEquals("T_00020", login[0]);
		// Reusing the same code as a password fails, so the screen stays open.
		LoginActivity again = logIn(new Intent(), ID, code);
		assertFalse(again.isFinishing());
	}

	@Test
	public void aRememberedAccountIsOfferedAgainAndTheChatServiceReadsItsPassword() throws Exception {
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.login_account_input, ID);
		type(a, R.id.login_pwd_input, PWD);
		// Ticking remember password before confirming makes the next login screen refill both
		// fields.
		a.findViewById(R.id.remember_password).performClick();
		a.findViewById(R.id.login_confirm_btn).performClick();
		idleUntil(a::isFinishing);
		// stored enciphered
		String stored = prefs().getString("remenber_password", null);
		assertNotNull(stored);
		// Only a substring check: the stored value must not contain the plain password.
		assertFalse(stored.contains(PWD));

		LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The refilled account is masked as the first six and last four characters with eight
		// asterisks between, while the password comes back in full.
		assertEquals("110101********0016", ((TextView) b.findViewById(R.id.login_account_input)).getText().toString());
		assertEquals(PWD, ((TextView) b.findViewById(R.id.login_pwd_input)).getText().toString());
		// the accounts used on this phone drop down under the account field; the cross forgets one
		b.findViewById(R.id.login_prompt).performClick();
		ShadowLooper.idleMainLooper();
		ListView accounts = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
		// The popup's content is either a container holding android.R.id.list or the list itself,
		// so both are tried.
		if (accounts == null) accounts = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(1, accounts.getAdapter().getCount());
		View row = accounts.getAdapter().getView(0, null, accounts);
		assertEquals("110101********0016", ((TextView) row.findViewById(R.id.prompt_item_text)).getText().toString());
		// The cross deletes the account from the local database; logging in again with the
		// refilled fields adds it back.
		row.findViewById(R.id.prompt_item_image).performClick();
		assertFalse(new DatabaseHelper(b).hasUser(ID));
		b.findViewById(R.id.login_confirm_btn).performClick();
		idleUntil(b::isFinishing);
		assertTrue(b.isFinishing());
		assertTrue(new DatabaseHelper(b).hasUser(ID));

		// the chat service logs in to chat with the same remembered password
		EMClient chat = EMClient.getInstance();
		// Logs out so the service starts with no chat session; any exception from createAccount,
		// as when the account already exists, is ignored.
		chat.logout(true, null);
		try {
			chat.createAccount("u5003", PWD);
		} catch (Exception alreadyThere) {
		}
		// Creating and starting ChatMessageService must log in to chat as u5003 with the
		// remembered password.
		Robolectric.buildService(ChatMessageService.class).create().startCommand(0, 1);
		assertEquals("u5003", chat.getCurrentUser());
		// Logs out again so no chat session outlasts the test.
		chat.logout(true, null);
	}

	@Test
	public void theIdNumberRules() {
		// Valid 18-character numbers, the second ending in a lowercase x as its check character.
		assertTrue(LoginActivity.validate18Idcard("110101198505050016"));
		assertTrue(LoginActivity.validate18Idcard("51150220000202002x"));
		// Each failing case changes one thing from a valid number: the last digit, the first two
		// digits (99), the date (19850230, a 30 February) or the length (17).
		assertFalse("check digit", LoginActivity.validate18Idcard("110101198505050017"));
		assertFalse("province", LoginActivity.validate18Idcard("990101198505050016"));
		assertFalse("date", LoginActivity.validate18Idcard("110101198502300016"));
		assertFalse("length", LoginActivity.validate18Idcard("11010119850505001"));
		// Same letter and digits, so only the bracketed check digit decides: 3 passes and 4 fails.
		assertTrue(DoctorUtil.checkHongKongIDCard("A123456(3)"));
		assertFalse(DoctorUtil.checkHongKongIDCard("A123456(4)"));
		// LS followed by 16 digits passes; LS with only 5 digits fails.
		assertTrue(DoctorUtil.checkTempCard("LS1234567890123456"));
		assertFalse(DoctorUtil.checkTempCard("LS12345"));
	}

	@Test
	public void aLoginOlderThan72HoursSendsTheUserBackToLogIn() throws Exception {
		logIn();
		long hour = 3600 * 1000L;
		// login_date holds epoch milliseconds, so this places the login 71 hours back, inside the
		// 72-hour window.
		prefs().edit().putLong("login_date", System.currentTimeMillis() - 71 * hour).commit();
		ChangePasswordActivity fresh = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		assertFalse(fresh.isFinishing());
		// A fresh login leaves the screen open and starts nothing.
		assertNull(shadowOf(fresh).getNextStartedActivity());

		prefs().edit().putLong("login_date", System.currentTimeMillis() - 73 * hour).commit();
		ChangePasswordActivity old = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		// At 73 hours the screen finishes itself.
		assertTrue(old.isFinishing());
		Intent next = shadowOf(old).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The flags are compared as a whole set, so exactly NEW_TASK and CLEAR_TOP must be set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
		// the login screen itself is not sent away
		assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
	}
}
