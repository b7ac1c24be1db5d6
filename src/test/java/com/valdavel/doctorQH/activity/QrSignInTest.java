/*
 * Runs the QR sign-in flow end to end under Robolectric, against the backend that WithBackend
 * serves in-process. The home activity starts the capture activity for a result. scan() feeds it a
 * generated QR image through the ImageCamera shadow, waits for it to decode and finish, then
 * replays that result onto home. The test then reads the registration list dialog, picks its only
 * row, and checks through signed() and the recorded requests that the backend row flipped and that
 * the scanned hospital code was sent. A second scan of the same code must report that nothing is
 * left to sign in.
 */
package com.valdavel.doctorQH.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.lib.MipcaActivityCapture;
import com.valdavel.doctorQH.lib.MipcaActivityCaptureTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.WithBackend;
import camera.ImageCamera;
import cn.pedant.SweetAlert.SweetAlertDialog;

/** QR sign-in from the home tile: scan the hospital's code, pick today's registration, sign in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageCamera.class)
public class QrSignInTest extends WithBackend {

	/**
	 * Reads the "signed" field of the first registrations row with this registe_id. get(0) throws
	 * when no row matches, so the id must exist in the backend data.
	 */
	private String signed(String registeId) {
		return Backend.str(backend.where("registrations", "registe_id", registeId).get(0).getAsJsonObject(), "signed");
	}

	/**
	 * Walks every dialog Robolectric has recorded as shown and returns the first SweetAlertDialog
	 * that is still showing and whose content text equals text exactly; otherwise it returns null.
	 * Title text is not compared, and dismissed dialogs are skipped by isShowing.
	 */
	private static SweetAlertDialog sweetDialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof SweetAlertDialog && d.isShowing() && text.equals(((SweetAlertDialog) d).getContentText()))
				return (SweetAlertDialog) d;
		return null;
	}

	/** The QR tile, and the camera sees the hospital's code. */
	private static void scan(HomePageActivity home) throws Exception {
		home.findViewById(R.id.homepage_qrcode).performClick();
		// The tile must start the capture screen for a result; this call pops that pending start,
		// so it is no longer queued afterwards.
		ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MipcaActivityCapture.class.getName(), scan.intent.getComponent().getClassName());
		// The payload carries hospital code 1001, unlike the 1002 in prefs, so the sign-in request
		// shows which hospital it used.
		String code = "{\"hos_code\":\"1001\"}";
		// Queues a 240×240 picture of the code for the shadowed camera to deliver as preview
		// frames; it must be in place before the capture activity opens the camera.
		ImageCamera.show(MipcaActivityCaptureTest.qrImage(code, 240), 240, 240);
		ActivityController<MipcaActivityCapture> capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan.intent).setup();
		final MipcaActivityCapture c = capture.get();
		// Preview only starts once the surface callback fires, which Robolectric does not do on
		// its own; idleUntil then runs the looper until decoding finishes the activity.
		MipcaActivityCaptureTest.surfaceCreated(c);
		MipcaActivityCaptureTest.idleUntil(() -> c.isFinishing());
		assertEquals(code, shadowOf(c).getResultIntent().getStringExtra("result"));
		// The capture activity is torn down before its result goes back, so the second scan builds
		// a fresh one with the camera released.
		capture.pause().stop().destroy();
		// Replays the result with the original request intent so that home's result handling
		// matches its request code.
		shadowOf(home).receiveResult(scan.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	@Test
	public void scanningTheHospitalsCodeListsTodaysRegistrationAndSignsIn() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("hospital_code", "1002").commit();
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();

		scan(home);

		// S_01017: the user's unsigned registrations at that hospital
		MipcaActivityCaptureTest.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(list);
		assertEquals("请选择签到医生", shadowOf(list).getTitle().toString());
		// Exactly one unsigned registration is offered, and its label joins department, doctor,
		// session and number.
		assertEquals(1, shadowOf(list).getAdapter().getCount());
		assertEquals("内科 张医生 上午 3号", shadowOf(list).getAdapter().getItem(0).toString());

		// T_01018: signs in the chosen one, at the scanned hospital (not the one in the prefs)
		assertEquals("0", signed("r1"));
		shadowOf(list).clickOnItem(0);
		MipcaActivityCaptureTest.idleUntil(() -> sweetDialog("签到成功") != null);
		assertNotNull(sweetDialog("签到成功"));
		assertEquals("1", signed("r1"));
		// Each served request is kept as a string array with the code at index 0 and the body at
		// index 1, so the last entry must be the sign-in. Passing the body as the message shows it
		// if the assertion fails.
		String[] last = backend.requests.get(backend.requests.size() - 1);
		assertEquals("T_01018", last[0]);
		assertTrue(last[1], last[1].contains("\"hos_code\":\"1001\""));

		// the same code scanned again: nothing is left to sign in, and the user is told so
		scan(home);
		MipcaActivityCaptureTest.idleUntil(() -> sweetDialog("您今天没有需要签到的挂号") != null);
		assertNotNull(sweetDialog("您今天没有需要签到的挂号"));
	}
}
