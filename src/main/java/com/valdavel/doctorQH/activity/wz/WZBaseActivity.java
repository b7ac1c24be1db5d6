/*
 * Base for the WZ screens. onCreate sets the activity_wz_main layout, caches token and user_id
 * from shared preferences, and builds a detached empty-list view that shows its text and hides its
 * progress bar. Errors go through errorHandler, reached via showMessage or
 * HttpRequestCallBackExecuteError, which resets that empty view before showing an error dialog.
 * httpRequest posts form fields with a 12-second timeout. addConcerned and removeConcerned build
 * on it with codes M_35026 and M_35027. Because token and userId are read only once, a login after
 * onCreate is not seen until the activity is created again.
 */
package com.valdavel.doctorQH.activity.wz;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.CallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBackHelper;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.RomateClinicDoctor2;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;

/**
 * Activity 基类
 */
public class WZBaseActivity extends BaseAppCompatActivity implements
		HttpRequestCallBackHelper {
	/**
	 * Created in onCreate from this activity, so subclasses can inflate rows without building
	 * their own.
	 */
	protected LayoutInflater inflater;
	protected SharedPreferences prefs;
	protected SweetAlertDialog loadDialog;
	protected InputMethodManager imm;
	protected String token;
	protected String userId;
	protected View empty_view;
	protected TextView empty_text;
	protected ProgressBar empty_progress;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("com.valdavel.doctorQH",
				MODE_PRIVATE);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inflater = LayoutInflater.from(this);
		loadDialog = DoctorUtil.getLoadDialog(this, null);
		setContentView(R.layout.activity_wz_main);
		// Both are null when the key is missing, and Gson then sends them as JSON null in the
		// follow requests.
		token = prefs.getString("token", null);
		userId = prefs.getString("user_id", null);
		// Inflated without a parent, so this view is not attached to activity_wz_main here.
		empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view,
				null);
		empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
		empty_progress = (ProgressBar) empty_view
				.findViewById(R.id.empty_progress);
		empty_text.setVisibility(View.VISIBLE);
		empty_progress.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Window rootView =  getWindow();
		// The window token comes from the focused view, so the keyboard is hidden only when
		// something holds focus.
		if (rootView != null && rootView.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(rootView.getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

	@Override
	public SweetAlertDialog getLoadDialog() {
		if (loadDialog == null) {
			loadDialog = DoctorUtil.getLoadDialog(this, null);
		}
		// Callers always get a dialog, even if a subclass set the field to null.
		return loadDialog;
	}
	protected Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Before the dialog appears, the empty view switches back from spinner to text, so a
			// failed load does not leave a spinner showing.
			empty_text.setVisibility(View.VISIBLE);
			empty_progress.setVisibility(View.GONE);
			String content = (String) msg.obj;
			new SweetAlertDialog(WZBaseActivity.this,
					SweetAlertDialog.ERROR_TYPE).setContentText(content)
					.setConfirmText("确认")
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.cancel();
						}
					}).show();
		}
	};

	@Override
	public Handler getHandler() {
		return errorHandler;
	}

	/**
	 * Closes the screen with no exit animation.
	 */
	public void onCancelEvent(View view) {
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * what=1 is not read by the handler. obj must be a String, because handleMessage casts it.
	 */
	public void showMessage(Object obj) {
		Message message = new Message();
		message.what = 1;
		message.obj = obj;
		errorHandler.sendMessage(message);
	}

	/**
	 * Looks up the string resource, then uses the String overload.
	 */
	public void showToast(int id) {
		String content = getString(id);
		showToast(content);
	}

	/**
	 * Callable from any thread, because the Toast is always posted to the UI thread.
	 */
	public void showToast(final String content) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(WZBaseActivity.this, content, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * Same flow as the preference base class but with a 12-second timeout. jsonObject must be
	 * non-null, because toString is called on it before sending.
	 */
	@Override
	public void httpRequest(String requestUrl, JsonObject jsonObject,
			String bs_code, final HttpRequestCallBack callback) {
		if (callback != null) {
			callback.beforeRequest();
		}
		Ion.with(this).load(requestUrl)
				.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=utf-8")
				.setHeader("Accept", "application/json")
				.setTimeout(12000)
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
	 * 关注专家
	 */
	public void addConcerned(RomateClinicDoctor2 doctor,
			final CallBack callback) {
		// Starts from DoctorUtil's default parameters and adds the cached user, the doctor's
		// user_id and the token. doctor must be non-null.
		JsonObject postData = DoctorUtil.getHttpDefaultJsonParam(this);
		postData.addProperty("user_id", userId);
		postData.addProperty("doc_id", doctor.user_id);
		postData.addProperty("token", token);
		httpRequest(ApplicationConst.WZ_URL, postData, "M_35026",
				new HttpRequestCallBackSimple(this) {
					@Override
					public void onReturnString(String resultString) {
						if (callback != null) {
							callback.callback(resultString);
						}
					}
				});
	}

	/**
	 * 取消关注专家
	 */
	public void removeConcerned(RomateClinicDoctor2 doctor,
			final CallBack callback) {
		JsonObject postData = DoctorUtil.getHttpDefaultJsonParam(this);
		postData.addProperty("user_id", userId);
		postData.addProperty("doc_id", doctor.user_id);
		postData.addProperty("token", token);
		// Same body as addConcerned; only the business code differs.
		httpRequest(ApplicationConst.WZ_URL, postData, "M_35027",
				new HttpRequestCallBackSimple(this) {
					@Override
					public void onReturnString(String resultString) {
						if (callback != null) {
							callback.callback(resultString);
						}
					}
				});
	}
	public abstract class HttpRequestCallBackExecuteError implements
			HttpRequestCallBack {
		/**
		 * Ignores the obj it is given and always posts the fixed parse-error text, so network
		 * failures show the same wording.
		 */
		@Override
		public void error(Object obj) {
			Message message = new Message();
			message.what = 1;
			message.obj = "后台数据解析异常";
			errorHandler.sendMessage(message);
		}
	}
	public class SimpleResult {
		String message;
		int result;
	}
}
