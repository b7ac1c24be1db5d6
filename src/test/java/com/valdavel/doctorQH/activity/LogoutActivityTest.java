/*
 * Tests two ways out of an account, running under Robolectric against the backend that WithBackend
 * provides: the More tab's exit button, and the cancel screen that LogoutActivity shows after an
 * SMS code. Each test logs in through AccountSteps first and then builds HomePageActivity. The
 * cancel test builds LogoutActivity from the intent the home screen recorded. The checks cover
 * DoctorUtil.isLogin, the shared preferences, the backend user record and what a newly built home
 * screen shows.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.AccountSteps.ID;
import static com.valdavel.doctorQH.activity.AccountSteps.PHONE;
import static com.valdavel.doctorQH.activity.AccountSteps.PWD;
import static com.valdavel.doctorQH.activity.AccountSteps.confirm;
import static com.valdavel.doctorQH.activity.AccountSteps.idleUntil;
import static com.valdavel.doctorQH.activity.AccountSteps.logIn;
import static com.valdavel.doctorQH.activity.AccountSteps.prefs;
import static com.valdavel.doctorQH.activity.AccountSteps.smsCode;
import static com.valdavel.doctorQH.activity.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.util.DoctorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.WithBackend;

/** Leaving: "退出登录" on the More tab (back to guest mode), and "用户注销" (the account is cancelled). */
@RunWith(RobolectricTestRunner.class)
public class LogoutActivityTest extends WithBackend {

	@Test
	public void exitOnTheMoreTabLeavesAGuestAndThePersonalTabSaysNotLoggedIn() throws Exception {
		logIn();
		// The home screen is built after logIn, so its setup already sees the logged-in user and
		// shows 王强.
		final HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		assertEquals("王强", ((TextView) home.findViewById(R.id.personal_name)).getText().toString());
		home.findViewById(R.id.home_tab_more).performClick();
		home.findViewById(R.id.more_exit).performClick();
		// Logging out completes asynchronously, so the test idles until both the flag and the
		// label have changed before it asserts.
		idleUntil(() -> !DoctorUtil.isLogin(home) && "未登录".equals(((TextView) home.findViewById(R.id.personal_name)).getText().toString()));
		assertFalse(DoctorUtil.isLogin(home));
		assertNull(prefs().getString("user_name", null));
		assertEquals("未登录", ((TextView) home.findViewById(R.id.personal_name)).getText().toString());
	}

	@Test
	public void aCancelledAccountIsLoggedOutAndCannotLogInAgain() throws Exception {
		logIn();
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.home_tab_more).performClick();
		home.findViewById(R.id.more_cancel).performClick();
		// Robolectric only records the intent that the cancel button started, so building
		// LogoutActivity from it reproduces the launch with its extras.
		final LogoutActivity a = Robolectric.buildActivity(LogoutActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// the code goes out as the screen opens
		idleUntil(() -> smsCode(backend, PHONE) != null);
		// The code is read back from the backend's record of the SMS sent to PHONE.
		type(a, R.id.logout_verification_code, smsCode(backend, PHONE));
		a.findViewById(R.id.logout_submit).performClick();
		confirm("注销成功");
		idleUntil(a::isFinishing);

		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// getFlags must equal exactly NEW_TASK OR-ed with CLEAR_TOP, so no other flag may be set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
		assertFalse(DoctorUtil.isLogin(a));
		// The backend no longer holds any user under ID, so the account was deleted rather than
		// flagged.
		assertNull(AccountSteps.user(backend, ID));
		// the next start is a guest's: 我的 names no one
		HomePageActivity restart = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		restart.findViewById(R.id.home_tab_personal).performClick();
		assertEquals("未登录", ((TextView) restart.findViewById(R.id.personal_name)).getText().toString());
		// Logging in again with the old ID and password must fail: the login screen stays open and
		// shows the no-such-user dialog.
		LoginActivity again = logIn(next, ID, PWD);
		assertFalse(again.isFinishing());
		assertNotNull(AccountSteps.dialog("用户不存在，请先注册"));
	}
}
