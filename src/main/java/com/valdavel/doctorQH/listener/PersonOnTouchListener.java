/*
 * Highlights a clinic-guide image while a finger rests on one of its opaque pixels, and tells the
 * activity which area was touched. Each down or move event is mapped back through the image matrix
 * into bitmap coordinates. A hit on an opaque pixel shows the pressed bitmap and reports the id,
 * and a hit on a transparent pixel restores the normal bitmap. Up or cancel resets the view to the
 * normal resource.
 */
package com.valdavel.doctorQH.listener;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.valdavel.doctorQH.activity.ClinicGuideActivity;
import com.valdavel.doctorQH.view.ClinicGuideBaseLayout;

public class PersonOnTouchListener implements View.OnTouchListener {

	private ClinicGuideBaseLayout layout;
	private ClinicGuideActivity clinicGuideActivity;
	private ImageView touchImageView;
	private Bitmap touchBitmap;
	private int normal_iv, press_iv;
	private String currentId;

	public PersonOnTouchListener(ClinicGuideBaseLayout layout,
			ImageView touchImageView, int normal_iv, int press_iv,
			String currentId, ClinicGuideActivity clinicGuideActivity) {
		this.layout = layout;
		this.clinicGuideActivity = clinicGuideActivity;
		this.touchImageView = touchImageView;
		// The cast requires the view's drawable to be a BitmapDrawable when the listener is built.
		// Pixel tests always use this captured bitmap, even after setImageBitmap changes the shown
		// image.
		this.touchBitmap = ((BitmapDrawable) touchImageView.getDrawable())
				.getBitmap();
		this.normal_iv = normal_iv;
		this.press_iv = press_iv;
		this.currentId = currentId;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downOrMove(event);
			break;
		case MotionEvent.ACTION_MOVE:
			downOrMove(event);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchImageView.setImageResource(normal_iv);
			break;
		}
		// Returning false leaves the event to the view's own onTouchEvent. Later MOVE and UP
		// events reach this listener only if that handler consumes the DOWN, for example when the
		// view is clickable.
		return false;
	}

	// Maps the touch point into bitmap coordinates and highlights the image
	// only when a non-transparent pixel was hit.
	private void downOrMove(MotionEvent event) {
		Matrix reversMatrix = new Matrix();
		Matrix touchMatrix = touchImageView.getImageMatrix();
		// If the matrix cannot be inverted, reversMatrix stays identity and raw view coordinates
		// are used. Example: with a 2x scale and a 10 px offset, a touch at x=50 maps to (50-10)/2
		// = 20.
		touchMatrix.invert(reversMatrix);
		float[] locs = new float[] { event.getX(), event.getY() };
		reversMatrix.mapPoints(locs);
		int ex = Integer.valueOf((int) locs[0]);
		int ey = Integer.valueOf((int) locs[1]);
		// Points outside the bitmap change nothing, so sliding off the image keeps whichever state
		// was set last.
		if (ex >= 0 && ex < touchBitmap.getWidth() && ey >= 0
				&& ey < touchBitmap.getHeight()) {
			int touchColor = touchBitmap.getPixel(ex, ey);
			if (touchColor == Color.TRANSPARENT) {
				touchImageView.setImageBitmap(layout.getBitmap(normal_iv));
			} else {
				clinicGuideActivity.setCurrentViewId(this.currentId);
				touchImageView.setImageBitmap(layout.getBitmap(press_iv));
			}
		}
	}
}
