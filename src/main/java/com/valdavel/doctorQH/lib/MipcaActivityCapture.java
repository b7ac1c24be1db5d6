/*
 * Scans a QR code from the camera preview. The camera opens once the preview surface exists,
 * either at once in onResume or later in surfaceCreated, and a DecodeThread is then started. Each
 * decode failure asks CameraManager for one more frame, while success returns the text and
 * finishes. onPause stops the decode thread before it stops preview and releases the camera.
 */
package com.valdavel.doctorQH.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.lib.camera.CameraManager;
import com.valdavel.doctorQH.lib.decoding.DecodeThread;

import java.io.IOException;

/**
 * 扫描二维码：预览帧交给解码线程，解不出就取下一帧，解出后以 "result" 返回文本
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback {

	private DecodeThread decodeThread;
	private boolean hasSurface;

	/**
	 * Created on the main thread, so both results are handled there; failures loop through
	 * requestFrame until a code is read.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case R.id.decode_succeeded:
					Intent data = new Intent();
					data.putExtra("result", ((Result) msg.obj).getText());
					setResult(RESULT_OK, data);
					finish();
					break;
				case R.id.decode_failed:
					requestFrame();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((TextView) findViewById(R.id.capture_title)).setText(getIntent().getStringExtra("title"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = getSurfaceHolder();
		// When hasSurface is true the surface has lasted through the pause, so the camera opens
		// now; otherwise it opens from surfaceCreated.
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (decodeThread != null) {
			// The quit message goes first and join waits for the thread to end, so no decode is
			// running when preview stops and the camera closes.
			Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
			try {
				decodeThread.join();
			} catch (InterruptedException e) {
				// continue
			}
			decodeThread = null;
			// Drops a result that was already posted, so a late decode_failed cannot call
			// requestFrame once decodeThread is null.
			handler.removeCallbacksAndMessages(null);
			CameraManager.get().stopPreview();
		}
		// Runs even when no decode thread was started, as after a failed open.
		CameraManager.get().closeDriver();
		if (!hasSurface) {
			getSurfaceHolder().removeCallback(this);
		}
	}

	public Handler getHandler() {
		return handler;
	}

	private SurfaceHolder getSurfaceHolder() {
		return ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			CameraManager.get().openDriver(holder);
		} catch (IOException | RuntimeException e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		decodeThread = new DecodeThread(this);
		// The thread starts before the first frame request; requestFrame blocks in getHandler
		// until the thread's handler exists.
		decodeThread.start();
		CameraManager.get().startPreview();
		requestFrame();
	}

	private void requestFrame() {
		CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
