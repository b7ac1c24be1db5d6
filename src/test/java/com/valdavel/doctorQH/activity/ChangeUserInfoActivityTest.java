/*
 * Walks a logged-in user from the home page's personal tab to UserInfoActivity, then on to
 * ChangeUserInfoActivity, each built from the intent the previous screen started. The name and
 * phone are changed, with the SMS code read back from the backend. The change is checked in three
 * places: the server's user record, the local preferences and a freshly built info screen.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.AccountSteps.ID;
import static com.valdavel.doctorQH.activity.AccountSteps.PHONE;
import static com.valdavel.doctorQH.activity.AccountSteps.confirm;
import static com.valdavel.doctorQH.activity.AccountSteps.idleUntil;
import static com.valdavel.doctorQH.activity.AccountSteps.logIn;
import static com.valdavel.doctorQH.activity.AccountSteps.prefs;
import static com.valdavel.doctorQH.activity.AccountSteps.smsCode;
import static com.valdavel.doctorQH.activity.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.WithBackend;

/** A logged-in user opens the personal information, then changes the name and the phone. */
@RunWith(RobolectricTestRunner.class)
public class ChangeUserInfoActivityTest extends WithBackend {

	@Test
	public void aNewNameAndPhoneAreSavedAndShown() throws Exception {
		logIn();
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.home_tab_personal).performClick();
		home.findViewById(R.id.personal_information).performClick();
		final UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The seeded user's name, sex and age are shown with their labels before any change is
		// made.
		assertEquals("姓名：王强", ((TextView) info.findViewById(R.id.user_info_name)).getText().toString());
		assertEquals("性别：男", ((TextView) info.findViewById(R.id.user_info_sex)).getText().toString());
		assertEquals("年龄：41", ((TextView) info.findViewById(R.id.user_info_age)).getText().toString());
		info.findViewById(R.id.user_info_modify).performClick();
		final ChangeUserInfoActivity a = Robolectric.buildActivity(ChangeUserInfoActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();

		// The old phone must be the account's seeded PHONE; the new number is the one that
		// receives the verification code.
		type(a, R.id.register_input_old_phone, PHONE);
		type(a, R.id.register_person_name, "王小强");
		type(a, R.id.register_input_phone, "13500000005");
		a.findViewById(R.id.register_click_get_cdoe).performClick();
		// The backend records each SMS code it sends, so the test waits until one exists for the
		// new number and types it back; no real message is involved.
		idleUntil(() -> smsCode(backend, "13500000005") != null);
		type(a, R.id.register_verification_code, smsCode(backend, "13500000005"));
		a.findViewById(R.id.change_user_info_submit).performClick();
		confirm("修改成功");
		assertTrue(a.isFinishing());
		// Both the server record and the user_phone preference are checked, because the app keeps
		// the phone locally as well as on the server.
		assertEquals("王小强", Backend.str(AccountSteps.user(backend, ID), "user_name"));
		assertEquals("13500000005", Backend.str(AccountSteps.user(backend, ID), "phone"));
		assertEquals("13500000005", prefs().getString("user_phone", null));

		// The new screen is built without an intent and still shows the new name, so it reads the
		// updated data and not anything passed along by the earlier screens.
		UserInfoActivity again = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		assertEquals("姓名：王小强", ((TextView) again.findViewById(R.id.user_info_name)).getText().toString());
	}
}
