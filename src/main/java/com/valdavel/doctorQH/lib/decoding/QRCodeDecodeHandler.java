package com.valdavel.doctorQH.lib.decoding;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.lib.MipcaActivityCapture;
import com.valdavel.doctorQH.lib.camera.CameraManager;
import com.valdavel.doctorQH.lib.camera.PlanarYUVLuminanceSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Hashtable;
import java.util.Map;

/**
 * Runs on a worker thread's looper; each decode request is answered by posting decode_succeeded or
 * decode_failed to the activity's handler.
 */
final class QRCodeDecodeHandler extends Handler {
	  private static final String TAG = "QRCodeDecodeHandler";

	  private final MipcaActivityCapture activity;
	  private final Reader reader;
	  private Map<DecodeHintType,Object> mHints;

	  QRCodeDecodeHandler(MipcaActivityCapture activity,
	                               Hashtable<DecodeHintType,Object> hints) {
	    reader = new QRCodeReader();
	    this.activity = activity;

		  // The hints parameter is ignored; decoding always uses this fixed map of UTF-8,
		  // try-harder and QR-only.
		  mHints = new Hashtable<DecodeHintType, Object>();

		  mHints.put(DecodeHintType.CHARACTER_SET, "utf-8");

		  //优化精度
		  mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		  //扫描的条码可能的格式
		  mHints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);
	  }

	  @Override
	  public void handleMessage(Message message) {
	    switch (message.what) {
	      case R.id.decode:
	        decode((byte[]) message.obj, message.arg1, message.arg2);
	        break;
	      case R.id.quit:
	        // Quitting the looper ends the decode thread, so no later decode messages are
	        // processed.
	        Looper.myLooper().quit();
	        break;
	    }
	  }
	  
	  /**
	   * Decode the data within the viewfinder rectangle, and time how long it took. For efficiency,
	   * reuse the same reader objects from one decode to the next.
	   *
	   * @param data   The YUV preview frame.
	   * @param width  The width of the preview frame.
	   * @param height The height of the preview frame.
	   */
	  private void decode(byte[] data, int width, int height) {
	    long start = System.currentTimeMillis();

		  // rotate the frame by 90 degrees
		  byte[] rotatedData = new byte[data.length];

		  // Rotates the luminance plane 90 degrees clockwise: pixel (x, y) lands at row x, column
		  // height-1-y. For a 4x2 frame, (0,0) goes to index 1 and (3,1) to index 6.
		  for (int y = 0; y < height; y++) {
			  for (int x = 0; x < width; x++)
				  rotatedData[x * height + height - y - 1] = data[x + y * width];
		  }

		  // After rotation rows and columns trade places, so a 640x480 frame becomes 480x640
		  // before the luminance source is built.
		  int tmp = width; // the rotated frame has width and height swapped
		  width = height;
		  height = tmp;

		  PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(rotatedData, width, height);

	    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
	    Result rawResult = null;
	    try {
	      // A frame with no readable code throws ReaderException; that is the normal case and
	      // leads to decode_failed below.
	      rawResult = reader.decode(bitmap, mHints);
	    } catch (ReaderException re) {
	      // continue
	    } finally {
	      // The reader keeps state between calls, so it is reset after every attempt, success or
	      // failure.
	      reader.reset();
	    }
	    
	    if (rawResult != null) {
	      long end = System.currentTimeMillis();
	      Log.e(TAG, "Found barcode (" + (end - start) + " ms):\n" + rawResult.toString());
	      Message message = Message.obtain(activity.getHandler(), R.id.decode_succeeded, rawResult);
	      Bundle bundle = new Bundle();
	      // The success message carries the cropped greyscale image under the key "barcode_bitmap"
	      // next to the Result.
	      bundle.putParcelable("barcode_bitmap", source.renderCroppedGreyscaleBitmap());
	      message.setData(bundle);
	      message.sendToTarget();
	    } else {
	      Message message = Message.obtain(activity.getHandler(), R.id.decode_failed);
	      message.sendToTarget();
	    }
	  }

}
