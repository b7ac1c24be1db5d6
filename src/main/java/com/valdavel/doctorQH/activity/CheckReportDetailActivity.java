/*
 * Shows one examination report. The launching intent supplies the exam, patient and hospital
 * identifiers and optional picture references, and onCreate reads these before building the custom
 * action bar, because the picture button's visibility depends on picture_id and the parsed picture
 * list. The text views are looked up next, and only then is a single request with service code
 * S_05011 sent, because its callback writes the report into those views. Tapping the picture
 * button opens either the web viewer or a picture list, and the web viewer wins whenever
 * picture_id is set.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class CheckReportDetailActivity extends BaseAppCompatActivity {
	private TextView exam_no;
	private TextView user_name;
	private TextView treat_no;
	private TextView exam_type;
	private TextView exam_item;
	private TextView exam_date;
	private TextView diagno_date;
	private TextView exam_desp;
	private TextView diagno_result;
	/**
	 * Sent as exam_no in the report request and forwarded to the web viewer as exam_number.
	 */
	private String exam_number;
	private String identy_id;
	private String hos_code;
	private SharedPreferences prefs;
	private String token;
	private String picture_id;
	private String pictures;
	/**
	 * Null when the pictures extra is missing or blank; otherwise it holds the non-blank
	 * comma-separated entries.
	 */
	private ArrayList<String> pictureList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_report_detail);
		Intent intent=getIntent();
		exam_number=intent.getStringExtra("user_name");
		identy_id=intent.getStringExtra("identyId");
		hos_code=intent.getStringExtra("hospital_code");
		picture_id=intent.getStringExtra("picture_id");
		pictures=intent.getStringExtra("pictures");
		pictureList=getPictureList(pictures);
		// This is the same preferences file the web viewer reads. The token is null when none was
		// stored, and it is sent with the request as it is.
		prefs=getSharedPreferences("com.valdavel.doctorQH",MODE_PRIVATE);
		token=prefs.getString("token", null);
		initActionBar();
		exam_no=(TextView)findViewById(R.id.check_report_detail_exam_no);
		user_name=(TextView)findViewById(R.id.check_report_detail_user_name);
		treat_no=(TextView)findViewById(R.id.check_report_detail_treat_no);
		exam_type=(TextView)findViewById(R.id.check_report_detail_exam_type);
		exam_item=(TextView)findViewById(R.id.check_report_detail_exam_item);
		exam_date=(TextView)findViewById(R.id.check_report_detail_exam_date);
		diagno_date=(TextView)findViewById(R.id.check_report_detail_diagno_date);
		exam_desp=(TextView)findViewById(R.id.check_report_detail_exam_desp);
		diagno_result=(TextView)findViewById(R.id.check_report_detail_diagno_result);
		getCheckReportDetail();
		
	}
	/**
	 * Splits on commas and drops blank pieces, but each kept piece stays untrimmed. So "a.jpg,
	 * ,b.jpg" gives ["a.jpg", "b.jpg"], while "a.jpg, b.jpg" gives ["a.jpg", " b.jpg"]. Null or
	 * blank input returns null, and input such as ",," returns an empty list.
	 */
	private ArrayList<String> getPictureList(String pictures){
		if(pictures==null||pictures.trim().equals(""))
		   return null;
		ArrayList<String> list=new ArrayList<String>();
		String[] split_pic=pictures.split(",");
		for(String split1:split_pic){
			if(split1!=null&&!split1.trim().equals("")){
				list.add(split1);
			}
			
		}
		return list;
		
	}
	private void initActionBar(){
		ActionBar actionBar=getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		 
		View actionBarView=getLayoutInflater().inflate(R.layout.layout_title_back_add_bar, null);
		ActionBar.LayoutParams layout=new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(actionBarView, layout);
		
		// The cast requires the custom view's parent to be a support Toolbar. Zeroing its content
		// insets lets the inflated bar span the full width.
		ViewParent view=actionBarView.getParent();
		Toolbar parent=(Toolbar) view;
		parent.setContentInsetsAbsolute(0, 0);
		
	    TextView title=(TextView) actionBarView.findViewById(R.id.title_text);
		title.setText("检查结果明细");
		
		ImageButton button=(ImageButton)actionBarView.findViewById(R.id.title_confirm);
		button.setImageResource(R.drawable.pic_show_selector);
		// The button is hidden only when neither source of pictures exists, which matches the two
		// branches of onConfirmEvent.
		if((picture_id==null||picture_id.trim().equals(""))&&(pictureList==null||pictureList.isEmpty())){
			button.setVisibility(View.INVISIBLE);
		}else{
			
			button.setVisibility(View.VISIBLE);
		}
		
	}
	/**
	 * picture_id takes priority: when both a picture_id and a list are present, only the web
	 * viewer opens.
	 */
	public void onConfirmEvent(View v){
		if(picture_id!=null&&!picture_id.trim().equals("")){
			Intent intent=new Intent(this,CheckReportDetailWebActivity.class);
			intent.putExtra("exam_number", exam_number);
			intent.putExtra("identyId", identy_id);
			intent.putExtra("hospital_code", hos_code);
			intent.putExtra("picture_id", picture_id);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(0, 0);
		
		}else if(pictureList!=null&&!pictureList.isEmpty()){
			Intent intent=new Intent(this,PictureListActivity.class);
			intent.putStringArrayListExtra("pictures", pictureList);
			// exam_type is filled by the server reply, so a tap before the reply arrives gives a
			// title with only the suffix.
			intent.putExtra("title", exam_type.getText().toString()+" 图片列表");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	
	}
	public void onCancelEvent(View v){
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(0,0);
	}
	/**
	 * Gson fills these fields by name, so each one must match a key in the reply's data object.
	 */
	private class CheckReportDetail implements HttpRequestResult.DataCheck{
		String exam_no;
		String user_name;
		String treat_no;
		String exam_type;
		String exam_item;
		String exam_date;
		String diagno_date;
		String exam_desp;
		String diagno_result;
		@Override
		public boolean checkValidity() {
			return false;
		}
		
	}
	/**
	 * Posts the exam, patient and hospital identifiers with the token, on top of the default
	 * parameters from DoctorUtil. The reply is parsed in the callback below.
	 */
	private void getCheckReportDetail(){
		JsonObject json=DoctorUtil.getHttpDefaultJsonParam(this);
		json.addProperty("exam_no", exam_number);
		json.addProperty("identy_id", identy_id);
		json.addProperty("hos_code",hos_code);
		json.addProperty("token", token);
		httpRequest("http://app.example:8088/rmc/mobile/web", json, "S_05011", 90000, new HttpRequestCallBackSimple(this){
			@Override
			public void onReturnString(String result) {
				Gson gson=new Gson();
			    HttpRequestResult<CheckReportDetail> result1=gson.fromJson(result, new TypeToken<HttpRequestResult<CheckReportDetail>>(){}.getType());
				// A null parse result, for example from an empty body, leaves every view
				// untouched.
				if(result1!=null){
					// Any result code other than 1 counts as a failure and goes to the callback's
					// error method. A fixed default text is used when the server sends no message.
					if(!(result1.result==1)){
						String message=TextUtils.isEmpty(result1.message)?"失败":result1.message;
						this.error(message);
				 }else{
					    // With a success code but no data, the views keep whatever they held
					    // before.
					    if(result1.data!=null){
					    	exam_no.setText(result1.data.exam_no);
					    	user_name.setText(result1.data.user_name);
					    	treat_no.setText(result1.data.treat_no);
			                exam_type.setText(result1.data.exam_type);
					    	exam_item.setText(result1.data.exam_item);
					    	exam_date.setText(result1.data.exam_date);
					    	diagno_date.setText(result1.data.diagno_date);
			                // The description is rendered as HTML. A missing description becomes
			                // an empty string, so Html.fromHtml is never given null.
			                exam_desp.setText(result1.data.exam_desp==null?"":Html.fromHtml(result1.data.exam_desp));
					    	diagno_result.setText(result1.data.diagno_result);

						}
						
					}
				}
				
			}
			
		});
}

}
