/*
 * Drives the gesture password through Robolectric in two tests. The first logs in with a password,
 * sets a pattern from the personal tab by drawing it twice, then draws it on the check screen that
 * the login screen opens, and the login goes on to the home page. The second shows that wrong
 * drawings are counted across a reopened check screen. The draw helper turns grid indexes into
 * touch events on the gesture view. Both tests read results through the shared preferences key
 * gesture_password, and the first also reads the backend's request log.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.AccountSteps.idleUntil;
import static com.valdavel.doctorQH.activity.AccountSteps.logIn;
import static com.valdavel.doctorQH.activity.AccountSteps.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import backend.WithBackend;

/** The gesture password: set on the personal tab after a password login, then drawn to log in. */
@RunWith(RobolectricTestRunner.class)
public class GesturePasswordTest extends WithBackend {

	/** Draws through the points of the 3x3 grid (0 top left .. 8 bottom right) with a finger. */
	static void draw(Activity a, int... points) {
		View v = a.findViewById(R.id.gesture_password);
		// An unmeasured view has zero width here, so it is laid out as a 300x300 square; without
		// this cell would be 0 and every touch would land on the view's origin.
		if (v.getWidth() == 0) v.layout(0, 0, 300, 300);
		// The smaller side is used, so the 3x3 cells stay square even on a non-square view.
		float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			// The column is the index mod 3 and the row is the index div 3, each touched at its
			// cell centre: point 5 with cell 100 gives x = 100 * (2 + 0.5) = 250 and y = 100 * (1
			// + 0.5) = 150.
			float x = cell * (points[i] % 3 + 0.5f), y = cell * (points[i] / 3 + 0.5f);
			// The first point is a DOWN and each later one a MOVE, with event times one
			// millisecond apart from the same down time.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			// The last point also gets an UP at the same spot, which ends the gesture; a one-point
			// drawing gets both DOWN and UP.
			if (i == points.length - 1)
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	private static String hint(Activity a) {
		return ((TextView) a.findViewById(R.id.hint_view)).getText().toString();
	}

	@Test
	public void setOnThePersonalTabThenDrawnToLogIn() throws Exception {
		logIn();
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.home_tab_personal).performClick();
		home.findViewById(R.id.gesture_password).performClick();
		// The setting screen is built from the intent the personal tab's gesture item started, so
		// it sees the same extras.
		GesturePasswordSettingActivity set = Robolectric.buildActivity(GesturePasswordSettingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("请绘制手势密码！", hint(set));
		draw(set, 0, 1, 2, 5, 8);
		assertEquals("请再次绘制手势密码！", hint(set));
		// A four-point drawing that differs from the first shows the mismatch hint, and the next
		// two drawings start over as a first drawing and its confirmation.
		draw(set, 0, 1, 2, 5);
		assertEquals("两次密码不一致，请绘制手势密码！", hint(set));
		draw(set, 0, 1, 2, 5, 8);
		draw(set, 0, 1, 2, 5, 8);
		assertTrue(set.isFinishing());
		assertNotNull(prefs().getString("gesture_password", null));

		// later, on the login screen
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.gesture_password).performClick();
		ShadowActivity.IntentForResult check = shadowOf(login).getNextStartedActivityForResult();
		// The login screen starts the check for a result with request code 11, and that result is
		// later fed back to it.
		assertEquals(11, check.requestCode);
		GesturePasswordCheckActivity c = Robolectric.buildActivity(GesturePasswordCheckActivity.class, check.intent).setup().get();
		draw(c, 0, 1, 2, 5, 8);
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		// The request count before the result is kept, so index sent picks the first request made
		// after the check succeeds.
		int sent = backend.requests.size();
		shadowOf(login).receiveResult(check.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		idleUntil(login::isFinishing);
		assertEquals(HomePageActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("T_00020", backend.requests.get(sent)[0]);
	}

	@Test
	public void fiveWrongDrawingsEvenAcrossReopeningEndTheGesture() throws Exception {
		// The stored pattern comes from the app's own encoder for the points 1, 2 and 3, so the
		// drawing 6, 7, 8 never matches.
		prefs().edit().putString("gesture_password", com.valdavel.doctorQH.util.DoctorUtil.getGesturePassword(java.util.Arrays.<Object>asList("1", "2", "3"))).commit();
		GesturePasswordCheckActivity c = Robolectric.buildActivity(GesturePasswordCheckActivity.class).setup().get();
		draw(c, 6, 7, 8);
		draw(c, 6, 7, 8);
		// After two wrong drawings the hint shows 3 tries left, which makes five tries in all.
		assertEquals("密码错误，还可以输入 3 次", hint(c));
		c.finish();

		c = Robolectric.buildActivity(GesturePasswordCheckActivity.class).setup().get();
		// A new instance shows the same remaining count, so the count outlives the activity.
		assertEquals("还可以输入 3 次", hint(c));
		draw(c, 6, 7, 8);
		draw(c, 6, 7, 8);
		assertFalse(c.isFinishing());
		draw(c, 6, 7, 8);
		// The fifth wrong drawing closes the check with RESULT_CANCELED and removes the stored
		// pattern.
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
		assertNull(prefs().getString("gesture_password", null));
	}
}
