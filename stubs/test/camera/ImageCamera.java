/*
 * Stand-in for the device camera (android.hardware.Camera) under Robolectric: Robolectric's own ShadowCamera opens
 * and previews but never delivers a frame. This shadow answers each one-shot preview request with a preview-sized
 * YUV frame of the image last given to show(), centred on white, on the main looper as a camera does.
 * Use with @Config(shadows = ImageCamera.class).
 */
package camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@Implements(Camera.class)
public class ImageCamera extends ShadowCamera {

	private static byte[] image;
	private static int imageWidth, imageHeight;
	/** Frames handed out since the last show(). */
	public static int frames;

	@RealObject
	private Camera camera;

	/** The camera sees this greyscale image (one luminance byte per pixel) from now on. */
	public static void show(byte[] luminance, int width, int height) {
		image = luminance;
		imageWidth = width;
		imageHeight = height;
		frames = 0;
	}

	@Implementation
	protected void setOneShotPreviewCallback(final Camera.PreviewCallback callback) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		final byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		int left = (size.width - imageWidth) / 2, top = (size.height - imageHeight) / 2;
		for (int y = 0; y < imageHeight; y++)
			System.arraycopy(image, y * imageWidth, frame, (top + y) * size.width + left, imageWidth);
		frames++;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onPreviewFrame(frame, camera);
			}
		});
	}
}
