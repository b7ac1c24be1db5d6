/*
 * Drives the password change end to end against the test backend. It logs in through AccountSteps,
 * opens the personal tab on the home page, and builds ChangePasswordActivity from the intent that
 * the modify-password button starts. A first submit with a wrong old password must bring up the
 * server's error dialog. A second submit with the seeded password must succeed and finish the
 * screen. Two fresh logins then show that only the new password is accepted.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.AccountSteps.ID;
import static com.valdavel.doctorQH.activity.AccountSteps.PWD;
import static com.valdavel.doctorQH.activity.AccountSteps.confirm;
import static com.valdavel.doctorQH.activity.AccountSteps.dialog;
import static com.valdavel.doctorQH.activity.AccountSteps.idleUntil;
import static com.valdavel.doctorQH.activity.AccountSteps.logIn;
import static com.valdavel.doctorQH.activity.AccountSteps.type;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valdavel.doctor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.WithBackend;

/** A logged-in user changes the password from the personal tab. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest extends WithBackend {

	@Test
	public void theChangedPasswordIsTheOneThatLogsIn() throws Exception {
		logIn();
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.home_tab_personal).performClick();
		home.findViewById(R.id.modify_password).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		// The captured intent is handed on, so the activity gets whatever extras the home page put
		// into it.
		final ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();

		// a wrong old password is refused by the server
		type(a, R.id.change_password_old, "abc999");
		type(a, R.id.change_password_new, "xyz789");
		type(a, R.id.change_password_again, "xyz789");
		a.findViewById(R.id.change_password_submit).performClick();
		// The server answers asynchronously, so the main looper is pumped until the error dialog
		// shows before asserting on it.
		idleUntil(() -> dialog("原密码错误") != null);
		assertNotNull(dialog("原密码错误"));
		dialog("原密码错误").dismiss();

		// Only the old-password field is retyped; the new and repeated fields still hold xyz789
		// from the first attempt.
		type(a, R.id.change_password_old, PWD);
		a.findViewById(R.id.change_password_submit).performClick();
		confirm("密码修改成功");
		assertTrue(a.isFinishing());

		// A login screen finishes only when the login succeeds, so the old password must now fail
		// and xyz789 must pass.
		assertFalse(logIn(new Intent(), ID, PWD).isFinishing());
		assertTrue(logIn(new Intent(), ID, "xyz789").isFinishing());
	}
}
