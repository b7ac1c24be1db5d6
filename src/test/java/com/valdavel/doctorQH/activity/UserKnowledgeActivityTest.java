/*
 * Checks UserKnowledgeActivity against the backend's pay_notices rows for hospital 1002. When a
 * notice exists, the screen loads its text and refuses to finish until the agree control is
 * clicked. When the notice has been removed, the screen finishes by itself with RESULT_OK. Login
 * state, user id and hospital are written to the app's shared preferences before each test.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.ContactActivityTest.clickText;
import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.WithBackend;

/** The booking notice (before a number is booked): agree to go on; without a notice it goes on at once. */
@RunWith(RobolectricTestRunner.class)
public class UserKnowledgeActivityTest extends WithBackend {

	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
		// hospital_code 1002 picks the notice that the second test deletes by hos_code 1002 and
		// bs_type 10. commit writes synchronously, so the screen sees these values when it starts.
		prefs.edit().putBoolean("has_login", true).putString("identyId", "5001").putString("hospital_code", "1002").commit();
	}

	@Test
	public void theNoticeMustBeAgreedToBeforeGoingOn() throws Exception {
		UserKnowledgeActivity a = Robolectric.buildActivity(UserKnowledgeActivity.class).setup().get();
		TextView content = (TextView) a.findViewById(R.id.know_content);
		// The notice text arrives asynchronously, so the test waits until the view is non-empty.
		idleUntil(() -> content.getText().length() > 0);
		assertEquals("预约挂号须知：请提前30分钟到院取号，过时作废。", content.getText().toString().trim());

		clickText(a, "下一步");
		// Pressing next without agreeing leaves the screen open and shows the know_notice view
		// instead.
		assertFalse(a.isFinishing());
		assertEquals(View.VISIBLE, a.findViewById(R.id.know_notice).getVisibility());
		a.findViewById(R.id.know_agree).performClick();
		clickText(a, "下一步");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void withoutANoticeItGoesOnAtOnce() throws Exception {
		// The notice is removed from the stored table before the screen is built, so its fetch
		// finds no notice.
		backend.db.getAsJsonArray("pay_notices").remove(backend.where("pay_notices", "hos_code", "1002", "bs_type", "10").get(0));
		UserKnowledgeActivity a = Robolectric.buildActivity(UserKnowledgeActivity.class).setup().get();
		// No click happens here. The screen finishes on its own once the empty answer is handled.
		idleUntil(a::isFinishing);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}
}
