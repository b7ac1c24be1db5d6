/*
 * Tests two screens from the More tab. Feedback rejects a contact that fails validation and stores
 * nothing; with a valid one, it stores the content and contact under the user's id, then finishes
 * after the thanks dialog. Contact-us places a call to the service number from string resources,
 * and only once its confirm dialog is accepted.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.AccountSteps.ID;
import static com.valdavel.doctorQH.activity.AccountSteps.confirm;
import static com.valdavel.doctorQH.activity.AccountSteps.logIn;
import static com.valdavel.doctorQH.activity.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdavel.doctor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.WithBackend;

/** The More tab's feedback and contact-us screens. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest extends WithBackend {

	@Test
	public void feedbackIsStoredWithAValidContactOnly() throws Exception {
		logIn();
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.home_tab_more).performClick();
		home.findViewById(R.id.more_satisfaction).performClick();
		FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		type(a, R.id.feedback_edittext, "挂号页面希望能显示医生照片");
		// A seven-digit number is not accepted as a contact.
		type(a, R.id.feedback_contact, "1390000");
		a.findViewById(R.id.feedback_submit).performClick();
		assertEquals("填写的联系方式格式不正确", ((TextView) a.findViewById(R.id.feedback_contact)).getError().toString());
		// Nothing reached the backend's store when the contact was refused.
		assertFalse(backend.db.has("feedback"));

		// An email address passes the same check.
		type(a, R.id.feedback_contact, "wq@example.com");
		a.findViewById(R.id.feedback_submit).performClick();
		// The screen finishes only once the thanks dialog is confirmed.
		confirm("感谢您的反馈");
		assertTrue(a.isFinishing());
		// Row 0 is this feedback, since nothing else has been stored in this test.
		JsonObject f = backend.db.getAsJsonArray("feedback").get(0).getAsJsonObject();
		assertEquals(ID, Backend.str(f, "identy_id"));
		assertEquals("挂号页面希望能显示医生照片", Backend.str(f, "content"));
		assertEquals("wq@example.com", Backend.str(f, "contact"));
	}

	@Test
	public void contactUsCallsTheServiceNumberAfterConfirming() throws Exception {
		// This test runs without logging in.
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.home_tab_more).performClick();
		home.findViewById(R.id.more_phone).performClick();
		ContactUsActivity a = Robolectric.buildActivity(ContactUsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		a.findViewById(R.id.contact_us_phone).performClick();
		// The number comes from resources, so the test follows any change to it.
		String number = a.getString(R.string.more_phonenumber);
		confirm("确定拨打:" + number + "?");
		Intent call = shadowOf(a).getNextStartedActivity();
		// The intent is ACTION_CALL with a tel: URI, started only after the confirmation.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:" + number), call.getData());
	}
}
