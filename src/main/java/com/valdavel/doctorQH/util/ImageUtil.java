/*
 * Static helpers for resizing, encoding and measuring bitmaps. compressImg decodes with
 * power-of-two subsampling, then scales exactly to fit, then writes JPEG at quality 80. The Base64
 * helpers convert between bitmaps and text.
 */
package com.valdavel.doctorQH.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class ImageUtil {

    /**
     * 把src图片缩小到不超过maxWidth x maxHeight（保持比例），以JPEG写入dst；成功返回true
     */
    public static boolean compressImg(String src, String dst, int maxWidth, int maxHeight) {
        if (src == null || dst == null) return false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return false;
        int sample = 1;
        // The sample doubles only while the halved image still covers both limits, keeping the
        // decode at or above the target, e.g. 4000x3000 to 800x600 stops at 4 and decodes
        // 1000x750.
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        if (bitmap == null) return false;
        // The scale fits both limits and is capped at 1, so small images are not enlarged;
        // continuing the example, min(800/1000, 600/750) = 0.8 gives 800x600.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            // Math.max(1, ...) keeps a very thin image from rounding down to a zero width or
            // height.
            bitmap = zoomBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)));
        }
        File dstFile = new File(dst);
        if (dstFile.getParentFile() != null) dstFile.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dstFile);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static Bitmap getBitmapByPath(String path) {
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    /**
     * JPEG编码后转Base64（无换行）
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 位图占用的字节数
     */
    public static long getBitmapSize(Bitmap bitmap) {
        // Widened to long before multiplying so that large bitmaps cannot overflow int.
        return (long) bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * 保持宽高比、像素数不超过maxPixels的尺寸
     */
    public static Size getMaxSize(Bitmap bitmap, long maxPixels) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // The square root spreads the reduction evenly over both sides, e.g. 2000x1000 with a
        // 500000-pixel limit gives scale 0.5 and 1000x500.
        double scale = Math.min(1d, Math.sqrt((double) maxPixels / ((double) w * h)));
        return new Size(Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)));
    }

    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
