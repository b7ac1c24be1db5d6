/*
 * Process-wide camera holder. openDriver opens the camera onto a surface and records its preview
 * size; after that, each requestPreviewFrame delivers at most one frame to the given handler,
 * tagged with the given message id. startPreview, stopPreview and requestPreviewFrame assume
 * openDriver succeeded.
 */
package com.valdavel.doctorQH.lib.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 相机管理：打开后置相机并预览，按请求把一帧预览数据发给解码线程
 */
public final class CameraManager {

	private static CameraManager cameraManager;

	private Camera camera;
	private int previewWidth;
	private int previewHeight;
	private Handler previewHandler;
	private int previewMessage;

	/** 每次请求只取一帧：message.obj 为帧数据，arg1/arg2 为宽高 */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (previewHandler != null) {
				previewHandler.obtainMessage(previewMessage, previewWidth, previewHeight, data).sendToTarget();
				// Cleared after one send, so each request yields a single message.
				previewHandler = null;
			}
		}
	};

	public static CameraManager get() {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
		return cameraManager;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		// Does nothing while a camera is open, so a second call keeps the first camera.
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no back camera");
			}
			// 竖屏显示；解码时帧也转 90 度
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		camera.startPreview();
	}

	public void stopPreview() {
		// Cleared first, so a frame that arrives during shutdown is not sent.
		previewHandler = null;
		camera.stopPreview();
	}

	public void requestPreviewFrame(Handler handler, int message) {
		previewHandler = handler;
		previewMessage = message;
		camera.setOneShotPreviewCallback(previewCallback);
	}

	/** 只解码画面中央的正方形扫描框 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		// Example: a 1280 x 720 frame gives side 540, left 370 and top 90.
		int side = Math.min(width, height) * 3 / 4;
		return new PlanarYUVLuminanceSource(data, width, height, (width - side) / 2, (height - side) / 2, side, side);
	}
}
