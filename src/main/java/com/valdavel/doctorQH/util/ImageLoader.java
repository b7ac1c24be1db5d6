/*
 * Loads images by URL through two cache levels: an optional in-memory LruCache keyed by URL plus
 * requested size, and a disk file named by the URL's MD5 under the app cache directory.
 * displayImage shows a placeholder, runs getBitmap on a shared three-thread pool, and posts the
 * result back to the main thread. There, the requests map decides whether the view still wants
 * that URL. getBitmap decodes the disk file if it can, otherwise downloads it first, and
 * subsamples to the requested size.
 */
package com.valdavel.doctorQH.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载器：图片按URL缓存为缓存目录下的文件，可选地把解码结果保存在内存中
 */
public class ImageLoader {
    private final File cacheDir;
    private final LruCache<String, Bitmap> memoryCache;
    /**
     * Holds the latest URL asked for each view. A later call for the same view overwrites it, so a
     * slower earlier load is ignored. The weak keys let a view be collected while its load is
     * pending.
     */
    private final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pool is static, so all loader instances share the same three worker threads.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * @param useMemoryCache 是否在内存中缓存解码后的图片
     */
    public ImageLoader(Context context, boolean useMemoryCache) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
        // Capacity is one eighth of the heap limit in bytes, the same unit sizeOf returns, e.g. a
        // 256 MB limit allows 32 MB of bitmaps.
        memoryCache = useMemoryCache ? new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        } : null;
    }

    /**
     * 某URL对应的缓存文件（不一定存在）
     */
    public File getFile(String url) {
        // All sizes of one URL share a single file; only the memory cache tells sizes apart.
        return new File(cacheDir, DoctorUtil.MD5(url));
    }

    /**
     * 以默认最大尺寸480x800解码
     */
    public Bitmap decodeFile(File file) {
        return onDecodeFile(file, 480, 800);
    }

    /**
     * 按不超过约width x height的尺寸解码本地文件，文件不存在或无法解码时返回null
     */
    public Bitmap onDecodeFile(File file, int width, int height) {
        if (file == null || !file.exists()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the sample size can be chosen before any
        // pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // Non-positive bounds mean the file is not a decodable image, so null is returned instead
        // of decoding again.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inSampleSize = CopyOfMemoryCache.calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * 取得图片（阻塞，需在工作线程调用）：先查缓存文件，没有则下载到缓存
     */
    public Bitmap getBitmap(String url, int width, int height) {
        if (TextUtils.isEmpty(url)) return null;
        // The size is part of the key, so one URL at 100x100 and at 480x800 are cached separately,
        // e.g. under url@100x100.
        String key = url + "@" + width + "x" + height;
        if (memoryCache != null) {
            Bitmap cached = memoryCache.get(key);
            if (cached != null) return cached;
        }
        File file = getFile(url);
        Bitmap bitmap = onDecodeFile(file, width, height);
        // A file that exists but will not decode also triggers a download; if the download fails,
        // null is returned and nothing is cached.
        if (bitmap == null && download(url, file)) {
            bitmap = onDecodeFile(file, width, height);
        }
        if (bitmap != null && memoryCache != null) memoryCache.put(key, bitmap);
        return bitmap;
    }

    /**
     * 异步显示图片，加载期间显示占位图
     */
    public void displayImage(final String url, final ImageView imageView, int placeholderRes, final int width, final int height) {
        // A memory hit is applied synchronously and clears any pending request for the view, so an
        // older background load cannot overwrite it.
        Bitmap cached = memoryCache == null ? null : memoryCache.get(url + "@" + width + "x" + height);
        if (cached != null) {
            requests.remove(imageView);
            imageView.setImageBitmap(cached);
            return;
        }
        // The placeholder is set before the URL check, so an empty URL leaves the placeholder
        // showing.
        imageView.setImageResource(placeholderRes);
        if (TextUtils.isEmpty(url)) {
            requests.remove(imageView);
            return;
        }
        requests.put(imageView, url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url, width, height);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the view's latest URL is applied; a null bitmap leaves the
                        // placeholder and the entry in requests.
                        if (bitmap != null && url.equals(requests.get(imageView))) {
                            requests.remove(imageView);
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private boolean download(String url, File file) {
        // The thread id in the temp name keeps two workers downloading the same URL from writing
        // one file. The finished file only appears at the final path through the rename.
        File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            in = connection.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // out is closed before the rename so all bytes are on disk, and nulled so finally does
            // not close it a second time.
            out.close();
            out = null;
            return tmp.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
            if (connection != null) connection.disconnect();
            // After a successful rename the temp path no longer exists, so this only removes the
            // leftovers of a failed or partial download.
            tmp.delete();
        }
    }
}
