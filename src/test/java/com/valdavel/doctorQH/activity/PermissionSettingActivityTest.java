/*
 * Checks that PermissionSettingActivity shows the user's exam and cost switches as the server
 * holds them. On pause it starts PermissionSettingService with both values, and the service writes
 * them to the backend user. Robolectric only records the service start, so the test finds the
 * intent and runs the service by hand.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.AccountSteps.ID;
import static com.valdavel.doctorQH.activity.AccountSteps.idleUntil;
import static com.valdavel.doctorQH.activity.AccountSteps.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lb.material_preferences_library.custom_preferences.SwitchPreference;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.service.PermissionSettingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;
import backend.WithBackend;

/** Who may see the user's exams and costs: two switches, sent to the server when the screen is left. */
@RunWith(RobolectricTestRunner.class)
public class PermissionSettingActivityTest extends WithBackend {

	private String exam() {
		return Backend.str(AccountSteps.user(backend, ID), "exam_open");
	}

	@Test
	public void aSwitchTurnedOffIsSentWhenTheScreenIsLeft() throws Exception {
		// Set before logging in and opening the screen, so the exam switch loads as on while the
		// cost switch stays off.
		AccountSteps.user(backend, ID).addProperty("exam_open", "1");
		logIn();
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.home_tab_personal).performClick();
		home.findViewById(R.id.permission_set).performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(ID, open.getStringExtra("identyId"));
		ActivityController<PermissionSettingActivity> c = Robolectric.buildActivity(PermissionSettingActivity.class, open).setup();
		// the switches show the server's settings
		final SwitchPreference exam = (SwitchPreference) c.get().findPreference("permission_checkandtest");
		final SwitchPreference cost = (SwitchPreference) c.get().findPreference("permission_cost");
		idleUntil(exam::isChecked);
		assertTrue(exam.isChecked());
		assertFalse(cost.isChecked());

		exam.setChecked(false);
		c.pause();
		Intent save;
		// Skips any other services started meanwhile until it reaches the first one for
		// PermissionSettingService. save ends as null if none was started.
		do save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (save != null && !save.getComponent().getClassName().equals(PermissionSettingService.class.getName()));
		assertNotNull(save);
		assertEquals("0", save.getStringExtra("EXAM_OPEN"));
		// The cost switch was off, so it is sent as "0" as well.
		assertEquals("0", save.getStringExtra("TREAT_OPEN"));
		// create followed by startCommand with flags 0 and start id 1 runs the service on the
		// recorded intent.
		Robolectric.buildService(PermissionSettingService.class, save).create().startCommand(0, 1);
		idleUntil(() -> "0".equals(exam()));
		assertEquals("0", exam());
	}
}
