/*
 * Registers a new account from the login screen, then logs in with it, using AccountSteps helpers.
 * confirm dismisses a titled dialog, type fills a field, and smsCode reads the code the backend
 * sent to a phone. Name, ID and phone are filled in before the code is requested, because the
 * second test shows that the request refuses an empty name with a field error. The city comes back
 * from ChooseCityActivity02 as an activity result. A wrong code is refused without creating a
 * user; the right one creates it with the hospital code from prefs. A login with the new
 * credentials then stores the name and city in prefs.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.AccountSteps.confirm;
import static com.valdavel.doctorQH.activity.AccountSteps.dialog;
import static com.valdavel.doctorQH.activity.AccountSteps.idleUntil;
import static com.valdavel.doctorQH.activity.AccountSteps.logIn;
import static com.valdavel.doctorQH.activity.AccountSteps.prefs;
import static com.valdavel.doctorQH.activity.AccountSteps.smsCode;
import static com.valdavel.doctorQH.activity.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.valdavel.doctor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;
import backend.WithBackend;

/** A new user registers from the login screen, then logs in with the new account. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends WithBackend {

	/**
	 * The same ID and password are used both to register and to log in afterwards.
	 */
	private static final String ID = "51150220000202002X", PHONE = "13700000007", PWD = "pass_66";
	@Test
	public void registerThenLogIn() throws Exception {
		// This saved hospital becomes the new user's hos_code, which is checked after
		// registration.
		prefs().edit().putString("hospital_code", "1002").putString("hospital_name", "市中医医院").commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_register_new_account).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		final RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
		// A notice dialog shows when registration opens and must be confirmed before the form is
		// used.
		confirm("注册须知");

		type(a, R.id.register_person_name, "刘芳");
		type(a, R.id.register_person_id, ID);
		type(a, R.id.register_input_phone, PHONE);
		a.findViewById(R.id.register_click_get_cdoe).performClick();
		// Waits until the backend has recorded a code for this phone.
		idleUntil(() -> smsCode(backend, PHONE) != null);

		// the city comes from the city picker
		a.findViewById(R.id.register_person_city).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		final ChooseCityActivity02 cities = Robolectric.buildActivity(ChooseCityActivity02.class, pick.intent).setup().get();
		final ListView list = (ListView) cities.findViewById(R.id.choose_list_right);
		idleUntil(() -> list.getAdapter().getCount() > 0);
		// Clicks the first city; a null view and id 0 are enough for the list's click listener.
		list.performItemClick(null, 0, 0);
		// Hands the picker's result back under the original request intent so the city field is
		// filled.
		shadowOf(a).receiveResult(pick.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		assertEquals("成都市", ((android.widget.TextView) a.findViewById(R.id.register_person_city)).getText().toString());

		type(a, R.id.register_input_pwd, PWD);
		type(a, R.id.register_confirm_pwd, PWD);
		a.findViewById(R.id.register_radiobutton).performClick();

		// a wrong SMS code stops the registration
		type(a, R.id.register_verification_code, "000000".equals(smsCode(backend, PHONE)) ? "111111" : "000000");
		a.findViewById(R.id.register_submit).performClick();
		idleUntil(() -> dialog("验证码错误或已失效") != null);
		assertNotNull(dialog("验证码错误或已失效"));
		// The refused attempt must leave no user row for this ID.
		assertNull(AccountSteps.user(backend, ID));

		type(a, R.id.register_verification_code, smsCode(backend, PHONE));
		a.findViewById(R.id.register_submit).performClick();
		confirm("注册成功");
		assertTrue(a.isFinishing());
		// Sex and hospital code are stored although neither was typed into a field.
		assertEquals("2", Backend.str(AccountSteps.user(backend, ID), "sex"));
		assertEquals("1002", Backend.str(AccountSteps.user(backend, ID), "hos_code"));

		// logIn returns the login activity; its finishing means the credentials were accepted.
		assertTrue(logIn(new Intent(), ID, PWD).isFinishing());
		assertEquals("刘芳", prefs().getString("user_name", null));
		assertEquals("成都市", prefs().getString("user_city", null));
	}

	@Test
	public void aNameLeftEmptyIsRefusedBeforeACodeIsSent() throws Exception {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(a, R.id.register_person_id, ID);
		type(a, R.id.register_input_phone, PHONE);
		a.findViewById(R.id.register_click_get_cdoe).performClick();
		// String.valueOf turns a missing error into the text "null", so a failure shows that
		// message rather than throwing.
		assertEquals("请输入您的真实姓名", String.valueOf(((android.widget.TextView) a.findViewById(R.id.register_person_name)).getError()));
	}
}
