/*
 * Draws an ImageView's content clipped to the largest circle that fits centered in the view.
 */
package com.valdavel.doctorQH.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image is cut to a circle.
 */
public class CircleImageView extends ImageView {

    /**
     * Reused for every draw so no Path is allocated per frame, and rebuilt from the current size
     * in onDraw.
     */
    private final Path clipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        clipPath.reset();
        // The radius is half the shorter side, so a 200x100 view gets a circle of radius 50
        // centered at (100, 50).
        clipPath.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
        // Saving and restoring around the clip keeps the circle from clipping anything drawn after
        // this view's content.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
