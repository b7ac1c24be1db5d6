/*
 * Drives the QR scan screen under Robolectric, with the ImageCamera shadow supplying camera
 * frames. A test sets the image the camera will show, opens the screen and creates its preview
 * surface so the camera opens, then idles the main looper until the screen finishes with the
 * decoded text as its result. qrImage turns text into a greyscale frame, surfaceCreated plays the
 * device laying out the preview, and idleUntil polls while decoding runs off the main thread; the
 * other test classes reuse idleUntil. The second test shows that frames which do not decode keep
 * being requested until a readable one arrives.
 */
package com.valdavel.doctorQH.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valdavel.doctor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;

import camera.ImageCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageCamera.class)
public class MipcaActivityCaptureTest {

	/**
	 * The text put into every code here, and expected back unchanged as the "result" extra.
	 */
	static final String CODE = "{\"hos_code\":\"1001\"}";

	/** A QR code of the text, made with zxing, as one luminance byte per pixel. */
	public static byte[] qrImage(String text, int size) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		// Row-major with one byte per pixel, so pixel (x, y) sits at y * size + x; a size of 240
		// gives 57,600 bytes.
		byte[] image = new byte[size * size];
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				image[y * size + x] = (byte) (m.get(x, y) ? 0 : 255);
		return image;
	}

	/** Creates the preview surface, which a device does once the screen is laid out: the camera opens then. */
	public static void surfaceCreated(Activity a) {
		SurfaceView preview = (SurfaceView) a.findViewById(R.id.capture_preview);
		// The callbacks are copied first, so a callback that adds or removes callbacks while it
		// runs does not disturb the loop.
		for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks()))
			c.surfaceCreated(preview.getHolder());
	}

	/** Idles the main looper while the decode thread works, until done or 10 s. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		// The condition is checked before each idle, so this returns at once if already done. At
		// the 10 s limit it returns without failing, which is why callers assert the same
		// condition afterwards.
		for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			// Idling only runs messages already posted to the main looper; the short sleep gives
			// the decode thread time to post its answer.
			Thread.sleep(5);
		}
	}

	private ActivityController<MipcaActivityCapture> open() {
		Intent intent = new Intent().putExtra("title", "扫描二维码签到");
		ActivityController<MipcaActivityCapture> c = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup();
		assertEquals("扫描二维码签到", ((TextView) c.get().findViewById(R.id.capture_title)).getText().toString());
		// Without this the camera never opens and no frame reaches the decoder.
		surfaceCreated(c.get());
		return c;
	}

	@Test
	public void scansAQrCodeAndReturnsItsText() throws Exception {
		// The image is set before the screen opens, so the very first frame holds the code.
		ImageCamera.show(qrImage(CODE, 240), 240, 240);
		ActivityController<MipcaActivityCapture> c = open();
		final MipcaActivityCapture a = c.get();
		idleUntil(() -> a.isFinishing());
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(CODE, shadowOf(a).getResultIntent().getStringExtra("result"));
		// Runs the screen through the rest of its lifecycle before the test ends.
		c.pause().stop().destroy();
	}

	@Test
	public void anUnreadableFrameKeepsScanning() throws Exception {
		byte[] noise = new byte[240 * 240];
		// The fixed seed makes the noise frame the same on every run.
		new Random(7).nextBytes(noise);
		ImageCamera.show(noise, 240, 240);
		ActivityController<MipcaActivityCapture> c = open();
		final MipcaActivityCapture a = c.get();
		// Reaching four frames while the screen is still open shows that a failed decode asks the
		// camera for another frame instead of finishing.
		idleUntil(() -> ImageCamera.frames >= 4);
		assertTrue(ImageCamera.frames >= 4);
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).getResultIntent());

		// the code comes into view: the next frame requested decodes
		ImageCamera.show(qrImage(CODE, 200), 200, 200);
		idleUntil(() -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(CODE, shadowOf(a).getResultIntent().getStringExtra("result"));
		c.pause().stop().destroy();
	}
}
