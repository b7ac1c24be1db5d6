/*
 * Resets a password from the login screen. open taps the forgot-password link and answers the
 * new-phone question. The tests then ask for an SMS code, read it back from the backend, and
 * submit a new password. The first test shows the old password stops working; the second shows a
 * code goes to a new phone only when the given old number matches the bound one, after which the
 * new phone is bound.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.AccountSteps.ID;
import static com.valdavel.doctorQH.activity.AccountSteps.PHONE;
import static com.valdavel.doctorQH.activity.AccountSteps.PWD;
import static com.valdavel.doctorQH.activity.AccountSteps.confirm;
import static com.valdavel.doctorQH.activity.AccountSteps.dialog;
import static com.valdavel.doctorQH.activity.AccountSteps.idleUntil;
import static com.valdavel.doctorQH.activity.AccountSteps.logIn;
import static com.valdavel.doctorQH.activity.AccountSteps.smsCode;
import static com.valdavel.doctorQH.activity.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valdavel.doctor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.WithBackend;

/** A user who forgot the password resets it by SMS code from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class FindPasswordActivityTest extends WithBackend {

	private FindPasswordActivity open(boolean newPhone) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_mobile_find_pwd).performClick();
		// The question dialog appears only after the looper runs, so the test waits for it by its
		// message.
		idleUntil(() -> dialog("是否选择使用新手机号码？") != null);
		// Confirm means a new phone and cancel means the bound one; either answer starts
		// FindPasswordActivity.
		dialog("是否选择使用新手机号码？").findViewById(newPhone ? cn.pedant.SweetAlert.R.id.confirm_button : cn.pedant.SweetAlert.R.id.cancel_button).performClick();
		return Robolectric.buildActivity(FindPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	@Test
	public void resetByCodeOnTheBoundPhoneThenLogInWithTheNewPassword() throws Exception {
		final FindPasswordActivity a = open(false);
		// The identity id goes in this field, and the code is sent to the phone bound to it.
		type(a, R.id.findpassword_input_phone, ID);
		a.findViewById(R.id.findpassword_get_cdoe).performClick();
		// smsCode stays null until the backend has issued a code for that number.
		idleUntil(() -> smsCode(backend, PHONE) != null);
		type(a, R.id.findpassword_verification_code, smsCode(backend, PHONE));
		type(a, R.id.findpassword_new, "newpw_1");
		type(a, R.id.findpassword_again, "newpw_1");
		a.findViewById(R.id.findpassword_submit).performClick();
		confirm("密码重置成功");
		assertTrue(a.isFinishing());

		// The login screen stays open on the old password and finishes on the new one.
		assertFalse(logIn(new Intent(), ID, PWD).isFinishing());
		assertTrue(logIn(new Intent(), ID, "newpw_1").isFinishing());
	}

	@Test
	public void aNewPhoneNeedsTheBoundOneAndBecomesTheBoundPhone() throws Exception {
		final FindPasswordActivity a = open(true);
		type(a, R.id.findpassword_input_phone, ID);
		// The old number given here is not the bound one.
		type(a, R.id.old_phone_number, "13900000009");
		type(a, R.id.new_phone_number, "13600000006");
		a.findViewById(R.id.findpassword_get_cdoe2).performClick();
		idleUntil(() -> dialog("你填写的原手机号码与绑定的不一致！") != null);
		assertNotNull(dialog("你填写的原手机号码与绑定的不一致！"));
		// No code goes to the new phone after the mismatch.
		assertNull(smsCode(backend, "13600000006"));

		type(a, R.id.old_phone_number, PHONE);
		a.findViewById(R.id.findpassword_get_cdoe2).performClick();
		idleUntil(() -> smsCode(backend, "13600000006") != null);
		type(a, R.id.findpassword_verification_code, smsCode(backend, "13600000006"));
		type(a, R.id.findpassword_new, "newpw_2");
		type(a, R.id.findpassword_again, "newpw_2");
		a.findViewById(R.id.findpassword_submit).performClick();
		confirm("密码重置成功");
		// The user record now holds the new phone.
		assertEquals("13600000006", Backend.str(AccountSteps.user(backend, ID), "phone"));
	}
}
