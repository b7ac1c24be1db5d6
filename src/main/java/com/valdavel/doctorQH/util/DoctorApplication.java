/*
 * Sets up process-wide services when the app process starts and routes taps on push notifications
 * to screens. onCreate records the instance for getInstance and configures an optional HTTP proxy
 * for Ion. It then initialises the map SDK and the push agent with a custom-message handler and a
 * click handler. Only in the main process does it go on to initialise EMClient and the
 * EaseNotifier. The click handler passes taps to excuteUMengMessageClick, which reads a JSON
 * payload, fills gaps from SharedPreferences and starts the activity chosen by ms_type.
 */
package com.valdavel.doctorQH.util;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.valdavel.doctorQH.activity.CheckReportActivity;
import com.valdavel.doctorQH.activity.ExamActivity;
import com.valdavel.doctorQH.activity.OutPatientServiceActivity;
import com.valdavel.doctorQH.activity.QueryReportActivity;
import com.valdavel.doctorQH.activity.TestReportActivity;
import com.valdavel.doctorQH.activity.UserMessageActivity;
import com.valdavel.doctorQH.activity.WaitingSearchActivity;
import com.hyphenate.chat.EMClient;
import com.koushikdutta.ion.Ion;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.model.EaseNotifier;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorApplication extends Application {

	private static Application application;
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static Application getInstance() {
		return application;
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install must run before classes from secondary dex files are loaded, which is
		// why it sits in attachBaseContext, the earliest hook, rather than in onCreate.
		MultiDex.install(base);
	}

	private PushAgent mPushAgent;

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		// 设置了代理（http.proxyHost/http.proxyPort）时，所有请求经由该代理
		String proxyHost = System.getProperty("http.proxyHost");
		if (!TextUtils.isEmpty(proxyHost)) {
			// The port falls back to 80 when http.proxyPort is unset; a non-numeric value throws
			// NumberFormatException and aborts onCreate.
			Ion.getDefault(this).configure().proxy(proxyHost, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
		}
		LogUtil.LOG = DoctorUtil.isApkInDebug(DoctorApplication.this);

		SDKInitializer.initialize(this);

		UmengMessageHandler messageHandler = new UmengMessageHandler() {
			@Override
			public void dealWithCustomMessage(final Context context,final UMessage msg) {
				// Posting to the main looper runs the click tracking and the Toast on the UI
				// thread, whichever thread delivers the callback.
				new Handler(getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// 自定义消息的点击统计
						UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
						Toast.makeText(context, "umengMessageHandler" + msg.custom, Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public Notification getNotification(Context context, UMessage msg) {
				return super.getNotification(context, msg);
			}
		};

		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.setDebugMode(true);

		mPushAgent.setMessageHandler(messageHandler);

		// Every click outcome is routed to the same dispatcher; dismissing the notification
		// keeps the default handling.
		UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler() {
			@Override
			public void autoUpdate(Context context, UMessage msg) {
				excuteUMengMessageClick(context,msg);
			}

			@Override
			public void dealWithCustomAction(Context context, UMessage msg) {
				excuteUMengMessageClick(context, msg);
			}

			@Override
			public void dismissNotification(Context context, UMessage msg) {
				super.dismissNotification(context, msg);
			}

			@Override
			public void handleMessage(Context context, UMessage msg) {
				excuteUMengMessageClick(context, msg);
			}

			@Override
			public void launchApp(Context context, UMessage msg) {
				excuteUMengMessageClick(context, msg);
			}

			@Override
			public void openActivity(Context context, UMessage msg) {
				excuteUMengMessageClick(context, msg);
			}

			@Override
			public void openUrl(Context context, UMessage msg) {
				excuteUMengMessageClick(context, msg);
			}
		};
		
		mPushAgent.setNotificationClickHandler(clickHandler);

		EMOptions options = new EMOptions();
		options.setAcceptInvitationAlways(false);
		// The code above runs in every process of the app. This check limits EMClient and notifier
		// setup to the process named after the package, and a null name from getAppName also
		// returns early.
		String processAppName = getAppName(android.os.Process.myPid());
		if (processAppName == null
				|| !processAppName.equalsIgnoreCase(getPackageName())) {
			return;
		}

		// 初始化环信sdk
		EMClient.getInstance().init(this, options);
		// Other processes never reach this line, so getNotifier returns null there.
		initNotifier();
	}

	private void excuteUMengMessageClick(Context context, UMessage msg){
		JSONObject extraObj = null;
		try {
			String custom = msg.custom;
			// The payload is first read from msg.custom, a JSON object whose customizedFieldValue
			// string holds a second JSON object. If that parse fails, the same key is read from
			// msg.extra.
			String value = new JSONObject(custom).optString("customizedFieldValue");
			extraObj = new JSONObject(value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(extraObj == null)
			try {
				String extra = msg.extra.get("customizedFieldValue");
				extraObj = new JSONObject(extra);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		// When neither source parses, the tap opens nothing.
		if(extraObj == null)
			return;
		// optString with a null default yields null for absent keys, and the isEmpty checks below
		// treat null like an empty string.
		String ms_type = extraObj.optString("ms_type",null);
		String hospital_code = extraObj.optString("hos_code",null);
		String hospital_name = extraObj.optString("hos_name",null);
		String identyId = extraObj.optString("identy_id",null);
		
		SharedPreferences setPref = getSharedPreferences("com.valdavel.doctorQH",
				Context.MODE_PRIVATE);

		// A missing hospital code, hospital name or identity id falls back to the value saved in
		// the com.valdavel.doctorQH preferences.
		if(TextUtils.isEmpty(hospital_code))
			hospital_code = setPref.getString("hospital_code", null);
		if(TextUtils.isEmpty(hospital_name))
			hospital_name = setPref.getString("hospital_name", null);
		if(TextUtils.isEmpty(identyId))
			identyId = setPref.getString("identyId", null);
		
		Intent intent = null;
		// ms_type is trimmed before each comparison, so " 0031 " selects the TestReportActivity
		// branch. Null, blank and 0100 start nothing, and any other unmatched code opens
		// UserMessageActivity.
		if(ms_type == null || ms_type.trim().equals("")){
			// 无类型时不跳转
		}else if(ms_type.trim().equals("0010")){//信息推送

			intent = new Intent(context,UserMessageActivity.class);
			
		}else if(ms_type.trim().equals("0020")){//消息咨询

			intent = new Intent(context,OutPatientServiceActivity.class);
			intent.putExtra("hospital_code", hospital_code);
			intent.putExtra("identyId", identyId);
						
		}else if(ms_type.trim().equals("0021")){//报告查询

			intent = new Intent(context,QueryReportActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("sub_type", 2);
			intent.putExtra("commad", 2);
			
		}else if(ms_type.trim().equals("0030")){//检查预约

			intent = new Intent(context,CheckReportActivity.class);
			intent.putExtra("hospital_code", hospital_code);
			intent.putExtra("identyId", identyId);
			String user_name = setPref.getString("user_name", null);
			String user_phone = setPref.getString("user_phone", null);
			intent.putExtra("user_name", user_name);
			intent.putExtra("user_phone", user_phone);
			
		}else if(ms_type.trim().equals("0031")){//检验预约

			intent = new Intent(context,TestReportActivity.class);
			intent.putExtra("hospital_code", hospital_code);
			intent.putExtra("identyId", identyId);
			String user_name = setPref.getString("user_name", null);
			String user_phone = setPref.getString("user_phone", null);
			intent.putExtra("user_name", user_name);
			intent.putExtra("user_phone", user_phone);
			
		}else if(ms_type.trim().equals("0032")){//体检预约

			intent = new Intent(context,ExamActivity.class);
			intent.putExtra("hospital_code", hospital_code);
			intent.putExtra("hospital_name", hospital_name);
			intent.putExtra("identyId", identyId);
			String user_name = setPref.getString("user_name", null);
			intent.putExtra("user_name", user_name);
			
		}else if(ms_type.trim().equals("0040")){
			
			// These fields come only from the payload, with no preference fallback. dept_code and
			// dept_name are passed on as department_code and department_name.
			String dept_code = extraObj.optString("dept_code",null);
			String dept_name = extraObj.optString("dept_name",null);
			String doctor_code = extraObj.optString("doctor_code",null);
			String doctor_name = extraObj.optString("doctor_name",null);
			
			intent = new Intent(context,WaitingSearchActivity.class);
			intent.putExtra("hospital_code", hospital_code);
			intent.putExtra("hospital_name", hospital_name);
			intent.putExtra("department_code", dept_code);
			intent.putExtra("department_name", dept_name);
			intent.putExtra("doctor_code", doctor_code);
			intent.putExtra("doctor_name", doctor_name);
			
		}else if(ms_type.trim().equals("0100")){//分诊提醒
		}else{//其他
			intent = new Intent(context, UserMessageActivity.class);
		}
		
		if(intent!=null){
			// setPackage keeps the intent inside this app. FLAG_ACTIVITY_NEW_TASK is needed
			// because the activity is started from the Application rather than from an Activity.
			intent.setPackage(getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	/**
	 * Scans the ActivityManager's running-process list and returns the name of the process with
	 * the given pid, or null if none matches.
	 */
	private String getAppName(int pID) {
		String processName = null;
		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
		this.getPackageManager();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = i.next();
			try {
				if (info.pid == pID) {
					processName = info.processName;
					return processName;
				}
			} catch (Exception e) {
			}
		}
		return processName;
	}
	
	private void initNotifier() {
		notifier = createNotifier();
		notifier.init(this);
	}
	
	/**
	 * A protected factory, so a subclass can supply its own EaseNotifier before init is called on
	 * it.
	 */
	protected EaseNotifier createNotifier(){
		return new EaseNotifier();
	}
	
	private EaseNotifier notifier;
	
	public EaseNotifier getNotifier(){
		return notifier;
	}

}
