/*
 * Shows one picture full screen, taken from a local path or a URL, and closes when the picture is
 * tapped. onCreate reads the "imageLocalPath", "url" and "default_image" extras and calls
 * showImage. showImage tries the local file first, then the loader's cached file for the URL, and
 * calls downloadImage only when neither of these decodes. downloadImage fetches the picture on a
 * worker thread behind a spinner dialog, then posts the bitmap, or the fallback drawable, back to
 * the UI thread.
 */
package com.hyphenate.easeui.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.util.ImageLoader;
import com.hyphenate.easeui.widget.photoview.EasePhotoView;

import java.io.File;

/**
 *  显示大图页面
 * 
 */
public class EaseShowBigImageNewActivity extends EaseBaseActivity {
	private static final String TAG = "ShowBigImage";
	private ProgressDialog pd;
	private ImageLoader imageLoader;
	private String url;
	private String imageLocalPath;
	private EasePhotoView image;
	private Bitmap bitmap;
	private boolean isDownloaded;
	private String localFilePath;
	private int default_res = R.drawable.default_picture;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.ease_activity_show_big_image);
		super.onCreate(savedInstanceState);

		imageLoader = new ImageLoader(this, true);

		imageLocalPath = getIntent().getStringExtra("imageLocalPath");
		url = getIntent().getStringExtra("url");

		image = (EasePhotoView) findViewById(R.id.image);

		// This extra replaces the field's initial value. Without it the fallback is
		// ease_default_avatar, not default_picture.
		default_res = getIntent().getIntExtra("default_image", R.drawable.ease_default_avatar);

		showImage();
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 *显示本地图片，否则显示缓存或网络图片
	 */
	private void showImage() {

		// When both sources are empty, the toast is the only feedback and the view keeps whatever
		// the layout gave it.
		if(TextUtils.isEmpty(imageLocalPath) && TextUtils.isEmpty(url)){
			Toast.makeText(this, "图片路径为空，无法显示图片！", Toast.LENGTH_LONG).show();
			return;
		}

		if(!TextUtils.isEmpty(imageLocalPath)){
			// The decode is bounded to 640x960. A null result does not return here; it falls
			// through to the URL path, so an unreadable local file can still be shown from the
			// network.
			Bitmap bitmap = imageLoader.onDecodeFile(new File(imageLocalPath),640,960);
			if(bitmap != null) {
				image.setImageBitmap(bitmap);
				return;
			}
		}

		// 获取图片缓存
		if(!TextUtils.isEmpty(url)){
			// A missing cache file and an undecodable cache file both end in downloadImage, so
			// either problem leads to a fresh fetch.
			File file = imageLoader.getFile(url);
			if (file != null) {
				Bitmap bitmap = imageLoader.onDecodeFile(file,640,960);
				if(bitmap != null){
					image.setImageBitmap(bitmap);
				}else{//缓存图片无法解码
					downloadImage();
				}
			}else{//无缓存
				downloadImage();
			}
		}
	}

	private void downloadImage() {
		Resources resources = getResources();
		final String message = resources.getString(R.string.Download_the_pictures);

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage(message);
		pd.show();

		new Thread(new Runnable() {
			public void run() {

				final Bitmap pic = imageLoader.getBitmap(url,640,960);

				// This is checked after the blocking fetch so that a screen closed meanwhile is
				// not updated. On this early return the dialog is left for onDestroy to dismiss.
				if (isFinishing() || isDestroyed()) {
					return;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(pic == null){
							image.setImageResource(default_res);
						}else{
							image.setImageBitmap(pic);
						}
					}
				});


				pd.dismiss();
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK is reported only when isDownloaded is true; otherwise the caller receives the
		// default canceled result.
		if (isDownloaded) {
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// pd is only created by downloadImage, so it is still null when the picture came from the
		// local file or the cache.
		if (pd != null) {
			pd.dismiss();
		}
		super.onDestroy();
	}

}
