package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.ClinicGuideActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.valdavel.doctor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import backend.Backend;
import backend.WithBackend;

/**
 * The patient self-assessment: a page of the app's assets that talks to the screen through android_yjk.
 * Robolectric's WebView runs no JavaScript, so the test calls the bridge as the page does.
 */
@RunWith(RobolectricTestRunner.class)
public class HzzpActivityTest extends WithBackend {

	@Test
	public void theSavedFormIsShownThenFilledInAndSentOnce() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("hospital_code", "1001").commit();
		// the extras HomePageFragment passes from S_12007
		Intent intent = new Intent().putExtra("type", "ipi").putExtra("apply_id", "A1001").putExtra("ipi_reg_no", "00892699");
		HzzpActivity a = Robolectric.buildActivity(HzzpActivity.class, intent).setup().get();
		WebView web = (WebView) a.findViewById(R.id.web_view);
		final ShadowWebView page = shadowOf(web);
		assertEquals("file:///android_asset/mui/ss_hzzp.html", page.getLastLoadedUrl());
		String html = new String(Files.readAllBytes(Paths.get("src/main/assets/mui/ss_hzzp.html")), StandardCharsets.UTF_8);
		assertTrue(html.contains("android_yjk.getHzzpData('showData')") && html.contains("function checkAndSaveData()"));
		HzzpActivity.JavaScriptInterface bridge = (HzzpActivity.JavaScriptInterface) page.getJavascriptInterface("android_yjk");

		// S_12004: the form so far goes to the page; not yet sent, so 保存 shows
		bridge.getHzzpData("showData");
		idleUntil(() -> page.getLastLoadedUrl().startsWith("javascript:showData("));
		assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().contains("\\\"status\\\":\\\"1\\\""));
		View save = a.getSupportActionBar().getCustomView().findViewById(R.id.extra_text);
		assertEquals(View.VISIBLE, save.getVisibility());

		// 保存 asks the page to check and collect the form, which hands it back
		save.performClick();
		assertEquals("javascript:checkAndSaveData()", page.getLastLoadedUrl());
		bridge.saveHzzpData("{\"SelfAssessment\":{\"status\":\"1\",\"pain\":\"轻度\",\"sleep\":\"好\",\"appetite\":\"一般\",\"mood\":\"\"}}", "showData");
		idleUntil(() -> page.getLastLoadedUrl().startsWith("javascript:showData("));
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(page.getLastLoadedUrl().contains("\\\"status\\\":\\\"2\\\""));
		assertEquals(View.INVISIBLE, save.getVisibility());
		JsonObject saved = backend.where("self_assessments", "apply_id", "A1001").get(0).getAsJsonObject().getAsJsonObject("SelfAssessment");
		assertEquals("轻度", Backend.str(saved, "pain"));
		assertEquals("2", Backend.str(saved, "status"));
	}
}
