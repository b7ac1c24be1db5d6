package com.valdavel.doctorQH.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdavel.doctor.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import backend.Backend;
import cn.pedant.SweetAlert.SweetAlertDialog;

/** What a user of the account screens does, shared by their tests. */
public final class AccountSteps {

	/** The account seeded for these tests (seed-account.json). */
	static final String ID = "110101198505050016", PWD = "abc123", PHONE = "13900000003";
	/** 张三 (seed.json), and 陈静 (seed-chat.json), whose role "01" shows the remote visit and statistics tiles. */
	public static final String ZHANG_SAN = "511502199001011230", ROLE_01 = "511502198803153025";
	/** The password of the users seeded for the other parts. */
	public static final String SEED_PWD = "123456";

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
	}

	static void idleUntil(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	/** The showing SweetAlertDialog whose title or text is the given one. */
	static SweetAlertDialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof SweetAlertDialog && d.isShowing()
					&& (text.equals(((SweetAlertDialog) d).getTitleText()) || text.equals(((SweetAlertDialog) d).getContentText())))
				return (SweetAlertDialog) d;
		return null;
	}

	/** The error dialog showing on a screen, if any. */
	static SweetAlertDialog error(Activity on) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof SweetAlertDialog && d.isShowing() && ((SweetAlertDialog) d).getAlerType() == SweetAlertDialog.ERROR_TYPE && shownOn(d) == on)
				return (SweetAlertDialog) d;
		return null;
	}

	private static Context shownOn(Dialog d) {
		Context c = d.getContext();
		while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
		return c;
	}

	/** Waits for the dialog, then taps its confirm button. */
	static void confirm(String text) throws Exception {
		idleUntil(() -> dialog(text) != null);
		dialog(text).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Opens the login screen with the intent the app made, types the account and password and taps 登录. */
	static LoginActivity logIn(Intent intent, String id, String pwd) throws Exception {
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		type(a, R.id.login_account_input, id);
		type(a, R.id.login_pwd_input, pwd);
		a.findViewById(R.id.login_confirm_btn).performClick();
		idleUntil(() -> a.isFinishing() || error(a) != null);
		return a;
	}

	/** Logs in from a fresh start (the screen then opens the home page). */
	static void logIn() throws Exception {
		logIn(ID, PWD);
	}

	/** Logs in from a fresh start with an ID card of the seed and its password. */
	public static void logIn(String id, String pwd) throws Exception {
		LoginActivity a = logIn(new Intent(), id, pwd);
		if (!a.isFinishing()) throw new AssertionError("not logged in");
		shadowOf(a).getNextStartedActivity();
	}

	static JsonObject user(Backend b, String id) {
		for (JsonElement u : b.where("users", "id_card", id)) return u.getAsJsonObject();
		return null;
	}

	/** The newest SMS code sent to a phone (what the user reads on it). */
	static String smsCode(Backend b, String phone) {
		String code = null;
		for (JsonElement c : b.where("sms_codes", "phone", phone)) code = Backend.str(c.getAsJsonObject(), "vcode");
		return code;
	}
}
