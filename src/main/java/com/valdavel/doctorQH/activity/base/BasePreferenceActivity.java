/*
 * Gives settings-style screens a shared preferences handle, a reusable loading dialog, an
 * error-dialog Handler and a form-encoded POST helper, and checks the login age every time the
 * screen resumes. The prefs field is only usable after onCreate has run. onResume sends an expired
 * session to LoginActivity and closes this screen. Work that needs a logged-in user goes through
 * checkUserInfoAndCallback. It either runs the Runnable at once, or starts LoginActivity for
 * request code 256 and runs the stored Runnable only when onActivityResult sees RESULT_OK for that
 * code.
 */
package com.valdavel.doctorQH.activity.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctorQH.activity.LoginActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBackHelper;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.lb.material_preferences_library.PreferenceActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Activity 基类
 */
public abstract class BasePreferenceActivity extends PreferenceActivity
		implements HttpRequestCallBackHelper {
	/**
	 * Null until onCreate opens it, so subclasses must not read it from field initializers.
	 */
	protected SharedPreferences prefs;
	protected SweetAlertDialog loadDialog;
	protected Gson gson = new Gson();
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("com.valdavel.doctorQH",
				MODE_PRIVATE);
		// Built eagerly here, but getLoadDialog rebuilds it on demand if a subclass clears the
		// field.
		loadDialog = DoctorUtil.getLoadDialog(this, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkLastLoginDate();
	}

	@Override
	public SweetAlertDialog getLoadDialog() {
		if (loadDialog == null) {
			loadDialog = DoctorUtil.getLoadDialog(this, null);
		}
		return loadDialog;
	}

	/**
	 * The Handler binds to the looper of the thread that constructs the activity, so a message
	 * sent from any thread shows its dialog on that thread.
	 */
	protected Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj must be a String, because any other type throws ClassCastException at this
			// cast.
			String content = (String) msg.obj;
			new SweetAlertDialog(BasePreferenceActivity.this,
					SweetAlertDialog.ERROR_TYPE).setContentText(content)
					.setConfirmText("确认")
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.cancel();
						}
					}).show();
		};
	};

	@Override
	public Handler getHandler() {
		return errorHandler;
	}
	
	/**
	 * Sends bs_code and the JSON text as the form fields bs_code and reqData, with a 20-second
	 * timeout. The callback sees beforeRequest synchronously, then afterRequest first on
	 * completion, then error text or the raw response string. A null callback makes the request
	 * fire-and-forget.
	 */
	public void httpRequest(String requestUrl, JsonObject jsonObject,
			String bs_code, final HttpRequestCallBack callback) {
		if (callback != null) {
			callback.beforeRequest();
		}
		Ion.with(this).load(requestUrl)
				.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=utf-8")
				.setHeader("Accept", "application/json")
				.setTimeout(20000)
				.setBodyParameter("bs_code", bs_code)
				.setBodyParameter("reqData", jsonObject.toString()).asInputStream()
				.setCallback(new FutureCallback<InputStream>() {
					@Override
					public void onCompleted(Exception e, InputStream inputStream) {
						if (callback != null) {
							callback.afterRequest();
						}
						if (e != null) {
							if (callback != null) {
								callback.error("网络异常,请检查网络设置!");
							}
						}
						// The body is read into a string and passed on unparsed, so JSON problems
						// are left to onReturnString.
						if (inputStream != null) {
							try {
								String result = DoctorUtil
										.streamToString(inputStream);
								if (callback != null) {
									callback.onReturnString(result);
								}
							} catch (JsonSyntaxException e1) {
								if (callback != null) {
									callback.error("后台数据解析异常");
								}
							} catch (IOException e1) {
								if (callback != null) {
									callback.error("后台数据IO异常");
								}
							}
						}
					}
				});
	}
	
	/**
	 * Classes that DoctorUtil exempts skip the check, and so does a stored login_date of 0 (the
	 * default when the key is absent). Example: a login 4 days ago gives a difference of
	 * 345,600,000 ms, which is above 259,200,000 ms (3 days), so the user is redirected.
	 */
	private void checkLastLoginDate() {
		if (DoctorUtil.isNotCheckClass(this.getClass())) {
			return;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.valdavel.doctorQH", MODE_PRIVATE);
		long login_date = prefs.getLong("login_date", 0);
			if (login_date != 0) {
				// 登录超过三天需重新登录
				if (System.currentTimeMillis() - login_date > 3600 * 24 * 3 * 1000) {
					Toast.makeText(this, "登录超时，请重新登录！", Toast.LENGTH_LONG).show();
					Intent i = new Intent(this,LoginActivity.class);
					// NEW_TASK with CLEAR_TOP removes activities above an existing LoginActivity.
					// finish drops this screen, and overridePendingTransition(0, 0) suppresses the
					// switch animation.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
					overridePendingTransition(0, 0);
				}
			}
	}
	
	/**
	 * 检查用户信息
	 */
	protected boolean checkUserInfo() {
		return (DoctorUtil.isLogin(this));
	}
	
	/**
	 * Set by loginAndCallback and read in onActivityResult. It is not cleared after it runs.
	 */
	protected Runnable loginCallback;

	/**
	 * 登录并执行回调
	 * 
	 * @param callback
	 */
	public void loginAndCallback(final Runnable callback) {
		if (callback == null) {
			return;
		}
		Intent i = new Intent(this,LoginActivity.class);
		i.setPackage(this.getPackageName());
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.putExtra("is_for_result", true);
		startActivityForResult(i, 256);
		this.loginCallback = callback;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed login returns another result code, so the pending Runnable does
		// not run.
		if (resultCode == RESULT_OK &&
				requestCode == 256) {
				if (loginCallback != null) {
					runOnUiThread(loginCallback);
				}
		}
	}
	/**
	 * 检查用户信息并执行回调
	 * 
	 * @param callback
	 */
	public void checkUserInfoAndCallback(Runnable callback) {
		if (callback == null) {
			return;
		}
		// When already logged in, runOnUiThread runs the callback immediately if this is the UI
		// thread.
		if (checkUserInfo()) {
			runOnUiThread(callback);
		} else {
			loginAndCallback(callback);
		}
	}
	
}
