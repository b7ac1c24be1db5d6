/*
 * Loads the picture of one examination into a full-screen web view. The identifiers and picture_id
 * come from the intent, and a request with service code S_05012 asks the server for a picture URL.
 * A successful reply is loaded into the HTML5WebView whose layout is the content view. Failures
 * reported through the callback's error method are posted to errorHandler, which shows an error
 * dialog and switches the empty view from progress to text. The empty view's widgets are inflated
 * before the request starts, because both the callback and the handler write to them.
 */
package com.valdavel.doctorQH.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.view.HTML5WebView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

public class CheckReportDetailWebActivity extends BaseAppCompatActivity {
	private HTML5WebView webView;
	private String exam_number;
	private String hos_code;
	private String identy_id;
	private SharedPreferences prefs;
	private String token;
	private String picture_id;
	private String url;
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it is bound
	 * to the main thread's looper. handleMessage therefore runs where views and dialogs may be
	 * touched.
	 */
	private Handler errorHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
		super.handleMessage(msg);
		empty_text.setVisibility(View.VISIBLE);
		empty_progress.setVisibility(View.GONE);
		// The cast needs obj to be a String, which holds for the messages built in onReturnString.
		String errorContent=(String) msg.obj;
		new SweetAlertDialog(CheckReportDetailWebActivity.this,SweetAlertDialog.ERROR_TYPE).setContentText(errorContent).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
         
			@Override
	        public void onClick(SweetAlertDialog sDialog) {
	        	sDialog.cancel();
	        }

		}).show();
	    }
	};
	private ProgressBar empty_progress;
	private TextView empty_text;
	private View empty_view;
	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs=getSharedPreferences("com.valdavel.doctorQH",MODE_PRIVATE);
		token=prefs.getString("token", null);
		initActionBar();
		Intent intent=getIntent();
		exam_number=intent.getStringExtra("exam_number");
		identy_id=intent.getStringExtra("identyId");
		hos_code=intent.getStringExtra("hospital_code");
		picture_id=intent.getStringExtra("picture_id");
		// getLayout supplies the hierarchy used as the content view, so the web view must exist
		// and be configured before setContentView.
		webView=new HTML5WebView(this);
		initWebView();
		setContentView(webView.getLayout());
		empty_view=LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        empty_text=(TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress=(ProgressBar)empty_view.findViewById(R.id.empty_progress);
        getExamPictureUrl();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the web view's state along with the activity's saved state.
		webView.saveState(outState);
	}
	@Override
	public void onStop() {
		super.onStop();
		// Stops any page still loading once the activity is no longer visible.
		webView.stopLoading();
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(){
		WebSettings webSettings = webView.getSettings();
		webSettings.setDisplayZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true); // 启用缩放功能
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setLoadWithOverviewMode(true);
		webView.setWebViewClient(new WebViewClient() {
			// Links followed in the page load in this same web view. Returning true tells the
			// WebView that the app handled the navigation.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		}
	
	private void initActionBar(){
		ActionBar actionBar=getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		 
		View actionBarView=getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
		ActionBar.LayoutParams layout=new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(actionBarView, layout);
		
		ViewParent view=actionBarView.getParent();
		Toolbar parent=(Toolbar) view;
		parent.setContentInsetsAbsolute(0, 0);
		
	    TextView title=(TextView) actionBarView.findViewById(R.id.title_text);
		title.setText("检查结果明细");
		
	}
	
	public void onCancelEvent(View v){
		finish();
		overridePendingTransition(0,0);
	}
	
	/**
	 * Gson target for the data object of the reply; only picture_url is read.
	 */
	class ExamPicturUrl implements HttpRequestResult.DataCheck{
		public String picture_url;

		@Override
		public boolean checkValidity() {
			return false;
		}
		
	}

	@SuppressLint("HandlerLeak")
	public void getExamPictureUrl(){
		JsonObject json=DoctorUtil.getHttpDefaultJsonParam(this);
		json.addProperty("exam_no", exam_number);
		json.addProperty("hos_code", hos_code);
		json.addProperty("identy_id", identy_id);
		json.addProperty("picture_id", picture_id);
		json.addProperty("token", token);
		// Sends the same identifiers as the report request, plus picture_id.
		httpRequest("http://app.example:8088/rmc/mobile/web", json, "S_05012", new HttpRequestCallBackSimpleNoDialog(this) {
			
			// Forwarding to errorHandler keeps the view and dialog updates on the main thread,
			// whichever thread calls this.
			@Override
			public void error(Object errorMsg) {
				Message msg=new Message();
				msg.what=1;
				msg.obj=errorMsg;
				errorHandler.sendMessage(msg);
			}
			@Override
			public void onReturnString(String result) {
				Gson gson=new Gson();
			    HttpRequestResult<ExamPicturUrl> result1=gson.fromJson(result, new TypeToken<HttpRequestResult<ExamPicturUrl>>(){}.getType());
				if(result1!=null){
					// A result code other than 1 goes through the error override above, so the
					// dialog shows the server message or the fixed default text.
					if(!(result1.result==1)){
						String message=TextUtils.isEmpty(result1.message)?"失败":result1.message;
						this.error(message);
				    }else{
				    	// The URL is loaded only when both data and picture_url are present. A
				    	// success without a URL just shows the empty text and hides the progress
				    	// bar, with no dialog.
				    	if(result1.data!=null&&result1.data.picture_url!=null){
				    		if(result1.data.picture_url!=null){
				    			  webView.loadUrl(result1.data.picture_url);
				    		  }
				    	}else{
				    		empty_text.setVisibility(View.VISIBLE);
				    		empty_progress.setVisibility(View.GONE);
				    		
				    	}
					
				  }
				}else{
					// A reply that parses to null is handled like a missing URL: no dialog, only
					// the empty text.
					empty_text.setVisibility(View.VISIBLE);
					empty_progress.setVisibility(View.GONE);
					
			  }
		   }
		});
	}

}
