/*
 * Exercises the clinic guide: touching the body map at chosen bitmap pixels, picking a symptom,
 * seeing the advised departments and going on to booking. Each flow logs in with a seed ID card,
 * so the sex that the login gives decides the body layout, and stores a hospital in preferences.
 * The symptom and department screens are built from the intents that the previous screen started,
 * and each server load is awaited with idleUntil. The fixed screen qualifier and native graphics
 * keep bitmap coordinates and hit tests stable, because touch maps bitmap pixels to screen points
 * through the image's matrix.
 */
package com.valdavel.doctorQH.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.model.FamilyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import backend.WithBackend;

/**
 * The clinic guide from its home tile: touch a body part (the pixel test needs real bitmaps, hence native
 * graphics), pick a symptom, get the advised departments and go on to booking.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class ClinicGuideActivityTest extends WithBackend {

	/**
	 * Pumps the main looper every 20 ms until the condition holds or 10 seconds pass, then checks
	 * the condition once more, so a timeout fails with "timed out" instead of hanging.
	 */
	static void idleUntil(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue("timed out", done.call());
	}

	/**
	 * Logs in, clicks the clinic-guide tile on a fresh home page and builds the guide from the
	 * intent that tile started.
	 */
	private ClinicGuideActivity open(String id, String hospital) throws Exception {
		login(id, hospital);
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.homepage_clinic_guide).performClick();
		Intent guide = shadowOf(home).getNextStartedActivity();
		assertEquals(ClinicGuideActivity.class.getName(), guide.getComponent().getClassName());
		return Robolectric.buildActivity(ClinicGuideActivity.class, guide).setup().get();
	}

	/** Logs in with an ID card of the seed and chooses the hospital, if any: the body map follows the sex that the login gave. */
	private static void login(String id, String hospital) throws Exception {
		AccountSteps.logIn(id, AccountSteps.SEED_PWD);
		// The hospital is written as if it had been chosen in the personal centre; with null,
		// putString removes the hospital_code key, so no hospital is chosen.
		AccountSteps.prefs().edit().putString("hospital_code", hospital).putString("hospital_name", "市第一人民医院").commit();
	}

	/** A finger put down and lifted where the image shows pixel (x, y) of its bitmap; the screen that opens, if any. */
	private static Intent touch(Activity a, int imageId, float x, float y) {
		// Pending main-thread work, such as a layout swap from a previous click, runs first, so
		// the image looked up is the one now shown.
		ShadowLooper.idleMainLooper();
		ImageView image = (ImageView) a.findViewById(imageId);
		float[] p = {x, y};
		// mapPoints turns bitmap pixel (x, y) into view coordinates through the image matrix, and
		// the window location adds the view's offset. The test can therefore name points in bitmap
		// pixels whatever the scaling.
		image.getImageMatrix().mapPoints(p);
		int[] at = new int[2];
		image.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time, sent through the activity, reach the
		// image's touch handling as one tap.
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + p[0], at[1] + p[1], 0));
		ShadowLooper.idleMainLooper();
		// The result is null when the touch started no screen, which the tests use for misses and
		// for head taps.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void aBodyPartLeadsToItsSymptomsAndTheAdvisedDepartmentToBooking() throws Exception {
		ClinicGuideActivity guide = open(AccountSteps.ZHANG_SAN, "1001");
		// For 张三 the guide shows the man layout, and the symptom intent below carries sex 1.
		assertNotNull(guide.findViewById(R.id.man));
		// Pixel (5, 75) falls outside the part's shape in the bitmap, so nothing opens; (50, 75)
		// inside it opens the symptoms.
		assertNull("beside the belly", touch(guide, R.id.women_chest, 5, 75));
		Intent symptoms = touch(guide, R.id.women_chest, 50, 75);
		assertEquals(ClinicGuideSymptomActivity.class.getName(), symptoms.getComponent().getClassName());
		assertEquals("06", symptoms.getStringExtra("bodyCode"));
		assertEquals(1, symptoms.getIntExtra("sex", 0));
		assertEquals("5001", symptoms.getStringExtra("checked_identy_id"));

		// S_11010: the touched part is chosen, with its symptoms
		ClinicGuideSymptomActivity s = Robolectric.buildActivity(ClinicGuideSymptomActivity.class, symptoms).setup().get();
		final ListView right = (ListView) s.findViewById(R.id.choose_list_right);
		// The symptom list loads from the server; the test waits until its two rows have arrived.
		idleUntil(() -> right.getAdapter().getCount() == 2);
		assertEquals("腹痛", text(right, 0));
		// Clicking symptom row 0 starts the department screen with that symptom's code.
		right.performItemClick(null, 0, 0);
		Intent depts = shadowOf(s).getNextStartedActivity();
		assertEquals("S0601", depts.getStringExtra("sym_code"));

		// S_11011: recommended and other departments; a heading row leads nowhere, a department to booking
		ClinicGuideDepartmentActivity d = Robolectric.buildActivity(ClinicGuideDepartmentActivity.class, depts).setup().get();
		final ListView list = (ListView) d.findViewById(R.id.list_view);
		// Four rows are two headings, at positions 0 and 2, each followed by a department.
		idleUntil(() -> list.getAdapter().getCount() == 4);
		assertEquals("推荐科室", text(list, 0));
		assertEquals("其他科室", text(list, 2));
		// A heading row starts no screen.
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(d).getNextStartedActivity());
		// 科室简介: the department's detail (S_00109) as the hospital's department list shows it
		TextView intro = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.dept_des);
		assertEquals("科室简介", intro.getText().toString());
		intro.performClick();
		HospitalDetailItemDepartmentActivity detail = Robolectric.buildActivity(HospitalDetailItemDepartmentActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		final ShadowWebView web = shadowOf((WebView) detail.findViewById(R.id.department_intro));
		idleUntil(() -> web.getLastLoadDataWithBaseURL() != null);
		assertEquals("<p>内科设有心内、消化、呼吸等专业。</p>", web.getLastLoadDataWithBaseURL().data);
		// Position 1 is the department row: it leads to booking with the department's code and
		// name and the patient's name.
		list.performItemClick(null, 1, 1);
		Intent book = shadowOf(d).getNextStartedActivity();
		assertEquals(SubscribeDoctorActivity.class.getName(), book.getComponent().getClassName());
		assertEquals("D01", book.getStringExtra("department_code"));
		assertEquals("内科", book.getStringExtra("department_name"));
		assertEquals("张三", book.getStringExtra("checked_user_name"));
	}

	@Test
	public void backAndHeadViewsAndAnotherPatientSwitchTheBody() throws Exception {
		ClinicGuideActivity guide = open(AccountSteps.ZHANG_SAN, "1001");
		// zf_bt switches the front body to the back view, whose layout has the id man_hb.
		guide.findViewById(R.id.zf_bt).performClick();
		assertNotNull(guide.findViewById(R.id.man_hb));
		Intent back = touch(guide, R.id.women_back, 50, 57);
		assertEquals("04", back.getStringExtra("bodyCode"));
		assertEquals(1, back.getIntExtra("sex", 0));

		// the head opens the big head, whose parts have their own codes; 返回全身 goes back
		guide.findViewById(R.id.zf_bt).performClick();
		assertNull(touch(guide, R.id.man_header, 50, 14));
		assertNotNull(guide.findViewById(R.id.man_big_header));
		assertEquals(View.VISIBLE, guide.findViewById(R.id.cancel_tv).getVisibility());
		assertEquals("13", touch(guide, R.id.women_eye, 30, 26).getStringExtra("bodyCode"));
		guide.findViewById(R.id.cancel_tv).performClick();
		assertNotNull(guide.findViewById(R.id.man));

		// S_03010: choosing a female family member shows the woman
		guide.findViewById(R.id.custom_layout).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ListView members = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_view);
		int woman = 0;
		while (((FamilyInfo) members.getAdapter().getItem(woman)).sex.contains("男")) woman++;
		FamilyInfo member = (FamilyInfo) members.getAdapter().getItem(woman);
		members.performItemClick(null, woman, woman);
		assertNotNull(guide.findViewById(R.id.woman));
		// Choosing her switches to the woman layout and puts her name first in the info line;
		// later touches carry sex 2 and her identity.
		assertTrue(((TextView) guide.findViewById(R.id.custom_info)).getText().toString().startsWith(member.name));
		Intent symptoms = touch(guide, R.id.women_thigh, 50, 140);
		assertEquals("08", symptoms.getStringExtra("bodyCode"));
		assertEquals(2, symptoms.getIntExtra("sex", 0));
		assertEquals(member.identyId, symptoms.getStringExtra("checked_identy_id"));
		// the chooser again lists the logged-in user's family, not the chosen member's
		guide.findViewById(R.id.custom_layout).performClick();
		// Waits until a new dialog with a different list appears, then finds the same member at
		// the same position. The chooser therefore lists the logged-in user's family again.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_view) != members);
		assertEquals(member.name, ((FamilyInfo) ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_view)).getAdapter().getItem(woman)).name);
	}

	@Test
	public void symptomSearchAndTheHospitalItNeeds() throws Exception {
		// The symptom screen is built directly with body code 09 and sex 2, skipping the guide;
		// the login passes no hospital.
		Intent intent = new Intent().putExtra("bodyCode", "09").putExtra("sex", 2);
		login("511502199203045121", null);
		ClinicGuideSymptomActivity s = Robolectric.buildActivity(ClinicGuideSymptomActivity.class, intent).setup().get();
		final ListView left = (ListView) s.findViewById(R.id.choose_list_left);
		final ListView right = (ListView) s.findViewById(R.id.choose_list_right);
		idleUntil(() -> right.getAdapter().getCount() > 0);
		assertEquals("月经不调", text(right, 0)); // the woman's symptoms of the touched part
		// No male-only symptom may appear among the woman's symptoms for this part.
		for (int i = 0; i < right.getAdapter().getCount(); i++) assertTrue(!"阴囊肿痛".equals(text(right, i)));

		((SearchView) s.findViewById(R.id.search_view)).setQuery("痛", true);
		idleUntil(() -> left.getAdapter().getCount() < 12 && right.getAdapter().getCount() == 1);
		assertEquals("头面部", text(left, 0));
		assertEquals("头痛", text(right, 0));

		// no hospital chosen in the personal centre: the symptom leads nowhere yet
		right.performItemClick(null, 0, 0);
		assertNull(shadowOf(s).getNextStartedActivity());
		assertEquals("请选择就诊医院", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Builds the row view from the adapter and reads dept_name for the department list, whose id
	 * is list_view, and item_checked for the symptom lists.
	 */
	private static String text(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		TextView t = (TextView) row.findViewById(list.getId() == R.id.list_view ? R.id.dept_name : R.id.item_checked);
		return t.getText().toString();
	}
}
