/*
 * Runs a Looper on its own thread with a QRCodeDecodeHandler bound to it. The latch makes
 * getHandler wait until run has created that handler.
 */
package com.valdavel.doctorQH.lib.decoding;

import android.os.Handler;
import android.os.Looper;

import com.valdavel.doctorQH.lib.MipcaActivityCapture;

import java.util.concurrent.CountDownLatch;

/**
 * 解码线程：在自己的 Looper 上运行 QRCodeDecodeHandler
 */
public final class DecodeThread extends Thread {

	private final MipcaActivityCapture activity;
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	public DecodeThread(MipcaActivityCapture activity) {
		this.activity = activity;
	}

	public Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException e) {
			// continue
		}
		// If the wait is interrupted, this can still be null.
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		// Created after Looper.prepare, so it binds to this thread's message queue.
		handler = new QRCodeDecodeHandler(activity, null);
		handlerInitLatch.countDown();
		Looper.loop();
	}
}
