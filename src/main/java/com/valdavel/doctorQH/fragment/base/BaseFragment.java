/*
 * Base for these fragments, sharing preferences, an input-method manager, a Gson instance, a
 * loading dialog and a background HandlerThread whose handler subclasses can post to. Through
 * HttpRequestCallBackHelper it exposes the loading dialog and an error handler that turns String
 * messages into error dialogs. httpRequest forwards calls to HttpRequestUtil with the host
 * activity. Each onResume sends the user to LoginActivity once the stored login time is more than
 * three days old, and loginAndCallback runs a deferred action after LoginActivity returns
 * RESULT_OK.
 */
package com.valdavel.doctorQH.fragment.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctorQH.activity.LoginActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBackHelper;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.HttpRequestUtil;
import com.google.gson.Gson;

public class BaseFragment extends Fragment implements HttpRequestCallBackHelper {
	protected Handler asynHandler;
	protected SweetAlertDialog loadDialog;
	protected Activity mActivity;
	protected SharedPreferences prefs;
	protected InputMethodManager imm;
	protected Runnable loginCallback;
	protected Gson gson = new Gson();
	private HandlerThread asynThread;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.e(getClass().getSimpleName(), "onAttach:" + toString());
		mActivity = activity;
	}

	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the fragment; msg.obj must be a String, and mActivity must already be set when a
	 * message arrives.
	 */
	protected Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String error = (String) msg.obj;
			new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
					.setContentText(error).setConfirmText("确认")
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.cancel();
						}
					}).show();
		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mActivity is set in onAttach, which runs before onCreate, so these lookups have a
		// context.
		prefs = mActivity.getSharedPreferences("com.valdavel.doctorQH",
				Context.MODE_PRIVATE);
		imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Started here and quit in onDestroy, giving one background thread per fragment instance
		// for work posted to asynHandler.
		asynThread = new HandlerThread("asynchronous thread");
		asynThread.start();
		asynHandler = new Handler(asynThread.getLooper());
		loadDialog = DoctorUtil.getLoadDialog(mActivity, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(getClass().getSimpleName(), "Onresume:" + this);
		checkLastLoginDate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		asynThread.quit();
	}

	@Override
	public SweetAlertDialog getLoadDialog() {
		// Built lazily if it is requested before onCreate has created it.
		if (loadDialog == null) {
			loadDialog = DoctorUtil.getLoadDialog(mActivity, null);
		}
		return loadDialog;
	}

	@Override
	public Handler getHandler() {
		return errorHandler;
	}

	public void httpRequest(String url, Object params, String serviceCode,
			HttpRequestCallBack callBack) {
		// Uses a default timeOut of 20000.
		httpRequest(url, params, serviceCode,
				20000, callBack);
	}

	/**
	 * 发起http请求
	 */
	public void httpRequest(String url, Object params, String serviceCode,
			int timeOut, HttpRequestCallBack callBack) {
		HttpRequestUtil.httpRequest(mActivity, url, params, serviceCode,
				timeOut, callBack);
	}

	/* 检查用户登录时间是否超时 */
	private void checkLastLoginDate() {
		/* 特殊页面不检查 */
		if (DoctorUtil.isNotCheckClass(mActivity.getClass())) {
			return;
		}
		SharedPreferences preferences = mActivity.getSharedPreferences(
				"com.valdavel.doctorQH", Context.MODE_PRIVATE);
		// A value of 0 means no login time was stored, which skips the timeout check.
		long lastLoginTime = preferences.getLong("login_date", 0);
		/* 防止程序第一次启动时会出现登录超时提示 */
		if (lastLoginTime != 0
				&& System.currentTimeMillis() - lastLoginTime > 3 * 24 * 3600 * 1000) {
			// Reached when the gap exceeds 3 * 24 * 3600 * 1000 = 259,200,000, which is three days
			// in milliseconds and fits in an int; a login stored four days ago gives about
			// 345,600,000 and triggers the redirect.
			Toast.makeText(mActivity, "登录超时，请重新登录！", Toast.LENGTH_LONG).show();
			Intent i = new Intent(mActivity, LoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			/* 清空销毁Activity */
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			// The current activity is finished with no transition animation once LoginActivity has
			// been started.
			mActivity.finish();
			mActivity.overridePendingTransition(0, 0);
		}

	}

	public String getHospitalCode() {
		return prefs.getString("hospital_code", null);
	}

	public String getHospitalName() {
		return prefs.getString("hospital_name", null);
	}

	protected boolean checkUserInfo() {
		return DoctorUtil.isLogin(mActivity);
	}

	protected boolean hasHospital() {
		String hospitalCode = prefs.getString("hospital_code", null);
		String hospitalName = prefs.getString("hospital_name", null);
		// Both the code and the name must be non-empty; if either is missing, there is no
		// hospital.
		return !TextUtils.isEmpty(hospitalCode)
				&& !TextUtils.isEmpty(hospitalName);
	}

	/**
	 * 登录后执行runnable，由LoginActivity回调执行。
	 */
	public void loginAndCallback(Runnable runnable) {
		// Kept until onActivityResult, which runs it only for request code 256 and RESULT_OK; a
		// cancelled login leaves it unrun.
		loginCallback = runnable;
		Intent i = new Intent(mActivity, LoginActivity.class);
		// Restricts the intent to this app's package.
		i.setPackage(getActivity().getPackageName());
		i.putExtra("is_for_result", true);
		startActivityForResult(i, 256);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 256
				&& loginCallback != null) {
			getActivity().runOnUiThread(loginCallback);
		}
	}

	/**
	 * 检查登录，如果已登录，执行runnable，如果没有登录，则执行登录并回调执行runnable
	 */
	public void checkUserInfoAndCallback(Runnable runnable) {
		// A null runnable is ignored before any login check.
		if (runnable == null) {
			return;
		}
		if (checkUserInfo()) {
			getActivity().runOnUiThread(runnable);
		} else {
			loginAndCallback(runnable);
		}
	}

	/**
	 * 检查医院信息，如果有，执行runnable，如果没有，给出提示
	 */
	public void checkHospitalAndCallback(Runnable runnable) {
		if (hasHospital()) {
			getActivity().runOnUiThread(runnable);
		} else {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), "请先在个人中心选择我的医院！",
							Toast.LENGTH_LONG).show();

				}
			});
		}
	}

	protected AlertDialog.Builder getAlertDialogBuilder() {
		// The Holo light theme is used on Honeycomb and later, where that constructor exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new AlertDialog.Builder(mActivity,
					AlertDialog.THEME_HOLO_LIGHT);
		} else {
			return new AlertDialog.Builder(mActivity);
		}
	}
}
