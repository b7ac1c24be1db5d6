/*
 * Lets the user pick a hospital and a person, either the logged-in account holder or a family
 * member, and then either opens a check or test report screen (type 0) or runs a billing lookup
 * (any other type). The intent's "type" sets the radio labels and whether the third option shows.
 * "sub_type" preselects an option, and "commad" can start a billing lookup at once. The popup menu
 * and the hospital chooser result write the shared selection fields (hos_code, choose_identy_id,
 * choose_user_name, phone_number), and the query handlers read them. A report for anyone other
 * than the logged-in user first needs a positive S_00044 permission reply.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.FamilyInfo;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.OutPatientServiceDetail;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class QueryReportActivity extends BaseAppCompatActivity{

	private RadioGroup group;
	private RadioButton query_report_radiobutton1;
	private RadioButton query_report_radiobutton2;
	private RadioButton query_report_radiobutton3;
	private TextView query_report_hospital;
	private TextView query_report_user;
	private SharedPreferences prefs;
	private String token;
	private String user_name;
	/**
	 * Logged-in user's id from preferences. Compared with choose_identy_id to decide whether a
	 * permission check is needed.
	 */
	public String identy_id;
	private String phone;
	private String hos_code;
	private String hos_name;
	/**
	 * The current selection; starts as the account holder and is replaced by popup choices.
	 */
	public String choose_user_name;
	/**
	 * Kept as a field because the S_00044 callback reads it after onClickEvent has returned.
	 */
	private Class reportClass;
	/**
	 * Entry at index i is menu item id i+1, because id 0 is reserved for the account holder.
	 */
	private ArrayList<FamilyInfo> familyInfos;
	public String choose_identy_id;
	/**
	 * Values of the "commad" extra read in onCreate.
	 */
	public static final int CMD_GET_OUT_HOS_DATA = 1;//门诊
	public static final int CMD_GET_BE_HOS_DATA = 2;//住院
	/**
	 * Null for the account holder, otherwise the family member's phone. Stored under
	 * choose_identy_id when request code 2 returns OK.
	 */
	public String phone_number;
	/**
	 * Null until the first tap on the user field, then built once and reused.
	 */
	private PopupMenu popup ;
	
	private int type;//0:检验检查报告 1：缴费查询
	/**
	 * Request code for the hospital chooser; it shares the value 1 with CMD_GET_OUT_HOS_DATA, but
	 * the two are used in unrelated places.
	 */
	private static final int CHOOSE_HOSPITAL=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_report);
		// Must be read before initActionBar, which picks the title from type.
		type = getIntent().getIntExtra("type", 0);
		familyInfos = new ArrayList<>();
		initActionBar();
		group = (RadioGroup) findViewById(R.id.query_report_group);
		query_report_radiobutton1 = (RadioButton) findViewById(R.id.query_report_radiobutton1);
		query_report_radiobutton2 = (RadioButton) findViewById(R.id.query_report_radiobutton2);
		query_report_radiobutton3 = (RadioButton) findViewById(R.id.query_report_radiobutton3);
		if(type==0){
			query_report_radiobutton1.setText("检查报告");
			query_report_radiobutton2.setText("检验报告");
			// Only 1 or 2 preselect an option; any other value, including the -1 default, leaves
			// the layout's checked state.
			switch (getIntent().getIntExtra("sub_type", -1)) {
			case 1:
				query_report_radiobutton1.setChecked(true);
				query_report_radiobutton2.setChecked(false);
				break;
			case 2:
				query_report_radiobutton1.setChecked(false);
				query_report_radiobutton2.setChecked(true);
				break;
			default:
				break;
			}
			// Report mode offers just two options, so the third button is hidden.
			query_report_radiobutton3.setVisibility(View.GONE);
		}else{
			query_report_radiobutton1.setText("门诊");
			query_report_radiobutton2.setText("住院");
			query_report_radiobutton3.setText("挂号");
			query_report_radiobutton3.setVisibility(View.VISIBLE);
			switch (getIntent().getIntExtra("sub_type", -1)) {
			case 1:
				query_report_radiobutton1.setChecked(true);
				query_report_radiobutton2.setChecked(false);
				query_report_radiobutton3.setChecked(false);
				break;
			case 2:
				query_report_radiobutton1.setChecked(false);
				query_report_radiobutton2.setChecked(true);
				query_report_radiobutton3.setChecked(false);
				break;
			default:
				break;
			}
		}
		query_report_hospital = (TextView) findViewById(R.id.query_report_hospital);
		query_report_hospital.setEnabled(false);
		query_report_user = (TextView) findViewById(R.id.query_report_user);
		// The stored login and the default hospital; any of these may be null, and hos_code null
		// blocks the query button.
		prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
		token = prefs.getString("token", null);
		user_name = prefs.getString("user_name", null);
		identy_id = prefs.getString("identyId", null);
		phone = prefs.getString("user_phone", null);
		hos_code = prefs.getString("hospital_code", null);
		hos_name = prefs.getString("hospital_name", null);
		// The selection starts as the logged-in user until the popup changes it.
		choose_user_name = user_name;
		query_report_user.setText(choose_user_name);
		choose_identy_id = identy_id;
		if(hos_name!=null){
			query_report_hospital.setText(hos_name);
		}
		// 1 runs the outpatient lookup, 2 the inpatient lookup, and the default 0 does nothing;
		// these use the hospital from preferences.
		int extra_value = getIntent().getIntExtra("commad", 0);
		if(extra_value==CMD_GET_OUT_HOS_DATA){
			getOutPatientServiceData();
		}else if(extra_value==CMD_GET_BE_HOS_DATA){
			getBeHospitalizedData();
		}
	}
	public void onClickEvent(View v){
		switch (v.getId()) {
		case R.id.query_report_user:
			// First tap: registers the listener, adds the holder as item id 0, then fetches family
			// members; getFamilyInfo shows the popup when its request ends.
			if(popup==null){
			popup = new PopupMenu(this, query_report_user,Gravity.RIGHT);
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					int id = item.getItemId();
					// Item id 0 restores the account holder and clears phone_number.
					if(id==0){
						choose_user_name = user_name;
						query_report_user.setText(choose_user_name);
						choose_identy_id = identy_id;
						phone_number = null;
					}else{
						// Ids from 1 up map back to familyInfos index id-1, e.g. id 2 selects
						// familyInfos.get(1).
						FamilyInfo info = familyInfos.get(id-1);						
						choose_user_name = info.name;
						query_report_user.setText(choose_user_name);
						choose_identy_id = info.identyId;						
						phone_number = info.phone;
					}
					return true;
				}
			});
			popup.getMenu().add(1, 0, Menu.NONE, user_name);
			getFamilyInfo();
			}else{
				popup.show();
			}
			break;
		case R.id.query_report_hospital:
			// The chosen hospital comes back through onActivityResult under CHOOSE_HOSPITAL.
			Intent intent = new Intent(this, ChooseHospitalActivity.class);
			intent.putExtra("startActivityForResult",true);
			startActivityForResult(intent, CHOOSE_HOSPITAL);
			overridePendingTransition(0,0);
			break;
		case R.id.btn_bill_query:
			if(hos_code==null){
				Toast.makeText(this, "请选择医院", Toast.LENGTH_SHORT).show();
				return;
			}
			if(type==0){
				// reportClass follows the checked radio button: button 1 leads to the check
				// report, button 2 to the test report.
				if(group.getCheckedRadioButtonId()==R.id.query_report_radiobutton1){
					reportClass = CheckReportActivity.class;
				}else if(group.getCheckedRadioButtonId()==R.id.query_report_radiobutton2){
					reportClass = TestReportActivity.class;
				}
				// TextUtils.equals is null-tolerant, so two null ids count as equal and also skip
				// the permission check.
				if(TextUtils.equals(identy_id, choose_identy_id)){
					Intent it = new Intent(this, reportClass);
					it.putExtra("hospital_code", hos_code);
					it.putExtra("identyId", choose_identy_id);
					it.putExtra("user_name", choose_user_name);
					it.putExtra("user_phone", phone);
					startActivity(it);
					overridePendingTransition(0,0);
				}else{
					// A different person needs the S_00044 permission reply before the report
					// opens.
					JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
					jsonObject.addProperty("identy_id",choose_identy_id);
					jsonObject.addProperty("token",token);
					httpRequest("http://app.example:8088/rmc/mobile/web", jsonObject, "S_00044", new HttpRequestCallBackSimpleNoDialog(this) {

						@Override
						public void onReturnString(String returnStr) {
							HttpRequestResult<PermissionData> result = gson.fromJson(returnStr, new TypeToken<HttpRequestResult<PermissionData>>(){}.getType());
							// An unparseable reply goes to the same toast as a request failure.
							if(result==null){
								error(null);
								return;
							}
							if(result.result==1){
								// Only exam_open equal to "1" grants access; treat_open is not
								// consulted here.
								if(result.data!=null&&TextUtils.equals(result.data.exam_open, "1")){
									Intent it = new Intent(QueryReportActivity.this, reportClass);
									it.putExtra("hospital_code", hos_code);
									it.putExtra("identyId", choose_identy_id);
									it.putExtra("user_name", choose_user_name);
									it.putExtra("user_phone", phone);
									startActivity(it);
									overridePendingTransition(0,0);
								}else{
									Toast.makeText(QueryReportActivity.this, "抱歉,你没有权限查看!", Toast.LENGTH_SHORT).show();
								}
							}else{
								Toast.makeText(QueryReportActivity.this, result.message, Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void error(Object error) {
							Toast.makeText(QueryReportActivity.this, "抱歉,暂时无法查看!", Toast.LENGTH_SHORT).show();
						}

					});
				}
			}else{
				// Billing mode: option 1 runs the outpatient lookup, option 2 the inpatient
				// lookup, and option 3 opens registration for the chosen person.
				if(group.getCheckedRadioButtonId()==R.id.query_report_radiobutton1){
					getOutPatientServiceData();
				}else if(group.getCheckedRadioButtonId()==R.id.query_report_radiobutton2){
					getBeHospitalizedData();
				}else if(group.getCheckedRadioButtonId()==R.id.query_report_radiobutton3){
					Intent it = new Intent(this, HospitalRegisterActivity.class);
					it.putExtra("hospital_code", hos_code);
					it.putExtra("identyId", choose_identy_id);
					startActivity(it);
					overridePendingTransition(0,0);
				}
			}
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CHOOSE_HOSPITAL:
			if(resultCode==RESULT_OK){
				// Replaces the hospital used by all later queries; the preferences are not
				// updated.
				hos_code = data.getStringExtra("hospital_code");
				hos_name = data.getStringExtra("hospital_name");
				query_report_hospital.setText(hos_name);
			}
			break;
		case 2:
			// Saves the family member's phone under their id with a synchronous commit, then opens
			// the report class matching the checked button.
			if(resultCode==RESULT_OK){
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(choose_identy_id, phone_number);
				edit.commit();
				Class c=null;
				if(group.getCheckedRadioButtonId()==R.id.query_report_radiobutton1){
					c = CheckReportActivity.class;
				}else if(group.getCheckedRadioButtonId()==R.id.query_report_radiobutton2){
					c = TestReportActivity.class;
				}
				Intent it = new Intent(QueryReportActivity.this, c);
				it.putExtra("hospital_code", hos_code);
				it.putExtra("identyId", choose_identy_id);
				it.putExtra("user_name", choose_user_name);
				it.putExtra("user_phone", phone);
				startActivity(it);
				overridePendingTransition(0,0);
			}
			break;
		}
	}


	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.layout_title_back_bar, null);
		actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		// After setCustomView the view's parent is the Toolbar; zero insets let the custom bar
		// span the full width.
		Toolbar parent =(Toolbar) v.getParent();
		parent.setContentInsetsAbsolute(0, 0);
		TextView title_text = (TextView) v.findViewById(R.id.title_text);
		if(type==0){
			title_text.setText("查询检验检查报告");
		}else{
			title_text.setText(R.string.homepage_pay);
		}
	}

	public void onCancelEvent(View v){
		finish();
		overridePendingTransition(0, 0);
	}
	
	private void getFamilyInfo(){
		loadDialog.setTitleText("正在加载就诊人...");
		JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
		// The family list is requested for the logged-in user, not the current selection.
		jsonObject.addProperty("identy_id", identy_id);
		jsonObject.addProperty("token", token);
		httpRequest("http://app.example:8088/rmc/mobile/web", jsonObject, "S_03010", new HttpRequestCallBackSimpleNoDialog(this) {

			@Override
			public void onReturnString(String returnStr) {
				HttpRequestResult<FamilyInfo> result = gson.fromJson(returnStr, new TypeToken<HttpRequestResult<FamilyInfo>>(){}.getType());				
				if(result!=null){
					if(result.result==1){
						if(result.data_list!=null&&result.data_list.size()>0){
							// Appends to the list. This runs only when popup was null, so it
							// happens once per activity instance.
							familyInfos.addAll(result.data_list);
							for (int i = 0; i < familyInfos.size(); i++) {
								FamilyInfo info = familyInfos.get(i);
								// Item ids continue from 1, matching the id-1 lookup in the menu
								// listener.
								popup.getMenu().add(1, i+1, Menu.NONE, info.name);
							}
						}
					}
				}
				// The popup is shown whatever the outcome; on failure it holds only the account
				// holder.
				popup.show();
			}

			@Override
			public void error(Object error) {
				popup.show();
			}

		});
	}
	
	/**
	 * 该病人是住院病人 传递待缴费用
	 */
	private void getBeHospitalizedData() {
		loadDialog.setTitleText("正在查询...");
		JsonObject jsonObject = null;
		jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
		jsonObject.addProperty("hos_code", hos_code);
		// Queries for the chosen person at the current hospital.
		jsonObject.addProperty("identy_id", choose_identy_id);
		jsonObject.addProperty("token", token);
		httpRequest("http://app.example:8088/rmc/mobile/web", jsonObject, "S_06035", new HttpRequestCallBackSimple(QueryReportActivity.this) {
			@Override
			public void onReturnString(String returnStr) {
				HttpRequestResult<Data> result = gson.fromJson(returnStr, new TypeToken<HttpRequestResult<Data>>() {
				}.getType());
				if (result != null) {
					if (result.result == 1) {
						// A non-null arrears_fee is the sign of a pending inpatient bill; all
						// other fields are passed through as extras unchanged.
						if(result.data!=null&&result.data.arrears_fee!=null){
							Intent intent = new Intent(QueryReportActivity.this, BeHospitalizedActivity.class);
							intent.putExtra("hospital_code", hos_code);
							intent.putExtra("identyId", choose_identy_id);
							intent.putExtra("arrears_fee", result.data.arrears_fee);
							intent.putExtra("dept_name", result.data.dept_name);
							intent.putExtra("bed_no", result.data.bed_no);
							intent.putExtra("inhospital_date", result.data.inhospital_date);
							intent.putExtra("prepay_fee", result.data.prepay_fee);
							intent.putExtra("total_fee", result.data.total_fee);
							intent.putExtra("treat_no", result.data.treat_no);
							intent.putExtra("age", result.data.age);
							intent.putExtra("sex", result.data.sex);
							intent.putExtra("patient_name", result.data.patient_name);
							intent.putExtra("days", result.data.days);
							startActivity(intent);
						}else{
							// With no arrears, errorHandler gets what=1 carrying the message text.
							Message msg = new Message();
							msg.what = 1;
							msg.obj = "无待缴费用";
							errorHandler.sendMessage(msg);
						}
					} else {
						// An empty server message is replaced by a generic failure text. A null
						// parse falls through with no feedback.
						error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
					}
				}
			}
		});
	}
	/**
	 * 该病人是门诊 传递待缴费用
	 */
	private void getOutPatientServiceData() {
		loadDialog.setTitleText("正在查询...");
		JsonObject jsonObject = null;
		jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
		jsonObject.addProperty("hos_code", hos_code);
		jsonObject.addProperty("identy_id", choose_identy_id);
		jsonObject.addProperty("token", token);
		httpRequest("http://app.example:8088/rmc/mobile/web", jsonObject, "S_06030", new HttpRequestCallBackSimple(QueryReportActivity.this) {
			@Override
			public void onReturnString(String returnStr) {
				OutPatientServiceResult result = gson.fromJson(returnStr, new TypeToken<OutPatientServiceResult>() {
				}.getType());
				if (result != null) {
					if (result.result == 1) {
						// The list only decides whether to open the outpatient screen; only the
						// hospital and the person are passed on.
						if (result.data_list != null && result.data_list.size()>0) {
							Intent intent = new Intent(QueryReportActivity.this, OutPatientServiceActivity.class);
							intent.putExtra("hospital_code", hos_code);
							intent.putExtra("identyId", choose_identy_id);
							startActivity(intent);
							overridePendingTransition(0, 0);
						} else {
							error( "无待缴费用");
						}
					} else {
						error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
					}
				}else{
					// An unparseable reply is reported as a backend parse error.
					error("后台数据解析异常");
				}
			}
		});
	}
	
	/**
	 * Gson fills these by matching field names to the reply's JSON keys; all are strings.
	 */
	public class Data implements HttpRequestResult.DataCheck {
		String arrears_fee;
		String dept_name;
		String bed_no;
		String inhospital_date;
		String prepay_fee;
		String total_fee;
		String treat_no;
		String age;
		String sex;
		String patient_name;
		String days;
		@Override
		public boolean checkValidity() {
			return false;
		}
	}

	/**
	 * Parsed directly rather than through HttpRequestResult, so it carries its own result, message
	 * and data_list fields.
	 */
	private class OutPatientServiceResult {
		int result;
		String message;
		String age;
		String sex;
		String patient_name;
		ArrayList<OutPatientService> data_list;
	}

	public class OutPatientService {
		public float fee;//单项费用金额
		public String recipe_name;// 处方名称
		public String recipe_code;
		public String create_doctor;// 开单医生
		ArrayList<OutPatientServiceDetail> item_list;//费用明细
	}

	/**
	 * Reply body of the S_00044 permission check.
	 */
	public class PermissionData implements HttpRequestResult.DataCheck {
		public String exam_open;//检查权限
		public String treat_open;//治疗权限
		@Override
		public boolean checkValidity() {
			return false;
		}
	}
}
