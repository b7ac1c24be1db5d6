/*
 * Builds the booking chooser directly. A family member is chosen from a popup filled by S_03010.
 * The group option only shows a not-open toast and starts nothing. The personal option starts the
 * personal form with that member and the saved hospital, whose title joins the two.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.ClinicGuideActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.WithBackend;

/** The examination booking form (nothing in the app opens it): the patient from the family, then the personal form. */
@RunWith(RobolectricTestRunner.class)
public class ExaminationBookingTest extends WithBackend {

	@Test
	public void aFamilyMemberChosenGoesOnToThePersonalFormButGroupsAreNotOpen() throws Exception {
		// commit() is synchronous, so the chooser sees the session as soon as it is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_name", "张三")
				.putString("hospital_code", "1001").putString("hospital_name", "市第一人民医院").commit();
		ExaminationBookingChooseActivity a = Robolectric.buildActivity(ExaminationBookingChooseActivity.class).setup().get();
		TextView user = (TextView) a.findViewById(R.id.query_report_user);
		user.performClick(); // S_03010: the user and the family in a popup
		// The popup is reached through its private field, and its menu is held in a final local
		// for the lambda.
		final Menu menu = ((PopupMenu) ReflectionHelpers.getField(a, "popup")).getMenu();
		// Per the comment above, the list holds the user first; more than one item means the
		// family has arrived.
		idleUntil(() -> menu.size() > 1);
		// The title is read before the item is run, so later checks compare against it instead of
		// a fixed name.
		String member = menu.getItem(1).getTitle().toString();
		menu.performIdentifierAction(menu.getItem(1).getItemId(), 0);
		assertEquals(member, user.getText().toString());

		((android.widget.RadioButton) a.findViewById(R.id.examination_booking_group)).setChecked(true);
		a.findViewById(R.id.btn_examination_booking_query).performClick();
		assertEquals("暂时未开放该功能！", ShadowToast.getTextOfLatestToast());
		// A null next intent shows the group option opened no screen.
		assertNull(shadowOf(a).getNextStartedActivity());

		((android.widget.RadioButton) a.findViewById(R.id.examination_booking_personal)).setChecked(true);
		a.findViewById(R.id.btn_examination_booking_query).performClick();
		Intent form = shadowOf(a).getNextStartedActivity();
		assertEquals(ExaminationBookingPersonnalActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(member, form.getStringExtra("user_name"));
		// The hospital code is the one from the stored session.
		assertEquals("1001", form.getStringExtra("hospital_code"));
		ExaminationBookingPersonnalActivity p = Robolectric.buildActivity(ExaminationBookingPersonnalActivity.class, form).setup().get();
		// The form's title is the hospital name with the member in parentheses.
		assertEquals("市第一人民医院(" + member + ")",
				((TextView) p.getSupportActionBar().getCustomView().findViewById(R.id.title_text)).getText().toString());
	}
}
