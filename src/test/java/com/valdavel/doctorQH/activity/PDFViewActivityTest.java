/*
 * Checks PDFViewActivity. When opened from a hospital's information menu, it downloads a PDF into
 * the cache directory, shows its pages and deletes the copy when destroyed. When the download
 * fails after the screen has been left, no dialog is left showing. setUp logs in through
 * ReportSteps. The second test makes the backend's handler for the file wait on a latch until back
 * has been pressed, so the failure arrives only after leaving.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.ReportSteps.idleUntil;
import static com.valdavel.doctorQH.activity.ReportSteps.logIn;
import static com.valdavel.doctorQH.activity.ReportSteps.open;
import static com.valdavel.doctorQH.activity.ReportSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.widget.ListView;

import com.joanzapata.pdfview.PDFView;
import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.WithBackend;

/** A PDF in a hospital's information: fetched, shown with its pages, its copy removed on leaving. */
@RunWith(RobolectricTestRunner.class)
public class PDFViewActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		logIn();
	}

	@Test
	public void aPdfOfTheHospitalsInformationOpensWithItsPages() throws Exception {
		final HospitalDetailItemActivity menu = open(new Intent(RuntimeEnvironment.getApplication(), HospitalDetailItemActivity.class)
				.putExtra("hospital_code", "1002").putExtra("hospital_name", "市中医医院"));
		final ListView items = (ListView) menu.findViewById(R.id.prepay_detail_list);
		idleUntil(() -> items.getAdapter().getCount() > 0);
		int row = 0;
		while (!"检查报告解读".equals(((HospitalDetailItemActivity.HospitalItem) items.getAdapter().getItem(row)).title)) row++;
		Intent pdf = tap(menu, items, row);
		assertEquals(PDFViewActivity.class.getName(), pdf.getComponent().getClassName());

		ActivityController<PDFViewActivity> c = Robolectric.buildActivity(PDFViewActivity.class, pdf).setup();
		final PDFView view = (PDFView) c.get().findViewById(R.id.pdf_view);
		// Once loaded, the view's text is the cached file's name followed by the page count in
		// parentheses. Stripping " (3)" gives the name of the copy in getCacheDir.
		idleUntil(() -> view.getText().toString().endsWith("(3)"));
		assertTrue(view.getText().toString(), view.getText().toString().endsWith("-pdfview.pdf (3)"));
		File copy = new File(c.get().getCacheDir(), view.getText().toString().replace(" (3)", ""));
		assertTrue(copy.exists());
		c.pause().stop().destroy();
		// Destroying the activity removes the cached copy.
		assertFalse(copy.exists());
	}

	@Test
	public void leavingWhileThePdfLoadsLeavesNoDialogWhenTheDownloadFails() throws Exception {
		CountDownLatch left = new CountDownLatch(1);
		backend.on("/rmc/files/gone.pdf", r -> {
			try {
				// Holds the request for up to 10 seconds until the test has pressed back, then
				// throws so the download fails.
				left.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			throw new IllegalStateException("the connection drops");
		});
		ActivityController<PDFViewActivity> c = Robolectric.buildActivity(PDFViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), PDFViewActivity.class)
				.putExtra("title", "检查报告解读").putExtra("content_url", "http://app.example:8088/rmc/files/gone.pdf")).setup();
		c.get().onBackPressed();
		left.countDown();
		// errorHandler is a private field read by reflection. A pending message 1 on it is taken
		// as the sign that the download failed.
		Handler screen = ReflectionHelpers.getField(c.get(), "errorHandler");
		// The download runs on another thread, so the test polls in real time for up to 10 seconds
		// instead of idling the looper.
		for (long end = System.currentTimeMillis() + 10000; !screen.hasMessages(1) && System.currentTimeMillis() < end; ) Thread.sleep(10);
		assertTrue("the download has failed", screen.hasMessages(1));
		// Running the main looper lets the handler process the failure message before the activity
		// is paused, stopped and destroyed.
		ShadowLooper.idleMainLooper();
		c.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
