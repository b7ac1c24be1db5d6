/*
 * Caches bitmaps decoded from app resources, keyed by resource id, behind a lazily created
 * singleton. getBitmap returns a cached bitmap while its soft reference is live and the bitmap is
 * not recycled. Otherwise it decodes the resource scaled toward 480×800 and caches the result. The
 * decode reads the image bounds first and derives a whole-number sample size with
 * calculateInSampleSize, which createBitmap also uses to size blank bitmaps.
 */
package com.valdavel.doctorQH.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import java.lang.ref.SoftReference;

public class CopyOfMemoryCache {
    static final int MAX_WIDTH = 480;
    static final int MAX_HEIGHT = 800;

    private CopyOfMemoryCache() {}

    /**
     * Static, so every caller shares it. Soft references let the garbage collector free bitmaps
     * under memory pressure, which leaves entries whose get() returns null.
     */
    private static SparseArray<SoftReference<Bitmap>> imageCache = new SparseArray<SoftReference<Bitmap>>();
    private static CopyOfMemoryCache cache = null;

    public static CopyOfMemoryCache getInstance() {
    	if(cache == null)
    		cache = new CopyOfMemoryCache();
    	return cache;
    }

    /**
     * Replaces any earlier entry for resId without recycling the bitmap that entry held.
     */
    public void put(int resId, Bitmap bitmap) {
        imageCache.put(resId, new SoftReference<Bitmap>(bitmap));
    }

    public void clear() {
        for( int i=0; i< imageCache.size(); i++) {
            SoftReference<Bitmap> bitmapRef = imageCache.valueAt(i);
            if( bitmapRef != null) {
                Bitmap bitmap = bitmapRef.get();
                // Bitmaps already handed out by getBitmap are recycled here too and can no longer
                // be drawn after clear.
                if( bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        imageCache.clear();
        System.gc();
    }

    /*
     * 获取制定bitmap，会根据指定宽和高对原图进行解压缩
     * @param res
     * @param resId
     * @return
     */
    public Bitmap getBitmap(Resources res, int resId) {
        checkReference();
        SoftReference<Bitmap> bitmapRef = imageCache.get(resId);
        if (bitmapRef != null) {
            Bitmap bitmap = bitmapRef.get();
            // A collected or recycled entry falls through, is decoded again and replaces the stale
            // reference.
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }

        Bitmap bp = getResourceBitmap(res, resId, 480, 800);
        SoftReference<Bitmap> newBitmapSoftRef = new SoftReference<Bitmap>(bp);
        imageCache.put(resId, newBitmapSoftRef);
        return bp;
    }

    private void checkReference() {
        for (int i = 0; i < imageCache.size(); i++) {
            SoftReference<Bitmap> bitmapRef = imageCache.valueAt(i);
        }
    }

    public Bitmap getResourceBitmap(Resources resources, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight, without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    public Bitmap createBitmap(int width, int height, int reqWidth, int reqHeight) {
        int x = calculateInSampleSize(width, height, reqWidth, reqHeight);
        // Example: 1080×1920 with a 480×800 request gives sample size 2 and a 540×960 RGB_565
        // bitmap.
        return Bitmap.createBitmap(width / x, height / x, Bitmap.Config.RGB_565);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        return calculateInSampleSize(width, height, reqWidth, reqHeight);
    }

    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        final int inSampleSize;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Takes the smaller of the two rounded ratios, and Math.max keeps the result at least
            // 1 when rounding reaches 0. For example, 500 wide by 300 high against 480×800 gives
            // ratios 1 and 0, so the size is 1.
            inSampleSize = Math.max(1, heightRatio < widthRatio ? heightRatio : widthRatio);
        } else {
            inSampleSize = 1;
        }
        return inSampleSize;
    }
}
