/*
 * Collects a feedback text and an optional contact, validates both, and posts them with the stored
 * identity id and token. onCreate reads identyId and token from private SharedPreferences.
 * onQueryEvent checks the fields, shows the loading dialog and sends the request, and its callback
 * parses the reply into Result. A result of 1 shows a success dialog whose confirm button closes
 * the screen; any other result goes to error().
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.Result;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rengwuxian.materialedittext.MaterialEditText;

public class FeedBackActivity extends BaseAppCompatActivity {
	private String identy_id;
	private String token;

	private MaterialEditText content;
	private MaterialEditText contact;
	
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userfeedback);
		// Sets the text of the inherited loadDialog, which onQueryEvent shows while the request
		// runs.
		loadDialog.setTitleText("提交反馈中...");
		initActionBar();
		prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
		// Both values are null when not yet stored, and they are sent as they are.
		identy_id = prefs.getString("identyId", null);
		token = prefs.getString("token", null);
		content = (MaterialEditText) findViewById(R.id.feedback_edittext);
		contact = (MaterialEditText) findViewById(R.id.feedback_contact);
	}

	private void initActionBar() {
		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflator = this
				.getLayoutInflater();
		View v = inflator.inflate(R.layout.layout_title_back_bar,
				null);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		bar.setCustomView(v, layout);
		Toolbar parent = (Toolbar) v.getParent();
		parent.setContentInsetsAbsolute(0, 0);
		TextView textview = (TextView) v.findViewById(R.id.title_text);
		textview.setText(R.string.more_satisfaction);
	}
	
	public void onCancelEvent(View view){
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Validation stops at the first failing field and clears a field's error once it passes. The
	 * checks use trimmed text, while the request parameters carry the text as typed.
	 */
	public void onQueryEvent(View view) {
		if(TextUtils.isEmpty(content.getText().toString().trim())){
			content.setError("内容不能为空");
			return;
		}else{
			content.setError(null);
		}
		if(!checkContact(contact.getText().toString().trim())){
			contact.setError("填写的联系方式格式不正确");
			return;
		}else{
			contact.setError(null);
		}
		loadDialog.show();
		JsonObject param = DoctorUtil.getHttpDefaultJsonParam(this);
		param.addProperty("identy_id", identy_id);
		param.addProperty("content",content.getText().toString() );
		param.addProperty("contact",contact.getText().toString() );
		param.addProperty("token",token );
		httpRequest("http://app.service.example:8088/rmc/mobile/web", param, "T_00050", new HttpRequestCallBackSimple(this) {
			
			@Override
			public void onReturnString(String returnString) {
				Gson gson=new Gson();
				Result data = gson.fromJson(returnString, Result.class);
				// Only result 1 counts as success; any other code reports data.message, or 失败 when
				// that message is empty.
				if(data.result == 1){
					SweetAlertDialog dialog = new SweetAlertDialog(FeedBackActivity.this,
							SweetAlertDialog.SUCCESS_TYPE);
					dialog.setTitleText(data.message)
						.setConfirmText("确认")
						.setConfirmClickListener(
								new SweetAlertDialog.OnSweetClickListener() {
									public void onClick(
											SweetAlertDialog sweetAlertDialog) {
										// Confirming both closes the dialog and finishes the
										// activity without a transition animation.
										sweetAlertDialog.cancel();
										finish();
										overridePendingTransition(0, 0);
									}
								});

					dialog.show();
				}else{
					error(TextUtils.isEmpty(data.message) ? "失败":data.message);
				}
			}
		});

	}

	/**
	 * 验证邮箱和手机号
	 */
	public boolean checkContact(String username) {
		// An empty contact is accepted because the field is optional.
		if(TextUtils.isEmpty(username))
			return true;
		// Matches eleven-digit mobile numbers: a three-digit prefix from the listed ranges
		// followed by eight digits. For example, 13812345678 matches as 138 plus 12345678. In the
		// 15x range the class [^4,\D] excludes 154.
		String rex = "^((13[0-9])|14[57]|17[678]|(15[^4,\\D])|(18[0-9]))\\d{8}$";
		if (username.matches(rex)) {
			return true;
		} else {
			if (username
					.matches("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")) {
				return true;
			} else {
				return false;
			}
		}
	}

}
