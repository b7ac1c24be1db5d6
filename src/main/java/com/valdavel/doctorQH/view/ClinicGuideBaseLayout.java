package com.valdavel.doctorQH.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valdavel.doctorQH.activity.ClinicGuideActivity;
import com.valdavel.doctorQH.model.People;

/**
 * Base of the clinic guide body views (body, back and head of a man or a woman).
 * getType: 4 body, 8 back, 16 head.
 */
public abstract class ClinicGuideBaseLayout extends LinearLayout {

    protected Resources resources;

    public ClinicGuideBaseLayout(Context context) {
        super(context);
        resources = context.getResources();
    }

    public void init(ClinicGuideActivity clinicGuideActivity) {
        resources = clinicGuideActivity.getResources();
    }

    /**
     * Decodes a drawable resource; drawables that are not bitmaps are drawn into one, so the result
     * is never null.
     */
    public Bitmap getBitmap(int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        if (bitmap == null) {
            Drawable drawable = resources.getDrawable(resId);
            int w = Math.max(drawable.getIntrinsicWidth(), 1);
            int h = Math.max(drawable.getIntrinsicHeight(), 1);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Takes the image off the view and frees its bitmap.
     */
    public void recycleImageView(ImageView imageView) {
        if (imageView == null) return;
        Drawable drawable = imageView.getDrawable();
        imageView.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Puts every part back to its normal image.
     */
    public abstract void cancelView();

    public abstract People getPeople();

    public abstract void recycle();

    public abstract int getType();
}
