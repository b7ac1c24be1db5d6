package com.valdavel.doctorQH.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** What a user of the report and record screens does, shared by their tests. */
final class ReportSteps {

	/** 张三 (seed.json) logged in, with 市第一人民医院 as his hospital. */
	static void logIn() {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_name", "张三")
				.putString("user_phone", "13800000001").putString("hospital_code", "1001").putString("hospital_name", "市第一人民医院").commit();
	}

	static void idleUntil(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Taps a tile of the home page and returns what it starts. */
	static Intent tile(int id) {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(home).getNextStartedActivity();
	}

	/** Opens the screen the intent names, as the app started it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** Waits until the list has the given number of rows. */
	static ListView rows(final Activity a, int listId, final int count) throws Exception {
		final ListView list = (ListView) a.findViewById(listId);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		assertEquals(count, list.getAdapter().getCount());
		return list;
	}

	/** Taps a row and returns what it starts. */
	static Intent tap(Activity a, ListView list, int row) {
		list.performItemClick(null, row, row);
		return shadowOf(a).getNextStartedActivity();
	}

	/** The showing SweetAlertDialog with the given text. */
	static SweetAlertDialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof SweetAlertDialog && d.isShowing() && text.equals(((SweetAlertDialog) d).getContentText()))
				return (SweetAlertDialog) d;
		return null;
	}
}
